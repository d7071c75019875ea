/*
 * Presents one run's step samples as a graph series, with distance on x and stepsPerMinute on y.
 * Bounds run from the first to the last valid sample's distance and from the minimum to the
 * maximum cadence. A flagged cadence value counts both as a break and as an invalid point.
 */
package com.lanteza.meter;

final class LapGraphSource extends RunLapData {

  private LapGraphSource(int index) {
    super(index);
  }

  static LapGraphSource create(int index) {
    LapGraphSource source = new LapGraphSource(index);
    // Returns null for an empty run, so getBounds never indexes an empty sample array.
    return source.size() == 0 ? null : source;
  }

  @Override
  FloatRect getBounds() {
    RunStepData segment = getLapSet();
    // Width is the last valid distance minus the first; for example, 200 to 5200 gives a width of
    // 5000.
    return FloatRect.create(segment.getSamples()[0].distance, segment.getMinCadence(),
                            segment.getSamples()[segment.getValidCount() - 1].distance - segment.getSamples()[0].distance,
                            segment.getMaxCadence() - segment.getMinCadence());
  }

  @Override
  FloatPoint getPoint(int index) {
    ElevationSample sample = getLapSet().getSamples()[index];
    return FloatPoint.of(sample.distance, sample.stepsPerMinute);
  }

  @Override
  boolean isBreakAt(int index) {
    return AppUtils.isFlaggedSample(getLapSet().getSamples()[index].stepsPerMinute);
  }

  @Override
  boolean isValidAt(int index) {
    return !AppUtils.isFlaggedSample(getLapSet().getSamples()[index].stepsPerMinute);
  }
}
