package packet;

import ppm.PpmMessage;

/**
 * Magnet calibration of a Pioneer pedal: the command that leaves it, and the messages about it.
 */
public final class MagnetCalibrationPacket {

    private MagnetCalibrationPacket() {
    }

    /** Leaves magnet calibration, keeping the new calibration when save is set. */
    public static byte[] exitCommand(boolean save) {
        return PioneerCommand.encode(PioneerCommand.EXIT_MAGNET_CALIBRATION, save ? 1 : 0);
    }

    /** Acknowledges entering calibration. */
    public static class Ack extends PpmMessage {
        private final boolean success;

        public Ack(boolean success) {
            super(289);
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "MagnetCalibration.Ack [success=" + success + "]";
        }
    }

    /** Acknowledges leaving calibration. */
    public static class ExitAck extends PpmMessage {
        public ExitAck() {
            super(290);
        }

        @Override
        public String toString() {
            return "MagnetCalibration.ExitAck";
        }
    }

    public static class Status extends PpmMessage {
        private final boolean valid;
        private final boolean success;

        public Status(boolean valid, boolean success) {
            super(291);
            this.valid = valid;
            this.success = success;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "MagnetCalibration.Status [valid=" + valid + " success=" + success + "]";
        }
    }
}
