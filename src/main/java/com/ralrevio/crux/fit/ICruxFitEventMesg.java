package com.ralrevio.crux.fit;

/**
 * What a FIT Event message gives; CruxFitEventMesg reads it from the native message.
 */
public interface ICruxFitEventMesg {

    int getEventCode();

    int getEventTypeCode();

    Short getFrontGear();

    Short getFrontGearNum();

    Short getRearGear();

    Short getRearGearNum();

    Long getTimeMs();

    int getTimerTriggerCode();

    Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();
}
