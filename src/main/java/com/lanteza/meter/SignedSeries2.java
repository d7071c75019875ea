/*
 * Plots each lap sample's stepDistance against distance. A negative stepDistance marks the index
 * as a break and not valid. Bounds span from the first sample's distance to that of the sample at
 * getValidCount() - 1, with a height from the lap set's minimum to maximum distance.
 */
package com.lanteza.meter;

final class SignedSeries2 extends RunLapData {
  private SignedSeries2(final int initCount) {
    super(initCount);
  }

  @Override boolean isValidAt(final int index) {
    return getLapSet().getSamples()[index].stepDistance >= 0;
  }

  static SignedSeries2 create(final int initCount) {
    final var series = new SignedSeries2(initCount);
    // Returns null for an empty series, so callers must check for it.
    return series.size() == 0 ? null : series;
  }

  @Override boolean isBreakAt(final int index) {
    return getLapSet().getSamples()[index].stepDistance < 0;
  }

  @Override FloatRect getBounds() {
    final var data = getLapSet();

    return FloatRect.fromDoubles(
      data.getSamples()[0].distance,
      data.getMinDistance(),
      data.getSamples()[data.getValidCount() - 1].distance - data.getSamples()[0].distance,
      data.getMaxDistance() - data.getMinDistance());
  }

  @Override FloatPoint getPoint(final int index) {
    final var sample = getLapSet().getSamples()[index];
    // Negative values are clamped to 0, so a stepDistance of -1 plots as (distance, 0).
    final var value = sample.stepDistance < 0 ? 0 : sample.stepDistance;

    return FloatPoint.fromDoubles(sample.distance, value);
  }
}
