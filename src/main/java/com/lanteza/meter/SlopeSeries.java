/*
 * Plots each sample's ratio against its cumulativeDistance, with the vertical bounds taken from
 * the run's min and max elevation. A negative ratio is drawn at 0 and also marks a break, and
 * isValidAt returns the exact opposite of isBreakAt.
 */
package com.lanteza.meter;

/** Grade series plotted against distance; negative values count as missing. */
final class SlopeSeries extends TrackPoints
{
    private SlopeSeries(int size)
    {
        super(size);
    }

    static SlopeSeries createIfNonEmpty(int size)
    {
        SlopeSeries series = new SlopeSeries(size);
        return series.size() == 0 ? null : series;
    }

    @Override
    FloatRect getBounds()
    {
        CadenceSensorCheck run = getData();
        // Needs at least one sample. A run whose cumulativeDistance goes from 0 to 12500 gives a
        // width of 12500.
        double start = run.getSamples()[0].cumulativeDistance;
        double top = run.getMinElevation();
        double width = run.getSamples()[run.getSize() - 1].cumulativeDistance - run.getSamples()[0].cumulativeDistance;
        double height = run.getMaxElevation() - run.getMinElevation();

        return FloatRect.fromDoubles(start, top, width, height);
    }

    @Override
    FloatPoint getPoint(int index)
    {
        RunStatsSnapshot sample = getData().getSamples()[index];
        // Clamping keeps the point on the axis. For example, a ratio of -1 plots at 0, while
        // isBreakAt reports the gap.
        double y = sample.ratio < 0.0 ? 0.0 : sample.ratio;

        return FloatPoint.fromDoubles(sample.cumulativeDistance, y);
    }

    @Override
    boolean isBreakAt(int index)
    {
        return getData().getSamples()[index].ratio < 0.0;
    }

    @Override
    boolean isValidAt(int index)
    {
        return getData().getSamples()[index].ratio >= 0.0;
    }
}
