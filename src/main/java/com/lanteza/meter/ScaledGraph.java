/*
 * Chart whose value range comes from its bounds passed through AppUtils.scaleFor with the current
 * scale: the bottom edge gives the maximum, the top edge the minimum, and toPixel divides by the
 * scaled value of 1.
 */
package com.lanteza.meter;

final class ScaledGraph extends IntervalChartBase
{
    ScaledGraph(FloatRect bounds, int seriesType, DistanceUnit units, boolean noPadding)
    {
        super(bounds, seriesType, units, noPadding);
        // layoutTicks runs only after the base constructor has received the bounds, type and
        // units.
        layoutTicks();
    }

    @Override
    double toPixel(double pixel)
    {
        double scale = AppUtils.scaleFor(getScale(), 1);
        return pixel / scale;
    }

    @Override
    double getMaxValue()
    {
        double maxValue = AppUtils.scaleFor(getScale(), getBounds().getBottom());
        return maxValue;
    }

    @Override
    double getMinValue()
    {
        double maxValue = AppUtils.scaleFor(getScale(), getBounds().getTop());
        return maxValue;
    }
}
