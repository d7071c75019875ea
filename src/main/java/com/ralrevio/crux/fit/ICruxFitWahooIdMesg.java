package com.ralrevio.crux.fit;

/**
 * What a FIT WahooId message gives; CruxFitWahooIdMesg reads it from the native message.
 */
public interface ICruxFitWahooIdMesg {

    String getDeviceId();

    Integer getStdWorkoutType();
}
