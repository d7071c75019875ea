package com.lanteza.meter;

/** Heart rate series backed by a run's sampled heart rate data. */
final class ChartSeries extends CadenceRepo {
    private ChartSeries(int runId) {
        super(runId);
    }

    /** Returns series data for runs with samples, otherwise null. */
    static ChartSeries createIfNonEmpty(int runId) {
        // Returns null for runs without samples, so callers must handle null.
        ChartSeries series = new ChartSeries(runId);
        return series.size() == 0 ? null : series;
    }

    /** Returns whether a sample at an index is visible. */
    @Override
    boolean isValidAt(int i) {
        return !AppUtils.isHiddenIndex(getHeartRateData().getSamples()[i].index);
    }

    /** Returns the min/max ranges over all samples. */
    @Override
    FloatRect getBounds() {
        RunHeartRateData samples = getHeartRateData();
        // Needs at least one sample. The x span runs from the first sample's minX to the last
        // one's, and the y span from the min to the max heart rate.
        return FloatRect.create(samples.getSamples()[0].minX, samples.getMinHeartRate(), samples.getSamples()[samples.getSampleCount() - 1].minX - samples.getSamples()[0].minX, samples.getMaxHeartRate() - samples.getMinHeartRate());
    }

    /** Returns the FloatPoint of a sample at an index. */
    @Override
    FloatPoint getPoint(int index) {
        SampleRecord sample = getHeartRateData().getSamples()[index];
        return FloatPoint.of(sample.minX, sample.index);
    }

    /** Returns whether a sample at an index is hidden. */
    @Override
    boolean isBreakAt(int index) {
        return AppUtils.isHiddenIndex(getHeartRateData().getSamples()[index].index);
    }

}
