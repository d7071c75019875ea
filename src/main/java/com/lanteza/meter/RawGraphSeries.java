/*
 * Chart series that takes its bounds' top and bottom as the value range and returns values
 * unchanged as pixels; ticks are laid out after the base constructor runs.
 */
package com.lanteza.meter;

final class RawGraphSeries extends IntervalChartBase {
    RawGraphSeries(FloatRect rect, int size, DistanceUnit units, boolean debug) {
        super(rect, size, units, debug);
        layoutTicks();
    }

    @Override
    double getMinValue() {
        return getBounds().getTop();
    }
    @Override
    double getMaxValue() {
        return getBounds().getBottom();
    }
    @Override
    double toPixel(double value) {
        return value;
    }
}
