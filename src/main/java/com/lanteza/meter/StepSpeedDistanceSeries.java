/*
 * Chart series that plots lap speed against distance from a run's RunStepData. A negative speed
 * marks a gap: that sample breaks the line, is invalid and is drawn at zero.
 */
package com.lanteza.meter;

final class StepSpeedDistanceSeries extends RunLapData {

    private StepSpeedDistanceSeries(int runId) {
        super(runId);
    }

    /**
     * Returns null when there is no lap data.
     */
    static StepSpeedDistanceSeries create(int runId) {

        StepSpeedDistanceSeries newSeries = new StepSpeedDistanceSeries(runId);
        return (newSeries.size() != 0) ? newSeries : null;
    }

    @Override
    boolean isBreakAt(int index) {
        // Any speed below zero, such as -1, splits the plotted line here.
        return getLapSet().getSamples()[index].speed < 0.0;
    }

    @Override
    FloatRect getBounds() {

        RunStepData series = getLapSet();

        double x = series.getSamples()[0].distance;
        double minimumY = series.getMinSpeed();
        // The x span ends at index getValidCount() - 1 rather than the last array slot, and y
        // spans the data's min to max speed.
        double width = series.getSamples()[series.getValidCount() - 1].distance - series.getSamples()[0].distance;
        double height = series.getMaxSpeed() - series.getMinSpeed();

        return FloatRect.fromDoubles(x, minimumY, width, height);
    }

    @Override
    FloatPoint getPoint(int index) {

        double x = getLapSet().getSamples()[index].distance;
        double speed = getLapSet().getSamples()[index].speed;
        // Negative speeds are clamped to zero so the plot stays at or above the axis.
        double y = speed < 0 ? 0 : speed;

        return FloatPoint.fromDoubles(x, y);
    }

    @Override
    boolean isValidAt(int index) {
        // This is the exact opposite of isBreakAt, so each sample is either plotted or treated as
        // a break.
        return getLapSet().getSamples()[index].speed >= 0.0;
    }
}
