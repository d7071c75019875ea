/*
 * Mutable holder for one track point's position, time offsets, distances, speeds and calorie
 * values, with no methods.
 */
package com.lanteza.meter;

final class RunStatsSnapshot {
    boolean stoppedBetween;
    double latitude;
    double longitude;
    float timeOffset;
    float adjustedOffset;
    float distanceDelta;
    float cumulativeDistance;
    float speed;
    float longSpeed;
    float ratio;
    float calories;
    float calorieRate;
}
