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

    SummaryRecord() {
    }
}
