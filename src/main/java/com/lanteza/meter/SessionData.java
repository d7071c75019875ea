/*
 * A mutable record of one session's totals, extremes, lap figures, indices and zone numbers,
 * filled through set and add methods and read back through getters. The add methods accumulate
 * onto the current value, while the set methods replace it. Several fields start at -1 or -200
 * instead of 0. The zone-result methods at the end store into and read from the same fields as the
 * session methods, so writing through one name changes what the other name reads.
 */
package com.lanteza.meter;

final class SessionData
{

	private String name;
	private String label;
	private RangeStatus sport;
	private int status;
	private ZoneColor activityType;

	private double offset = 0.0f;
	private double calibration = 0.0f;

    private int segmentCount;
	private double elapsedTime;
	private double totalDistance;
	private double maxSpeed;
	private double minSpeed;
	private double averageSpeed;
	private double totalEnergy;
	private double maxAltitude;
	private double minAltitude;
	private double lastAltitude;
	private double totalAltitudeGain = 0.0f;
	private double totalAscent;
	private double totalDescent;
	private double maxPower;
	private double totalPower;
	private double totalCadence;
	private double totalHeartRate;
	private double totalSpeed;
	private double totalCalories = 0.0f;
	private double totalTime = 0.0f;
	private double totalRecovery = 0.0f;
	private double totalSteps;
	private double totalWork;

    /**
     * Lap distance and lap average power start at -1, unlike the 0 start of the other lap fields,
     * and the constructor sets the same values again.
     */
    private double lapDistance = -1.0f;
    private double lapTime = 0.0f;
	private double lapMaxPower;
	private double lapAvgPower = -1.0f;
	private double lapAvgCadence;
	private double lapAvgSpeed;
	private double lapMaxSpeed;
	private double lapMinSpeed = 0.0f;
	private double lapAscent;

    private int pauseCount = 0;
	/**
	 * The index and zone fields start at -1, while endIndex starts at 0.
	 */
	private int repCount = -1;

	private int startIndex = -1;
	private int markerIndex = -1;
	private int endIndex = 0;

	private int lapIndex = -1;

	private int powerZone = -1;
	private int speedZone = -1;
	private int cadenceZone = -1;
	private int heartRateZone = -1;

	private int workoutIndex = -1;

	private double bodyWeight = 0.0f;

	/**
	 * Weights and weighted sums that SeriesBuilder averages once a zone is complete, and the
	 * zone's own bounds that clamp its fastest speed, fastest pace and top step cadence. Without a
	 * bound the clamps do nothing.
	 */
	private double speedTime;
	private double speedDistance;
	private double powerToFourth;
	private double balanceTime;
	private double zoneMaxSpeed = 0.0;
	private double zoneMinPace = Double.MAX_VALUE;
	private int cadenceFloor = -1;

	/**
	 * Re-sets most fields to the values their initializers already give and sets sport and
	 * activityType to their None constants. Fields it does not touch, such as totalDistance, keep
	 * Java's default of 0, and name and label stay null.
	 */
	SessionData()
	{
		// initial values
		sport = RangeStatus.None;
		status = 0;
		activityType = ZoneColor.None;
		offset = 0.0;
		calibration = 0.0;
		lapMinSpeed = 0.0;
		lapMaxSpeed = 0.0;
		totalTime = 0.0;
		minSpeed = 0.0;
		averageSpeed = 0.0;
		maxPower = 0.0;
		maxSpeed = 0.0;
		totalRecovery = 0.0;
		totalCalories = 0.0;
		elapsedTime = 0.0;
		pauseCount = 0;
		endIndex = 0;
		startIndex = -1;
		markerIndex = -1;
		lapIndex = -1;
		powerZone = -1;
		speedZone = -1;
		cadenceZone = -1;
		heartRateZone = -1;
		repCount = -1;
		lapAvgPower = -1;
		lapDistance = -1.0;
		workoutIndex = -1;

		// All three altitude fields start at the same value, -200.
		minAltitude = -200;
		maxAltitude = -200;
		lastAltitude = -200;
		lapTime = 0.0;

		bodyWeight = 0.0;

	}

	void setName(String name)
	{
		this.name = name;
	}
	String getName()
	{
		return name;
	}

	void setSport(RangeStatus sport)
	{
		this.sport = sport;
	}

	RangeStatus getSport() {
		return sport;
	}

	void setActivityType(ZoneColor type) { activityType = type; }

	ZoneColor getActivityType() { return activityType; }

	void setOffset(double offset)
	{
		this.offset = offset;
	}
	double getOffset()
	{
		return offset;
	}

	void setCalibration(double calibration)
	{
		this.calibration = calibration;
	}
	double getCalibration()
	{
		return calibration;
	}

	/**
	 * Accumulates, so calls with 30 and then 45 leave 75.
	 */
	void addElapsedTime(double elapsedTime)
	{
		this.elapsedTime += elapsedTime;
	}
	double getElapsedTime()
	{
		return elapsedTime;
	}

	/**
	 * The average is stored as given and is not derived here from totalSpeed.
	 */
	void setAverageSpeed(double average)
	{
		averageSpeed = average;
	}
	double getAverageSpeed()
	{
		return averageSpeed;
	}

	void addTotalSpeed(double totalSpeed)
	{
		this.totalSpeed += totalSpeed;
	}
	double getTotalSpeed()
	{
		return totalSpeed;
	}

	void setMinSpeed(double minSpeed)
	{
		this.minSpeed = minSpeed;
	}
	double getMinSpeed()
	{
		return minSpeed;
	}

	/**
	 * Shares its field with setMinPace, so the later of the two calls wins.
	 */
	void setMaxSpeed(double value) { maxSpeed = value; }
	double getMaxSpeed() { return maxSpeed; }

	void addTotalDistance(double distance)
	{
		totalDistance += distance;
	}
	double getTotalDistance()
	{
		return totalDistance;
	}

	void addTotalSteps(double step) { totalSteps += step; }
	double getTotalSteps() { return totalSteps; }

	/**
	 * Replaces the value rather than comparing, so a caller keeping a running maximum must compare
	 * first.
	 */
	void setMaxPower(double maxPower)
	{
		this.maxPower = maxPower;
	}
	double getMaxPower()
	{
		return maxPower;
	}

	void addTotalPower(double power)
	{
		totalPower += power;
	}
	double getTotalPower()
	{
		return totalPower;
	}

	void addTotalCadence(double value)
	{
		totalCadence += value;
	}
	double getTotalCadence()
	{
		return totalCadence;
	}

	void addTotalHeartRate(double value)
	{
		totalHeartRate += value;
	}
	double getTotalHeartRate()
	{
		return totalHeartRate;
	}

	void addTotalWork(double work)
	{
		totalWork += work;
	}
	double getTotalWork()
	{
		return totalWork;
	}

	void addTotalCalories(double calories)
	{
		totalCalories += calories;
	}

	double getTotalCalories()
	{
		return totalCalories;
	}

	void addTotalTime(double totalTime)
	{
		this.totalTime += totalTime;
	}

	double getTotalTime() { return totalTime; }

	void addTotalRecovery(double totalRecovery)
	{
		this.totalRecovery += totalRecovery;
	}

	double getTotalRecovery()
	{
		return totalRecovery;
	}

	void setRepCount(int reps)
	{
		repCount = reps;
	}

	int getRepCount()
	{
		return repCount;
	}

	void setBodyWeight(double weight)
	{
		bodyWeight = weight;
	}

	double getBodyWeight() { return bodyWeight; }

	void addTotalEnergy(double energy)
	{
		totalEnergy += energy;
	}
	double getTotalEnergy()
	{
		return totalEnergy;
	}

	void addTotalAltitudeGain(double gain)
	{
		totalAltitudeGain += gain;
	}
	double getTotalAltitudeGain()
	{
		return totalAltitudeGain;
	}

	void addTotalAscent(double altitude)
	{
		totalAscent += altitude;
	}
	double getTotalAscent()
	{
		return totalAscent;
	}

	void addTotalDescent(double altitude)
	{
		totalDescent += altitude;
	}
	double getTotalDescent()
	{
		return totalDescent;
	}

	/**
	 * Like the other extremes, this replaces the value without comparing.
	 */
	void setMaxAltitude(double maxAltitude)
	{
		this.maxAltitude = maxAltitude;
	}
	double getMaxAltitude()
	{
		return maxAltitude;
	}
	void setMinAltitude(double minAltitude) { this.minAltitude = minAltitude; }
	double getMinAltitude() { return minAltitude; }

	void setLastAltitude(double lastAltitude)
	{
		this.lastAltitude = lastAltitude;
	}
	double getLastAltitude()
	{
		return lastAltitude;
	}

	void setStatus(int status) { this.status = status; }
	int getStatus() { return status; }

	void setLabel(String label) { this.label = label; }
	String getLabel() { return label; }

	void setSegmentCount(int segmentCount)
	{
		this.segmentCount = segmentCount;
	}
	int getSegmentCount()
	{
		return segmentCount;
	}

	void setPauseCount(int pauseCount) { this.pauseCount = pauseCount; }
	int getPauseCount()
	{
		return pauseCount;
	}

	void setStartIndex(int index) { startIndex = index; }
	int getStartIndex()
	{
		return startIndex;
	}

	void setMarkerIndex(int index) { markerIndex = index; }
	int getMarkerIndex() { return markerIndex; }

	void setEndIndex(int endIndex)
	{
		this.endIndex = endIndex;
	}
	int getEndIndex()
	{
		return endIndex;
	}

	void setWorkoutIndex(int index) { workoutIndex = index; }
	int getWorkoutIndex()
	{
		return workoutIndex;
	}

	void setLapTime(double time)
	{
		lapTime = time;
	}
	double getLapTime()
	{
		return lapTime;
	}

	void setLapDistance(double lapDistance)
	{
		this.lapDistance = lapDistance;
	}
	double getLapDistance()
	{
		return lapDistance;
	}

	/**
	 * Accumulates the lap climb onto the stored value.
	 */
	void addLapAscent(double lapAscent)
	{
		this.lapAscent += lapAscent;
	}
	double getLapAscent()
	{
		return lapAscent;
	}

	void setLapIndex(int index)
	{
		lapIndex = index;
	}

	/**
	 * Adds to the current index, so from the initial -1 one call with 1 gives 0.
	 */
	void addLapIndex(int index)
	{
		lapIndex += index;
	}

	int getLapIndex() { return lapIndex; }

	void setLapAvgPower(double avgPower)
	{
		lapAvgPower = avgPower;
	}
	double getLapAvgPower()
	{
		return lapAvgPower;
	}

	/**
	 * Sums rather than replaces, so 200 and then 250 leave 450.
	 */
	void addLapMaxPower(double maxPower)
	{
		lapMaxPower += maxPower;
	}
	double getLapMaxPower()
	{
		return lapMaxPower;
	}

	/**
	 * This and the two lap speed methods below also sum their inputs, so lapMinSpeed grows from
	 * its 0 start with each value added.
	 */
	void addLapAvgSpeed(double lapSpeed)
	{
		lapAvgSpeed += lapSpeed;
	}
	double getLapAvgSpeed()
	{
		return lapAvgSpeed;
	}

	void addLapMaxSpeed(double lapMaxSpeed)
	{
		this.lapMaxSpeed += lapMaxSpeed;
	}
	double getLapMaxSpeed() { return lapMaxSpeed; }

	void addLapMinSpeed(double lapMinSpeed)
	{
		this.lapMinSpeed += lapMinSpeed;
	}
	double getLapMinSpeed() { return lapMinSpeed; }

	void addLapAvgCadence(double lapCadence)
	{
		lapAvgCadence += lapCadence;
	}
	double getLapAvgCadence()
	{
		return lapAvgCadence;
	}

	void setPowerZone(int intensity)
	{
		powerZone = intensity;
	}
	int getPowerZone() { return powerZone; }

	void setSpeedZone(int intensity)
	{
		speedZone = intensity;
	}
	int getSpeedZone() { return speedZone; }

	void setCadenceZone(int intensity)
	{
		cadenceZone = intensity;
	}
	int getCadenceZone() { return cadenceZone; }

	void setHeartRateZone(int intensity)
	{
		heartRateZone = intensity;
	}
	int getHeartRateZone()
	{
		return heartRateZone;
	}

	// SeriesBuilder's accumulators, and the zone bounds it sets per bucket.
	void addSpeedTime(double time) { speedTime += time; }
	double getSpeedTime() { return speedTime; }

	void addSpeedDistance(double distance) { speedDistance += distance; }
	double getSpeedDistance() { return speedDistance; }

	void addPowerToFourth(double value) { powerToFourth += value; }
	double getPowerToFourth() { return powerToFourth; }

	void addBalanceTime(double time) { balanceTime += time; }
	double getBalanceTime() { return balanceTime; }

	void setZoneMaxSpeed(double speed) { zoneMaxSpeed = speed; }
	double getZoneMaxSpeed() { return zoneMaxSpeed; }

	void setZoneMinPace(double pace) { zoneMinPace = pace; }
	double getZoneMinPace() { return zoneMinPace; }

	void setCadenceFloor(int cadence) { cadenceFloor = cadence; }
	int getCadenceFloor() { return cadenceFloor; }

	/**
	 * The zone's results under the names SeriesBuilder and ZoneSetsFragment use, on the fields
	 * that ZoneListAdapter and ExtensionsBlock read for the same values.
	 */
	void setMinPace(double pace) { maxSpeed = pace; }
	double getMinPace() { return maxSpeed; }

	/**
	 * Average power is kept in heartRateZone, so getHeartRateZone returns it after this call.
	 */
	void setAveragePower(int power) { heartRateZone = power; }
	int getAveragePower() { return heartRateZone; }

	/**
	 * Normalized power and adjusted power share repCount, so setNormalizedPower(250) makes
	 * getAdjustedPower and getRepCount return 250.
	 */
	void setNormalizedPower(int power) { repCount = power; }
	int getNormalizedPower() { return repCount; }

	/**
	 * Stored in segmentCount, which getAveragePowerBalance and getSegmentCount read.
	 */
	void setAverageBalance(int balance) { segmentCount = balance; }

	/**
	 * Adds to totalEnergy, the field that getPowerOutput and getTotalEnergy read.
	 */
	void addCounter(int work) { totalEnergy += work; }

	/**
	 * Overwrites lapAvgPower, which getPowerVariability and getLapAvgPower read.
	 */
	void setPowerRatio(double ratio) { lapAvgPower = ratio; }

	/**
	 * Overwrites lapDistance, which getPowerIntensity and getLapDistance read.
	 */
	void setIntensity(double intensity) { lapDistance = intensity; }

	/**
	 * Math.round rounds half up before the value is stored in workoutIndex, so 12.5 gives 13 and
	 * 12.4 gives 12. getPowerScore reads the result.
	 */
	void setTrainingLoad(double load) { workoutIndex = (int) Math.round(load); }

	/**
	 * The cast drops the fraction toward zero, so 171.9 gives 171, which getAverageStepCadence
	 * then reads.
	 */
	void setLapRate(double stepsPerMinute) { speedZone = (int) stepsPerMinute; }

	/**
	 * Overwrites maxAltitude, which getAverageTemperature and getMaxAltitude then both read.
	 */
	void setAverageElevation(double temperature) { maxAltitude = temperature; }

	/**
	 * These read session fields directly: the zone name is label, the range text is name, duration
	 * is lapMinSpeed, stopped time is lapMaxSpeed and distance is totalTime.
	 */
	String getZoneName() { return label; }
	String getRangeText() { return name; }
	double getDuration() { return lapMinSpeed; }
	double getStoppedTime() { return lapMaxSpeed; }
	double getDistance() { return totalTime; }
	/**
	 * Average pace speed reads minSpeed, fastest speed reads maxPower, ascent reads totalRecovery,
	 * descent reads totalCalories and energy reads elapsedTime.
	 */
	double getAveragePaceSpeed() { return minSpeed; }
	double getFastestSpeed() { return maxPower; }
	double getFastestPaceSpeed() { return AppUtils.reciprocal(maxSpeed); }
	double getAscent() { return totalRecovery; }
	double getDescent() { return totalCalories; }
	double getEnergy() { return elapsedTime; }
	/**
	 * Steps come from lapIndex, the step cadences from powerZone and speedZone, the heart rates
	 * from pauseCount and endIndex, and the cycle cadences from startIndex and markerIndex.
	 */
	int getSteps() { return lapIndex; }
	int getMaxStepCadence() { return powerZone; }
	int getAverageStepCadence() { return speedZone; }
	int getMaxHeartRate() { return pauseCount; }
	int getAverageHeartRate() { return endIndex; }
	int getMaxCycleCadence() { return startIndex; }
	int getAverageCycleCadence() { return markerIndex; }
	int getAdjustedPower() { return repCount; }
	int getAveragePowerBalance() { return segmentCount; }
	double getPowerOutput() { return totalEnergy; }
	double getPowerVariability() { return lapAvgPower; }
	double getPowerIntensity() { return lapDistance; }
	int getPowerScore() { return workoutIndex; }
	/**
	 * The temperatures share the altitude fields: minimum from lastAltitude, average from
	 * maxAltitude and maximum from minAltitude. With no setter called, each returns the
	 * constructor's -200.
	 */
	double getMinTemperature() { return lastAltitude; }
	double getAverageTemperature() { return maxAltitude; }
	double getMaxTemperature() { return minAltitude; }
}
