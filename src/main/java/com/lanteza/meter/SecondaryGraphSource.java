package com.lanteza.meter;

/**
 * Plots the secondary value against distance. Nothing is dropped; bad values are only marked
 * invalid.
 */
final class SecondaryGraphSource extends StatsSeries
{
  private SecondaryGraphSource(final int runId) { super(runId); }

  @Override
  boolean isDropped(final int sampleIndex) { return false; }

  @Override
  boolean isValid(final int sampleIndex)
  {
    return AppUtils.isValidSecondary(getData().getSamples()[sampleIndex].secondaryValue);
  }

  @Override
  FloatPoint getPoint(final int sampleIndex)
  {
    final var sample = getData().getSamples()[sampleIndex];
    return FloatPoint.of(sample.distance, sample.secondaryValue);
  }

  @Override
  FloatRect getBounds()
  {
    final var altitudeData = getData();
    return FloatRect.fromDoubles(
      altitudeData.getSamples()[0].distance,
      altitudeData.getMinSecondary(),
      altitudeData.getSamples()[altitudeData.getSize() - 1].distance - altitudeData.getSamples()[0].distance,
      altitudeData.getMaxSecondary() - altitudeData.getMinSecondary());
  }

  static SecondaryGraphSource create(final int runId)
  {
    // Returns null for an empty run, so getBounds never indexes an empty array.
    final var source = new SecondaryGraphSource(runId);
    return (source.getSize() == 0) ? null : source;
  }
}
