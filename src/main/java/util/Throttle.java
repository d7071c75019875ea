package util;

import android.os.SystemClock;

/**
 * Lets an action through at most once per period: isThrottled() returns false for the first call
 * and then again once the period has passed since the last call it let through.
 */
public final class Throttle {

    private final long periodMs;
    private long lastPassMs;
    private boolean passed;

    public Throttle(long periodMs) {
        this.periodMs = periodMs;
    }

    public synchronized boolean isThrottled() {
        long now = SystemClock.elapsedRealtime();
        if (passed && now - lastPassMs < periodMs) {
            return true;
        }
        passed = true;
        lastPassMs = now;
        return false;
    }
}
