/*
 * Tells, for an x value, whether the run stood still there: the PageRegistry points' latitude
 * field is the series value that the range lookup searches, and each point's source event says
 * whether that point is a Stop or AutoStop. create returns null when the activity is missing or
 * has no points.
 */
package com.lanteza.meter;

/**
 * Pause series over the run's PageRegistry events, as PauseSeriesMetric is over TertiarySource:
 * isAllowedAt tells whether x falls in a stopped stretch.
 */
final class CadenceZoneChecker extends SeriesBase {
	private final PageRegistry source;

	boolean isAllowedAt(double x) {
		GeoPoint[] data = source.getPoints();
		if (data.length == 0) {
			return false;
		}
		AutoEvent event;
		if (x <= data[0].latitude) {
			event = data[0].source;
		} else if (x >= data[data.length - 1].latitude) {
			event = data[data.length - 1].source;
		} else {
			// Between the first and last point, an exact match uses its own event; otherwise the
			// point at the upper index of the enclosing range decides.
			Range range = findRange(x);
			int i = range.getExactIndex();
			event = data[i > -1 ? i : range.getUpperIndex()].source;
		}
		return event == AutoEvent.Stop || event == AutoEvent.AutoStop;
	}

	@Override
	int size() {
		// A null source counts as an empty series, which makes create return null.
		return source != null ? source.getCount() : 0;
	}

	@Override
	double valueAt(int index) {
		return source.getPoints()[index].latitude;
	}

	private CadenceZoneChecker(int id) {
		super(id);
		this.source = PageRegistry.forActivity(id);
	}

	static CadenceZoneChecker create(int id) {
		if (ActivityStore.hasActivity(id)) {
			CadenceZoneChecker series = new CadenceZoneChecker(id);
			if (series.size() != 0) {
				return series;
			}
		}
		return null;
	}
}
