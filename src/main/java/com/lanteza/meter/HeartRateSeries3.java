package com.lanteza.meter;

final class HeartRateSeries3 extends CompactRunData {
    private HeartRateSeries3(int i) {
        super(i);
    }

    /**
     * Returns null when there are no samples, so getBounds can always read the first and last
     * sample.
     */
    static HeartRateSeries3 create(int i) {
        HeartRateSeries3 heartRateSeries3 = new HeartRateSeries3(i);
        return heartRateSeries3.size() == 0 ? null : heartRateSeries3;
    }

    /**
     * Always the exact negation of isFlagged.
     */
    @Override
    boolean isBreakAt(int i) {
        return !AppUtils.isValidCadence(getRawRun().getSamples()[i].stepCountPM);
    }

    @Override
    FloatRect getBounds() {
        RunSensorData rawRun = getRawRun();
        // x spans the first to the last sample's avgSpeed and y spans the min to max crank rpm.
        // Either extent is zero when its ends are equal.
        return FloatRect.create(rawRun.getSamples()[0].avgSpeed, rawRun.getMinCrankRpm(), rawRun.getSamples()[rawRun.getCount() - 1].avgSpeed - rawRun.getSamples()[0].avgSpeed, rawRun.getMaxCrankRpm() - rawRun.getMinCrankRpm());
    }

    @Override
    FloatPoint getPoint(int i) {
        RunSummary runSummary = getRawRun().getSamples()[i];
        return FloatPoint.of(runSummary.avgSpeed, runSummary.stepCountPM);
    }

    @Override
    boolean isValidAt(int i) {
        return AppUtils.isValidCadence(getRawRun().getSamples()[i].stepCountPM);
    }
}
