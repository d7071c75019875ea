/*
 * Wraps the auto zero state of a pedal as a message of type 287 with two flags. The outer class
 * cannot be instantiated and only holds the nested message.
 */
package packet;

import ppm.PpmMessage;

/**
 * Auto zero setting of a Pioneer pedal.
 */
public final class AutoZeroPacket {

    private AutoZeroPacket() {
    }

    public static class AutoZeroStatus extends PpmMessage {
        private final boolean enabled;
        private final boolean active;

        /**
         * Enabled and active are kept apart, so auto zero can be switched on without currently
         * running.
         */
        public AutoZeroStatus(boolean enabled, boolean active) {
            super(287);
            this.enabled = enabled;
            this.active = active;
        }

        public boolean isAutoZeroEnabled() {
            return enabled;
        }

        public boolean isAutoZeroActive() {
            return active;
        }

        @Override
        public String toString() {
            return "AutoZeroStatus [enabled=" + enabled + " active=" + active + "]";
        }
    }
}
