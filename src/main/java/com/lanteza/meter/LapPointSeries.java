/*
 * Provides the points of a run's graph line from the raw run samples: x is adjustedOffset and y is
 * calorieRate. A sample whose calorieRate is unset counts as a break, and every other sample is
 * valid. Instances come only from create, which returns null when the series has no points.
 */
package com.lanteza.meter;

final class LapPointSeries extends CompactRunData
{
	private LapPointSeries(int runId)
	{
		super(runId);
		RunSensorData data = getRawRun();
		if (data != null)
		{
			data.getCalories();
		}
	}

	static LapPointSeries create(int runId)
	{
		LapPointSeries elevation = new LapPointSeries(runId);
		// Returning null for an empty series lets callers skip the graph.
		return elevation.size() == 0 ? null : elevation;
	}

	@Override
	boolean isValidAt(int index)
	{
		// This check is the exact opposite of isBreakAt, so each sample is either a valid point or
		// a break.
		return !AppUtils.isUnsetSample(getRawRun().getSamples()[index].calorieRate);
	}

	@Override
	FloatRect getBounds()
	{
		RunSensorData data = getRawRun();
		// x spans adjustedOffset from the first to the last sample. y starts at getMinCadenceRate and
		// has a height of getMaxCalorieRate minus that value.
		return FloatRect.fromDoubles(
			data.getSamples()[0].adjustedOffset,
			data.getMinCadenceRate(),
			data.getSamples()[data.getCount() - 1].adjustedOffset - data.getSamples()[0].adjustedOffset,
			data.getMaxCalorieRate() - data.getMinCadenceRate());
	}

	@Override
	FloatPoint getPoint(int index)
	{
		RunSummary sample = getRawRun().getSamples()[index];
		return FloatPoint.of(sample.adjustedOffset, sample.calorieRate);
	}

	@Override
	boolean isBreakAt(int index)
	{
		return AppUtils.isUnsetSample(getRawRun().getSamples()[index].calorieRate);
	}
}
