package com.lanteza.meter;

final class CadenceSeries extends StatsSeries {
  private CadenceSeries(final int initCount) {
    super(initCount);
  }

  /**
   * Returns null for an empty series, so buildRange never reads getPoints()[-1].
   */
  static CadenceSeries create(final int initCount) {
    final var series = new CadenceSeries(initCount);
    return series.getCount() == 0 ? null : series;
  }

  @Override boolean isPointValid(final int index) {
    return AppUtils.isValidCadence(getData().getPoints()[index].cadence);
  }

  @Override boolean isPointHidden(final int index) {
    return false;
  }

  /**
   * Width is the distance between the first and last points; height is max minus min cadence. For
   * example, cadence 150–180 gives y 150 and height 30.
   */
  @Override FloatRect buildRange() {
    final var data = getData();

    return FloatRect.fromDoubles(
      data.getPoints()[0].distance,
      data.getMinCadence(),
      data.getPoints()[data.getCount() - 1].distance - data.getPoints()[0].distance,
      data.getMaxCadence() - data.getMinCadence());
  }

  @Override FloatPoint pointAt(final int index) {
    final var point = getData().getPoints()[index];
    return FloatPoint.of(point.distance, point.cadence);
  }
}
