/*
 * Exposes a run's ascent against moving time as a graph series, reading samples from the inherited
 * run data; it never reports a break or an invalid point.
 */
package com.lanteza.meter;

final class AscentRunTimeSeries extends StatsSeries
{
	
	private AscentRunTimeSeries(int runId)
    {
        super(runId);
    }

    static AscentRunTimeSeries create(int runId)
    {
        AscentRunTimeSeries series = new AscentRunTimeSeries(runId);
        // A series with no entries is replaced by null, so callers must check the result.
        return series.size() == 0 ? null : series;
    }

    @Override
    FloatRect getBounds()
    {
        RunAltitude s = getData();
        // Width spans first to last moving time, e.g. 10 to 70 gives 60; height spans the minimum
        // to the maximum climb.
        return FloatRect.fromDoubles(s.getSamples()[0].movingTime, s.getMinClimb(), s.getSamples()[s.getCount() - 1].movingTime - s.getSamples()[0].movingTime, s.getMaxClimb() - s.getMinClimb());
    }

    @Override
    FloatPoint getPoint(int index)
    {
        AltitudeSample sample = getData().getSamples()[index];
        return FloatPoint.fromDoubles(sample.movingTime, sample.ascent);
    }

    @Override
    boolean isBreakAt(int index)
    {
        return false;
    }

    @Override
    boolean isValidAt(int index)
    {
        return true;
    }

}
