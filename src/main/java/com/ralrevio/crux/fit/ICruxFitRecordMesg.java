/*
 * Read-only view of one FIT Record sample: position, motion, heart, power, pedal and hemoglobin
 * readings. Boxed return types let an absent reading come back as null.
 */
package com.ralrevio.crux.fit;

/**
 * What a FIT Record message gives; CruxFitRecordMesg reads it from the native message.
 */
public interface ICruxFitRecordMesg {

    boolean isActive();

    Float getAltitude();

    Float getBatterySoc();

    Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();

    Short getCadence();

    Float getCombinedPedalSmoothness();

    Float getDistance();

    Short getGpsAccuracy();

    Float getGrade();

    Short getHeartRate();

    Float getLeftPedalSmoothness();

    Short getLeftRightBalance();

    Float getLeftTorqueEffectiveness();

    Integer getPositionLat();

    Integer getPositionLong();

    Integer getPower();

    Float getRightPedalSmoothness();

    Float getRightTorqueEffectiveness();

    Float getSaturatedHemoglobinPercent();

    Float getSpeed();

    Float getStanceTime();

    Byte getTemperature();

    /**
     * A primitive long, so unlike the other readings every record returns a time.
     */
    long getTimeMs();

    Float getTotalHemoglobinConc();

    Float getVerticalOscillation();
}
