/*
 * Chart axis whose value-to-pixel mapping is the identity, with its value range taken from the top
 * and bottom of its bounds; ticks are laid out once in the constructor.
 */
package com.lanteza.meter;

final class PassThroughMetric extends IntervalChartBase {
  PassThroughMetric(FloatRect aRect, int aMetricCode, DistanceUnit aDistanceUnit, boolean aIsCompact) {
    super(aRect, aMetricCode, aDistanceUnit, aIsCompact);
    layoutTicks();
  }

  @Override
  double toPixel(double aValue) {
    return aValue;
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
