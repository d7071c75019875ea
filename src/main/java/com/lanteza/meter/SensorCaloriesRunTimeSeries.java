/*
 * Exposes a run's calorie samples as a chart series: each point's x is the sample's adjusted
 * offset and its y is the calorie value. Samples without an available calorie value are invalid
 * and also mark a break.
 */
package com.lanteza.meter;

final class SensorCaloriesRunTimeSeries extends CompactRunData
{
    private SensorCaloriesRunTimeSeries(int runId)
    {
        super(runId);

        RunSensorData data = getRawRun();

        if (data != null)
            data.getCalories();
    }

    static SensorCaloriesRunTimeSeries create(int runId)
    {
        SensorCaloriesRunTimeSeries series = new SensorCaloriesRunTimeSeries(runId);

        // An empty series is returned as null, so callers get either data or nothing.
        return series.size() == 0 ? null : series;
    }

    @Override
    boolean isBreakAt(int index)
    {
        RunSensorData data = getRawRun();
        RunSummary item = data.getSamples()[index];

        return !AppUtils.isAvailable(item.calories);
    }

    @Override
    FloatRect getBounds()
    {
        RunSensorData info = getRawRun();

        double density0 = info.getSamples()[0].adjustedOffset;
        double density1 = info.getSamples()[info.getCount() - 1].adjustedOffset;

        double rate0 = info.getMinCalorieRate();
        double rate1 = info.getTotalCalories();

        // x spans from the first to the last sample's offset, and y from the minimum calorie rate
        // up to the total. For example, offsets 0 to 3600 with a minimum rate of 2 and a total of
        // 500 give a rect at (0, 2) sized 3600 by 498.
        return FloatRect.fromDoubles(density0, rate0, density1 - density0, rate1 - rate0);
    }

    @Override
    FloatPoint getPoint(int index)
    {
        RunSummary item = getRawRun().getSamples()[index];

        return FloatPoint.of(item.adjustedOffset, item.calories);
    }

    @Override
    boolean isValidAt(int index)
    {
        RunSensorData data = getRawRun();
        RunSummary item = data.getSamples()[index];

        return AppUtils.isAvailable(item.calories);
    }
}
