/*
 * Chart series that plots each sample's speed field as power against adjustedOffset, with y bounds
 * from the data's min and max pace. A negative value marks a gap: that sample breaks the line,
 * counts as invalid and plots at zero.
 */
package com.lanteza.meter;

final class PowerSeries extends TrackPoints {

    private PowerSeries(int trackId) {
        super(trackId);
    }

    static PowerSeries create(int trackId) {

        PowerSeries newSeries = new PowerSeries(trackId);
        // Returns null when the track has no samples.
        return (newSeries.size() != 0) ? newSeries : null;
    }

    @Override
    boolean isBreakAt(int index) {
        return getData().getSamples()[index].speed < 0;
    }

    @Override
    FloatRect getBounds() {
        CadenceSensorCheck series = getData();
        // The horizontal extent runs from the first to the last sample's adjustedOffset, so at
        // least one sample is required.
        double x = series.getSamples()[0].adjustedOffset;
        double minimumY = series.getMinPace();
        double width = series.getSamples()[series.getSize() - 1].adjustedOffset - series.getSamples()[0].adjustedOffset;
        double height = series.getMaxPace() - series.getMinPace();

        FloatRect bounds = FloatRect.fromDoubles(x, minimumY, width, height);

        return bounds;
    }

    @Override
    FloatPoint getPoint(int index) {
        double x = getData().getSamples()[index].adjustedOffset;
        double power = getData().getSamples()[index].speed;
        // A reading of -1 plots at 0, while non-negative readings pass through AppUtils.roundValue
        // first.
        double y = power >= 0 ? AppUtils.roundValue(power) : 0;

        return FloatPoint.fromDoubles(x, y);
    }

    @Override
    boolean isValidAt(int index) {
        return getData().getSamples()[index].speed >= 0;
    }
}
