package com.ralrevio.crux.fit;

/**
 * What a FIT SpeedZone message gives; CruxFitSpeedZoneMesg reads it from the native message.
 */
public interface ICruxFitSpeedZoneMesg {

    Float getHighValue();

    Integer getMessageIndex();

    String getName();
}
