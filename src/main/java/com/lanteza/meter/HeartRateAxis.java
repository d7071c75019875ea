package com.lanteza.meter;

/**
 * Value axis of the heart rate graphs. Beats per minute are plotted as they are, over the y range
 * of the bounds.
 */
final class HeartRateAxis extends IntervalChartBase {
    HeartRateAxis(FloatRect bounds, int tickCount, DistanceUnit unit, boolean niceSteps) {
        super(bounds, tickCount, unit, niceSteps);
        layoutTicks();
    }

    @Override
    double toPixel(double value) {
        return value;
    }

    @Override
    double getMaxValue() {
        return getBounds().getBottom();
    }

    @Override
    double getMinValue() {
        return getBounds().getTop();
    }
}
