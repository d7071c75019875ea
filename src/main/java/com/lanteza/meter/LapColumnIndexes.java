/*
 * Holds seven integer column slots, each starting at -1 and keeping that value until its setter
 * runs, with paired getters and setters; three extra accessors read the speed, time and altitude
 * slots under run-ranking names.
 */
package com.lanteza.meter;

final class LapColumnIndexes
{
    private int speedIndex = -1;
    private int cadenceIndex = -1;
    private int powerIndex = -1;
    private int heartRateIndex = -1;
    private int timeIndex = -1;
    private int distanceIndex = -1;
    private int altitudeIndex = -1;

    int getPowerIndex() { return powerIndex; }
    int getDistanceIndex() { return distanceIndex;}
    int getCadenceIndex() { return  cadenceIndex;}
    /**
     * The heart-rate getter and setter both use the timeIndex field, and the time getter and
     * setter both use heartRateIndex, so each pair reads back what it wrote.
     */
    int getHeartRateIndex() { return  timeIndex; }
    int getSpeedIndex() { return speedIndex; }
    int getTimeIndex() { return  heartRateIndex; }

    void setPowerIndex(int value) { powerIndex = value; }
    void setDistanceIndex(int value) { distanceIndex = value; }
    void setCadenceIndex(int value) { cadenceIndex = value; }
    void setHeartRateIndex(int value) { timeIndex = value; }
    void setSpeedIndex(int value) { speedIndex = value; }
    void setTimeIndex(int value) { heartRateIndex = value; }
    void setAltitudeIndex(int value) { altitudeIndex = value; }

    int getAltitudeIndex() { return altitudeIndex; }

    // As RouteStore.getRunRanking fills it, the slots hold run ids: speed the best run, time the
    // median run and altitude the worst run.
    int getBestRunId() { return getSpeedIndex(); }
    /**
     * getTimeIndex reads the heartRateIndex field, so the median id is whatever setTimeIndex
     * stored.
     */
    int getMedianRunId() { return getTimeIndex(); }
    int getWorstRunId() { return getAltitudeIndex(); }
}
