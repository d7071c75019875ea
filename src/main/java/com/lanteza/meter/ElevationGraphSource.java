/*
 * Feeds a run's samples to a graph as altitude over distance, drawn as one unbroken line, and
 * skips samples whose altitude fails AppUtils.isValidAltitude.
 */
package com.lanteza.meter;

final class ElevationGraphSource extends StatsSeries
{
  private ElevationGraphSource(final int runId) { super(runId); }

  @Override
  boolean isBreakAt(final int sampleIndex) { return false; }

  @Override
  boolean isValidAt(final int sampleIndex)
  {
    return AppUtils.isValidAltitude(getData().getSamples()[sampleIndex].altitude);
  }

  @Override
  FloatPoint getPoint(final int sampleIndex)
  {
    final var sample = getData().getSamples()[sampleIndex];
    return FloatPoint.fromDoubles(sample.distance, sample.altitude);
  }

  @Override
  FloatRect getBounds()
  {
    final var altitudeData = getData();
    // Width and height are spans. With distances 0 to 5000 and altitudes 120 to 180, the rectangle
    // is x 0, y 120, width 5000, height 60; at least one sample is required.
    return FloatRect.fromDoubles(
      altitudeData.getSamples()[0].distance,
      altitudeData.getMinAltitude(),
      altitudeData.getSamples()[altitudeData.getCount() - 1].distance - altitudeData.getSamples()[0].distance,
      altitudeData.getMaxAltitude() - altitudeData.getMinAltitude());
  }

  static ElevationGraphSource create(final int runId)
  {
    final var source = new ElevationGraphSource(runId);
    // An empty run yields null, so getBounds is never reached through create with no samples.
    return (source.size() == 0) ? null : source;
  }
}
