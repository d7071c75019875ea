package time;

import app.time.TimeUtils;

/**
 * The wall clock that devices stamp their data with.
 */
public final class Clock {

    private Clock() {
    }

    public static long now() {
        return TimeUtils.now();
    }
}
