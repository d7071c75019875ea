package com.lanteza.meter;

//--------------------------------------------------------
// RunSummary - Computed summary statistics for a workout
//--------------------------------------------------------

final class RunSummary
{
	/**
	 * Plain data holder. The step and note counts are shorts, so they cannot exceed 32767.
	 */
	long startTime;
	long endTime;
	float avgDensity;
	float peakDensity;
	float avgSpeed;
	float peakSpeed;
	float avgPace;
	float peakPace;
	float avgScore;
	float peakScore;
	short stepCount;
	short stepCountPM;
	short notesHit;
	short notesMissed;
	short maxCombo;
	boolean completed;
}
