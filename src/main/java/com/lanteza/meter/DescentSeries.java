/*
 * Descent axis series whose pixel and bound values are elevations converted through the chart's
 * scale. Ticks are laid out in the constructor, after the base state has been set.
 */
package com.lanteza.meter;

/*package*/ final class DescentSeries extends IntervalChartBase {

    /*package*/ DescentSeries(FloatRect bounds, int decimalPrecision, DistanceUnit units, boolean isLandscape) {
        super(bounds, decimalPrecision, units, isLandscape);
        layoutTicks(); }

    @Override
    double toPixel(double value) {
        // Divides by the converted elevation of one unit, which gives the value in units of the
        // scale.
        return value / AppUtils.convertElevation(getScale(), 1.0); }

    @Override
    double getMinValue() {
        return AppUtils.convertElevation(getScale(), getBounds().getTop()); }

    @Override
    double getMaxValue() {
        return AppUtils.convertElevation(getScale(), getBounds().getBottom()); } }
