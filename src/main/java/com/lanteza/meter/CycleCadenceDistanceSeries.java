package com.lanteza.meter;

final class CycleCadenceDistanceSeries extends CompactRunData {
    private CycleCadenceDistanceSeries(int runId) {
        super(runId);
    }

    /**
     * Returns null when there are no samples, so getBounds can always read the first and last
     * sample.
     */
    static CycleCadenceDistanceSeries create(int runId) {
        CycleCadenceDistanceSeries series = new CycleCadenceDistanceSeries(runId);
        return series.size() == 0 ? null : series;
    }

    /**
     * Always the exact negation of isFlagged.
     */
    @Override
    boolean isBreakAt(int i) {
        return !AppUtils.isValidCadence(getRawRun().getSamples()[i].crankRpm);
    }

    @Override
    FloatRect getBounds() {
        RunSensorData rawRun = getRawRun();
        // x spans the first to the last sample's cumulativeDistance and y spans the min to max crank rpm.
        // Either extent is zero when its ends are equal.
        return FloatRect.create(rawRun.getSamples()[0].cumulativeDistance, rawRun.getMinCrankRpm(), rawRun.getSamples()[rawRun.getCount() - 1].cumulativeDistance - rawRun.getSamples()[0].cumulativeDistance, rawRun.getMaxCrankRpm() - rawRun.getMinCrankRpm());
    }

    @Override
    FloatPoint getPoint(int i) {
        RunSummary runSummary = getRawRun().getSamples()[i];
        return FloatPoint.of(runSummary.cumulativeDistance, runSummary.crankRpm);
    }

    @Override
    boolean isValidAt(int i) {
        return AppUtils.isValidCadence(getRawRun().getSamples()[i].crankRpm);
    }
}
