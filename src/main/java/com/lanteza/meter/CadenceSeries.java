/*
 * Turns samples into a plot series of each sample's descent value against distance, with validity
 * judged by AppUtils.isValidCadence. No index is ever a break.
 */
package com.lanteza.meter;

class CadenceSeries extends StatsSeries {
  private CadenceSeries(final int initCount) {
    super(initCount);
  }

  /**
   * Returns null for an empty series, so buildRange never reads getSamples()[-1].
   */
  static CadenceSeries create(final int initCount) {
    final var series = new CadenceSeries(initCount);
    return series.size() == 0 ? null : series;
  }

  @Override boolean isValidAt(final int index) {
    return AppUtils.isValidCadence(getData().getSamples()[index].descent);
  }

  @Override boolean isBreakAt(final int index) {
    return false;
  }

  @Override FloatRect getBounds() {
    final var data = getData();

    // The y origin is the minimum descent and the height is the span, so descents from 3 to 9 give
    // y 3 and height 6; the width runs from the first sample's distance to the last.
    return FloatRect.fromDoubles(
      data.getSamples()[0].distance,
      data.getMinDescent(),
      data.getSamples()[data.getCount() - 1].distance - data.getSamples()[0].distance,
      data.getMaxDescent() - data.getMinDescent());
  }

  @Override FloatPoint getPoint(final int index) {
    final var point = getData().getSamples()[index];
    return FloatPoint.fromDoubles(point.distance, point.descent);
  }
}
