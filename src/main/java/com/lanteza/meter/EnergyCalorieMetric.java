/*
 * Maps energy values to chart positions. When AppUtils.useCalories is set, toPixel divides by
 * 4.1868 and both axis limits multiply by it.
 */
package com.lanteza.meter;

/** Energy chart; values are converted by the factor 4.1868 when <code>AppUtils.useCalories</code> is on. */
final class EnergyCalorieMetric extends IntervalChartBase
{
    EnergyCalorieMetric(FloatRect bounds, int size, DistanceUnit u, boolean warn)
    {
        super(bounds, size, u, warn);
        layoutTicks();
    }

    @Override
    double toPixel(double value)
    {
        if (!AppUtils.useCalories)
        {
            return value;
        }

        // For example, 4186.8 becomes 1000, the inverse of the scaling in getMaxValue and
        // getMinValue.
        return value / 4.1868;
    }

    @Override
    double getMaxValue()
    {
        double v = this.getBounds().getBottom();

        return !AppUtils.useCalories ? v : v * 4.1868;
    }

    @Override
    double getMinValue()
    {
        double v = this.getBounds().getTop();

        return !AppUtils.useCalories ? v : v * 4.1868;
    }
}
