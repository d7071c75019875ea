/*
 * Plots a run's step cadence against distance from the samples of its lap data set. create returns
 * null instead of a series with no samples, so callers can test for absence. Samples whose cadence
 * is no-data count as breaks rather than valid points, so isValidAt and isBreakAt always disagree.
 */
package com.lanteza.meter;

final class StepCadenceDistanceSeries extends RunLapData
{
	static StepCadenceDistanceSeries create(int runId)
	{
		StepCadenceDistanceSeries series = new StepCadenceDistanceSeries(runId);
		if (series.size() == 0)
			series = null;
		return series;
	}

	@Override
	boolean isValidAt(int position)
	{
		return AppUtils.isNoData(getLapSet().getSamples()[position].stepsPerMinute) == false;
	}

	/**
	 * Spans from the first sample's distance to the last valid sample's distance (index
	 * getValidCount() - 1) and from minimum to maximum cadence, e.g. distances 0 to 5000 and
	 * cadence 150 to 180 give (0, 150, 5000, 30).
	 */
	@Override
	FloatRect getBounds()
	{
		RunStepData set = getLapSet();

		return FloatRect.create(
						set.getSamples()[0].distance,
						set.getMinCadence(),
						set.getSamples()[set.getValidCount() - 1].distance - set.getSamples()[0].distance,
						set.getMaxCadence() - set.getMinCadence());
	}

	@Override
	FloatPoint getPoint(int position)
	{
		ElevationSample sample = getLapSet().getSamples()[position];
		return FloatPoint.of(sample.distance, sample.stepsPerMinute);
	}

	@Override
	boolean isBreakAt(int position)
	{
		return AppUtils.isNoData(getLapSet().getSamples()[position].stepsPerMinute);
	}

	private StepCadenceDistanceSeries(int runID)
	{
		super(runID);
	}
}
