/*
 * Maps 0 to OK and 1 to FAILED by linear scan. Any other code returns null, so callers must
 * null-check.
 */
package app.status;

public enum SimpleResult {

    FAILED(1),
    OK(0);

    private final static SimpleResult[] VALUES = SimpleResult.values();

    public static SimpleResult fromCode(int code) {
        for (SimpleResult element : VALUES) {
            if (element.code == code) {
                return element;
            }
        }

        return null;
    }

    private final byte code;

    private SimpleResult(int code) {
        this.code = (byte) code;
    }
}
