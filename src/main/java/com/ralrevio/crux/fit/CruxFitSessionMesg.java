package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

/**
 * Contains a summary of the activity or period of physical activity recorded (between 2 timestamps).
 */
public class CruxFitSessionMesg extends CruxFitPeriodMesg implements ICruxFitSessionMesg {

    private static final String TAG = "CruxFitSessionMesg";

    protected String TAG() {
        return TAG;
    }

    /**
     * Wraps an existing native handle; onDestroyCppObj releases it with crux_free, so this object
     * owns the handle once constructed.
     */
    public CruxFitSessionMesg(long cppObj) {
        initCppObj(cppObj);
    }

    /**
     * Average altitude (meters) (incl. ascent and descent)
     */
    @Override
    public Float getAvgAltitude() {
        // FIT scale 5 and offset 500 give value = raw / 5 - 500. Raw 2600 is 20 m and raw 0 is
        // -500 m, so altitudes below sea level fit in an unsigned field.
        return CruxFitValid.uint16(get_avg_altitude(mCppObj, 0),
                5.0,
                500.0);
    }

    /**
     * Average cadence (rpm) (incl. Left/Right and Accumulated)
     */
    @Override
    public Short getAvgCadence() {
        return CruxFitValid.uint8(get_avg_cadence(mCppObj, 0));
    }

    /**
     * Average grade (%) (incl. positive and negative)
     */
    @Override
    public Float getAvgGrade() {
        // Scale 100 on a signed field: raw -250 gives -2.5 %, so descents stay negative.
        return CruxFitValid.sint16(get_avg_grade(mCppObj, 0), 100);
    }

    /**
     * Average heart rate (bpm)
     */
    @Override
    public Short getAvgHeartRate() {
        return CruxFitValid.uint8(get_avg_heart_rate(mCppObj, 0));
    }

    /**
     * Average power (watts) (incl. left/right)
     */
    @Override
    public Integer getAvgPower() {
        return CruxFitValid.uint16(get_avg_power(mCppObj, 0));
    }

    /**
     * Average running cadence (steps/min)
     */
    @Override
    public Short getAvgRunningCadence() {
        // Reads the same native field as getAvgCadence, so running and cycling cadence are never
        // told apart here.
        return getAvgCadence();
    }

    /**
     * Average Saturated Hemoglobin (%)
     */
    @Override
    public Float getAvgSaturatedHemoglobinPercent(int hardwareIndex) {
        // Scale 10 with no offset: raw 975 gives 97.5 %.
        return CruxFitValid.uint16(get_avg_saturated_hemoglobin_percent(mCppObj, 0, hardwareIndex),
                10.0, 0.0);
    }

    /**
     * Average speed (m/s)
     */
    @Override
    public Float getAvgSpeed() {
        // Scale 1000: raw 5000 gives 5.0 m/s.
        return CruxFitValid.uint16(get_avg_speed(mCppObj, 0), 1000, 0);
    }

    /**
     * Average temperature (degC)
     */
    @Override
    public Byte getAvgTemperature() {
        // Signed 8-bit, so temperatures below zero are kept. The range is -128..127 degC.
        return CruxFitValid.sint8(get_avg_temperature(mCppObj, 0));
    }

    /**
     * Average Total Hemoglobin (g/dL)
     */
    @Override
    public Float getAvgTotalHemoglobinConc(int hardwareIndex) {
        // Scale 100: raw 1250 gives 12.5 g/dL.
        return CruxFitValid.uint16(get_avg_total_hemoglobin_conc(mCppObj, 0, hardwareIndex),
                100.0, 0.0);
    }

    /**
     * Intensity factor
     */
    @Override
    public Float getIntensityFactor() {
        // Scale 1000: raw 850 gives 0.85.
        return CruxFitValid.uint16(get_intensity_factor(mCppObj), 1000, 0);
    }

    /**
     * left_right_balance * <ul>
     * <li>0-100%<li>
     * <li>100 = 100%right</li>
     * <li>0 = 100%left</li>
     * <li>127 = balance is invalid</li>
     * <li>bit 7 set => right battery</li>
     * <li>bit 0..6 = percent left</li>
     * </ul>
     */
    @Override
    public Integer getLeftRightBalance() {
        // Returned as the raw value. The bit layout above is not decoded here, so callers split
        // bit 7 from the lower bits themselves.
        return CruxFitValid.uint16(get_left_right_balance(mCppObj, 0));
    }

    /**
     * Lev battery consumption per hour (%)
     */
    @Override
    public Float getLevBatteryConsumption() {
        // Scale 2: raw 7 gives 3.5 % per hour.
        return CruxFitValid.uint8(get_lev_battery_consumption(mCppObj), 2.0f);
    }

    /**
     * Maximum altitude (meters) (incl. ascent and descent)
     */
    @Override
    public Float getMaxAltitude() {
        return CruxFitValid.uint16(get_max_altitude(mCppObj, 0),
                5.0,
                500.0);
    }

    /**
     * Maximum cadence (rpm) (incl. Left/Right and Accumulated)
     */
    @Override
    public Short getMaxCadence() {
        return CruxFitValid.uint8(get_max_cadence(mCppObj, 0));
    }

    /**
     * Maximum heart rate (bpm)
     */
    @Override
    public Short getMaxHeartRate() {
        return CruxFitValid.uint8(get_max_heart_rate(mCppObj, 0));
    }

    /**
     * Maximum negative grade (%)
     */
    @Override
    public Float getMaxNegGrade() {
        return CruxFitValid.sint16(get_max_neg_grade(mCppObj, 0), 100);
    }

    /**
     * Maximum positive grade (%)
     */
    @Override
    public Float getMaxPosGrade() {
        return CruxFitValid.sint16(get_max_pos_grade(mCppObj, 0), 100);
    }

    /**
     * Maximum power (watts) (incl. left/right)
     */
    @Override
    public Integer getMaxPower() {
        return CruxFitValid.uint16(get_max_power(mCppObj, 0));
    }

    /**
     * Maximum running cadence (steps/min)
     */
    @Override
    public Short getMaxRunningCadence() {
        // Same native field as getMaxCadence.
        return getMaxCadence();
    }

    /**
     * Maximum Saturated Hemoglobin (%)
     */
    @Override
    public Float getMaxSaturatedHemoglobinPercent(int hardwareIndex) {
        return CruxFitValid.uint16(get_max_saturated_hemoglobin_percent(mCppObj, 0,
                hardwareIndex), 10.0,
                0.0);
    }

    /**
     * Maximum speed (m/s)
     */
    @Override
    public Float getMaxSpeed() {
        return CruxFitValid.uint16(get_max_speed(mCppObj, 0), 1000, 0);
    }

    /**
     * Maximum temperature (degC)
     */
    @Override
    public Byte getMaxTemperature() {
        return CruxFitValid.sint8(get_max_temperature(mCppObj, 0));
    }

    /**
     * Maximum Total Hemoglobin (g/dL)
     */
    @Override
    public Float getMaxTotalHemoglobinConc(int hardwareIndex) {
        return CruxFitValid.uint16(get_max_total_hemoglobin_conc(mCppObj, 0, hardwareIndex),
                100.0, 0.0);
    }

    /**
     * Minimum altitude (meters) (incl. ascent and descent)
     */
    @Override
    public Float getMinAltitude() {
        return CruxFitValid.uint16(get_min_altitude(mCppObj, 0),
                5.0,
                500.0);
    }

    /**
     * Minimum heart rate (bpm)
     */
    @Override
    public Short getMinHeartRate() {
        return CruxFitValid.uint8(get_min_heart_rate(mCppObj, 0));
    }

    /**
     * Minimum Saturated Hemoglobin (%)
     */
    @Override
    public Float getMinSaturatedHemoglobinPercent(int hardwareIndex) {
        return CruxFitValid.uint16(get_min_saturated_hemoglobin_percent(mCppObj, 0,
                hardwareIndex), 10.0,
                0.0);
    }

    /**
     * Minimum Total Hemoglobin (g/dL)
     */
    @Override
    public Float getMinTotalHemoglobinConc(int hardwareIndex) {
        return CruxFitValid.uint16(get_min_total_hemoglobin_conc(mCppObj, 0, hardwareIndex),
                100.0, 0.0);
    }

    /**
     * Normalized power (watts)
     */
    @Override
    public Integer getNormalizedPower() {
        return CruxFitValid.uint16(get_normalized_power(mCppObj, 0));
    }

    public Integer getNumLaps() {
        return CruxFitValid.uint16(get_num_laps(mCppObj));
    }

    /**
     * Length of the pool specified in meters
     */
    @Override
    public Float getPoolLength() {
        // Scale 100: raw 2500 gives 25.0 m.
        return CruxFitValid.uint16(get_pool_length(mCppObj), 100, 0);
    }

    /**
     * Returns a primitive int with no validity filter, so there is no null for an invalid code.
     * The raw value passes through.
     */
    @Override
    public int getSportCode() {
        return get_sport(mCppObj);
    }

    @Override
    public int getSubSportCode() {
        return get_sub_sport(mCppObj);
    }

    /**
     * FTP in watts
     */
    @Override
    public Integer getThresholdPower() {
        return CruxFitValid.uint16(get_threshold_power(mCppObj));
    }

    /**
     * Time (seconds) in each zone.
     *
     * @param zone Zone #
     */
    @Override
    public Float getTimeInHrZone(int zone) {
        // Scale 1000: raw 90000 gives 90.0 s. zone goes straight to native and is not
        // range-checked here.
        return CruxFitValid.uint32(get_time_in_hr_zone(mCppObj, 0, zone), 1000);
    }

    /**
     * Time (seconds) in each zone.
     *
     * @param zone Zone #
     */
    @Override
    public Float getTimeInPowerZone(int zone) {
        return CruxFitValid.uint32(get_time_in_power_zone(mCppObj, 0, zone), 1000);
    }

    /**
     * Zero timestamp or null if timestamp is invalid
     */
    @Override
    public Long getTimeMs() {
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    /**
     * Total accumulated ascent (meters) (incl. Left/Right, single sided, unknown and Accumulated)
     */
    @Override
    public Integer getTotalAscent() {
        return CruxFitValid.uint16(get_total_ascent(mCppObj, 0));
    }

    /**
     * Total exercise calories (kcals)
     */
    @Override
    public Integer getTotalCalories() {
        return CruxFitValid.uint16(get_total_calories(mCppObj, 0));
    }

    /**
     * Total accumulated descent (meters) (incl. Left/Right, single sided, unknown and Accumulated)
     */
    @Override
    public Integer getTotalDescent() {
        return CruxFitValid.uint16(get_total_descent(mCppObj, 0));
    }

    /**
     * Total distance (m)
     */
    @Override
    public Float getTotalDistance() {
        // Scale 100: raw 4210050 gives 42100.5 m.
        return CruxFitValid.uint32(get_total_distance(mCppObj, 0), 100);
    }

    /**
     * Total elapsed (since start of file) time (seconds)
     */
    @Override
    public Float getTotalElapsedTime() {
        // Elapsed, moving and timer times all use scale 1000: raw 3600000 gives 3600.0 s.
        return CruxFitValid.uint32(get_total_elapsed_time(mCppObj, 0), 1000);
    }

    /**
     * Time spent (seconds) moving
     */
    @Override
    public Float getTotalMovingTime() {
        return CruxFitValid.uint32(get_total_moving_time(mCppObj, 0), 1000);
    }

    /**
     * The duration (seconds) that the timer was in any state during the period of interest.
     */
    @Override
    public Float getTotalTimerTime() {
        return CruxFitValid.uint32(get_total_timer_time(mCppObj, 0), 1000);
    }

    /**
     * Total work (J) (incl. Left/Right and Combined)
     */
    @Override
    public Long getTotalWork() {
        // Long, because uint32 values up to 4294967295 do not fit in an int.
        return CruxFitValid.uint32(get_total_work(mCppObj, 0));
    }

    /**
     * TrainingStress
     */
    @Override
    public Float getTrainingStressScore() {
        // Scale 10: raw 855 gives 85.5.
        return CruxFitValid.uint16(get_training_stress_score(mCppObj), 10, 0);
    }

    @Override
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        // Always null, so callers must check before iterating.
        return null;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // JNI METHODS
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private static native int get_intensity_factor(long session_mesg);

    private static native int get_lev_battery_consumption(long session_mesg);

    private static native int get_num_laps(long session_mesg);

    private static native int get_pool_length(long session_mesg);

    private static native int get_sport(long session_mesg);

    private static native int get_sub_sport(long session_mesg);

    private static native int get_threshold_power(long session_mesg);

    private static native long get_time_stamp(long session_mesg);

    private static native int get_training_stress_score(long session_mesg);

}
