/*
 * Plots an altitude run as ascent against time offset. getPoint reads one sample, isBreakAt splits
 * the line at stopped samples, and isValidAt skips samples whose ascent fails Utils.isValid; all
 * read the sample array from getData.
 */
package com.lanteza.meter;

final class DataSeries extends StatsSeries
{
	private DataSeries(final int activity)
	{
		super(activity);
	}

	// Returns null when the series has no points
	static DataSeries create(final int activity)
	{
		final DataSeries result = new DataSeries(activity);
		return (result.size() == 0) ? null : result;
	}

	@Override
	boolean isBreakAt(final int index)
	{
		return this.getData().getSamples()[index].stopped;
	}

	@Override
	FloatRect getBounds()
	{
		final RunAltitude data = this.getData();
		// Width runs from the first to the last sample time and height from min to max climb, so
		// times 10 to 70 with climb 5 to 45 give origin (10, 5) and size 60 by 40.
		return FloatRect.fromDoubles(data.getSamples()[0].timeOffset, data.getMinClimb(), data.getSamples()[data.getCount() - 1].timeOffset - data.getSamples()[0].timeOffset, data.getMaxClimb() - data.getMinClimb());
	}

	@Override
	FloatPoint getPoint(final int index)
	{
		final AltitudeSample sample = this.getData().getSamples()[index];
		return FloatPoint.fromDoubles(sample.timeOffset, sample.ascent);
	}

	@Override
	boolean isValidAt(final int index)
	{
		return Utils.isValid(this.getData().getSamples()[index].ascent);
	}
}
