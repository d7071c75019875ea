package com.lanteza.meter;

// Chart series over a run's samples.
final class DistanceLapSeries extends CadenceRepo {
    private DistanceLapSeries(int id) {
        super(id);
    }

    // Create new series object.
    static DistanceLapSeries create(int id) {
        DistanceLapSeries series = new DistanceLapSeries(id);
        // Returns null for an empty series, so callers must check for null.
        return series.size() != 0 ? series : null;
    }

    // Check if data point is not paused.
    @Override
    boolean isValidAt(int i) {
        // This and isStopped give exact opposites for the same sample's index field.
        return !AppUtils.isStopFlagged(getHeartRateData().getSamples()[i].index);
    }

    // Get data boundary.
    @Override
    FloatRect getBounds() {
        RunHeartRateData dataset = getHeartRateData();
        // Reads the first and last sample, so it needs at least one. Width spans the first to last
        // minY, and height spans the min to max heart rate.
        return FloatRect.create(
                dataset.getSamples()[0].minY,
                dataset.getMinHeartRate(),
                dataset.getSamples()[dataset.getSampleCount() - 1].minY - dataset.getSamples()[0].minY,
                dataset.getMaxHeartRate() - dataset.getMinHeartRate());
    }

    // Get data point.
    @Override
    FloatPoint getPoint(int i) {
        SampleRecord sample = getHeartRateData().getSamples()[i];
        // x is the sample's minY and y is its index, taken as the fields stand.
        return FloatPoint.of(sample.minY, sample.index);
    }

    // Check if data point is paused.
    @Override
    boolean isBreakAt(int i) {
        return AppUtils.isStopFlagged(getHeartRateData().getSamples()[i].index);
    }
}
