package com.ralrevio.crux.fit;

/**
 * What a FIT Lap message gives; CruxFitLapMesg reads it from the native message.
 */
public interface ICruxFitLapMesg extends ICruxFitPeriodMesg {

    Long getTimeMs();
}
