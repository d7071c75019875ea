/*
 * Supplies cadence samples from the inherited raw run to the graph framework as points, bounds and
 * validity flags.
 */
package com.lanteza.meter;

/**
 * Cadence graph series. x is a sample's timeSeconds and y is its crankRpm; samples with invalid
 * cadence count as empty.
 */
final class CadenceGraphData extends CompactRunData {
    private CadenceGraphData(int index) {
        super(index);
    }

    static CadenceGraphData create(int index) {
        CadenceGraphData data = new CadenceGraphData(index);
        // Returns null instead of an empty series, so callers test for null.
        return data.size() == 0
                ? null
                : data;
    }

    @Override
    boolean isBreakAt(int index) {
        return !AppUtils.isValidCadence(getRawRun().getSamples()[index].crankRpm);
    }

    @Override
    FloatRect getBounds() {
        RunSensorData series = getRawRun();
        // Width is the time from first to last sample and height the crank rpm range; e.g. times 0
        // to 1800 and rpm 60 to 95 give origin (0, 60), width 1800, height 35.
        return FloatRect.create(
                series.getSamples()[0].timeSeconds,
                series.getMinCrankRpm(),
                series.getSamples()[series.getCount() - 1].timeSeconds - series.getSamples()[0].timeSeconds,
                series.getMaxCrankRpm() - series.getMinCrankRpm());
    }

    @Override
    FloatPoint getPoint(int index) {
        RunSummary sample = getRawRun().getSamples()[index];
        return FloatPoint.of(sample.timeSeconds, sample.crankRpm);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isValidCadence(getRawRun().getSamples()[index].crankRpm);
    }
}
