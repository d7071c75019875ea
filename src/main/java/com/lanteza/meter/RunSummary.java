package com.lanteza.meter;

//--------------------------------------------------------
// RunSummary - Computed summary statistics for a workout
//--------------------------------------------------------

final class RunSummary
{
	/**
	 * Plain data holder. The rpm, power and balance values are shorts, so they cannot exceed 32767.
	 */
	long accumWheelRevs;
	long acceptedWheelRevs;
	float timeSeconds;
	float adjustedOffset;
	float cumulativeDistance;
	float calories;
	float sampleSpeed;
	float ratio;
	float avgScore;
	float calorieRate;
	short stepCount;
	short crankRpm;
	short powerWatts;
	short powerBalancePercent;
	short smoothedPower;
	boolean stoppedBetween;

	/**
	 * The same sample as the location, speed and sensor rows read it.
	 */
	long timestamp;
	float timeOffset;
	float runTime;
	double distance;
	double secondaryDistance;
	double speed;
	double altitude;
	double altitudePace;
	double rawValue;
	double rawRate;
	double rawDelta;
	int flags;
	int count;
	int sequence;
	int markerIndex;
	int markerCount;
	int sensorFlags;
	long wheelRevolutions;
	long crankRevolutions;
	int power;
	int powerBalance;
}
