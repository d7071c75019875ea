/*
 * Plots a calorie-rate series for one run. Each point takes the sample's maxX as x and its
 * distance field as y, and any sample whose distance is not a valid value breaks the line. The
 * bounds run from the first to the last sample's maxX on x, and from the min to the max calories
 * rate on y.
 */
package com.lanteza.meter;

/** Calorie-rate chart series built on <code>RunHeartRateData</code>. */
final class CaloriesRateDistanceSeries extends CadenceRepo
{
    private CaloriesRateDistanceSeries(int runId)
    {
        super(runId);
        RunHeartRateData data = getHeartRateData();

        if (data != null)
        {
            data.getCalories();
        }
    }

    @Override
    FloatRect getBounds()
    {
        RunHeartRateData data = getHeartRateData();
        // Requires heart-rate data with at least one sample. With a single sample the width is 0.
        double x0 = data.getSamples()[0].maxX;
        double y0 = data.getMinCaloriesRate();
        double width = data.getSamples()[data.getSampleCount() - 1].maxX - data.getSamples()[0].maxX;
        double height = data.getMaxCaloriesRate() - data.getMinCaloriesRate();

        return FloatRect.fromDoubles(x0, y0, width, height);
    }

    @Override
    FloatPoint getPoint(int index)
    {
        SampleRecord sample = getHeartRateData().getSamples()[index];
        return FloatPoint.of(sample.maxX, sample.distance);
    }

    @Override
    boolean isBreakAt(int index)
    {
        return !AppUtils.isValidValue(getHeartRateData().getSamples()[index].distance);
    }

    @Override
    boolean isValidAt(int index)
    {
        return AppUtils.isValidValue(getHeartRateData().getSamples()[index].distance);
    }
    static CaloriesRateDistanceSeries createIfNonEmpty(int runId)
    {
        CaloriesRateDistanceSeries series = new CaloriesRateDistanceSeries(runId);
        // A run with no points yields null rather than an empty series, so callers must
        // null-check.
        return series.size() == 0 ? null : series;
    }
}
