package com.ralrevio.crux.fit;

/**
 * What a FIT PowerZone message gives; CruxFitPowerZoneMesg reads it from the native message.
 */
public interface ICruxFitPowerZoneMesg {

    Integer getHighValue();
}
