/*
 * Provides the points of the heart-rate graph line: x is each sample's maxX and y is its index
 * field. A sample whose index field is unset is a break, and every other sample is valid. create
 * returns null when the series has no points, so callers can skip the graph.
 */
package com.lanteza.meter;

final class TrackPointSeries extends CadenceRepo
{
	private TrackPointSeries(int runId)
	{
		super(runId);
	}

	static TrackPointSeries create(int runId)
	{
		TrackPointSeries track = new TrackPointSeries(runId);
		return track.size() == 0 ? null : track;
	}

	@Override
	boolean isValidAt(int index)
	{
		return !AppUtils.isUnsetValue(getHeartRateData().getSamples()[index].index);
	}

	@Override
	FloatRect getBounds()
	{
		RunHeartRateData data = getHeartRateData();
		// x starts at the first sample's maxX and spans to the last one; y runs from the minimum
		// to the maximum heart rate. At least one sample is needed, because indices 0 and count-1
		// are read.
		return FloatRect.create(
			data.getSamples()[0].maxX,
			data.getMinHeartRate(),
			data.getSamples()[data.getSampleCount() - 1].maxX - data.getSamples()[0].maxX,
			data.getMaxHeartRate() - data.getMinHeartRate());
	}

	@Override
	FloatPoint getPoint(int index)
	{
		SampleRecord sample = getHeartRateData().getSamples()[index];
		return FloatPoint.of(sample.maxX, sample.index);
	}

	@Override
	boolean isBreakAt(int index)
	{
		return AppUtils.isUnsetValue(getHeartRateData().getSamples()[index].index);
	}
}
