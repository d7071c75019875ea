/*
 * Reads per-point values of an activity track from a CadenceSensorCheck sample set, compact by
 * default or full on request. forIndex returns null when the activity has no track or the set has
 * no samples; forIndexWithMode skips the track check. Rate-like values go through AppUtils
 * conversions only when convertsUnits() is true. Energy values are multiplied by 4.1868, the
 * kilocalorie-to-kilojoule factor, when calories are not in use.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

/** Provides an interface to the point series of an activity track. */
class TrackPoints extends SeriesBase {
	/*package*/ TrackPoints(int activityId) {
		super(activityId);
		data = CadenceSensorCheck.getCompact(activityId);
	}

	static TrackPoints forIndex(final int activityId) {
		if (!ActivityStore.hasTrack(activityId))
			return null;
		final TrackPoints trackPoints = new TrackPoints(activityId);
		if (trackPoints.size() == 0)
			return null;
		return trackPoints;
	}

	static TrackPoints forIndexWithMode(final int activityId, final boolean full) {
		final TrackPoints trackPoints = new TrackPoints(activityId, full);
		if (trackPoints.size() == 0)
			return null;
		return trackPoints;
	}

	double getLatitude(final int index) {
		return data.getSamples()[index].latitude;
	}
	double getLongitude(final int index) {
		return data.getSamples()[index].longitude;
	}
	CadenceSensorCheck getData() {
		return data;
	}

	@Override
	double getSpeed(final int index) {
		final double value = data.getSamples()[index].speed;
		// Speed, power and temperature are converted only when convertsUnits() is true.
		return convertsUnits() ? AppUtils.convertRate(getUnits(), value) : value;
	}
	double getEnergy(final int index) {
		final double value = data.getSamples()[index].calorieRate;
		// Example: a stored 100 becomes 418.68 when converting without calories.
		return convertsUnits() && !AppUtils.useCalories ? value * 4.1868 : value;
	}
	@Override
	double getCalories(final int index) {
		final double value = data.getSamples()[index].calories;
		return convertsUnits() && !AppUtils.useCalories ? value * 4.1868 : value;
	}

	@Override
	int size() {
		// A null sample set counts as empty, so the factories return null instead of a series.
		return data != null ? data.getSize() : 0;
	}
	@Override
	LatLng getLatLng(final int index) {
		return new LatLng(data.getSamples()[index].latitude, data.getSamples()[index].longitude);
	}
	@Override
	double getPower(final int index) {
		// Power is read from the longSpeed field and uses the rate conversion.
		final double value = data.getSamples()[index].longSpeed;
		return convertsUnits() ? AppUtils.convertRate(getUnits(), value) : value;
	}
	@Override
	double getCadence(final int index) {
		// Cadence is read from the distanceDelta field and converted with convertCadence, not
		// convertRate.
		final double value = data.getSamples()[index].distanceDelta;
		return convertsUnits() ? AppUtils.convertCadence(getUnits(), value) : value;
	}
	@Override
	double getTime(final int index) {
		return data.getSamples()[index].timeOffset;
	}
	@Override
	double getTemperature(final int index) {
		// Temperature is read from the ratio field and converted with convertRate.
		final double value = data.getSamples()[index].ratio;
		return convertsUnits() ? AppUtils.convertRate(getUnits(), value) : value;
	}
	@Override
	double getDistance(final int index) {
		return data.getSamples()[index].cumulativeDistance;
	}

	/**
	 * Assigned once in each constructor; size() treats a null value as zero samples.
	 */
	private final CadenceSensorCheck data;

	/**
	 * When full is true the full sample set is loaded; otherwise the same compact set as the
	 * package constructor.
	 */
	private TrackPoints(int activityId, boolean full) {
		super(activityId);
		if (full)
			data = CadenceSensorCheck.getFull(activityId);
		else
			data = CadenceSensorCheck.getCompact(activityId);
	}
}
