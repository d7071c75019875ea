/*
 * create returns null for an empty run, so getBounds never indexes an empty array. Bounds span the
 * first to the last sample's time, and run from getMinPowerAll up to getMaxPower. A flagged power
 * value counts both as a break and as an invalid point.
 */
package com.lanteza.meter;

/**
 * Graph source over the run's samples, with timeSeconds on x and powerWatts on y.
 */
final class SplitGraphSource extends CompactRunData {

  private SplitGraphSource(int index) {
    super(index);
  }

  static SplitGraphSource create(int index) {
    SplitGraphSource source = new SplitGraphSource(index);
    return source.size() == 0 ? null : source;
  }

  @Override
  FloatRect getBounds() {
    RunSensorData data = getRawRun();
    // Samples from time 0 to 3600 with power from 50 to 400 give a width of 3600 and a height of
    // 350.
    return FloatRect.create(data.getSamples()[0].timeSeconds, data.getMinPowerAll(),
                            data.getSamples()[data.getCount() - 1].timeSeconds - data.getSamples()[0].timeSeconds,
                            data.getMaxPower() - data.getMinPowerAll());
  }

  @Override
  FloatPoint getPoint(int index) {
    RunSummary summary = getRawRun().getSamples()[index];
    return FloatPoint.of(summary.timeSeconds, summary.powerWatts);
  }

  @Override
  boolean isBreakAt(int index) {
    return AppUtils.isFlagged(getRawRun().getSamples()[index].powerWatts);
  }

  @Override
  boolean isValidAt(int index) {
    return !AppUtils.isFlagged(getRawRun().getSamples()[index].powerWatts);
  }
}
