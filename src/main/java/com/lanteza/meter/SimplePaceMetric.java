/*
 * A line chart renderer that maps values to pixels unchanged, takes its minimum and maximum from
 * the chart axis, and calls setup once the superclass constructor finishes.
 */
package com.lanteza.meter;

final class SimplePaceMetric extends LineChartRenderer {
    SimplePaceMetric(FloatRect frame, int index, DistanceUnit timeUnit,
                     boolean stacked) {
        super(frame, index, timeUnit, stacked);
        setup();
    }

    @Override
    double toPixel(double time) {
        return time;
    }

    @Override
    double getMaxValue() {
        return getAxis().getMaxValue();
    }

    @Override
    double getMinValue() {
        return getAxis().getMinValue();
    }

} // SimplePaceMetric
