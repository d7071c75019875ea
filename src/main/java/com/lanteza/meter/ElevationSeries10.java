/*
 * Turns a run's lap samples into a chart series of stepDistance against distance, where a negative
 * stepDistance marks both a break and an invalid point. create returns null for an empty series.
 * The bounds span the samples up to getValidCount and the run's min-to-max distance range.
 */
package com.lanteza.meter;

final class ElevationSeries10 extends RunLapData {

    private ElevationSeries10(int index) {
        super(index);
    }

    static ElevationSeries10 create(int index) {
        ElevationSeries10 series = new ElevationSeries10(index);
        if (series.size() == 0) {
            return null;
        }
        return series;
    }

    @Override
    boolean isBreakAt(int index) {
        return getLapSet().getSamples()[index].stepDistance < 0.0;
    }

    @Override
    FloatRect getBounds() {
        RunStepData data = getLapSet();
        double left = data.getSamples()[0].distance;
        double top = data.getMinDistance();
        double width = data.getSamples()[data.getValidCount() - 1].distance - data.getSamples()[0].distance;
        double height = data.getMaxDistance() - data.getMinDistance();
        return FloatRect.fromDoubles(left, top, width, height);
    }

    @Override
    FloatPoint getPoint(int index) {
        ElevationSample sample = getLapSet().getSamples()[index];
        double distance = sample.distance;
        double altitude = sample.stepDistance;
        // Negative values are clamped so a break point draws at zero; for example, -1 becomes 0.0.
        if (altitude < 0.0) {
            altitude = 0.0;
        }
        return FloatPoint.fromDoubles(distance, altitude);
    }

    @Override
    boolean isValidAt(int index) {
        return getLapSet().getSamples()[index].stepDistance >= 0.0;
    }
}
