package app.capability;

/**
 * Load operation results for workouts
 *
 */
public enum LoadResult {
    /** Device is busy */
    BUSY,
    /** Configuration error */
    CONFIG_ERROR,
    /** Connection error */
    CONNECTION_ERROR,
    /** Device error */
    DEVICE_ERROR,
    /** Load already in progress.*/
    LOAD_ALREADY_IN_PROGRESS,
    /** Successful load */
    SUCCESS,
    /** Load operation timeout */
    TIMEOUT;

    /**
     * Only SUCCESS counts as success. Every other constant, LOAD_ALREADY_IN_PROGRESS included,
     * does not.
     */
    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
