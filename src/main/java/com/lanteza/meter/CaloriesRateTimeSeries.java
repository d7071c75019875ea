/*
 * Turns one run's heart-rate samples into a chart series, plotting each sample's minX against its
 * distance field. create returns null when the series has no points. A sample whose distance is
 * not finite is both invalid and a break in the line.
 */
package com.lanteza.meter;

/**
 * Calories rate by clock time from the heart rates: StepChartData's series with minX, the clock
 * time, as x.
 */
final class CaloriesRateTimeSeries extends CadenceRepo {
    private CaloriesRateTimeSeries(int runId) {
        super(runId);
        if (getHeartRateData() != null) {
            getHeartRateData().getCalories();
        }
    }

    static CaloriesRateTimeSeries create(int runId) {
        CaloriesRateTimeSeries series = new CaloriesRateTimeSeries(runId);
        return series.size() == 0 ? null : series;
    }

    @Override
    FloatRect getBounds() {
        RunHeartRateData data = getHeartRateData();
        // Reads index 0 and the last sample, so at least one sample is needed. The width runs from
        // the first minX to the last; for example, minX 10 to 70 gives a width of 60. The height
        // is the maximum calories rate minus the minimum.
        double first = data.getSamples()[0].minX;
        return FloatRect.fromDoubles(first, data.getMinCaloriesRate(), data.getSamples()[data.getSampleCount() - 1].minX - first,
                data.getMaxCaloriesRate() - data.getMinCaloriesRate());
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isFinite(getHeartRateData().getSamples()[index].distance);
    }

    @Override
    boolean isBreakAt(int index) {
        // A break falls exactly where a sample is not valid, so the line never joins across a
        // missing value.
        return !isValidAt(index);
    }

    @Override
    FloatPoint getPoint(int index) {
        SampleRecord sample = getHeartRateData().getSamples()[index];
        return FloatPoint.of(sample.minX, sample.distance);
    }
}
