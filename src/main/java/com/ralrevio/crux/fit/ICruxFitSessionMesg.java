package com.ralrevio.crux.fit;

/**
 * What a FIT Session message gives; CruxFitSessionMesg reads it from the native message.
 */
public interface ICruxFitSessionMesg extends ICruxFitPeriodMesg {

    Float getIntensityFactor();

    Float getLevBatteryConsumption();

    Float getPoolLength();

    int getSportCode();

    int getSubSportCode();

    Integer getThresholdPower();

    Long getTimeMs();

    Float getTrainingStressScore();

    Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();
}
