/*
 * Holds the result of a manual zero calibration as a message of type 285 carrying a status and an
 * offset. Two results count as equal when both numbers match.
 */
package packet;

import pioneer.ManualZeroResult;
import ppm.PpmMessage;

/**
 * Result of a manual zero calibration of a Pioneer pedal.
 */
public final class ManualZeroPacket {

    private ManualZeroPacket() {
    }

    public static class ManualZeroResponse extends PpmMessage implements ManualZeroResult {
        private final int status;
        private final int offset;

        public ManualZeroResponse(int status, int offset) {
            super(285);
            this.status = status;
            this.offset = offset;
        }

        /**
         * Equality looks only at status and offset, so two results that carry the same numbers
         * compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ManualZeroResponse)) return false;
            ManualZeroResponse that = (ManualZeroResponse) o;
            return status == that.status && offset == that.offset;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, keeping the two consistent; status 1 with offset
            // 5 hashes to 36.
            return 31 * status + offset;
        }

        @Override
        public String toString() {
            return "ManualZeroResponse [status=" + status + " offset=" + offset + "]";
        }
    }
}
