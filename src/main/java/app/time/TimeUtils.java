package app.time;

import android.os.SystemClock;

/**
 * A span of time, kept in milliseconds, and the clock readings that spans are measured with.
 */
public final class TimeUtils {

    private final long ms;

    private TimeUtils(long ms) {
        this.ms = ms;
    }

    public static TimeUtils of(long ms) {
        return new TimeUtils(ms);
    }

    public static TimeUtils ofMs(long ms) {
        return new TimeUtils(ms);
    }

    public static TimeUtils fromMs(long ms) {
        return new TimeUtils(ms);
    }

    public static TimeUtils fromMillis(long ms) {
        return new TimeUtils(ms);
    }

    public static TimeUtils of(double seconds) {
        return fromSeconds(seconds);
    }

    public static TimeUtils fromSeconds(double seconds) {
        return new TimeUtils(Math.round(seconds * 1000.0));
    }

    /**
     * Whole seconds, as a uint24 carries them on the wire.
     */
    public static TimeUtils fromRaw(int seconds) {
        return new TimeUtils(seconds * 1000L);
    }

    /**
     * The span between two times in milliseconds, whichever comes first.
     */
    public static TimeUtils between(long timeMs1, long timeMs2) {
        return new TimeUtils(Math.abs(timeMs2 - timeMs1));
    }

    public long getMs() {
        return ms;
    }

    public long getMillis() {
        return ms;
    }

    public long asMs() {
        return ms;
    }

    public double getSeconds() {
        return ms / 1000.0;
    }

    /**
     * Wall clock time in milliseconds, the time base that packets and samples are stamped with.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long nowMs() {
        return now();
    }

    public static long uptimeMs() {
        return SystemClock.uptimeMillis();
    }

    public static long elapsedSince(long startMs) {
        return now() - startMs;
    }

    public static long elapsedMs(long startMs) {
        return now() - startMs;
    }

    public static long elapsedMillis(long startMs) {
        return now() - startMs;
    }

    public static long msSince(long startMs) {
        return now() - startMs;
    }

    public static boolean isTimedOut(long startMs, long timeoutMs) {
        return elapsedSince(startMs) > timeoutMs;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeUtils && ((TimeUtils) o).ms == ms;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(ms);
    }

    @Override
    public String toString() {
        return ms + "ms";
    }
}
