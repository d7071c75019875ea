package app.capability;

/**
 * The result of an pair operation.
 */
public enum PairResult {

    /**
     * Device is busy
     */
    BUSY,

    /**
     * A connection error occurred
     */
    CONNECTION_ERROR,

    /**
     * Device error
     */
    DEVICE_ERROR,

    /**
     * Successful pair
     */
    SUCCESS,

    /**
     * A timeout occurred
     */
    TIMEOUT,

    /**
     * Pair action was cancelled by user
     */
    USER_CANCELLED

}
