/*
 * Holds the four integer outcome codes of a file transfer and turns them into readable names.
 */
package status;

/**
 * How a file transfer ended, as BFileHelper reports it to its listeners.
 */
public final class ResultCode {

    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int CONNECTION_LOST = 2;
    public static final int STOPPED = 3;

    private ResultCode() {
    }

    /**
     * Returns the constant's name for each known code and UNKNOWN_ followed by the number
     * otherwise, so describe(7) gives UNKNOWN_7.
     */
    public static String describe(int result) {
        switch (result) {
            case SUCCESS:
                return "SUCCESS";
            case FAILED:
                return "FAILED";
            case CONNECTION_LOST:
                return "CONNECTION_LOST";
            case STOPPED:
                return "STOPPED";
            default:
                return "UNKNOWN_" + result;
        }
    }
}
