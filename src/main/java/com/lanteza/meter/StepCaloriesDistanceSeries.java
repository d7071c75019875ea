/*
 * Exposes a lap set's samples as distance-versus-calories points. The constructor asks the lap set
 * to compute calories first, and create returns null for an empty series. Samples with unset
 * calories count as breaks, not valid points.
 */
package com.lanteza.meter;

/// Point series read from a lap set.
final class StepCaloriesDistanceSeries extends RunLapData {
	private StepCaloriesDistanceSeries(final int ActivityId) {
		super(ActivityId);
		RunStepData lapSet = getLapSet();
		if (lapSet != null)
			lapSet.calculateCalories();
	}

	static StepCaloriesDistanceSeries create(final int ActivityId) {
		final StepCaloriesDistanceSeries series = new StepCaloriesDistanceSeries(ActivityId);
		return series.size() == 0 ? null : series;
	}

	@Override
	boolean isValidAt(final int index) {
		return !AppUtils.isUnset(getLapSet().getSamples()[index].calories);
	}

	@Override
	boolean isBreakAt(final int index) {
		return AppUtils.isUnset(getLapSet().getSamples()[index].calories);
	}

	@Override
	FloatPoint getPoint(final int index) {
		ElevationSample sample = getLapSet().getSamples()[index];
		return FloatPoint.of(sample.distance, sample.calories);
	}

	@Override
	FloatRect getBounds() {
		RunStepData lapSet = getLapSet();
		final double xMin = lapSet.getSamples()[0].distance;
		// The y range runs from getLastCalorieRate up to getTotalCalories.
		final double yMin = lapSet.getLastCalorieRate();
		// getValidCount() - 1 indexes the last valid sample, which gives the right edge of the x
		// range.
		final double xMax = lapSet.getSamples()[lapSet.getValidCount() - 1].distance;
		final double yMax = lapSet.getTotalCalories();
		return FloatRect.fromDoubles(xMin, yMin, xMax - xMin, yMax - yMin);
	}
}
