/*
 * Maps save status codes to constants: 0 is SAVED and 1 is DISCARDED_LENGTH.
 */
package app.capability;

/**
 * Save status codes for discarding activities.
 *
 */
public enum SaveStatus {
    DISCARDED_LENGTH(1),
    SAVED(0);

    public static final SaveStatus VALUES[] = values();

    private final int code;

    SaveStatus(int code) {
        this.code = code;
    }

    /**
     * Searches both constants linearly; any other code, such as 2, returns null.
     */
    public static SaveStatus fromCode(int code) {
        for (SaveStatus e : VALUES) {
            if (e.code == code) {
                return e;
            }
        }

        return null;
    }
}
