/*
 * Exposes the per-sample fields of a run's cached RunSensorData to SeriesBase by index. Distances
 * are scaled, and speeds unscaled, through AppUtils with the unit system whenever needsConversion
 * is true. Calories and calorie rates are multiplied by 4.1868 only when conversion is on and
 * AppUtils.useCalories is false. Every accessor indexes the sample array directly, so index must
 * be below size().
 */
package com.lanteza.meter;

class CompactRunData extends SeriesBase {
	private final RunSensorData sensorData;

	CompactRunData(int runId) {
		super(runId);
		this.sensorData = RunSensorData.getCached(runId);
	}

	static CompactRunData fromIndex(int runId) {
		return create(runId);
	}

	/**
	 * Returns null when the run has no data or its sensor data holds no samples, so callers get
	 * either null or a non-empty series.
	 */
	static CompactRunData create(int runId) {
		CompactRunData result = null;
		if (ActivityStore.hasRunData(runId)) {
			CompactRunData data = new CompactRunData(runId);
			if (data.size() != 0) {
				result = data;
			}
		}

		return result;
	}

	int getFlags(int index) {
		return this.sensorData.getSamples()[index].flags;
	}

	RunSensorData getRawRun() {
		return this.sensorData;
	}

	long getTimestamp(int index) {
		return this.sensorData.getSamples()[index].timestamp;
	}

	@Override
	double getDistance(int index) {
		double value = this.sensorData.getSamples()[index].cumulativeDistance;
		// Conversion applies AppUtils.scaleValue with the unit system; getSecondaryDistance does
		// the same, while getSpeed uses unscaleValue.
		return this.needsConversion() ? AppUtils.scaleValue(this.getUnitSystem(), value) : value;
	}

	int getCount(int index) {
		return this.sensorData.getSamples()[index].count;
	}

    @Override
    double getAltitude(int index) {
        double value = this.sensorData.getSamples()[index].calories;
        // Returns the sample's calories; with conversion on and useCalories false, 100 becomes
        // 418.68.
        return this.needsConversion() && !AppUtils.useCalories ? value * 4.1868 : value;
    }

	/**
	 * Calorie rate, converted the same way as getAltitude.
	 */
	double getAltitudePace(int index) {
        double value = this.sensorData.getSamples()[index].calorieRate;
        return this.needsConversion() && !AppUtils.useCalories ? value * 4.1868 : value;
    }

	@Override
	int size() {
		RunSensorData sensorData = this.sensorData;
		// A null cached sensor object reads as size 0, which create treats as no data.
		return sensorData != null ? sensorData.getCount() : 0;
	}

	int getSequence(int index) {
		return this.sensorData.getSamples()[index].sequence;
	}

	int getMarkerIndex(int index) {
		return this.sensorData.getSamples()[index].markerIndex;
	}

	@Override
	double getSpeed(int index) {
		double value = this.sensorData.getSamples()[index].sampleSpeed;
		return this.needsConversion() ? AppUtils.unscaleValue(this.getUnitSystem(), value) : value;
	}

	int getMarkerCount(int index) {
		return this.sensorData.getSamples()[index].markerCount;
	}

	double getRawRate(int index) {
		return this.sensorData.getSamples()[index].rawRate;
	}

	double getRawDelta(int index) {
		return this.sensorData.getSamples()[index].rawDelta;
	}

	double getSecondaryDistance(int index) {
		double value = this.sensorData.getSamples()[index].secondaryDistance;
		return this.needsConversion() ? AppUtils.scaleValue(this.getUnitSystem(), value) : value;
	}

	double getRawValue(int index) {
		return this.sensorData.getSamples()[index].rawValue;
	}

	/**
	 * Seconds from the run's start (the sensor rows keep it in timeSeconds): the key of
	 * SeriesBase's time lookups.
	 */
	@Override
	double getTime(int index) {
		return this.sensorData.getSamples()[index].timeSeconds;
	}

	/**
	 * The crank rpm of the sample (the sensor rows keep it in crankRpm), -1 where not measured.
	 */
	@Override
	double getCadence(int index) {
		return this.sensorData.getSamples()[index].crankRpm;
	}

	/**
	 * The watts of the sample (kept in powerWatts), -1 where not measured.
	 */
	@Override
	double getPower(int index) {
		return this.sensorData.getSamples()[index].powerWatts;
	}

	/**
	 * The left share of the power in percent (kept in powerBalancePercent), -1 where not measured.
	 */
	@Override
	int getPowerBalance(int index) {
		return this.sensorData.getSamples()[index].powerBalancePercent;
	}
}
