package com.ralrevio.crux.fit;

/**
 * What a FIT HrZone message gives; CruxFitHrZoneMesg reads it from the native message.
 */
public interface ICruxFitHrZoneMesg {

    Short getHighBpm();
}
