/*
 * Adapts the lap set's elevation samples into a plottable series of adjusted time against display
 * pace, treating a negative stepDistance as a gap. Callers must check create for null before
 * plotting.
 */
package com.lanteza.meter;

final class AscentDescentSeries extends RunLapData {
    private AscentDescentSeries(int index) {
        super(index);
    }

    /**
     * Returns null when the base class reports no points for the given index, so an empty series
     * is never handed out.
     */
    static AscentDescentSeries create(int index) {
        AscentDescentSeries series = new AscentDescentSeries(index);
        if (series.size() == 0) {
            return null;
        }

        return series;
    }

    @Override
    boolean isBreakAt(int index) {
        return getLapSet().getSamples()[index].stepDistance < 0.0d;
    }

    @Override
    FloatRect getBounds() {
        RunStepData data = this.getLapSet();
        // The bounds start at the first sample's time and the minimum pace, and the width runs to
        // the sample at getValidCount() - 1. For example, times 10 and 70 with paces 4 to 6 give
        // an origin of (10, 4), a width of 60 and a height of 2.
        return FloatRect.fromDoubles(
                data.getSamples()[0].adjustedTime,
                data.getMinPace(),
                data.getSamples()[data.getValidCount() - 1].adjustedTime - data.getSamples()[0].adjustedTime,
                data.getMaxPace() - data.getMinPace());
    }

    @Override
    FloatPoint getPoint(int index) {
        ElevationSample sample = this.getLapSet().getSamples()[index];
        // Negative samples are gaps and are plotted at zero.
        double pace = sample.stepDistance >= 0.0d ? AppUtils.toDisplayValue(sample.stepDistance) : 0.0d;
        return FloatPoint.fromDoubles(sample.adjustedTime, pace);
    }

    @Override
    boolean isValidAt(int index) {
        return this.getLapSet().getSamples()[index].stepDistance >= 0.0d;
    }
}
