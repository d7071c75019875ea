/*
 * Mutable record of statistics for a run or split: distance, times, speed, pace, power, cadence,
 * temperature, altitude, grade, elevation, zones and sample positions. The constructor seeds
 * default values, and callers then fill each field through its setter. getNumber is the only
 * method that computes anything. getLatitude, getLongitude and getSpeed read the pace, avgPace and
 * minAltitude fields rather than fields of their own, so each of those setters feeds two getters.
 */
package com.lanteza.meter;

/**
 * Holds calculated run statistics.
 */
final class RunStats {

    /**
     * False from construction until setValid(true) is called; nothing in this class derives it
     * from the other fields.
     */
    private boolean valid;
    /**
     * Zero-based position that starts at -1, which makes getNumber return 0 until it is set.
     */
    private int lapIndex;
    private double maxPower;
    private double distance;
    private double avgPower;
    private double calories;
    private double maxSpeed;
    private double avgSpeed;
    private double minAltitude;
    private double maxAltitude;
    private double minTemperature;
    private double maxTemperature;
    private double avgTemperature;
    private double avgCadence;
    private double totalTime;
    private double movingTime;
    /**
     * Holds the value returned by both getPace and getLatitude.
     */
    private double pace;
    private double avgPace;
    private double maxCadence;
    private double elapsedTime;
    private double lapLength;
    /**
     * Sample and row positions. Most start at -1, while startIndex and endIndex start at 0.
     */
    private int startIndex;
    private int endIndex;
    private int firstSample;
    private int lastSample;
    private int rowIndex;
    private int sampleCount;
    private int startOffset;
    private int endOffset;
    private int countIndex;
    /**
     * Zone numbers start at -1 until a setter assigns one.
     */
    private int heartRateZone;
    private int powerZone;
    private int speedZone;
    private double maxGrade;
    private double minGrade;
    private double avgGrade;
    private double gradeSpan;
    private int cadenceZone;
    private double elevationLoss;
    private double elevationGain;
    private double elevationDrop;

    /**
     * Counts, positions, zones, grades, temperatures and altitudes start at -1, elevation fields
     * at -200.0, and times, distance, speed, pace and power at 0. Fields not assigned here
     * (avgPace, calories, avgSpeed, maxCadence, avgTemperature) keep Java's default of 0.
     */
    RunStats() {
        valid = false;
        lapIndex = -1;
        // The three elevation totals share -200.0 as their starting value, distinct from the -1
        // used by the other fields.
        elevationDrop = -200.0;
        elevationGain = -200.0;
        elevationLoss = -200.0;
        totalTime = 0;
        elapsedTime = 0;
        countIndex = -1;
        maxGrade = -1;
        minGrade = -1;
        lapLength = 0;
        speedZone = -1;
        maxPower = 0;
        movingTime = 0;
        avgGrade = -1;
        maxTemperature = -1;
        minTemperature = -1;
        gradeSpan = -1;
        powerZone = -1;
        avgPower = 0;
        maxAltitude = -1;
        firstSample = -1;
        cadenceZone = -1;
        maxSpeed = 0;
        minAltitude = -1;
        distance = 0;
        sampleCount = -1;
        pace = 0;
        heartRateZone = -1;
        startOffset = -1;
        rowIndex = -1;
        lastSample = -1;
        avgCadence = 0;
        // Unlike the other positions these start at 0, so an unset range reads the same as one
        // beginning at the first sample.
        startIndex = 0;
        endIndex = 0;
        endOffset = -1;
    }

    double getPace() {
        return pace;
    }

    void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    double getAvgPace() {
        return avgPace;
    }

    /**
     * calories gets no constructor value, so it reads 0 until this is called.
     */
    void setCalories(double calories) {
        this.calories = calories;
    }

    int getFirstSample() {
        return firstSample;
    }

    int getRowIndex() {
        return rowIndex;
    }

    int getStartIndex() {
        return startIndex;
    }

    double getCalories() {
        return calories;
    }

    int getCountIndex() {
        return countIndex;
    }

    int getStartOffset() {
        return startOffset;
    }

    double getElevationLoss() {
        return elevationLoss;
    }

    double getElevationDrop() {
        return elevationDrop;
    }

    double getGradeSpan() {
        return gradeSpan;
    }

    double getMaxGrade() {
        return maxGrade;
    }

    int getCadenceZone() {
        return cadenceZone;
    }

    double getAvgGrade() {
        return avgGrade;
    }

    double getDistance() {
        return distance;
    }

    void setPowerZone(int powerZone) {
        this.powerZone = powerZone;
    }

    /**
     * maxCadence has no constructor value and reads 0 until set.
     */
    void setMaxCadence(double maxCadence) {
        this.maxCadence = maxCadence;
    }

    void setAvgTemperature(double avgTemperature) {
        this.avgTemperature = avgTemperature;
    }

    void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    /**
     * This also sets the value getSpeed returns.
     */
    void setMinAltitude(double minAltitude) {
        this.minAltitude = minAltitude;
    }

    void setLastSample(int lastSample) {
        this.lastSample = lastSample;
    }

    void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    void setHeartRateZone(int heartRateZone) {
        this.heartRateZone = heartRateZone;
    }

    void setSpeedZone(int speedZone) {
        this.speedZone = speedZone;
    }

    void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    void setElevationGain(double elevationGain) {
        this.elevationGain = elevationGain;
    }

    void setElapsedTime(double elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    void setTotalTime(double totalTime) {
        this.totalTime = totalTime;
    }

    int getPowerZone() {
        return powerZone;
    }

    void setLapIndex(int lapIndex) {
        this.lapIndex = lapIndex;
    }

    double getMaxCadence() {
        return maxCadence;
    }

    void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    double getAvgTemperature() {
        return avgTemperature;
    }

    void setAvgCadence(double avgCadence) {
        this.avgCadence = avgCadence;
    }

    double getMaxAltitude() {
        return maxAltitude;
    }

    void setLapLength(double lapLength) {
        this.lapLength = lapLength;
    }

    double getMinAltitude() {
        return minAltitude;
    }

    void setMovingTime(double movingTime) {
        this.movingTime = movingTime;
    }

    int getLastSample() {
        return lastSample;
    }

    /**
     * getAvgSpeed returns this value, whereas getSpeed reads minAltitude instead.
     */
    void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    int getEndIndex() {
        return endIndex;
    }

    void setMinGrade(double minGrade) {
        this.minGrade = minGrade;
    }

    int getHeartRateZone() {
        return heartRateZone;
    }

    void setAvgPower(double avgPower) {
        this.avgPower = avgPower;
    }

    int getSpeedZone() {
        return speedZone;
    }

    void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    int getEndOffset() {
        return endOffset;
    }

    void setMaxPower(double maxPower) {
        this.maxPower = maxPower;
    }

    double getElevationGain() {
        return elevationGain;
    }

    void setMaxTemperature(double maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    double getElapsedTime() {
        return elapsedTime;
    }

    void setMinTemperature(double minTemperature) {
        this.minTemperature = minTemperature;
    }

    double getTotalTime() {
        return totalTime;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    int getLapIndex() {
        return lapIndex;
    }

    /**
     * This also writes the value getLatitude reads back.
     */
    void setPace(double pace) {
        this.pace = pace;
    }

    double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * This also writes the value getLongitude reads back; avgPace is 0 until this runs.
     */
    void setAvgPace(double avgPace) {
        this.avgPace = avgPace;
    }

    double getAvgCadence() {
        return avgCadence;
    }

    void setFirstSample(int firstSample) {
        this.firstSample = firstSample;
    }

    double getLapLength() {
        return lapLength;
    }

    void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    double getMovingTime() {
        return movingTime;
    }

    void setCountIndex(int countIndex) {
        this.countIndex = countIndex;
    }

    double getAvgSpeed() {
        return avgSpeed;
    }

    void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    double getMinGrade() {
        return minGrade;
    }

    void setElevationLoss(double elevationLoss) {
        this.elevationLoss = elevationLoss;
    }

    double getAvgPower() {
        return avgPower;
    }

    void setElevationDrop(double elevationDrop) {
        this.elevationDrop = elevationDrop;
    }

    int getSampleCount() {
        return sampleCount;
    }

    void setGradeSpan(double gradeSpan) {
        this.gradeSpan = gradeSpan;
    }

    double getMaxPower() {
        return maxPower;
    }

    void setMaxGrade(double maxGrade) {
        this.maxGrade = maxGrade;
    }

    double getMaxTemperature() {
        return maxTemperature;
    }

    void setCadenceZone(int cadenceZone) {
        this.cadenceZone = cadenceZone;
    }

    double getMinTemperature() {
        return minTemperature;
    }

    void setAvgGrade(double avgGrade) {
        this.avgGrade = avgGrade;
    }

    boolean isValid() {
        return valid;
    }

    void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Where the split ends, kept in pace and avgPace, as ExtensionsBlock reads them.
     */
    double getLatitude() {
        // The same number getPace returns, so it is 0 until setPace is called.
        return pace;
    }

    /**
     * Reads avgPace, the same number getAvgPace returns, so it is 0 until setAvgPace runs.
     */
    double getLongitude() {
        return avgPace;
    }

    /**
     * The split's number, from 1.
     */
    int getNumber() {
        // Converts the zero-based lapIndex: 0 gives 1, 4 gives 5, and the unset -1 gives 0.
        return lapIndex + 1;
    }

    /**
     * The average speed, in metres per second, kept in minAltitude as the readers read it.
     */
    double getSpeed() {
        // Shares minAltitude with getMinAltitude, so it is -1 until setMinAltitude runs.
        return minAltitude;
    }
}
