/*
 * An interval chart with a linear, unscaled mapping: its value range runs from the bounds' left
 * edge to the right edge, and toPixel() returns its input unchanged.
 */
package com.lanteza.meter;

final class LinearTrack extends IntervalChartBase
{
    LinearTrack(FloatRect r, int intervalSetId, DistanceUnit distanceUnit, boolean includeExtended)
    {
        super(r, intervalSetId, distanceUnit, includeExtended);
        layoutTicks();
    }

    @Override
    double getMinValue()
    {
        return getBounds().getLeft();
    }

    @Override
    double getMaxValue()
    {
        return getBounds().getRight();
    }

    @Override
    double toPixel(double x)
    {
        return x;
    }
}
