/*
 * Exposes an activity's altitude samples as a chart series of ascent against moving time, with no
 * breaks. Its bounds span the first to the last sample's moving time and the climb range. create
 * returns null for an empty series, so getBounds always has a first and last sample.
 */
package com.lanteza.meter;

final class ChartSeriesA extends StatsSeries {
	@Override
	boolean isValidAt(int index) {
		// Samples with a missing ascent are skipped as invalid rather than drawn.
		return !AppUtils.isMissing(getData().getSamples()[index].ascent);
	}

	@Override
	boolean isBreakAt(int index) {
		return false;
	}

	@Override
	FloatRect getBounds() {
		RunAltitude data = getData();
		return FloatRect.fromDoubles(data.getSamples()[0].movingTime, data.getMinClimb(), data.getSamples()[data.getCount() - 1].movingTime - data.getSamples()[0].movingTime, data.getMaxClimb() - data.getMinClimb());
	}

	@Override
	FloatPoint getPoint(int index) {
		AltitudeSample point = getData().getSamples()[index];
		return FloatPoint.fromDoubles(point.movingTime, point.ascent);
	}

	/* construction */
	private ChartSeriesA(int id) {
		super(id);
	}

	static ChartSeriesA create(int id) {
		ChartSeriesA series = new ChartSeriesA(id);
		if (series.size() == 0) {
			return null;
		}
		return series;
	}
}
