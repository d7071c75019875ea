/*
 * Presents a run's RunHeartRateData samples as points, with minY as x and maxY as y. A paused
 * marker in maxY marks a break rather than a valid point, and open returns null when there are no
 * points.
 */
package com.lanteza.meter;

final class CompactRunCoords extends CadenceRepo {
	private CompactRunCoords(int runId) {
		super(runId);
		RunHeartRateData rawRun = this.getHeartRateData();
		if (rawRun != null) {
			rawRun.getCalories();
		}

	}

	static CompactRunCoords open(int runId) {
		CompactRunCoords coords = new CompactRunCoords(runId);
		if (coords.size() == 0) {
			coords = null;
		}

		return coords;
	}

	@Override
	boolean isValidAt(int index) {
		return !AppUtils.isPausedMarker(this.getHeartRateData().getSamples()[index].maxY);
	}

	@Override
	FloatRect getBounds() {
		RunHeartRateData rawRun = this.getHeartRateData();
		// Needs at least one sample: x spans from the first to the last minY, and y starts at the
		// rate offset and spans up to the total calories.
		return FloatRect.fromDoubles(rawRun.getSamples()[0].minY, rawRun.getRateOffset(), rawRun.getSamples()[rawRun.getSampleCount() - 1].minY - rawRun.getSamples()[0].minY, rawRun.getTotalCalories() - rawRun.getRateOffset());
	}

	@Override
	FloatPoint getPoint(int index) {
		SampleRecord sample = this.getHeartRateData().getSamples()[index];
		return FloatPoint.of(sample.minY, sample.maxY);
	}

	@Override
	boolean isBreakAt(int index) {
		return AppUtils.isPausedMarker(this.getHeartRateData().getSamples()[index].maxY);
	}
}
