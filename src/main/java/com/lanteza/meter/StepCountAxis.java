/*
 * A chart axis that passes values through to pixels unchanged and takes its value range from its
 * bounds, with the top as the minimum and the bottom as the maximum.
 */
package com.lanteza.meter;

final class StepCountAxis extends IntervalChartBase {

    StepCountAxis(FloatRect bounds, int tickCount, DistanceUnit distanceUnit, boolean niceSteps) {
        super(bounds, tickCount, distanceUnit, niceSteps);
        // Ticks are laid out only after the base class has stored the bounds and settings.
        layoutTicks();
    }

    @Override
    double toPixel(double value) {
        return value;
    }

    @Override
    double getMaxValue() {
        return this.getBounds().getBottom();
    }

    @Override
    double getMinValue() {
        return this.getBounds().getTop();
    }
}
