package com.lanteza.meter;

final class NonScaledGraph extends IntervalChartBase
{
    NonScaledGraph(FloatRect aBounds, int aLineWidth, DistanceUnit aUnit, boolean isMetric)
    {
        super(aBounds, aLineWidth, aUnit, isMetric);
        initialize();
    }

    @Override
    double getMaxValue()
    {
        return getValueRange().getUpper();
    }

    @Override
    double getMinValue()
    {
        return getValueRange().getLower();
    }

    /**
     * Values are used as pixels unchanged, with no scaling.
     */
    @Override
    double toPixel(double aValue)
    {
        return aValue;
    }
}
