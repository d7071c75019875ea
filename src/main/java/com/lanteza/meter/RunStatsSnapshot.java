package com.lanteza.meter;

/**
 * Plain mutable holder; all fields start as zero or false.
 */
final class RunStatsSnapshot {
    boolean complete;
    double time;
    double distance;
    float avgSpeed;
    float maxSpeed;
    float minPace;
    float avgHeartRate;
    float maxHeartRate;
    float avgPower;
    float maxPower;
    float avgCadence;
    float maxCadence;
}
