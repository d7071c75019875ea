package com.lanteza.meter;

/**
 * Values map to pixels unchanged, and both bounds come straight from the value range.
 */
final class PassThroughMetric extends BaseMetric {
  PassThroughMetric(FloatRect aRect, int aMetricCode, DistanceUnit aDistanceUnit, boolean aIsCompact) {
    super(aRect, aMetricCode, aDistanceUnit, aIsCompact);
    initialize();
  }

  @Override
  double toPixel(double aValue) {
    return aValue;
  }

  @Override
  double getMaxValue() {
    return getValueRange().getMaximum();
  }

  @Override
  double getMinValue() {
    return getValueRange().getMinimum();
  }
}
