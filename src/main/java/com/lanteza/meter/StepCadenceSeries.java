/*
 * Series of step count plotted against cumulative distance for a stored run, where a zero step
 * count is both a gap in the line and an invalid point. create returns null for a run with no
 * samples, so it never hands back an empty series.
 */
package com.lanteza.meter;

final class StepCadenceSeries extends CompactRunData {
    static StepCadenceSeries create(int runId) {
        StepCadenceSeries series = new StepCadenceSeries(runId);
        return series.size() == 0 ? null : series;
    }

    private StepCadenceSeries(int runId) {
        super(runId);
    }

    @Override
    boolean isBreakAt(int index) {
        // isBreakAt is the exact negation of isValidAt, so each invalid sample also breaks the
        // line.
        return !AppUtils.isNonZero(this.getRawRun().getSamples()[index].stepCount);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isNonZero(this.getRawRun().getSamples()[index].stepCount);
    }

    @Override
    FloatPoint getPoint(int index) {
        RunSummary sample = this.getRawRun().getSamples()[index];
        return FloatPoint.of(sample.cumulativeDistance, sample.stepCount);
    }

    @Override
    FloatRect getBounds() {
        // The width runs from the first to the last sample's cumulativeDistance, so at least one sample is
        // needed.
        RunSensorData run = this.getRawRun();
        // The y origin is getMinWheelRpmAll and the height is the gap from it up to
        // getMinWheelRpm.
        return FloatRect.create(
                run.getSamples()[0].cumulativeDistance,
                run.getMinWheelRpmAll(),
                run.getSamples()[run.getCount() - 1].cumulativeDistance - run.getSamples()[0].cumulativeDistance,
                run.getMinWheelRpm() - run.getMinWheelRpmAll());
    }
}
