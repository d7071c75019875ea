package app.status;

/**
 * Whether a bike computer starts a workout sample transfer: code 0 is OK, any other a failure.
 */
public enum TransferStartResult {
    OK,
    FAILED;

    public static TransferStartResult fromCode(int code) {
        return code == 0 ? OK : FAILED;
    }
}
