package com.lanteza.meter;

class StatsSeries extends SeriesBase
{
    private final SeriesData data;

    StatsSeries(int runID)
    {
        super(runID);

        this.data = SeriesData.create(runID);
    }

    /**
     * Returns null instead of an empty series when the run has no entries.
     */
    static StatsSeries fromIndex(int runID)
    {
        StatsSeries series = null;

        series = new StatsSeries(runID);

        if (series.size() == 0)
        {
            series = null;
        }
        return series;
    }

    SeriesData getData()
    {
        return data;
    }

    @Override
    int size()
    {
        // A series with no data reports size 0.
        return (data != null? data.size(): 0);
    }

    /**
     * index must be in [0, size()). Time, distance and calories are returned without unit
     * conversion.
     */
    @Override
    double getTime(int index)
    {
        return data.getEntries()[index].time;
    }

    @Override
    double getDistance(int index)
    {
        return data.getEntries()[index].distance;
    }

    @Override
    double getPace(int index)
    {
        double result = data.getEntries()[index].pace;

        // In imperial mode, pace, speed and altitude pace use scaleDistance. Altitude uses
        // scaleSpeed and cadence uses scaleCadence.
        if (isImperial())
        {
            result = AppUtils.scaleDistance(getFactor(), result);
        }
        return result;
    }

    @Override
    double getSpeed(int index)
    {
        double result = data.getEntries()[index].speed;

        if (isImperial())
        {
            result = AppUtils.scaleDistance(getFactor(), result);
        }
        return result;
    }

    @Override
    double getAltitude(int index)
    {
        double result = data.getEntries()[index].altitude;

        if (isImperial())
        {
            result = AppUtils.scaleSpeed(getFactor(), result);
        }
        return result;
    }

    @Override
    double getAltitudePace(int index)
    {
        double result = data.getEntries()[index].altitudePace;

        if (isImperial())
        {
            result = AppUtils.scaleDistance(getFactor(), result);
        }
        return result;
    }

    @Override
    double getCadence(int index)
    {
        double result = data.getEntries()[index].cadence;

        if (isImperial())
        {
            result = AppUtils.scaleCadence(getFactor(), result);
        }
        return result;
    }

    @Override
    double getCalories(int index)
    {
        return data.getEntries()[index].calories;
    }
}
