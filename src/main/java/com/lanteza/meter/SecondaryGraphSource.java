/*
 * Feeds a run's samples to a graph as longAltitude over distance, drawn as one unbroken line, and
 * skips samples that fail AppUtils.isValidSecondary.
 */
package com.lanteza.meter;

final class SecondaryGraphSource extends StatsSeries
{
  private SecondaryGraphSource(final int runId) { super(runId); }

  @Override
  boolean isBreakAt(final int sampleIndex) { return false; }

  @Override
  boolean isValidAt(final int sampleIndex)
  {
    return AppUtils.isValidSecondary(getData().getSamples()[sampleIndex].longAltitude);
  }

  @Override
  FloatPoint getPoint(final int sampleIndex)
  {
    final var sample = getData().getSamples()[sampleIndex];
    return FloatPoint.fromDoubles(sample.distance, sample.longAltitude);
  }

  @Override
  FloatRect getBounds()
  {
    final var altitudeData = getData();
    // The y range spans getMinLongAltitude to getMaxLongAltitude: for values 30 to 45 over
    // distances 0 to 2000, the rectangle is x 0, y 30, width 2000, height 15.
    return FloatRect.fromDoubles(
      altitudeData.getSamples()[0].distance,
      altitudeData.getMinLongAltitude(),
      altitudeData.getSamples()[altitudeData.getCount() - 1].distance - altitudeData.getSamples()[0].distance,
      altitudeData.getMaxLongAltitude() - altitudeData.getMinLongAltitude());
  }

  static SecondaryGraphSource create(final int runId)
  {
    final var source = new SecondaryGraphSource(runId);
    // An empty run gives null, so getBounds is never reached through create with no samples.
    return (source.size() == 0) ? null : source;
  }
}
