package status;

/**
 * Why a file encoder stopped: it sent the whole file, it could not read the file, or it was
 * interrupted.
 */
public final class EndReason {

    public static final int COMPLETE = 0;
    public static final int READ_FAILED = 1;
    public static final int INTERRUPTED = 2;

    private EndReason() {
    }

    public static String describe(int reason) {
        switch (reason) {
            case COMPLETE:
                return "COMPLETE";
            case READ_FAILED:
                return "READ_FAILED";
            case INTERRUPTED:
                return "INTERRUPTED";
            default:
                return "UNKNOWN_" + reason;
        }
    }
}
