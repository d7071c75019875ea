package com.ralrevio.crux.fit;

/**
 * What a FIT Workout message gives; CruxFitWorkoutMesg reads it from the native message.
 */
public interface ICruxFitWorkoutMesg {

    Long getCapabilities();

    int getSportCode();

    String getWktName();
}
