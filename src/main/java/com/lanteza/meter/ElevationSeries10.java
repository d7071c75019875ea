package com.lanteza.meter;

final class ElevationSeries10 extends RunLapData {

    private ElevationSeries10(int index) {
        super(index);
    }

    /**
     * Returns null for an empty lap set, so computeBounds can read the first and last samples.
     */
    static ElevationSeries10 create(int index) {
        ElevationSeries10 series = new ElevationSeries10(index);
        if (series.getCount() == 0) {
            return null;
        }
        return series;
    }

    @Override
    boolean isMissing(int index) {
        return getLapSet().getSamples()[index].altitude < 0.0;
    }

    @Override
    FloatRect computeBounds() {
        // Width is the last sample's distance minus the first's, not a min/max scan.
        RunStepData data = getLapSet();
        double left = data.getSamples()[0].distance;
        double top = data.getMinDistance();
        double width = data.getSamples()[data.getCount() - 1].distance - data.getSamples()[0].distance;
        double height = data.getMaxDistance() - data.getMinDistance();
        return FloatRect.fromDoubles(left, top, width, height);
    }

    @Override
    FloatPoint pointAt(int index) {
        ElevationSample sample = getLapSet().getSamples()[index];
        double distance = sample.distance;
        double altitude = sample.altitude;
        // Missing samples are plotted at 0. For example, -5 becomes 0 rather than falling below
        // the baseline.
        if (altitude < 0.0) {
            altitude = 0.0;
        }
        return FloatPoint.fromDoubles(distance, altitude);
    }

    @Override
    boolean hasData(int index) {
        return getLapSet().getSamples()[index].altitude >= 0.0;
    }
}
