package com.lanteza.meter;

/**
 * The values of one part of a stored run, between two times from its start: an interval or lap
 * row of runInterval, or a split. They are summed from the run's location, altitude, heart rate,
 * sensor and step rows in that part; an imported row brings its own values.
 */
final class IntervalItem {
    /**
     * No temperature is recorded with these rows.
     */
    private static final double noTemperature = -1000.0;

    private int index;
    private String name;
    private MeasureKind trigger = MeasureKind.None;
    private boolean hidden;
    private double startOffset;
    private double endOffset;
    private double startDistance;
    private double distance;
    private double stoppedTime;
    private double runTimeBefore;
    private double maxSpeed;
    private double altitude;
    private double ascent;
    private double descent;
    private double latitude;
    private double longitude;
    private double calories = -1.0;
    private double caloriesPerMetre;
    private short avgHeartRate;
    private short maxHeartRate;
    private short avgCadence;
    private short maxCadence;
    private int avgPower = -1;
    private int maxPower = -1;
    private int powerSamples;
    private int avgPowerBalance = -1;
    private int avgStepCadence = -1;
    private int maxStepCadence = -1;
    private int steps = -1;
    private double minTemperature = noTemperature;
    private double maxTemperature = noTemperature;
    private double avgTemperature = noTemperature;

    private IntervalItem() {
    }

    /**
     * The part of the run from startOffset to endOffset seconds after its start, whose distance
     * before it is startDistance.
     */
    static IntervalItem forWindow(int runId, int index, double startOffset, double endOffset, double startDistance) {
        IntervalItem item = new IntervalItem();
        item.index = index;
        item.startOffset = startOffset;
        item.endOffset = endOffset;
        item.startDistance = startDistance;
        item.load(runId);
        return item;
    }

    private SQLStatement window(String sql, int runId) {
        SQLStatement stmt = new SQLStatement(sql);
        stmt.bindInt(runId);
        stmt.bindDouble(startOffset);
        stmt.bindDouble(endOffset);
        return stmt;
    }

    private void load(int runId) {
        loadTrack(runId);
        loadAltitudes(runId);

        SQLStatement stmt = window("SELECT MIN(temperature), MAX(temperature), AVG(temperature), COUNT(*) FROM temperature WHERE runID=? AND timeOffset>? AND timeOffset<=?", runId);
        if (stmt.step()) {
            double minimum = stmt.columnDouble();
            double maximum = stmt.columnDouble();
            double average = stmt.columnDouble();
            if (stmt.columnInt() > 0) {
                minTemperature = minimum;
                maxTemperature = maximum;
                avgTemperature = average;
            }
        }
        stmt.close();

        stmt = window("SELECT AVG(heartRate), MAX(heartRate) FROM heartRateData WHERE runID=? AND timeOffset>? AND timeOffset<=? AND heartRate>0", runId);
        if (stmt.step()) {
            avgHeartRate = (short) Math.round(stmt.columnDouble());
            maxHeartRate = (short) stmt.columnInt();
        }
        stmt.close();

        stmt = window("SELECT AVG(crankRPM), MAX(crankRPM) FROM sensorData WHERE runID=? AND timeOffset>? AND timeOffset<=? AND crankRPM>=0", runId);
        if (stmt.step()) {
            avgCadence = (short) Math.round(stmt.columnDouble());
            maxCadence = (short) stmt.columnInt();
        }
        stmt.close();

        stmt = window("SELECT AVG(power), MAX(power), COUNT(power), AVG(powerBalance) FROM sensorData WHERE runID=? AND timeOffset>? AND timeOffset<=? AND power>=0", runId);
        if (stmt.step()) {
            avgPower = (int) Math.round(stmt.columnDouble());
            maxPower = stmt.columnInt();
            powerSamples = stmt.columnInt();
            avgPowerBalance = powerSamples > 0 ? (int) Math.round(stmt.columnDouble()) : -1;
            if (powerSamples == 0) {
                avgPower = maxPower = -1;
            }
        }
        stmt.close();

        stmt = window("SELECT SUM(steps), AVG(stepsPM), MAX(stepsPM), COUNT(*) FROM stepData WHERE runID=? AND timeOffset>? AND timeOffset<=?", runId);
        if (stmt.step()) {
            int deltaSteps = stmt.columnInt();
            double average = stmt.columnDouble();
            int maximum = stmt.columnInt();
            if (stmt.columnInt() > 0) {
                steps = deltaSteps;
                avgStepCadence = (int) Math.round(average);
                maxStepCadence = maximum;
            }
        }
        stmt.close();

        // The window's stopped time: its pauses and the stops that stop detection found, as the
        // recording counts them for its laps; and the run time before it, from the kept start.
        StopSeries pauses = StopSeries.forRun(runId);
        stoppedTime = Math.max(0.0, pauses.stoppedTimeAt(endOffset) - pauses.stoppedTimeAt(startOffset));
        ActivityStore run = ActivityStore.loadRun(runId);
        runTimeBefore = Math.max(0.0, pauses.offsetAt(startOffset) - (run != null ? run.getOffset() : 0.0));
        // The run's calories, which the recording sums as it goes (or a file gives), are shared
        // among its parts by their distance, so that its parts add up to them.
        boolean live = isUnderWay(runId);
        double runDistance = live ? RunModel.getDistance() : run != null ? run.getDistance() : 0.0;
        caloriesPerMetre = runDistance > 0.0 ? (live ? RunModel.getEnergy() : run.getCalories()) / runDistance : 0.0;
    }

    /** Whether the run is the one under way, whose track the recording stores some seconds behind. */
    static boolean isUnderWay(int runId) {
        return runId == RunModel.getRunId() && RunModel.isActive();
    }

    /**
     * Distance, top speed and end position of the window, from the run's track as
     * CadenceSensorCheck holds it: its location rows, or the packed track once the run is
     * compacted. All of its samples are read, those past a trimmed run's end too, which its size
     * leaves out, so that the step across that end counts with its share.
     */
    private void loadTrack(int runId) {
        CadenceSensorCheck track = IntervalList.trackOf(runId);
        RunStatsSnapshot[] samples = track != null ? track.getSamples() : new RunStatsSnapshot[0];
        double lastTime = 0.0;
        for (int i = 0, n = track != null ? track.getCapacity() : 0; i < n; i++) {
            RunStatsSnapshot sample = samples[i];
            double step = sample.timeOffset - lastTime;
            // A step that crosses an end of the window counts with the share of its time inside
            // it, as IntervalList.splitTimes places a split's end along the step.
            double inside = Math.min(sample.timeOffset, endOffset) - Math.max(lastTime, startOffset);
            if (inside > 0.0) {
                distance += sample.distanceDelta * inside / step;
            }
            // The track keeps its times as floats: the window's ends are compared as floats too,
            // so that the sample stored at a lap's end falls in that lap.
            if (sample.timeOffset > (float) startOffset && sample.timeOffset <= (float) endOffset) {
                // The fastest is read as the run's is: the fastest step from one fix to the next.
                maxSpeed = Math.max(maxSpeed, step > 0.0 ? sample.distanceDelta / step : 0.0);
                latitude = sample.latitude;
                longitude = sample.longitude;
            }
            lastTime = sample.timeOffset;
        }
        // The recording stores its track some seconds behind: the part under way, which runs
        // past the stored track to the clock, runs to the run model's own distance.
        if (isUnderWay(runId) && endOffset > lastTime) {
            distance = Math.max(0.0, RunModel.getDistance() - startDistance);
        }
    }

    /**
     * Last altitude, ascent and descent of the window. RunAltitude holds the run's altitude track
     * (rows or packed) with its climb, counted past the app's minimum altitude move, summed from
     * the start; without its cache (before init) the altitude rows are summed as they are.
     */
    private void loadAltitudes(int runId) {
        RunAltitude series = RunAltitude.forRun(runId);
        if (series != null) {
            AltitudeSample[] samples = series.getSamples();
            AltitudeSample before = null;
            AltitudeSample last = null;
            for (int i = 0, n = series.getCount(); i < n; i++) {
                AltitudeSample sample = samples[i];
                if (sample.timeOffset <= startOffset) {
                    before = sample;
                } else if (sample.timeOffset <= endOffset) {
                    last = sample;
                }
            }
            if (last != null) {
                altitude = last.altitude;
                ascent = Math.max(0.0, last.ascent - (before != null ? before.ascent : 0.0));
                descent = Math.max(0.0, last.descent - (before != null ? before.descent : 0.0));
            }
            return;
        }
        SQLStatement stmt = window("SELECT altitude FROM altitude WHERE runID=? AND timeOffset>? AND timeOffset<=? ORDER BY timeOffset", runId);
        double previous = Double.NaN;
        while (stmt.step()) {
            altitude = stmt.columnDouble();
            if (!Double.isNaN(previous)) {
                ascent += Math.max(0.0, altitude - previous);
                descent += Math.max(0.0, previous - altitude);
            }
            previous = altitude;
        }
        stmt.close();
    }

    /**
     * Takes the values that an imported run stored in its runInterval row.
     */
    void applyImported(double runTime, double stopped, double importedDistance, double importedAscent, double importedDescent,
                       double importedCalories, double maxSpeedValue, int heartRate, int heartRateMax, int cadence, int cadenceMax,
                       int power, int powerBalance, int powerMax, int stepCadence, int stepCadenceMax, int stepCount) {
        if (runTime >= 0.0) {
            endOffset = startOffset + runTime + Math.max(0.0, stopped);
            stoppedTime = Math.max(0.0, stopped);
        }
        if (importedDistance >= 0.0) {
            distance = importedDistance;
        }
        if (importedAscent >= 0.0) {
            ascent = importedAscent;
        }
        if (importedDescent >= 0.0) {
            descent = importedDescent;
        }
        if (importedCalories >= 0.0) {
            calories = importedCalories;
        }
        if (maxSpeedValue >= 0.0) {
            maxSpeed = maxSpeedValue;
        }
        if (heartRate > 0) {
            avgHeartRate = (short) heartRate;
        }
        if (heartRateMax > 0) {
            maxHeartRate = (short) heartRateMax;
        }
        if (cadence > 0) {
            avgCadence = (short) cadence;
            maxCadence = (short) cadenceMax;
        }
        if (power >= 0) {
            avgPower = power;
            maxPower = powerMax;
            avgPowerBalance = powerBalance;
            powerSamples = Math.max(powerSamples, 1);
        }
        if (stepCadence > 0) {
            avgStepCadence = stepCadence;
            maxStepCadence = stepCadenceMax;
        }
        if (stepCount >= 0) {
            steps = stepCount;
        }
    }

    void setName(String name) {
        this.name = name;
    }

    void setTrigger(MeasureKind trigger) {
        this.trigger = trigger;
    }

    void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    //region Position and time

    int getIndex() {
        return index;
    }

    String getName() {
        return name;
    }

    String getLabel() {
        return name;
    }

    MeasureKind getTrigger() {
        return trigger;
    }

    /**
     * Rows that close the run after its last boundary are kept but not listed as laps.
     */
    boolean isHidden() {
        return hidden;
    }

    double getStartOffset() {
        return startOffset;
    }

    double getStartTime() {
        return startOffset;
    }

    double getTimeOffset() {
        return endOffset;
    }

    double getEndTime() {
        return endOffset;
    }

    /**
     * Run time from the start of the run (of its kept part, when trimmed) to the end of this part:
     * the lap list and the intervals CSV give it beside the total distance.
     */
    double getTotalTime() {
        return runTimeBefore + getRunTime();
    }

    double getTime() {
        return getRunTime();
    }

    double getStoppedTime() {
        return stoppedTime;
    }

    double getRunTime() {
        return Math.max(0.0, endOffset - startOffset - stoppedTime);
    }

    double getDuration() {
        return getRunTime();
    }

    double getTimerTime() {
        return getRunTime();
    }

    int getDurationCount() {
        return (int) Math.round(getRunTime());
    }

    /**
     * Running time from the start of the run to the end of this part.
     */
    double getTotalRunTime() {
        return getTotalTime();
    }

    //endregion

    //region Distance and speed

    double getDistance() {
        return distance;
    }

    double getTotalDistance() {
        return startDistance + distance;
    }

    double getAverageSpeed() {
        double time = getRunTime();
        return time > 0.0 ? distance / time : 0.0;
    }

    double getAvgSpeed() {
        return getAverageSpeed();
    }

    double getPaceAverageSpeed() {
        return getAverageSpeed();
    }

    double getAveragePace() {
        return distance > 0.0 ? getRunTime() / distance : 0.0;
    }

    double getFastestSpeed() {
        return maxSpeed;
    }

    double getMaxSpeed() {
        return maxSpeed;
    }

    double getPaceFastestSpeed() {
        return maxSpeed;
    }

    double getFastestPace() {
        return maxSpeed > 0.0 ? 1.0 / maxSpeed : 0.0;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    //endregion

    //region Altitude and energy

    double getAltitude() {
        return altitude;
    }

    double getElevation() {
        return altitude;
    }

    double getAscent() {
        return ascent;
    }

    double getDescent() {
        return descent;
    }

    double getCalories() {
        return calories >= 0.0 ? calories : caloriesPerMetre * distance;
    }

    double getEnergy() {
        return getCalories();
    }

    double getMinTemperature() {
        return minTemperature;
    }

    double getMaxTemperature() {
        return maxTemperature;
    }

    double getAvgTemperature() {
        return avgTemperature;
    }

    double getAverageTemperature() {
        return avgTemperature;
    }

    //endregion

    //region Heart rate, cadence and power

    short getAvgHeartRate() {
        return avgHeartRate;
    }

    short getAverageHeartRate() {
        return avgHeartRate;
    }

    short getMaxHeartRate() {
        return maxHeartRate;
    }

    short getAvgCadence() {
        return avgCadence;
    }

    short getAverageCycleCadence() {
        return avgCadence;
    }

    short getAvgCadenceValue() {
        return avgCadence;
    }

    double getAvgCadenceRaw() {
        return avgCadence > 0 ? avgCadence : -1.0;
    }

    short getMaxCadence() {
        return maxCadence;
    }

    short getMaxCycleCadence() {
        return maxCadence;
    }

    short getMaxCadenceValue() {
        return maxCadence;
    }

    short getMaxBikeCadence() {
        return maxCadence;
    }

    int getAvgStepCadence() {
        return avgStepCadence;
    }

    int getAverageStepCadence() {
        return avgStepCadence;
    }

    int getAvgStepsPM() {
        return avgStepCadence;
    }

    int getAvgRunCadence() {
        return avgStepCadence;
    }

    int getMaxStepCadence() {
        return maxStepCadence;
    }

    int getMaxStepsPM() {
        return maxStepCadence;
    }

    int getMaxRunCadence() {
        return maxStepCadence;
    }

    int getSteps() {
        return steps;
    }

    int getAvgPower() {
        return avgPower;
    }

    int getAveragePower() {
        return avgPower;
    }

    int getAvgPowerValue() {
        return avgPower;
    }

    int getMaxPower() {
        return maxPower;
    }

    int getMaxPowerValue() {
        return maxPower;
    }

    double getPowerSampleCount() {
        return powerSamples;
    }

    double getMaxPowerSampleCount() {
        return powerSamples;
    }

    int getAvgPowerBalance() {
        return avgPowerBalance;
    }

    int getAveragePowerBalance() {
        return avgPowerBalance;
    }

    int getPowerBalance() {
        return avgPowerBalance;
    }

    double getAvgLeftPower() {
        return avgPower >= 0 && avgPowerBalance >= 0 ? avgPower * avgPowerBalance / 100.0 : 0.0;
    }

    double getMaxLeftPower() {
        return maxPower >= 0 && avgPowerBalance >= 0 ? maxPower * avgPowerBalance / 100.0 : 0.0;
    }

    /**
     * The average power as the normalized power, for the ratios below.
     */
    int getAdjustedPower() {
        return avgPower;
    }

    /**
     * Kilojoules of work.
     */
    double getPowerOutput() {
        return avgPower > 0 ? avgPower * getRunTime() / 1000.0 : 0.0;
    }

    double getPowerIntensity() {
        return avgPower > 0 && AppUtils.thresholdPower > 0 ? avgPower / (double) AppUtils.thresholdPower : 0.0;
    }

    int getPowerScore() {
        double intensity = getPowerIntensity();
        return (int) Math.round(getRunTime() / 3600.0 * intensity * intensity * 100.0);
    }

    double getPowerVariability() {
        return avgPower > 0 ? getAdjustedPower() / (double) avgPower : 0.0;
    }

    //endregion
}
