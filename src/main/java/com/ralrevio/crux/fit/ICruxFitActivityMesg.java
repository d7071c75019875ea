package com.ralrevio.crux.fit;

/**
 * What a FIT Activity message gives; CruxFitActivityMesg reads it from the native message.
 */
public interface ICruxFitActivityMesg {

    Float getTotalTimerTime();
}
