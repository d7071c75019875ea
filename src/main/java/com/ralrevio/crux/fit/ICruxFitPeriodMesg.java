/*
 * Read-only view of the summary values of a FIT period, extended by the lap and session messages.
 * Boxed return types let an absent value come back as null. The hemoglobin getters take a side
 * argument, and the zone times are read by index.
 */
package com.ralrevio.crux.fit;

/**
 * What a FIT Period message gives; CruxFitPeriodMesg reads it from the native message.
 */
public interface ICruxFitPeriodMesg {

    Float getAvgAltitude();

    Short getAvgCadence();

    Float getAvgGrade();

    Short getAvgHeartRate();

    Integer getAvgPower();

    Short getAvgRunningCadence();

    Float getAvgSaturatedHemoglobinPercent(int side);

    Float getAvgSpeed();

    Byte getAvgTemperature();

    Float getAvgTotalHemoglobinConc(int side);

    Integer getLeftRightBalance();

    Float getMaxAltitude();

    Short getMaxCadence();

    Float getMaxPosGrade();

    Float getMaxNegGrade();

    Short getMaxHeartRate();

    Integer getMaxPower();

    Short getMaxRunningCadence();

    Float getMaxSaturatedHemoglobinPercent(int side);

    Float getMaxSpeed();

    Byte getMaxTemperature();

    Float getMaxTotalHemoglobinConc(int side);

    Float getMinAltitude();

    Short getMinHeartRate();

    Float getMinSaturatedHemoglobinPercent(int side);

    Float getMinTotalHemoglobinConc(int side);

    Integer getNormalizedPower();

    /**
     * The count is a primitive int while each zone time is a nullable Float, so callers loop up to
     * the count and still check each entry for null.
     */
    int getNumTimeInHrZone();

    Float getTimeInHrZone(int zone);

    int getNumTimeInPowerZone();

    Float getTimeInPowerZone(int zone);

    Integer getTotalAscent();

    Integer getTotalCalories();

    Integer getTotalDescent();

    Float getTotalDistance();

    Float getTotalElapsedTime();

    Float getTotalMovingTime();

    Float getTotalTimerTime();

    Long getTotalWork();
}
