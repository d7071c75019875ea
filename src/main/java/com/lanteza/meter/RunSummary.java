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
	 * Read only by CompactRunData getters that nothing calls, and written nowhere: no reader shows
	 * which of the fields above each one stands for.
	 */
	long timestamp;
	double secondaryDistance;
	double rawValue;
	double rawRate;
	double rawDelta;
	int flags;
	int count;
	int sequence;
	int markerIndex;
	int markerCount;
}
