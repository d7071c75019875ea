package com.lanteza.meter;

final class GradeSeries2 extends RunLapData {

    private GradeSeries2(int trackId) {
        super(trackId);
    }

    /**
     * Returns null when there is no lap data; the argument is passed on as the track ID.
     */
    static GradeSeries2 create(int index) {

        GradeSeries2 newSeries = new GradeSeries2(index);
        return (newSeries.size() != 0) ? newSeries : null;
    }

    @Override
    boolean isBreakAt(int index) {
        return getLapSet().getSamples()[index].speed < 0.0;
    }

    @Override
    FloatRect getBounds() {

        // Needs at least one sample; the right edge is the last valid sample and the vertical
        // range comes from the speed minimum and maximum.
        RunStepData series = getLapSet();

        double x = series.getSamples()[0].distance;
        double minimumY = series.getMinSpeed();
        double width = series.getSamples()[series.getValidCount() - 1].distance - series.getSamples()[0].distance;
        double height = series.getMaxSpeed() - series.getMinSpeed();

        FloatRect bounds = FloatRect.fromDoubles(x, minimumY, width, height);

        return bounds;
    }

    @Override
    FloatPoint getPoint(int index) {

        double x = getLapSet().getSamples()[index].distance;
        double grade = getLapSet().getSamples()[index].speed;
        // Negative grades are clamped to zero so the plot stays at or above the axis.
        double y = grade < 0 ? 0 : grade;

        return FloatPoint.fromDoubles(x, y);
    }

    @Override
    boolean isValidAt(int index) {
        return getLapSet().getSamples()[index].speed >= 0.0;
    }
}
