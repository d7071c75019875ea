/*
 * Base class that stores a millisecond timestamp fixed at construction and returns it from
 * getTimeMs, with a shared two-decimal formatter for subclasses.
 */
package app.capability;

import java.text.DecimalFormat;

public abstract class TimestampedEvent implements SensorMessages.Timestamped {

    protected final static DecimalFormat decimalFormat = new DecimalFormat("#.00");

    private final long timestampMs;

    public TimestampedEvent(long timestampMs) {
        this.timestampMs = timestampMs;
    }

    @Override
    public long getTimeMs() {
        return timestampMs;
    }
}
