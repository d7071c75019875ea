/*
 * Turns power samples from the inherited lap set into graph points over distance, treating a
 * negative stepDistance as a gap.
 */
package com.lanteza.meter;

final class PowerGraphData extends RunLapData {
    private PowerGraphData(int index) {
        super(index);
    }

    static PowerGraphData create(int index) {
        PowerGraphData data = new PowerGraphData(index);
        return data.size() == 0
                ? null
                : data;
    }

    @Override
    boolean isBreakAt(int index) {
        return getLapSet().getSamples()[index].stepDistance < 0.0;
    }

    @Override
    FloatRect getBounds() {
        RunStepData series = getLapSet();
        // The last x comes from index getValidCount() - 1, and the y range runs from minPace to
        // maxPace.
        return FloatRect.fromDoubles(series.getSamples()[0].distance, series.getMinPace(),
                series.getSamples()[series.getValidCount() - 1].distance - series.getSamples()[0].distance,
                series.getMaxPace() - series.getMinPace());
    }

    @Override
    FloatPoint getPoint(int index) {
        ElevationSample sample = getLapSet().getSamples()[index];
        // Gap samples get y 0.0; valid ones are passed through AppUtils.scalePower, so the value
        // plotted is the scaled one.
        double scaled = sample.stepDistance >= 0.0 ? AppUtils.scalePower(sample.stepDistance) : 0.0;
        return FloatPoint.fromDoubles(sample.distance, scaled);
    }

    @Override
    boolean isValidAt(int index) {
        return getLapSet().getSamples()[index].stepDistance >= 0.0;
    }
}
