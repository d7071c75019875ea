package com.lanteza.meter;

/**
 * Chart with an identity transform; the scale spans the data rect from min X to max X.
 */
final class LinearTrack extends IntervalChartBase
{
    LinearTrack(FloatRect r, int intervalSetId, DistanceUnit distanceUnit, boolean includeExtended)
    {
        super(r, intervalSetId, distanceUnit, includeExtended);
        initialize();
    }

    @Override
    double getScaleMin()
    {
        return getDataRect().getMinX();
    }

    @Override
    double getScaleMax()
    {
        return getDataRect().getMaxX();
    }

    @Override
    double transform(double x)
    {
        return x;
    }
}
