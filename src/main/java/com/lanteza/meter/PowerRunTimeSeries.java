package com.lanteza.meter;

/**
 * Plot series over the samples of a run.
 */
final class PowerRunTimeSeries extends CompactRunData {

  private PowerRunTimeSeries(int runId) {
    super(runId);
  }

  /**
   * Returns null when the run has no samples.
   */
  static PowerRunTimeSeries create(int runId) {
    PowerRunTimeSeries result = new PowerRunTimeSeries(runId);
    // Returning null for empty runs lets getBounds read the first and last sample without a size
    // check.
    return result.size() == 0 ? null : result;
  }

  @Override
  boolean isValidAt(int index) {
    // A sample counts as ascending when powerWatts is present and as descending when it is missing;
    // the two checks are exact opposites.
    return !AppUtils.isMissingValue(getRawRun().getSamples()[index].powerWatts);
  }

  @Override
  FloatRect getBounds() {
    RunSensorData data = getRawRun();
    return FloatRect.create(
        data.getSamples()[0].adjustedOffset,
        data.getMinPowerAll(),
        data.getSamples()[data.getCount() - 1].adjustedOffset - data.getSamples()[0].adjustedOffset,
        data.getMaxPower() - data.getMinPowerAll());
  }

  @Override
  FloatPoint getPoint(int index) {
    RunSummary sample = getRawRun().getSamples()[index];
    return FloatPoint.of(sample.adjustedOffset, sample.powerWatts);
  }

  @Override
  boolean isBreakAt(int index) {
    return AppUtils.isMissingValue(getRawRun().getSamples()[index].powerWatts);
  }
}
