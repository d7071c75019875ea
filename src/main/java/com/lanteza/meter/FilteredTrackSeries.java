package com.lanteza.meter;

final class FilteredTrackSeries extends CompactRunData
{

    private FilteredTrackSeries(int sampleId)
    {
        super(sampleId);
        RunSensorData snapshot = getRawRun();
        if (snapshot != null)
        {
            snapshot.getCalories();
        }
    }

    /**
     * Returns null when there are no samples.
     */
    static FilteredTrackSeries create(int sampleId)
    {
    	FilteredTrackSeries result;
        result = new FilteredTrackSeries(sampleId);
        return result.size() == 0 ? null : result;
    }

    @Override
    FloatRect getBounds()
    {
        RunSensorData sensor = getRawRun();
        // The width is the last cumulativeDistance minus the first, so it is positive only when samples
        // ascend in cumulativeDistance.
        return FloatRect.fromDoubles(
        		sensor.getSamples()[0].cumulativeDistance, 
        		sensor.getMinCadenceRate(), 
        		sensor.getSamples()[sensor.getCount() - 1].cumulativeDistance - sensor.getSamples()[0].cumulativeDistance, 
        		sensor.getMaxCalorieRate() - sensor.getMinCadenceRate());
    }

    @Override
    FloatPoint getPoint(int index)
    {
        RunSummary sensor = getRawRun().getSamples()[index];
        return FloatPoint.of(sensor.cumulativeDistance, sensor.calorieRate);
    }

    @Override
    boolean isBreakAt(int index)
    {
        // A sample is excluded when its calorieRate has no value. isIncluded is the exact negation.
        return !Utils.hasValue(getRawRun().getSamples()[index].calorieRate);
    }

    @Override
    boolean isValidAt(int index)
    {
        return Utils.hasValue(getRawRun().getSamples()[index].calorieRate);
    }
}
