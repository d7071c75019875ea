package com.lanteza.meter;

/**
 * Chartable series of a raw run's samples, flagged by their notes.
 */
final class SampleSeries extends CompactRunData {
    private SampleSeries(int rawRunId) {
        super(rawRunId);
    }

    static SampleSeries create(int rawRunId) {
        var result = new SampleSeries(rawRunId);
        // Returns null when there are no samples, so the other methods can index the first and
        // last sample.
        return (result.size() == 0) ? null : result;
    }

    @Override
    boolean isBreakAt(int sampleIndex) {
        // isNormal and isFlagged always return opposite results for the same sample.
        return !AppUtils.isSet(getRawRun().getSamples()[sampleIndex].powerWatts);
    }

    @Override
    FloatRect getBounds() {
        var raw = getRawRun();
        // x spans the first to the last sample's cumulativeDistance and y spans min to max power. For
        // example, cumulativeDistance 2 to 8 and power 100 to 300 give origin (2, 100) and size 6 by 200.
        return FloatRect.create(raw.getSamples()[0].cumulativeDistance, raw.getMinPowerAll(),
                raw.getSamples()[raw.getCount() - 1].cumulativeDistance - raw.getSamples()[0].cumulativeDistance,
                raw.getMaxPower() - raw.getMinPowerAll());
    }

    @Override
    FloatPoint getPoint(int sampleIndex) {
        var raw = getRawRun();
        var sample = raw.getSamples()[sampleIndex];
        return FloatPoint.of(sample.cumulativeDistance, sample.powerWatts);
    }

    @Override
    boolean isValidAt(int sampleIndex) {
        return AppUtils.isSet(getRawRun().getSamples()[sampleIndex].powerWatts);
    }
}
