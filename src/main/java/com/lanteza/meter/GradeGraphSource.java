/*
 * Plots stepDistance against distance from a run's lap set, where a negative stepDistance both
 * breaks the line and marks the sample invalid.
 */
package com.lanteza.meter;

final class GradeGraphSource extends RunLapData
{
  @Override
  boolean isBreakAt(final int sampleIndex) { return getLapSet().getSamples()[sampleIndex].stepDistance < 0.0; }

  @Override
  boolean isValidAt(final int sampleIndex) { return getLapSet().getSamples()[sampleIndex].stepDistance >= 0.0; }

  @Override
  FloatPoint getPoint(final int sampleIndex)
  {
    final var sample = getLapSet().getSamples()[sampleIndex];
    // Negative values are clamped to 0 so a point at a break still has a finite y.
    final var grade = (sample.stepDistance < 0.0) ? 0.0 : sample.stepDistance;
    return FloatPoint.fromDoubles(sample.distance, grade);
  }

  @Override
  FloatRect getBounds()
  {
    final var altitudeData = getLapSet();
    // The right edge is the sample at index getValidCount() - 1, so with distances 0, 400 and 800
    // and a valid count of 2, the width is 400.
    return FloatRect.fromDoubles(
      altitudeData.getSamples()[0].distance,
      altitudeData.getMinDistance(),
      altitudeData.getSamples()[altitudeData.getValidCount() - 1].distance - altitudeData.getSamples()[0].distance,
      altitudeData.getMaxDistance() - altitudeData.getMinDistance());
  }

  private GradeGraphSource(final int runId) { super(runId); }

  static GradeGraphSource create(final int runId)
  {
    final var source = new GradeGraphSource(runId);
    // Returns null for an empty series, sparing getBounds an out-of-range index.
    return (source.size() == 0) ? null : source;
  }
}
