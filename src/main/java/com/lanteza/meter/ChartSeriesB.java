package com.lanteza.meter;

/** Power balance values. */
final class ChartSeriesB extends CompactRunData {
	@Override
	boolean isBreakAt(int index) {
		return AppUtils.isMissingValue(getRawRun().getSamples()[index].powerBalancePercent);
	}

	/**
	 * The exact inverse of isMarkedAt, so every sample is either marked or empty, never both.
	 */
	@Override
	boolean isValidAt(int index) {
		return !AppUtils.isMissingValue(getRawRun().getSamples()[index].powerBalancePercent);
	}

	@Override
	FloatRect getBounds() {
		RunSensorData data = getRawRun();
		// Needs at least one sample, which create ensures. The width is the timeSeconds span from
		// the first to the last sample, and the height is the power balance range.
		return FloatRect.create(data.getSamples()[0].timeSeconds, data.getMinPowerBalance(), data.getSamples()[data.getCount() - 1].timeSeconds - data.getSamples()[0].timeSeconds, data.getMaxPowerBalance() - data.getMinPowerBalance());
	}

	@Override
	FloatPoint getPoint(int index) {
		RunSummary point = getRawRun().getSamples()[index];
		return FloatPoint.of(point.timeSeconds, point.powerBalancePercent);
	}

	/* construction */
	private ChartSeriesB(int id) {
		super(id);
	}

	static ChartSeriesB create(int id) {
		ChartSeriesB series = new ChartSeriesB(id);
		if (series.size() == 0) {
			return null;
		}
		return series;
	}
}
