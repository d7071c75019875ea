/*
 * Lets callers ask which heartbeat scope is due for a tag; each scope carries a fixed integer code
 * from 0 to 3.
 */
package heartbeat;

public interface HeartbeatGate {
    HeartbeatScope checkHeartbeatScope(String tag);

    public enum HeartbeatScope {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int value;

        private HeartbeatScope(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

}
