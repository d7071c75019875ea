/*
 * Adapts one track segment's samples to the chart's point interface: each point is a
 * longitude/latitude pair, a break comes from the sample's stoppedBetween flag, and the bounds
 * span the track's minimum-to-maximum longitude and latitude.
 */
package com.lanteza.meter;

final class RouteChartSeries extends TrackPoints
{
	private RouteChartSeries(int segmentIndex)
	{
		super(segmentIndex);
	}

	@Override
	boolean isBreakAt(int pointIndex)
	{
		return getData().getSamples()[pointIndex].stoppedBetween;
	}

	@Override
	FloatRect getBounds()
	{
		CadenceSensorCheck track = getData();
		return FloatRect.fromDoubles(
				track.getMinLongitude(),
				track.getMinLatitude(),
				track.getMaxLongitude() - track.getMinLongitude(),
				track.getMaxLatitude() - track.getMinLatitude());
	}

	@Override
	FloatPoint getPoint(int pointIndex)
	{
		FloatPoint point;

		RunStatsSnapshot sample = getData().getSamples()[pointIndex];
		point = FloatPoint.fromDoubles(sample.longitude, sample.latitude);

		return point;
	}

	@Override
	boolean isValidAt(int index)
	{
		CadenceSensorCheck t = getData();
		// A sample counts as valid only when both coordinates are nonzero; a zero in either one
		// marks it invalid.
		return t.getSamples()[index].longitude != 0.0 && t.getSamples()[index].latitude != 0.0;
	}

	static RouteChartSeries create(int segmentIndex)
	{
		RouteChartSeries track = new RouteChartSeries(segmentIndex);
		// An empty segment gives null rather than an empty series.
		if (track.size() == 0)
		{
			track = null;
		}
		return track;
	}
}
