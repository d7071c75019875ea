package com.lanteza.meter;

final class AscentDescentSeries extends RunLapData {
    private AscentDescentSeries(int index) {
        super(index);
    }

    /**
     * Returns null for a series with no samples, so callers never hold an empty one.
     */
    static AscentDescentSeries create(int index) {
        AscentDescentSeries series = new AscentDescentSeries(index);
        if (series.getCount() == 0) {
            return null;
        }

        return series;
    }

    /**
     * Negative values mark gaps; isInvalid and isValid must stay exact opposites.
     */
    @Override
    boolean isInvalid(int index) {
        return getLapSet().getSamples()[index].value < 0.0d;
    }

    /**
     * Spans from the first to the last valid sample's position across, and minimum to maximum pace
     * up; needs at least one valid sample.
     */
    @Override
    FloatRect getSummary() {
        RunStepData data = this.getLapSet();
        return FloatRect.fromDoubles(
                data.getSamples()[0].position,
                data.getMinPace(),
                data.getSamples()[data.getValidCount() - 1].position - data.getSamples()[0].position,
                data.getMaxPace() - data.getMinPace());
    }

    @Override
    FloatPoint getPoint(int index) {
        ElevationSample sample = this.getLapSet().getSamples()[index];
        // Negative samples are gaps and are plotted at zero.
        double pace = sample.value >= 0.0d ? AppUtils.toDisplayValue(sample.value) : 0.0d;
        return FloatPoint.fromDoubles(sample.position, pace);
    }

    @Override
    boolean isValid(int index) {
        return this.getLapSet().getSamples()[index].value >= 0.0d;
    }
}
