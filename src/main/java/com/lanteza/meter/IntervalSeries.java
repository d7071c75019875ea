/*
 * Series of cadence against distance over a lap set's samples: each point is a sample's distance
 * and stepsPerMinute, and a marked cadence value makes that sample invalid and a break in the
 * line. createIfNonEmpty returns null for an empty series. Bounds span from the first sample's
 * distance to the last valid sample's, and from the minimum to the maximum cadence.
 */
package com.lanteza.meter;

final class IntervalSeries extends RunLapData {

    private IntervalSeries(int count) {
        super(count);
    }

    static IntervalSeries createIfNonEmpty(int count) {
        IntervalSeries series = new IntervalSeries(count);
        return series.size() == 0 ? null : series;
    }

    @Override boolean isValidAt(int index) {
        return !AppUtils.isMarkedValue(getLapSet().getSamples()[index].stepsPerMinute);
    }

    @Override FloatRect getBounds() {
        RunStepData lapData = getLapSet();
        float left = lapData.getSamples()[0].distance;
        float top = lapData.getMinCadence();
        float width = lapData.getSamples()[lapData.getValidCount() - 1].distance - left;
        float height = lapData.getMaxCadence() - top;
        return FloatRect.create(left, top, width, height);
    }

    @Override FloatPoint getPoint(int index) {
        ElevationSample sample = getLapSet().getSamples()[index];
        return FloatPoint.of(sample.distance, sample.stepsPerMinute);
    }

    @Override boolean isBreakAt(int index) {
        return AppUtils.isMarkedValue(getLapSet().getSamples()[index].stepsPerMinute);
    }
}
