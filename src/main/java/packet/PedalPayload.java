/*
 * Wraps the eight-byte pages of a pedal stroke as messages of types 296 to 298, and coasting as
 * type 299. Each payload copies its page and reads its fields through the shared unsigned byte
 * helper, skipping byte 0. The angle bytes are split over two pages, 0 to 6 in Payload1 and 7 to
 * 13 in Payload2, so a reader combines both to get all fourteen.
 */
package packet;

import ppm.PpmMessage;

/**
 * The three payloads that together describe one pedal stroke, and the coasting report.
 */
public final class PedalPayload {

    private PedalPayload() {
    }

    /** Unsigned byte i of a page. */
    private static int at(byte[] page, int i) {
        // The mask turns a signed byte such as -1 into 255, so every getter returns 0 to 255.
        return page[i] & 0xFF;
    }

    /**
     * Bytes 1-2: torque in 0.01 Nm (the countdown in byte 1 while calibrating magnets); byte 3:
     * crank speed in rpm; byte 4: cadence; bytes 5-7: three magnet bytes.
     */
    public static class Payload0 extends PpmMessage {
        private final int sequence;
        private final byte[] page;

        public Payload0(int sequence, byte[] page) {
            super(296);
            this.sequence = sequence;
            // The page is copied, so later changes to the caller's array do not alter this
            // message, and setValues writes only to the copy.
            this.page = page.clone();
        }

        public int getSequence() {
            return sequence;
        }

        /**
         * Reads the same byte as the low half of the torque, so only one of the two readings is
         * meaningful for a given page.
         */
        public int getCountdown() {
            return at(page, 1);
        }

        /** The torque in Nm. */
        public double getCrankLength() {
            // Byte 1 is the low half and byte 2 the high half; bytes 0x10 and 0x27 give 10000,
            // which is 100.0 Nm.
            return (at(page, 1) | at(page, 2) << 8) / 100.0;
        }

        public int getSpeedRaw() {
            return at(page, 3);
        }

        public int getCadence() {
            return at(page, 4);
        }

        public int getMagnetByte0() {
            return at(page, 5);
        }

        public int getMagnetByte1() {
            return at(page, 6);
        }

        public int getMagnetByte2() {
            return at(page, 7);
        }

        public void setValues(double torque, int speed, int cadence) {
            // Rounds to hundredths before splitting; a torque of 12.345 gives 1235, stored as 0xD3
            // in byte 1 and 0x04 in byte 2.
            int raw = (int) Math.round(torque * 100);
            page[1] = (byte) raw;
            page[2] = (byte) (raw >> 8);
            page[3] = (byte) speed;
            // Speed and cadence are cast to one byte each, so only their low eight bits are kept.
            page[4] = (byte) cadence;
        }

        @Override
        public String toString() {
            return "Payload0 [seq=" + sequence + " torque=" + getCrankLength() + " speed=" + getSpeedRaw()
                    + " cadence=" + getCadence() + "]";
        }
    }

    /** Bytes 1-7: angle bytes 0 to 6. */
    public static class Payload1 extends PpmMessage {
        private final int sequence;
        private final byte[] page;

        /**
         * Any page shorter than eight bytes makes the higher getters throw.
         */
        public Payload1(int sequence, byte[] page) {
            super(297);
            this.sequence = sequence;
            this.page = page.clone();
        }

        public int getSequence() {
            return sequence;
        }

        public int getAngleByte0() {
            return at(page, 1);
        }

        public int getAngleByte1() {
            return at(page, 2);
        }

        public int getAngleByte2() {
            return at(page, 3);
        }

        public int getAngleByte3() {
            return at(page, 4);
        }

        public int getAngleByte4() {
            return at(page, 5);
        }

        public int getAngleByte5() {
            return at(page, 6);
        }

        public int getAngleByte6() {
            return at(page, 7);
        }

        @Override
        public String toString() {
            return "Payload1 [seq=" + sequence + "]";
        }
    }

    /** Bytes 1-7: angle bytes 7 to 13. */
    public static class Payload2 extends PpmMessage {
        private final int sequence;
        private final byte[] page;

        /**
         * Laid out like Payload1, continuing the angle bytes where it stops.
         */
        public Payload2(int sequence, byte[] page) {
            super(298);
            this.sequence = sequence;
            this.page = page.clone();
        }

        public int getSequence() {
            return sequence;
        }

        public int getAngleByte7() {
            return at(page, 1);
        }

        public int getAngleByte8() {
            return at(page, 2);
        }

        public int getAngleByte9() {
            return at(page, 3);
        }

        public int getAngleByte10() {
            return at(page, 4);
        }

        public int getAngleByte11() {
            return at(page, 5);
        }

        public int getAngleByte12() {
            return at(page, 6);
        }

        public int getAngleByte13() {
            return at(page, 7);
        }

        @Override
        public String toString() {
            return "Payload2 [seq=" + sequence + "]";
        }
    }

    /** The pedal turns without force. */
    public static class Coasting extends PpmMessage {
        /**
         * Carries no data; the type 299 alone marks the stroke as coasting.
         */
        public Coasting() {
            super(299);
        }

        @Override
        public String toString() {
            return "Coasting";
        }
    }
}
