package app.status;

/**
 * Whether a bike computer starts a FIT file transfer: code 0 is OK, any other a failure.
 */
public enum FitStartStatus {
    OK,
    FAILED;

    public static FitStartStatus fromCode(int code) {
        return code == 0 ? OK : FAILED;
    }
}
