/*
 * Wraps a crank length reported by a pedal as a message of type 294. The outer class only holds
 * the nested message.
 */
package packet;

import ppm.PpmMessage;

/**
 * Crank length of a Pioneer pedal.
 */
public final class CrankLengthPacket {

    private CrankLengthPacket() {
    }

    public static class CrankLengthResponse extends PpmMessage {
        private final double crankLength;

        /**
         * The length is stored as passed, with no scaling or range check.
         */
        public CrankLengthResponse(double crankLength) {
            super(294);
            this.crankLength = crankLength;
        }

        /** In mm. */
        public double getCrankLength() {
            return crankLength;
        }

        @Override
        public String toString() {
            return "CrankLengthResponse [" + crankLength + " mm]";
        }
    }
}
