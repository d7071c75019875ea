package com.lanteza.meter;

final class IntervalSeries extends RunCadenceSeries {

    private IntervalSeries(int count) {
        super(count);
    }

    /**
     * Returns null instead of an empty series, so callers get either null or a series with at
     * least one point.
     */
    static IntervalSeries createIfNonEmpty(int count) {
        IntervalSeries series = new IntervalSeries(count);
        return series.getCount() == 0 ? null : series;
    }

    @Override boolean isNotMarked(int index) {
        return !AppUtils.isMarkedValue(getLapSet().getSamples()[index].value);
    }

    /**
     * X spans first to last valid sample distance and Y spans min to max cadence; e.g. distances
     * 0..5000 and cadence 150..180 give (0, 150, 5000, 30).
     */
    @Override FloatRect getStatistics() {
        SensorSettings lapData = getLapSet();
        float left = lapData.getSamples()[0].distance;
        float top = lapData.getMinCadence();
        float width = lapData.getSamples()[lapData.getValidCount() - 1].distance - left;
        float height = lapData.getMaxCadence() - top;
        return FloatRect.create(left, top, width, height);
    }

    @Override FloatPoint getPointAt(int index) {
        ElevationSample sample = getLapSet().getSamples()[index];
        return FloatPoint.of(sample.distance, sample.value);
    }

    @Override boolean isMarked(int index) {
        return AppUtils.isMarkedValue(getLapSet().getSamples()[index].value);
    }
}
