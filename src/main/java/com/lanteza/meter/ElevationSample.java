package com.lanteza.meter;

/**
 * One step sample of a run, as RunStepData loads and derives it. Values that are not known yet
 * hold -1.
 */
final class ElevationSample
{
    float time;
    float adjustedTime;
    short steps;
    short stepsPerMinute;
    int totalSteps;
    float distance;
    float stepDistance;
    float speed;
    float calories;
    float calorieRate;
    boolean stopped;
}
