/*
 * Exposes a run's sensor samples as points of crank rpm against adjusted offset. A sample whose
 * cadence AppUtils.isValidCadence rejects is a break.
 */
package com.lanteza.meter;

/**
 * Crank cadence by run time: CadenceGraphData's series with adjustedOffset, the run time, as x.
 */
final class CycleCadenceRunTimeSeries extends CompactRunData {
    private CycleCadenceRunTimeSeries(int runId) {
        super(runId);
    }

    static CycleCadenceRunTimeSeries create(int runId) {
        // Returns null when there are no samples, so getBounds can always read the first sample
        // and the sample at count - 1.
        CycleCadenceRunTimeSeries series = new CycleCadenceRunTimeSeries(runId);
        return series.size() == 0 ? null : series;
    }

    @Override
    boolean isBreakAt(int index) {
        return !isValidAt(index);
    }

    @Override
    FloatRect getBounds() {
        RunSensorData data = getRawRun();
        // Example: with offsets from 10 to 70 and rpm from 60 to 90, the rect has x 10, y 60,
        // width 60 and height 30.
        return FloatRect.create(data.getSamples()[0].adjustedOffset, data.getMinCrankRpm(),
                data.getSamples()[data.getCount() - 1].adjustedOffset - data.getSamples()[0].adjustedOffset,
                data.getMaxCrankRpm() - data.getMinCrankRpm());
    }

    @Override
    FloatPoint getPoint(int index) {
        RunSummary sample = getRawRun().getSamples()[index];
        return FloatPoint.of(sample.adjustedOffset, sample.crankRpm);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isValidCadence(getRawRun().getSamples()[index].crankRpm);
    }
}
