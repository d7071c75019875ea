/*
 * Turns sample data into a plot series of altitude against distance. A sample whose altitude fails
 * AppUtils.isValidValue counts as not valid, and no index is ever a break.
 */
package com.lanteza.meter;

final class AltitudeSeries5 extends StatsSeries {
  private AltitudeSeries5(final int initCount) {
    super(initCount);
  }

  static AltitudeSeries5 create(final int initCount) {
    final var series = new AltitudeSeries5(initCount);
    // Callers get null instead of an empty series and must check for it.
    return series.size() == 0 ? null : series;
  }

  @Override boolean isValidAt(final int index) {
    return AppUtils.isValidValue(getData().getSamples()[index].altitude);
  }

  @Override boolean isBreakAt(final int index) {
    return false;
  }

  @Override FloatRect getBounds() {
    final var data = getData();

    // The x origin is the first sample's distance and the width is the last minus the first, so
    // samples from 200 to 5200 give x 200 and width 5000; the height is the maximum minus the
    // minimum altitude.
    return FloatRect.fromDoubles(
      data.getSamples()[0].distance,
      data.getMinAltitude(),
      data.getSamples()[data.getCount() - 1].distance - data.getSamples()[0].distance,
      data.getMaxAltitude() - data.getMinAltitude());
  }

  @Override FloatPoint getPoint(final int index) {
    final var point = getData().getSamples()[index];
    return FloatPoint.fromDoubles(point.distance, point.altitude);
  }
}
