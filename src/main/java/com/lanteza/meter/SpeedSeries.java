package com.lanteza.meter;

/** Speed series; negative values count as missing. */
final class SpeedSeries extends CompactRunData
{
    private SpeedSeries(int size)
    {
        super(size);
    }

    /** Returns null when there are no samples. */
    static SpeedSeries createIfNonEmpty(int size)
    {
        SpeedSeries series = new SpeedSeries(size);
        return series.size() == 0 ? null : series;
    }

    @Override
    FloatRect getBounds()
    {
        RunSensorData run = getRawRun();
        // Needs at least one sample. An adjustedOffset of 100 to 4100 gives width 4000.
        double start = run.getSamples()[0].adjustedOffset;
        double top = run.getMinSpeed();
        double width = run.getSamples()[run.getCount() - 1].adjustedOffset - run.getSamples()[0].adjustedOffset;
        double height = run.getMaxSpeed() - run.getMinSpeed();

        return FloatRect.fromDoubles(start, top, width, height);
    }

    @Override
    FloatPoint getPoint(int index)
    {
        RunSummary sample = getRawRun().getSamples()[index];
        // A negative sampleSpeed is drawn at 0. isMissingAt flags that point.
        double y = sample.sampleSpeed < 0.0 ? 0.0 : sample.sampleSpeed;

        return FloatPoint.fromDoubles(sample.adjustedOffset, y);
    }

    @Override
    boolean isBreakAt(int index)
    {
        return getRawRun().getSamples()[index].sampleSpeed < 0.0;
    }

    @Override
    boolean isValidAt(int index)
    {
        // Exact complement of isMissingAt.
        return getRawRun().getSamples()[index].sampleSpeed >= 0.0;
    }
}
