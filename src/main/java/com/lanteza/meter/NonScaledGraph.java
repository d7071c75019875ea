/*
 * Interval chart whose values are already pixel positions: toPixel returns its input, and the
 * value range comes from the bounds, with the bottom as maximum and the top as minimum.
 */
package com.lanteza.meter;

final class NonScaledGraph extends IntervalChartBase
{
    NonScaledGraph(FloatRect aBounds, int aLineWidth, DistanceUnit aUnit, boolean isMetric)
    {
        super(aBounds, aLineWidth, aUnit, isMetric);
        layoutTicks();
    }

    @Override
    double getMaxValue()
    {
        return getBounds().getBottom();
    }

    @Override
    double getMinValue()
    {
        return getBounds().getTop();
    }

    @Override
    double toPixel(double aValue)
    {
        return aValue;
    }
}
