/*
 * Supplies one run's samples to the chart through the CadenceRepo hooks, plotting each
 * SampleRecord's minY on x against its distance on y. load() returns null when there are no
 * samples. A sample whose distance is not finite is a break instead of a point.
 */
package com.lanteza.meter;

final class StepChartData extends CadenceRepo
{
    private StepChartData(int runId)
    {
        super(runId);
        RunHeartRateData runData = getHeartRateData();

        if(runData != null)
        {
            runData.getCalories();
        }
    }

    /**
     * A null result means size() was 0; getBounds() relies on this when it reads the first and
     * last samples.
     */
    static StepChartData load(int runId)
    {
        StepChartData ret = new StepChartData(runId);
        StepChartData result;

        if(ret.size() == 0)
        {
            result = null;
        }
        else
        {
            result = ret;
        }

        return result;
    }

    @Override
    FloatRect getBounds()
    {
        RunHeartRateData runData = getHeartRateData();
        // x and width run from the first to the last sample's minY, so 10 to 70 gives x 10 and
        // width 60. y and height come from the min and max calories rate, not from the plotted
        // distances.
        double x = runData.getSamples()[0].minY;
        double y = runData.getMinCaloriesRate();
        double width = runData.getSamples()[runData.getSampleCount() - 1].minY - runData.getSamples()[0].minY;
        double height = runData.getMaxCaloriesRate() - runData.getMinCaloriesRate();
        FloatRect rect = FloatRect.fromDoubles(x, y, width, height);
        return rect;
    }

    @Override
    boolean isValidAt(int index)
    {
        RunHeartRateData runData = getHeartRateData();
        SampleRecord r = runData.getSamples()[index];
        boolean finite = AppUtils.isFinite(r.distance);
        return finite;
    }

    /**
     * Returns the opposite of isValidAt(): a distance that AppUtils.isFinite rejects is a break.
     */
    @Override
    boolean isBreakAt(int index)
    {
        RunHeartRateData runData = getHeartRateData();
        boolean result = true;
        SampleRecord r = runData.getSamples()[index];
        boolean finite = AppUtils.isFinite(r.distance);

        if(finite)
        {
            result = false;
        }

        return result;
    }

    @Override
    FloatPoint getPoint(int index)
    {
        RunHeartRateData runData = getHeartRateData();
        SampleRecord r = runData.getSamples()[index];
        FloatPoint result = FloatPoint.of(r.minY, r.distance);
        return result;
    }
}
