package app.status;

/**
 * Contains codes for possible WiFi security modes
 */
public enum WifiSecurity {

    OPEN(0),
    WEP(1),
    WPA(2);

    private final static WifiSecurity[] VALUES = WifiSecurity.values();

    private final byte code;

    /**
     * Stored as a byte, so codes must stay within 0..127.
     */
    WifiSecurity(int code) {
        this.code = (byte) code;
    }
}
