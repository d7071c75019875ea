package com.lanteza.meter;

/**
 * Plain holder with no checks. Every field starts at zero, and label starts at null.
 */
final class SummaryRecord {
    byte flagA;
    byte flagB;
    byte flagC;
    int stepCount;
    short minHeartRate;
    short maxHeartRate;
    short avgHeartRate;
    float heartRate;
    short minCadence;
    short maxCadence;
    short avgCadence;
    float grade;
    float ascent;
    float descent;
    float calories;
    float altitude;
    float distance;
    float time;
    float power;
    float cadence;
    float temperature;
    String label;
    short minPower;
    short maxPower;
    short avgPower;

    /*
     * One runInterval row as the Lanteza export writes it (RunIntervalCache fills these).
     */
    int number;
    double timeOffset;
    double runTime;
    int intervalType;
    int nameId;
    String name;
    int targetType;
    /** The imported row's own run time, stopped time and distance; -1 when not imported. */
    double targetTime;
    double stoppedTime;
    double targetDistance;
    /** Seconds per metre, from the imported average and top speeds; 0 without them. */
    double targetPace;
    double averagePace;
    double fastestPace;
    int steps;
    int maxStepsPM;
    int avgStepCadence;
    int avgCycleCadence;
    int maxCycleCadence;
    int avgPowerBalance;
    /** Not stored with an interval: -1. */
    int powerScore = -1;

    SummaryRecord() {
    }
}
