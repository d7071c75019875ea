package com.lanteza.meter;

class HeartRateSeries extends CompactRunData {
    // region Private implementation

    private HeartRateSeries(int trackIndex) {
        super(trackIndex);
    }

    // endregion

    // region Factory methods

    static HeartRateSeries create(int trackIndex) {
        // An empty series yields null, so computeBounds can read index 0 and count minus 1.
        HeartRateSeries series = new HeartRateSeries(trackIndex);

        return series.size() == 0 ? null : series;
    }

    // endregion

    // region DisplaySeries implementation

    @Override
    boolean isBreakAt(int index) {
        // isVisible is the exact negation of this, so each sample is either hidden or visible,
        // never both.
        RunSummary s = getRawRun().getSamples()[index];

        return !AppUtils.isNotesValid(s.powerBalancePercent);
    }

    @Override
    FloatRect getBounds() {
        RunSensorData run = getRawRun();

        // The x axis spans the first to the last adjustedOffset; the y axis spans the minimum to the
        // maximum power balance.
        return FloatRect.create(
                run.getSamples()[0].adjustedOffset,
                run.getMinPowerBalance(),
                run.getSamples()[run.getCount() - 1].adjustedOffset - run.getSamples()[0].adjustedOffset,
                run.getMaxPowerBalance() - run.getMinPowerBalance()
        );
    }

    @Override
    FloatPoint getPoint(int index) {
        RunSummary s = getRawRun().getSamples()[index];

        return FloatPoint.of(s.adjustedOffset, s.powerBalancePercent);
    }

    @Override
    boolean isValidAt(int index) {
        RunSummary s = getRawRun().getSamples()[index];

        return AppUtils.isNotesValid(s.powerBalancePercent);
    }

    // endregion
}
