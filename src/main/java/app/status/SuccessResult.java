/*
 * Holds only OK, with code 0. fromCode returns OK for 0 and null for every other value.
 */
package app.status;

public enum SuccessResult {

    OK(0);

    private final static SuccessResult[] VALUES = SuccessResult.values();

    public static SuccessResult fromCode(int code) {
        for (SuccessResult element : VALUES) {
            if (element.code == code) {
                return element;
            }
        }

        return null;
    }

    private final byte code;

    private SuccessResult(int code) {
        this.code = (byte) code;
    }
}
