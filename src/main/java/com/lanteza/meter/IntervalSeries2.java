/*
 * Chart series that plots altitude against distance for a track, reading its samples from the
 * RunAltitude data supplied by the base class.
 */
package com.lanteza.meter;

final class IntervalSeries2 extends StatsSeries {

    private IntervalSeries2(int trackId) {
        super(trackId);
    }

    static IntervalSeries2 create(int trackId) {

        IntervalSeries2 newSeries = new IntervalSeries2(trackId);
        // A track with no samples yields null, so callers must check the result before plotting.
        return (newSeries.size() != 0) ? newSeries : null;
    }

    @Override
    boolean isBreakAt(int index) {
        // A stopped sample ends the current line segment.
        return getData().getSamples()[index].stopped;
    }

    @Override
    FloatRect getBounds() {
        RunAltitude series = getData();
        // Bounds run from the first to the last sample's distance and from the minimum to the
        // maximum altitude, so at least one sample must exist.
        double x = series.getSamples()[0].distance;
        double minimumY = series.getMinAltitude();
        double width = series.getSamples()[series.getCount() - 1].distance - series.getSamples()[0].distance;
        double height = series.getMaxAltitude() - series.getMinAltitude();

        FloatRect bounds = FloatRect.fromDoubles(x, minimumY, width, height);

        return bounds;
    }

    @Override
    FloatPoint getPoint(int index) {
        return FloatPoint.fromDoubles(getData().getSamples()[index].distance, getData().getSamples()[index].altitude);
    }

    @Override
    boolean isValidAt(int index) {
        double value = getData().getSamples()[index].altitude;

        return AppUtils.isValidValue(value);
    }
}
