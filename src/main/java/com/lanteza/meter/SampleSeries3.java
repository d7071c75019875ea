package com.lanteza.meter;

final class SampleSeries3 extends CompactRunData {
	private SampleSeries3(int size) {
		super(size);
	}

	@Override
	boolean isBreakAt(int idx) {
		RunSensorData run = getRawRun();
		return run.getSamples()[idx].ratio < 0.;
	}

	static SampleSeries3 create(int size) {
		SampleSeries3 obj = new SampleSeries3(size);
		// Returns null instead of an empty series, so callers must check for null before use.
		return obj.size() == 0 ? null : obj;
	}

	@Override
	FloatRect getBounds() {
		RunSensorData run = getRawRun();
		// Needs at least one sample: the width is last cumulativeDistance minus first cumulativeDistance, and the
		// height is the max minus the min ratio.
		return FloatRect.fromDoubles(run.getSamples()[0].cumulativeDistance,
									 run.getMinRatioSq(),
									 run.getSamples()[run.getCount() - 1].cumulativeDistance - run.getSamples()[0].cumulativeDistance,
									 run.getMaxRatioSq() - run.getMinRatioSq());
	}

	@Override
	FloatPoint getPoint(int idx) {
		RunSummary entry = getRawRun().getSamples()[idx];
		double x = entry.cumulativeDistance;
		double y;
		// A negative ratio has no square root, so it is plotted at 0. isDescending flags these
		// same samples. Example: 4.0 plots at 2.0.
		if (entry.ratio >= 0.) {
			y = AppUtils.sqrt(entry.ratio);
		} else {
			y = 0.;
		}
		return FloatPoint.fromDoubles(x, y);
	}

	@Override
	boolean isValidAt(int idx) {
		RunSensorData run = getRawRun();
		return run.getSamples()[idx].ratio >= 0.;
	}
}
