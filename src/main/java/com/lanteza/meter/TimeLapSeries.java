package com.lanteza.meter;

// Chart series over a run's samples.
final class TimeLapSeries extends CompactRunData {
    private TimeLapSeries(int runId) {
        super(runId);
        RunSensorData dataset = getRawRun();
        // The return value is discarded, and the call is skipped when there is no raw run.
        if (dataset != null) {
            dataset.getCalories();
        }
    }

    // Create new series object.
    static TimeLapSeries create(int runId) {
        TimeLapSeries series = new TimeLapSeries(runId);
        // Returns null for an empty series, so callers must check for null.
        return series.size() != 0 ? series : null;
    }

    // Check if data point is not paused.
    @Override
    boolean isValidAt(int i) {
        // Exact opposite of isStopped for the same sample's calorieRate.
        return !AppUtils.isFlagged(getRawRun().getSamples()[i].calorieRate);
    }

    // Get data boundary.
    @Override
    FloatRect getBounds() {
        RunSensorData dataset = getRawRun();
        // Reads the first and last sample, so it needs at least one. Width spans the first to last
        // timeSeconds, and height is the max calorie rate minus the min cadence rate.
        return FloatRect.fromDoubles(
                dataset.getSamples()[0].timeSeconds,
                dataset.getMinCadenceRate(),
                dataset.getSamples()[dataset.getCount() - 1].timeSeconds - dataset.getSamples()[0].timeSeconds,
                dataset.getMaxCalorieRate() - dataset.getMinCadenceRate());
    }

    // Get data point.
    @Override
    FloatPoint getPoint(int i) {
        RunSummary sample = getRawRun().getSamples()[i];
        return FloatPoint.of(sample.timeSeconds, sample.calorieRate);
    }

    // Check if data point is paused.
    @Override
    boolean isBreakAt(int i) {
        return AppUtils.isFlagged(getRawRun().getSamples()[i].calorieRate);
    }
}
