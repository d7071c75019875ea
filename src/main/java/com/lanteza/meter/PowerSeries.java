package com.lanteza.meter;

final class PowerSeries extends TrackPoints {

    private PowerSeries(int trackId) {
        super(trackId);
    }

    /**
     * Returns null for a series with no data; callers must handle that.
     */
    static PowerSeries create(int trackId) {

        PowerSeries newSeries = new PowerSeries(trackId);
        return (newSeries.size() != 0) ? newSeries : null;
    }

    @Override
    boolean isNegativeAt(int index) {
        return getData().getSamples()[index].power < 0;
    }

    @Override
    FloatRect getBounds() {
        CadenceSensorCheck series = getData();
        // Reads the first and last sample, so the sample array must not be empty.
        double x = series.getSamples()[0].position;
        double minimumY = series.getMinPace();
        double width = series.getSamples()[series.getSize() - 1].position - series.getSamples()[0].position;
        double height = series.getMaxPace() - series.getMinPace();

        FloatRect bounds = FloatRect.fromDoubles(x, minimumY, width, height);

        return bounds;
    }

    @Override
    FloatPoint getPoint(int index) {
        double x = getData().getSamples()[index].position;
        double power = getData().getSamples()[index].power;
        // Negative power is drawn at zero instead of below the axis; other values pass through
        // AppUtils.roundValue first.
        double y = power >= 0 ? AppUtils.roundValue(power) : 0;

        return FloatPoint.fromDoubles(x, y);
    }

    @Override
    boolean isNonNegativeAt(int index) {
        return getData().getSamples()[index].power >= 0;
    }
}
