/*
 * Wraps one run's elevation profile as a series whose valueAt returns each point's latitude field.
 * create returns null when the store reports no elevation data or the profile has no points.
 * interpolate maps a latitude-axis value to an altitude: it holds the lower point's altitude, or
 * draws a line to the next point after Stop or AutoStop points, and subtractBaseline takes that
 * altitude away from the input. hasStoppedBetween scans the same points for a stop inside a range.
 */
package com.lanteza.meter;

final class AltitudeSeries extends SeriesBase {
	private final ElevationProfile profile;

	private AltitudeSeries(int activID) {
		super(activID);
		profile = ElevationProfile.forRun(activID);
	}

	static AltitudeSeries create(int activID) {
		if (!ActivityStore.hasElevationData(activID))
			return null;
		AltitudeSeries series = new AltitudeSeries(activID);
		return series.size() == 0 ? null : series;
	}

	double subtractBaseline(double value) {
		return value - interpolate(value);
	}

	@Override
	int size() {
		// A missing profile counts as empty, which lets create return null for it.
		return profile != null ? profile.getCount() : 0;
	}

	@Override
	double valueAt(int index) {
		return profile.getPoints()[index].latitude;
	}

	double interpolate(double input) {
		GeoPoint[] values = profile.getPoints();
		int count = values.length;
		if (count == 0)
			return 0.0;

		// Inputs at or before the first point clamp to its altitude.
		if (input <= values[0].latitude)
			return values[0].altitude;

		GeoPoint end = values[count - 1];
		if (input >= end.latitude) {
			double result = end.altitude;
			// Past the last point the altitude is held, except that a final Stop point adds the
			// overshoot: a last point at 50 with altitude 100 and input 53 gives 103.
			if (input > end.latitude && end.source == AutoEvent.Stop)
				result += input - end.latitude;
			return result;
		}

		Range range = findRange(input);
		// An exact hit returns that point's altitude without interpolating.
		int match = range.getExactIndex();
		if (match > -1)
			return values[match].altitude;

		int after = range.getLowerIndex();
		int before = range.getUpperIndex();
		GeoPoint start = values[after];
		// Only a Stop or AutoStop lower point is joined by a line to the next one. For example,
		// points 10 at altitude 100 and 20 at altitude 150 with input 14 give z = 0.4 and 120. Any
		// other source holds the lower altitude.
		if (start.source == AutoEvent.Stop || start.source == AutoEvent.AutoStop) {
			// linear interpolation between the two surrounding points
			double x = start.latitude;
			double z = (input - x) / (values[before].latitude - start.latitude);
			return start.altitude + (values[before].altitude - start.altitude) * z;
		} else
			return start.altitude;
	}

	boolean hasStoppedBetween(double startValue, double endValue) {
		boolean result = false;
		boolean first = false;
		// Points are read in stored order. Once one reaches startValue, any point below endValue
		// with a Stop or AutoStop source gives true. Points 5, 12 (Stop) and 20 give true for 10
		// to 15, and false for 13 to 15.
		for (GeoPoint s : profile.getPoints()) {
			if (s.latitude >= startValue)
				first = true;
			if (s.latitude >= endValue)
				break;
			if (first && (s.source == AutoEvent.Stop || s.source == AutoEvent.AutoStop)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
