/*
 * Wraps a run's point data taken from one of four sources, choosing the source once at
 * construction and then answering point and count queries from whichever source was filled. The
 * loaders return null instead of an empty wrapper, so callers get either data with at least one
 * point or null. clearCache passes the run id on to all four sources' caches.
 */
package com.lanteza.meter;

final class DataRef {
	private ElevationProfile primary;
	private PageRegistry secondary;
	private TertiarySource tertiary;
	private QuaternarySource quaternary;

	private DataRef(int runId, boolean requireJson) {
		ViewFlags flags = ActivityStore.getViewFlags(runId);
		// The other sources are tried only when JSON is required, the run has JSON and power is
		// not shown. A null from the chosen source falls back to the elevation profile.
		if (requireJson && ActivityStore.hasJson(runId) && !flags.isShowPower()) {
			if (RunStepData.hasStepDistance(runId)) {
				quaternary = QuaternarySource.load(runId);
				if (quaternary == null)
					primary = ElevationProfile.load(runId);
			} else if (RunSensorData.hasAveragePowerData(runId)) {
				tertiary = TertiarySource.load(runId);
				if (tertiary == null)
					primary = ElevationProfile.load(runId);
			} else {
				secondary = PageRegistry.load(runId);
				if (secondary == null)
					primary = ElevationProfile.load(runId);
			}
		} else {
			primary = ElevationProfile.load(runId);
		}
	}

	static DataRef load(int runId) {
		DataRef data = new DataRef(runId, true);
		// An empty result, including one where no source loaded, becomes null.
		return (data.getCount() == 0) ? null : data;
	}

	static DataRef loadChecked(int runId, boolean requireJson) {
		DataRef data = new DataRef(runId, requireJson);
		return (data.getCount() == 0) ? null : data;
	}

	static void clearCache(int runId) {
		QuaternarySource.clearCache(runId);
		TertiarySource.clearCache(runId);
		PageRegistry.clearCache(runId);

		ElevationProfile.clearCache(runId);
	}

	static DataRef loadDefault(int runId) {
		return load(runId);
	}

	static DataRef loadCheckedDefault(int runId, boolean requireJson) {
		return loadChecked(runId, requireJson);
	}

	GeoPoint[] getItems() {
		// The constructor sets at most one field, so these nested checks find that one. With none
		// set the result is null.
		if (primary == null) {
			if (secondary == null) {
				if (tertiary == null)
					return (quaternary == null) ? null : quaternary.getPoints();
				return tertiary.getPoints();
			}
			return secondary.getPoints();
		}
		return primary.getPoints();
	}

	int getCount() {
		if (primary == null) {
			if (secondary == null) {
				if (tertiary == null)
					return (quaternary == null) ? 0 : quaternary.getCount();
				return tertiary.getCount();
			}
			return secondary.getCount();
		}
		return primary.getCount();
	}
}
