/*
 * Maps the one-byte result code of a wifi connect request to a named result by comparing the code
 * against each declared constant.
 */
package app.status;

public enum WifiConnectResult {

    /**
     * The constants are listed out of code order, which is harmless because fromCode matches by
     * code, not by position.
     */
    DECODING_ERROR(5),
    FAILED(3),
    NOT_FOUND(2),
    NOT_SCANNING(1),
    OK(0),
    OUT_OF_SEQUENCE(7);

    public final static WifiConnectResult[] VALUES = WifiConnectResult.values();

    /**
     * Linear scan; returns null for an unlisted code such as 4 or 6.
     */
    public static WifiConnectResult fromCode(int code) {
        for (WifiConnectResult element : VALUES) {
            if (element.code == code) {
                return element;
            }
        }

        return null;
    }

    /**
     * Narrowed to a byte, but every listed code fits, and fromCode widens it back to int when
     * comparing.
     */
    private final byte code;

    WifiConnectResult(int code) {
        this.code = (byte) code;
    }
}
