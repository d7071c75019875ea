package com.lanteza.meter;

/**
 * Plots stepCount against peakDensity. A sample with an invalid stepCount is both dropped and
 * invalid.
 */
final class MarkerGraphSource extends CompactRunData
{
  @Override
  boolean isBreakAt(final int sampleIndex)
  {
    return !AppUtils.isValidEntry(getRawRun().getSamples()[sampleIndex].stepCount);
  }

  @Override
  boolean isValidAt(final int sampleIndex)
  {
    return AppUtils.isValidEntry(getRawRun().getSamples()[sampleIndex].stepCount);
  }

  @Override
  FloatPoint getPoint(final int sampleIndex)
  {
    final var sample = getRawRun().getSamples()[sampleIndex];
    return FloatPoint.of(sample.peakDensity, sample.stepCount);
  }

  @Override
  FloatRect getBounds()
  {
    // Width is the last peakDensity minus the first, so at least one sample is required.
    final var altitudeData = getRawRun();
    return FloatRect.create(
      altitudeData.getSamples()[0].peakDensity,
      altitudeData.getMinWheelRpmAll(),
      altitudeData.getSamples()[altitudeData.getCount() - 1].peakDensity - altitudeData.getSamples()[0].peakDensity,
      altitudeData.getMinWheelRpm() - altitudeData.getMinWheelRpmAll());
  }

  private MarkerGraphSource(final int runId) { super(runId); }

  static MarkerGraphSource create(final int runId)
  {
    // Returns null when the run has no samples, which protects getBounds.
    final var source = new MarkerGraphSource(runId);
    return (source.size() == 0) ? null : source;
  }
}
