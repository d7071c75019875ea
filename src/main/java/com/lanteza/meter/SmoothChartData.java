/*
 * Supplies one run's speed samples to the chart through the CompactRunData hooks. load() returns
 * an instance only when it has samples. getBounds() spans the first to last sample time and the
 * stored speed range. Each index is either valid or a break, depending on the sign of its speed.
 */
package com.lanteza.meter;

/**
 * Chart data plotting sampleSpeed against timeSeconds. A negative sampleSpeed marks a missing sample.
 */
final class SmoothChartData extends CompactRunData
{
    private SmoothChartData(int index)
    {
        super(index);
    }

    /**
     * Returns null when nothing was loaded, so callers get either null or an instance whose size()
     * is above zero.
     */
    static SmoothChartData load(int index)
    {
        SmoothChartData ret = new SmoothChartData(index);
        SmoothChartData result;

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
        RunSensorData sensor = getRawRun();
        // Needs at least one sample. For example, timeSeconds from 2 to 8 gives x 2 and w 6.
        double x = sensor.getSamples()[0].timeSeconds;
        double y = sensor.getMinSpeed();
        double w = sensor.getSamples()[sensor.getCount() - 1].timeSeconds - sensor.getSamples()[0].timeSeconds;
        // The height comes from the stored min and max speed, so 1.5 to 4.0 gives y 1.5 and h 2.5.
        double h = sensor.getMaxSpeed() - sensor.getMinSpeed();
        FloatRect rect = FloatRect.fromDoubles(x, y, w, h);
        return rect;
    }

    @Override
    boolean isValidAt(int index)
    {
        RunSensorData sensor = getRawRun();
        boolean result = false;
        double m = sensor.getSamples()[index].sampleSpeed;

        if(m >= 0.0)
        {
            result = true;
        }

        return result;
    }

    @Override
    FloatPoint getPoint(int index)
    {
        RunSensorData sensor = getRawRun();
        double x = sensor.getSamples()[index].timeSeconds;
        double y = sensor.getSamples()[index].sampleSpeed;
        // A missing sample is drawn at 0 rather than at its negative speed, and isBreakAt()
        // reports the same index as a break.
        if(y < 0.0) y = 0.0;
        FloatPoint point = FloatPoint.fromDoubles(x, y);
        return point;
    }

    /**
     * The exact opposite of isValidAt(): a negative speed is a break, and zero or more is valid.
     */
    @Override
    boolean isBreakAt(int index)
    {
        RunSensorData sensor = getRawRun();
        boolean result = false;
        double m = sensor.getSamples()[index].sampleSpeed;

        if(m < 0.0)
        {
            result = true;
        }

        return result;
    }
}
