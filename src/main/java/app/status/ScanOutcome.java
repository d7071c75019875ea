/*
 * Maps integer scan codes 0 to 3 to ScanOutcome by linear scan over the cached VALUES array. Any
 * other code yields null.
 */
package app.status;

/**
 * The possible results of a scan operation.
 */

public enum ScanOutcome {

    FAILED(3),
    NOT_FOUND(2),
    NOT_SCANNING(1),
    OK(0);

    public final static ScanOutcome[] VALUES = ScanOutcome.values();

    public static ScanOutcome fromCode(int code) {
        for (ScanOutcome element : VALUES) {
            if (element.code == code) {
                return element;
            }
        }

        return null;
    }

    /**
     * Widened to int when fromCode compares it.
     */
    private final byte code;

    ScanOutcome(int code) {
        this.code = (byte) code;
    }
}
