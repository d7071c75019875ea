package app.capability;

public enum OperationResult {
    /**
     * An activity download is already in progress
     */
    ACTIVITY_DOWNLOAD_IN_PROGRESS,
    /**
     * Device is busy
     */
    BUSY,
    /**
     * A connection error occurred
     */
    CONNECTION_ERROR,
    /**
     * Data decoding error
     */
    DECODING_ERROR,
    /**
     * Device error
     */
    DEVICE_ERROR,
    /**
     * Out of sequence error
     */
    OUT_OF_SEQUENCE_ERROR,
    /**
     * Operation succeeded
     */
    SUCCESS,
    /**
     * A summary download is already in progress
     */
    SUMMARY_DOWNLOAD_IN_PROGRESS,
    /**
     * A timeout occurred
     */
    TIMEOUT,
    /**
     * An unexpected activity occurred
     */
    UNEXPECTED_ACTIVITY,
    /**
     * Activity format not recognized
     */
    UNRECOGNIZED_FORMAT,
    /**
     * The user cancelled the request.
     */
    USER_CANCELLED,
    /**
     * A general error occurred
     */
    ERROR;

    /**
     * Only SUCCESS counts as success. USER_CANCELLED, and every other constant, is reported as not
     * successful.
     */
    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
