/*
 * Wraps a run's altitude samples as a plottable series. Each getter reads one field from the
 * sample array and scales it to the display unit when convertsUnits() is set. fromIndex builds a
 * series and gives null when the run has no samples.
 */
package com.lanteza.meter;

class StatsSeries extends SeriesBase
{
    private final RunAltitude data;

    StatsSeries(int runID)
    {
        super(runID);

        // If create yields null, size() reports zero and fromIndex then returns null for this run.
        this.data = RunAltitude.create(runID);
    }

    static StatsSeries fromIndex(int runID)
    {
        StatsSeries series = null;

        series = new StatsSeries(runID);

        // A null result tells the caller there is nothing to plot.
        if (series.size() == 0)
        {
            series = null;
        }
        return series;
    }

    /**
     * Exposes the wrapped altitude data, which is null when create gave none; check size() before
     * reading samples.
     */
    RunAltitude getData()
    {
        return data;
    }

    @Override
    int size()
    {
        // The count comes from the altitude data, so every getter's index range is [0,
        // getCount()).
        return (data != null? data.getCount(): 0);
    }

    /**
     * index must be in [0, size()). Time, distance and grade are returned without unit
     * conversion.
     */
    @Override
    double getTime(int index)
    {
        return data.getSamples()[index].timeOffset;
    }

    @Override
    double getDistance(int index)
    {
        return data.getSamples()[index].distance;
    }

    @Override
    double getAscent(int index)
    {
        double result = data.getSamples()[index].ascent;

        // When converting, ascent, descent and long altitude use scaleDistance. Altitude uses
        // scaleSpeed and climb speed uses scaleCadence.
        if (convertsUnits())
        {
            result = AppUtils.scaleDistance(getUnits(), result);
        }
        return result;
    }

    @Override
    double getDescent(int index)
    {
        double result = data.getSamples()[index].descent;

        if (convertsUnits())
        {
            result = AppUtils.scaleDistance(getUnits(), result);
        }
        return result;
    }

    @Override
    double getAltitude(int index)
    {
        double result = data.getSamples()[index].altitude;

        if (convertsUnits())
        {
            result = AppUtils.scaleSpeed(getUnits(), result);
        }
        return result;
    }

    double getAltitudePace(int index)
    {
        double result = data.getSamples()[index].longAltitude;

        if (convertsUnits())
        {
            result = AppUtils.scaleDistance(getUnits(), result);
        }
        return result;
    }

    @Override
    double getCadence(int index)
    {
        double result = data.getSamples()[index].climbSpeed;

        if (convertsUnits())
        {
            result = AppUtils.scaleCadence(getUnits(), result);
        }
        return result;
    }

    @Override
    double getGrade(int index)
    {
        return data.getSamples()[index].grade;
    }
}
