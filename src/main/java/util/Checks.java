package util;

import app.log.LogHelper;

/**
 * Checks of things that cannot happen.
 */
public final class Checks {

    private Checks() {
    }

    /** A switch reached a value it has no case for: logged as a failed assertion. */
    public static void unreachable(Object value) {
        LogHelper.assertFailed("Unreachable", value);
    }
}
