/*
 * Series of pause points for an activity, read from a QuaternarySource, with each point's latitude
 * field as the x value. isPausedAt looks up the event for a given x: the first point's event for x
 * at or below it, and the last point's event for x at or above it. Between them it takes the exact
 * point from findRange, or else the point at its upper index. Stop and AutoStop count as paused.
 */
package com.lanteza.meter;

/** Pause series. */
class PauseSeriesSpeed extends SeriesBase {
	private final QuaternarySource source;

	boolean isPausedAt(double x) {
		GeoPoint[] data = source.getPoints();
		if (data.length == 0) {
			return false;
		}
		GeoPoint point;
		AutoEvent event;
		int dataLength = data.length;
		point = data[0];
		// An empty source was handled above, so data[0] exists here.
		if (x <= point.latitude) {
			event = point.source;
			return event == AutoEvent.Stop || event == AutoEvent.AutoStop;
		}
		point = data[dataLength - 1];
		if (x >= point.latitude) {
			event = point.source;
			return event == AutoEvent.Stop || event == AutoEvent.AutoStop;
		}
		else {
			// Reached only when x lies strictly inside the series' x range.
			Range range = findRange(x);
			int i = range.getExactIndex();
			if (i > -1) {
				event = data[i].source;
				return event == AutoEvent.Stop || event == AutoEvent.AutoStop;
			}
			event = data[range.getUpperIndex()].source;
			return event == AutoEvent.Stop || event == AutoEvent.AutoStop;
		}
	}

	@Override
	int size() {
		return source != null ? source.getCount() : 0;
	}

	@Override
	double valueAt(int index) {
		return source.getPoints()[index].latitude;
	}

	/* construction */
	private PauseSeriesSpeed(int id) {
		super(id);
		this.source = QuaternarySource.forActivity(id);
	}

	/**
	 * Gives null unless the activity exists and its source has at least one point.
	 */
	static PauseSeriesSpeed create(int id) {
		if (ActivityStore.hasActivity(id)) {
			PauseSeriesSpeed series = new PauseSeriesSpeed(id);
			if (series.size() != 0) {
				return series;
			}
		}
		return null;
	}
}
