package com.lanteza.meter;

/**
 * Plots stepCount against adjustedOffset. A sample with an invalid stepCount is both dropped and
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
    return FloatPoint.of(sample.adjustedOffset, sample.stepCount);
  }

  @Override
  FloatRect getBounds()
  {
    // Width is the last adjustedOffset minus the first, so at least one sample is required.
    final var altitudeData = getRawRun();
    return FloatRect.create(
      altitudeData.getSamples()[0].adjustedOffset,
      altitudeData.getMinWheelRpmAll(),
      altitudeData.getSamples()[altitudeData.getCount() - 1].adjustedOffset - altitudeData.getSamples()[0].adjustedOffset,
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
