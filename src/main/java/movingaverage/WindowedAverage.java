/*
 * Keeps a running sum, minimum and maximum over the samples whose timestamps fall within a fixed
 * window of the newest one. insert appends each sample and updates the sum and extremes. It then
 * drops old samples from the front, and it recomputes the extremes only when a dropped sample held
 * one. average and timeSpan read the samples that are kept. Every public method is synchronized on
 * the instance.
 */
package movingaverage;

import java.util.Iterator;

import app.util.EntryList;

/**
 * Moving average with a time window.
 *
 */
public class WindowedAverage {


    private final EntryList<Sample> samples        = new EntryList<>();
    private final long window;
    private boolean          trimmed        = false;

    private double           maxValue       = -Double.MAX_VALUE;
    private double           minValue       = -Double.MAX_VALUE;

    private double           sum            = 0d;

    /**
     * @param windowMillis - how much duration of data must be saved before trimming.
     */
    public WindowedAverage(long windowMillis) {
        this.window = windowMillis;
    }

    public synchronized WindowedAverage addSample(long secs, double val) {
        return insert(new Sample(secs, val));
    }

    public synchronized WindowedAverage insert(Sample entry) {
        samples.add(entry);
        sum += entry.value;
        boolean maxSet = false;
        boolean minSet = false;
        // The sentinel check lets the first sample set both extremes. maxSet and minSet record
        // whether this sample became an extreme, so dropping an older sample with the same value
        // does not force a rescan.
        if (maxValue == -Double.MAX_VALUE || entry.value > maxValue) {
            maxValue = entry.value;
            maxSet = true;
        }
        if (minValue == -Double.MAX_VALUE || entry.value < minValue) {
            minValue = entry.value;
            minSet = true;
        }
        boolean needsExtremesCheck = false;
        boolean doneTrimming = false;
        Iterator<Sample> it = samples.iterator();
        // Scans from the oldest sample and stops at the first one inside the window, so the list
        // is expected to be in non-decreasing timestamp order. With window 1000 and samples at 0,
        // 500 and 1600, inserting 1600 removes 0 (gap 1600). It keeps 500 (gap 1100) because only
        // two samples would remain, then stops at 1600.
        while (it.hasNext() && !doneTrimming) {
            Sample e = it.next();
            long ms = entry.timestamp - e.timestamp;
            if (ms > window) {
                if (samples.size() > 2) {
                    it.remove();
                    if (!maxSet && e.value == maxValue) {
                        needsExtremesCheck = true;
                    }
                    if (!minSet && e.value == minValue) {
                        needsExtremesCheck = true;
                    }
                    sum -= e.value;
                }
                trimmed = true;
            } else {
                doneTrimming = true;
            }
        }
        // A removed sample held the current max or min, so both are rebuilt from the samples that
        // remain.
        if (needsExtremesCheck) {
            maxValue = -Double.MAX_VALUE;
            minValue = -Double.MAX_VALUE;
            for (Sample val : samples) {
                if (maxValue == -Double.MAX_VALUE || val.value > maxValue) {
                    maxValue = val.value;
                }
                if (minValue == -Double.MAX_VALUE || val.value < minValue) {
                    minValue = val.value;
                }
            }
        }
        return this;
    }

    public synchronized double average(double defaultValue) {
        if (samples.size() > 0) {
            return sum / samples.size();
        } else {
            return defaultValue;
        }
    }

    public synchronized WindowedAverage reset() {
        sum = 0;
        minValue = -Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;
        samples.clear();
        trimmed = false;
        return this;
    }

    public synchronized long timeSpan() {
        if (samples.size() <= 1) {
            return 0;
        } else {
            return samples.getLast().timestamp - samples.getFirst().timestamp;
        }
    }

    static class Sample {
        final long   timestamp;
        final double value;

        Sample(long timestamp, double value) {
            this.timestamp = timestamp;
            this.value = value;
        }

        @Override
        public String toString() {
            return "MovAvg.Entry [" + timestamp + " " + value + "]";
        }

    }


}
