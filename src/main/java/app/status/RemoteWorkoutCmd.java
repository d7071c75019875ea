package app.status;

/**
 * The workout commands a bike computer and the phone send each other, by code.
 */
public final class RemoteWorkoutCmd {

    private static final String[] NAMES = {"NONE", "START", "PAUSE", "RESUME", "STOP", "LAP"};

    private RemoteWorkoutCmd() {
    }

    public static String nameOf(int cmd) {
        return cmd >= 0 && cmd < NAMES.length ? NAMES[cmd] : "UNKNOWN_" + cmd;
    }
}
