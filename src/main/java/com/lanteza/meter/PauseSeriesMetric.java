/*
 * Exposes an activity's pause points as a series whose x values are each point's latitude field.
 * isPausedAt decides whether a given x falls in a paused state. Below the first point or above the
 * last, it uses that end point's event. Between them, it uses the point findRange reports as
 * exact, or else the one at the range's upper index. The state counts as paused when that event is
 * Stop or AutoStop.
 */
package com.lanteza.meter;

/** Pause series. */
final class PauseSeriesMetric extends SeriesBase {
	private final TertiarySource source;

	boolean isPausedAt(double x) {
		GeoPoint[] data = source.getPoints();
		if (data.length == 0) {
			return false;
		}
		GeoPoint point;
		AutoEvent event;
		int dataLength = data.length;
		point = data[0];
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
			// Reached only when x lies strictly between the first and last x values.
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
		// Zero without a source, which makes create return null.
		return source != null ? source.getCount() : 0;
	}

	@Override
	double valueAt(int index) {
		return source.getPoints()[index].latitude;
	}

	/* construction */
	private PauseSeriesMetric(int id) {
		super(id);
		this.source = TertiarySource.forActivity(id);
	}

	/**
	 * Returns null for an unknown activity or one without points, so callers get either null or a
	 * non-empty series.
	 */
	static PauseSeriesMetric create(int id) {
		if (ActivityStore.hasActivity(id)) {
			PauseSeriesMetric series = new PauseSeriesMetric(id);
			if (series.size() != 0) {
				return series;
			}
		}
		return null;
	}
}
