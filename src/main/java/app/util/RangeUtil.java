package app.util;

public final class RangeUtil {

    private RangeUtil() {
    }

    /**
     * The value, moved into [min, max] when outside it.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
