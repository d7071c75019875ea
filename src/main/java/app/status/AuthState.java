/*
 * Maps integer authorisation codes 0 to 3 to AuthState constants by linear scan. fromCode returns
 * null for any other code, such as 4.
 */
package app.status;

/**
 * Enumeration of possible authorisation states.
 */

public enum AuthState {

    AUTH(0),
    AUTH_ERR(3),
    AUTH_STALE(2),
    NOT_AUTH(1);

    private final static AuthState[] VALUES = AuthState.values();

    public static AuthState fromCode(int code) {
        for (AuthState element : VALUES) {
            if (element.code == code) {
                return element;
            }
        }

        return null;
    }

    /**
     * The byte is widened to int for the comparison in fromCode.
     */
    private final byte code;

    private AuthState(int code) {
        this.code = (byte) code;
    }
}
