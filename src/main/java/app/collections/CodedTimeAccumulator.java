package app.collections;

import app.log.TagLogger;

/**
 * Accumulates the "coded time" reported by a sensor. While the "coded time" goes forward, its deltas are added to the "device total" time. Once
 * the "coded time" is stalled it will also stop adding to the "device total" time. If the stoppage is detected as being too long the time period
 * will be ignored.
 */
public class CodedTimeAccumulator {

    private final CodedTimeAccumulator.TimeState state = new TimeState();

    private final TagLogger log;

    private final int maxGapMs;

    private final int ticksPerSecond;

    public CodedTimeAccumulator(int maxGapMs, int ticksPerSecond, String name) {
        this.maxGapMs = maxGapMs;
        this.ticksPerSecond = ticksPerSecond;
        log = new TagLogger("CodedTimeAccumulator-" + name);
    }

    /**
     * Returns true only when this sample added time. The first sample, a repeated raw value, a gap
     * over maxGapMs and a mismatch over 10 s all return false.
     */
    public boolean add(int codedTimeRaw, long systemTimeMs) {
        synchronized (this.state) {
            // Detect if the sensor hasn't sent data for longer than maxGapMs in which case stop adding time for the period until it does start
            // sending data again.
            long deltaSystemTimeMs = systemTimeMs - state.lastTimeMs;
            boolean tooLongSinceLastValue = deltaSystemTimeMs > this.maxGapMs;

            if (!state.started) {
                // The first call only sets the baseline and adds nothing.
                this.state.started = true;
                this.state.lastTimeMs = systemTimeMs;
                this.state.lastRaw = codedTimeRaw;
                this.state.lastValid = false;
            } else if (state.lastRaw == codedTimeRaw) {
                // Ignore when the last raw count is the same as before.
                log.verbose("add ignoring deltaDeviceTimeRawMs 0");
                // lastTimeMs is not advanced, so a long stall later trips tooLongSinceLastValue.
                this.state.lastValid = false;
            } else if (tooLongSinceLastValue) {
                log.error("add tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
                // The late sample becomes the new baseline, so the gap itself is never added.
                this.state.lastTimeMs = systemTimeMs;
                this.state.lastRaw = codedTimeRaw;
                this.state.lastValid = false;
            } else {
                // Masking handles 16-bit wrap. From 65530 to 4 gives (4 - 65530) & 0xffff = 10
                // ticks, which at 1024 ticks/s rounds to 10 ms.
                long deltaDeviceTimeRawCount = (codedTimeRaw - this.state.lastRaw) & 0x0000ffff;
                long deltaDeviceTimeRawMs = Math.round(deltaDeviceTimeRawCount * 1000d / this.ticksPerSecond);

                long deltaDeltasMs = Math.abs(deltaDeviceTimeRawMs - deltaSystemTimeMs);
                // If the tick-based delta and the wall-clock delta differ by more than 10 s, the
                // sample is dropped and becomes the new baseline.
                if (deltaDeltasMs > 10 * 1000) {
                    log.error("add deltaDeltasMs too big ", deltaDeltasMs);
                    this.state.lastTimeMs = systemTimeMs;
                    this.state.lastRaw = codedTimeRaw;
                    this.state.lastValid = false;
                } else {
                    this.state.lastDeltaMs = deltaDeviceTimeRawMs;
                    // totalMs only ever grows. Nothing in this class resets it.
                    this.state.totalMs = (this.state.lastDeltaMs + this.state.totalMs);
                    this.state.lastTimeMs = systemTimeMs;
                    this.state.lastRaw = codedTimeRaw;
                    this.state.lastValid = true;
                }

            }

            return this.state.lastValid;
        }
    }

    public long getTotalMs() {
        synchronized (this.state) {
            return state.totalMs;
        }
    }

    public long getLastDeltaMs() {
        synchronized (this.state) {
            return state.lastDeltaMs;
        }
    }

    public int getLastRawValue() {
        synchronized (this.state) {
            return state.lastRaw;
        }
    }

    private static class TimeState {
        boolean started;

        long lastDeltaMs;
        long totalMs;

        long lastTimeMs = 0;
        int lastRaw = 0;
        boolean lastValid = false;
    }
}
