package app.status;

/**
 * The answers to a workout command, by code.
 */
public final class RemoteWorkoutCmdResult {

    private static final String[] NAMES = {"OK", "FAILED", "NOT_SUPPORTED", "BUSY"};

    private RemoteWorkoutCmdResult() {
    }

    public static String nameOf(int result) {
        return result >= 0 && result < NAMES.length ? NAMES[result] : "UNKNOWN_" + result;
    }
}
