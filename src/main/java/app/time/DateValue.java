/*
 * Wraps one instant as epoch milliseconds, built from milliseconds, seconds, FIT timestamps or
 * parsed text, and read back as milliseconds, whole seconds or formatted text. Many of the
 * factories and getters are aliases of one another. Values are immutable and compare by their
 * milliseconds alone.
 */
package app.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.garmin.fit.DateTime;

/**
 * A point in time, kept as milliseconds since 1970-01-01 UTC.
 */
public final class DateValue {

    private final long timeMs;

    private DateValue(long timeMs) {
        this.timeMs = timeMs;
    }

    public static DateValue now() {
        return new DateValue(System.currentTimeMillis());
    }

    public static DateValue getInstance() {
        return now();
    }

    public static long nowMs() {
        return System.currentTimeMillis();
    }

    public static DateValue of(long timeMs) {
        return new DateValue(timeMs);
    }

    public static DateValue fromMillis(long timeMs) {
        return new DateValue(timeMs);
    }

    public static DateValue fromUtcMs(long timeMs) {
        return new DateValue(timeMs);
    }

    public static DateValue fromSeconds(long seconds) {
        // The multiplication is done in long, so 1700000000 seconds gives 1700000000000 ms without
        // int overflow.
        return new DateValue(seconds * 1000L);
    }

    /**
     * Whole seconds since 1970, as devices count their time.
     */
    public static DateValue fromRaw(long seconds) {
        return fromSeconds(seconds);
    }

    /**
     * Milliseconds since 1970 of a FIT timestamp (seconds since 1989-12-31 UTC).
     */
    public static long fitTimestampToMs(long fitSeconds) {
        return new DateTime(fitSeconds).getDate().getTime();
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    public static DateValue parse(String pattern, String text, TimeZone timeZone) {
        // SimpleDateFormat is not thread safe, so each call builds its own. Locale.US keeps month
        // and day names fixed whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        try {
            // SimpleDateFormat.parse(String) only needs a match at the start, so trailing text
            // after a valid date is accepted rather than returning null.
            return new DateValue(format.parse(text).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    public long getTimeMs() {
        return timeMs;
    }

    public long getUtcMs() {
        return timeMs;
    }

    public long getMillis() {
        return timeMs;
    }

    /**
     * Whole seconds since 1970, the inverse of fromRaw.
     */
    public long getValue() {
        // floorDiv rounds down, not toward zero: 1999 ms gives 1, and -1500 ms gives -2 rather
        // than -1, so times before 1970 stay consistent with fromRaw.
        return Math.floorDiv(timeMs, 1000L);
    }

    public String format(String pattern) {
        // Reads the device's default time zone at each call, so the same value can print
        // differently after a zone change.
        return format(pattern, TimeZone.getDefault());
    }

    public String format(String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(new Date(timeMs));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateValue && ((DateValue) o).timeMs == timeMs;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(timeMs);
    }

    @Override
    public String toString() {
        // Uses the default time zone with millisecond precision.
        return format("yyyy-MM-dd HH:mm:ss.SSS");
    }
}
