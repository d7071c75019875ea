/*
 * Presents a run's samples as plot points of cumulative distance against speed, with negative
 * speeds marking gaps in the line. fromIndex builds a series and gives null when the run has no
 * samples.
 */
package com.lanteza.meter;

final class DeltaSeries extends TrackPoints
{
    private DeltaSeries(int runID)
    {
        super(runID);
    }

    static DeltaSeries fromIndex(int runID)
    {
        DeltaSeries series = null;

        series = new DeltaSeries(runID);

        // size() comes from TrackPoints; a null result lets callers skip a run with nothing to
        // plot.
        if (series.size() == 0)
        {
            series = null;
        }
        return series;
    }

    @Override
    boolean isValidAt(int index)
    {
        RunStatsSnapshot entry = getData().getSamples()[index];

        // Exactly the complement of isBreakAt, so every sample is either plotted or a break, never
        // both.
        return (entry.speed >= 0.0);
    }

    @Override
    boolean isBreakAt(int index)
    {
        RunStatsSnapshot entry = getData().getSamples()[index];

        return (entry.speed < 0.0);
    }

    @Override
    FloatRect getBounds()
    {
        CadenceSensorCheck anArray = getData();
        RunStatsSnapshot entry0 = anArray.getSamples()[0];
        RunStatsSnapshot entryn = anArray.getSamples()[anArray.getSize() - 1];

        double minX = entry0.cumulativeDistance;
        double minY = anArray.getMinSpeed();

        // The x extent runs from the first sample's distance to the last: 120.0 and 5120.0 give
        // minX 120.0 and width 5000.0. The y extent spans the data's minimum to maximum speed.
        double width = (entryn.cumulativeDistance - entry0.cumulativeDistance);
        double height = (anArray.getMaxSpeed() - anArray.getMinSpeed());

        return FloatRect.fromDoubles(minX, minY, width, height);
    }

    @Override
    FloatPoint getPoint(int index)
    {
        RunStatsSnapshot entry = getData().getSamples()[index];

        double y = entry.speed;

        // Negative deltas are drawn at zero
        if (y < 0.0)
        {
            y = 0.0;
        }
        return FloatPoint.fromDoubles(entry.cumulativeDistance, y);
    }
}
