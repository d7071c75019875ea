package com.lanteza.meter;

final class AltitudeSeries5 extends StatsSeries {
  private AltitudeSeries5(final int initCount) {
    super(initCount);
  }

  /**
   * Returns null for an empty series. buildRange would otherwise index getCount() - 1, which is
   * -1.
   */
  static AltitudeSeries5 create(final int initCount) {
    final var series = new AltitudeSeries5(initCount);
    return series.getCount() == 0 ? null : series;
  }

  @Override boolean isPointValid(final int index) {
    return AppUtils.isValidValue(getData().getPoints()[index].altitude);
  }

  @Override boolean isPointHidden(final int index) {
    return false;
  }

  /**
   * Width is last distance minus first distance; for example, 2.0 to 7.5 gives x 2.0 and width
   * 5.5. Height is the altitude spread, zero when altitude is flat.
   */
  @Override FloatRect buildRange() {
    final var data = getData();

    return FloatRect.fromDoubles(
      data.getPoints()[0].distance,
      data.getMinAltitude(),
      data.getPoints()[data.getCount() - 1].distance - data.getPoints()[0].distance,
      data.getMaxAltitude() - data.getMinAltitude());
  }

  @Override FloatPoint pointAt(final int index) {
    final var point = getData().getPoints()[index];
    return FloatPoint.of(point.distance, point.altitude);
  }
}
