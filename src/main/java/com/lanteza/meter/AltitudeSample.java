package com.lanteza.meter;

/**
 * One point of a run's stored or derived series. The altitude track fills the altitude fields, and
 * the chart series use position, value, time and the per-kind values beside them.
 */
class AltitudeSample {
    double altitude;
    double climbSpeed;
    double distanceDelta;
    double grade;
    double longAltitude;
    double timeOffset;

    double levelAltitude;
    double ascent;
    double descent;
    double distance;
    double movingTime;
    boolean stopped;

    double energy;
    double power;
    double position;
    double value;
    double time;
    int index;

    AltitudeSample() {
    }
}
