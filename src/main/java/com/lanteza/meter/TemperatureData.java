package com.lanteza.meter;

/**
 * Holds a run's temperature samples from the temperature table. Each sample's left is its time
 * offset, top its run time, right the distance at that run time and bottom the temperature.
 */
final class TemperatureData extends RunData {
    private static ItemFactory cache;
    private LabelBounds[] samples;
    private int count;
    private double minValue;
    private double maxValue;

    private TemperatureData(int runId) {
        super(runId);
        SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM temperature WHERE runID=?");
        statement.bindInt(runId);
        statement.step();
        int total = statement.columnInt();
        statement.deactivate();
        if (total <= 0) {
            return;
        }
        // Run time and distance are derived as for the altitude samples: run time from the stop
        // series, distance from the distance series at that run time.
        StopSeries stopSeries = StopSeries.createSeries(runId);
        DistanceSeries distanceSeries = ActivityStore.getDistanceSeries(runId);
        samples = new LabelBounds[total];
        statement = SQLStatement.getCachedStatement("SELECT timeOffset, temperature FROM temperature WHERE runID=? ORDER BY sequenceID ASC");
        statement.bindInt(runId);
        while (count < total && statement.step()) {
            LabelBounds sample = new LabelBounds();
            sample.left = (float) statement.columnDouble();
            sample.bottom = (float) statement.columnDouble();
            sample.top = stopSeries == null ? sample.left : (float) Math.max(0.0, stopSeries.offsetAt(sample.left));
            sample.right = distanceSeries == null ? 0.0f : (float) distanceSeries.distanceAt(sample.top);
            sample.visible = true;
            if (count == 0 || sample.bottom < minValue) {
                minValue = sample.bottom;
            }
            if (count == 0 || sample.bottom > maxValue) {
                maxValue = sample.bottom;
            }
            samples[count++] = sample;
        }
        statement.deactivate();
    }

    static void init() {
        ApplicationLog.logDebug("TemperatureData init");
        cache = new RouteSeriesAdapter();
    }

    static void release() {
        cache = null;
    }

    static void trimCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * The cached samples of a run; null before init, after release, or without samples.
     */
    static TemperatureData forRun(int runId) {
        return cache != null ? (TemperatureData) cache.getEntry(runId) : null;
    }

    /**
     * Always reads the table afresh. Returns null when the run has no samples.
     */
    static TemperatureData load(int runId) {
        TemperatureData series = new TemperatureData(runId);
        return series.getCount() == 0 ? null : series;
    }

    static boolean hasTemperatureData(int runId) {
        return AppUtils.countRows("temperature", runId) > 0;
    }

    LabelBounds[] getSamples() {
        return samples;
    }

    int getCount() {
        return count;
    }

    double getMinValue() {
        return minValue;
    }

    double getMaxValue() {
        return maxValue;
    }

    static boolean hasSplits(int runId) {
        return hasTemperatureData(runId);
    }

    int count() {
        return getCount();
    }

    LabelBounds[] items() {
        return getSamples();
    }
}
