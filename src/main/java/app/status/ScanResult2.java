package app.status;

public enum ScanResult2 {

    DECODING_ERROR(5),
    FAILED(3),
    NOT_FOUND(2),
    NOT_SCANNING(1),
    OK(0),
    OUT_OF_SEQUENCE(7);

    public final static ScanResult2[] VALUES = ScanResult2.values();

    /**
     * Linear scan; returns null for an unlisted code such as 4 or 6.
     */
    public static ScanResult2 fromCode(int code) {
        for (ScanResult2 element : VALUES) {
            if (element.code == code) {
                return element;
            }
        }

        return null;
    }

    private final byte code;

    ScanResult2(int code) {
        this.code = (byte) code;
    }
}
