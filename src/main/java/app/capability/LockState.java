/*
 * Maps the lock state codes 0, 1 and 255 to constants.
 */
package app.capability;

public enum LockState {
    UNLOCKED(0),
    LOCKED(1),
    UNKNOWN(255);

    private final int code;

    public static final LockState[] VALUES = values();

    LockState(int code) {
        this.code = code;
    }

    /**
     * Scans the three constants in order; any other code, such as 2, returns null.
     */
    public static LockState fromCode(int code) {
        for (LockState lockState : VALUES) {
            if (lockState.code == code) {
                return lockState;
            }
        }
        return null;
    }

}
