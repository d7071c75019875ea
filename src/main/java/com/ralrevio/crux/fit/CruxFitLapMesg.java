/*
 * Wraps a native lap record held by a handle, on top of CruxFitPeriodMesg. Most accessors call a
 * native with a leading 0 and the handle, then pass the raw value through a CruxFitValid helper
 * chosen by the field's width and sign, sometimes with two extra numbers. The indexed accessors
 * forward their index as a third argument. The running cadence getters reuse the cadence getters,
 * and only getTimeMs uses the native declared in this class.
 */
package com.ralrevio.crux.fit;

public class CruxFitLapMesg extends CruxFitPeriodMesg
        implements ICruxFitLapMesg {
    private static final String TAG = CruxFitLapMesg.class.getSimpleName();

    public CruxFitLapMesg(long pCppObj) {
        // The parent constructor runs first, so the superclass is set up before initCppObj binds
        // the handle.
        super();
        initCppObj(pCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    public Float getAvgAltitude() {
        // Min, average and max altitude all pass the same pair 5.0 and 500.0 to uint16, so the
        // three stay consistent; changing one pair alone would make them disagree.
        return CruxFitValid.uint16(get_avg_altitude(0, mCppObj), 5.0, 500.0);
    }

    @Override
    public Short getAvgCadence() {
        return CruxFitValid.uint8(get_avg_cadence(0, mCppObj));
    }

    @Override
    public Float getAvgGrade() {
        // Grades are signed, so they use sint16 with a scale of 100, for the average and also for
        // the largest positive and negative grade.
        return CruxFitValid.sint16(get_avg_grade(0, mCppObj), 100f);
    }

    @Override
    public Short getAvgHeartRate() {
        return CruxFitValid.uint8(get_avg_heart_rate(0, mCppObj));
    }

    @Override
    public Integer getAvgPower() {
        return CruxFitValid.uint16(get_avg_power(0, mCppObj));
    }

    /**
     * @return Steps Per Minute (if stored like Cadence)
     */
    @Override
    public Short getAvgRunningCadence() {
        // Returns the same value as getAvgCadence and reads no separate field, so steps per minute
        // hold only if the record stores them in the cadence field.
        return getAvgCadence();
    }

    @Override
    public Float getAvgSaturatedHemoglobinPercent(int which) {
        // The which argument is forwarded unchanged as the third native argument; saturated
        // hemoglobin uses the pair 10.0 and 0.0, and total hemoglobin concentration uses 100.0 and
        // 0.0.
        return CruxFitValid.uint16(get_avg_saturated_hemoglobin_percent(0, mCppObj, which), 10.0, 0.0);
    }

    @Override
    public Float getAvgSpeed() {
        return CruxFitValid.uint16(get_avg_speed(0, mCppObj), 1000.0, 0.0);
    }

    @Override
    public Byte getAvgTemperature() {
        // Temperatures are signed single bytes, so they go through sint8 into a boxed Byte with no
        // scale.
        return CruxFitValid.sint8(get_avg_temperature(0, mCppObj));
    }

    @Override
    public Float getAvgTotalHemoglobinConc(int which) {
        return CruxFitValid.uint16(get_avg_total_hemoglobin_conc(0, mCppObj, which), 100.0, 0.0);
    }

    /**
     * @return 0-100 Left - Right
     */
    @Override
    public Integer getLeftRightBalance() {
        return CruxFitValid.uint16(get_left_right_balance(0, mCppObj));
    }

    @Override
    public Float getMaxAltitude() {
        return CruxFitValid.uint16(get_max_altitude(0, mCppObj), 5.0, 500.0);
    }

    @Override
    public Short getMaxCadence() {
        return CruxFitValid.uint8(get_max_cadence(0, mCppObj));
    }

    @Override
    public Short getMaxHeartRate() {
        return CruxFitValid.uint8(get_max_heart_rate(0, mCppObj));
    }

    @Override
    public Float getMaxNegGrade() {
        return CruxFitValid.sint16(get_max_neg_grade(0, mCppObj), 100f);
    }

    @Override
    public Float getMaxPosGrade() {
        return CruxFitValid.sint16(get_max_pos_grade(0, mCppObj), 100f);
    }

    @Override
    public Integer getMaxPower() {
        return CruxFitValid.uint16(get_max_power(0, mCppObj));
    }

    /**
     * @return Steps Per Minute (if stored like Cadence)
     */
    @Override
    public Short getMaxRunningCadence() {
        return getMaxCadence();
    }

    @Override
    public Float getMaxSaturatedHemoglobinPercent(int which) {
        return CruxFitValid.uint16(get_max_saturated_hemoglobin_percent(0, mCppObj, which), 10.0, 0.0);
    }

    @Override
    public Float getMaxSpeed() {
        return CruxFitValid.uint16(get_max_speed(0, mCppObj), 1000.0, 0.0);
    }

    @Override
    public Byte getMaxTemperature() {
        return CruxFitValid.sint8(get_max_temperature(0, mCppObj));
    }

    @Override
    public Float getMaxTotalHemoglobinConc(int which) {
        return CruxFitValid.uint16(get_max_total_hemoglobin_conc(0, mCppObj, which), 100.0, 0.0);
    }

    @Override
    public Float getMinAltitude() {
        return CruxFitValid.uint16(get_min_altitude(0, mCppObj), 5.0, 500.0);
    }

    @Override
    public Short getMinHeartRate() {
        return CruxFitValid.uint8(get_min_heart_rate(0, mCppObj));
    }

    @Override
    public Float getMinSaturatedHemoglobinPercent(int which) {
        return CruxFitValid.uint16(get_min_saturated_hemoglobin_percent(0, mCppObj, which), 10.0, 0.0);
    }

    @Override
    public Float getMinTotalHemoglobinConc(int which) {
        return CruxFitValid.uint16(get_min_total_hemoglobin_conc(0, mCppObj, which), 100.0, 0.0);
    }

    @Override
    public Integer getNormalizedPower() {
        return CruxFitValid.uint16(get_normalized_power(0, mCppObj));
    }

    @Override
    public Float getTimeInHrZone(int index) {
        // The zone index is forwarded unchanged. Time in heart rate zones and time in power zones
        // both use uint32 with 1000, the same scale as the elapsed and timer totals.
        return CruxFitValid.uint32(get_time_in_hr_zone(0, mCppObj, index), 1000.0F);
    }

    @Override
    public Float getTimeInPowerZone(int index) {
        return CruxFitValid.uint32(get_time_in_power_zone(0, mCppObj, index), 1000.0F);
    }

    /**
     * Seconds since UTC 00:00 Dec 31 1989. If &gt;= 0x10000000, this represents time since power on.
     *
     * @return Time in the {@link com.ralrevio.common.datatypes.Timestamp} date/time units
     */
    @Override
    public Long getTimeMs() {
        // Unlike the other accessors, this calls the native declared in this class with the handle
        // alone, without the leading 0.
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    @Override
    public Integer getTotalAscent() {
        return CruxFitValid.uint16(get_total_ascent(0, mCppObj));
    }

    @Override
    public Integer getTotalCalories() {
        return CruxFitValid.uint16(get_total_calories(0, mCppObj));
    }

    @Override
    public Integer getTotalDescent() {
        return CruxFitValid.uint16(get_total_descent(0, mCppObj));
    }

    @Override
    public Float getTotalDistance() {
        // Distance uses uint32 with a scale of 100, while elapsed and timer times use 1000.
        return CruxFitValid.uint32(get_total_distance(0, mCppObj), 100.0F);
    }

    @Override
    public Float getTotalElapsedTime() {
        return CruxFitValid.uint32(get_total_elapsed_time(0, mCppObj), 1000.0F);
    }

    @Override
    public Float getTotalTimerTime() {
        return CruxFitValid.uint32(get_total_timer_time(0, mCppObj), 1000.0F);
    }

    @Override
    public Long getTotalWork() {
        // Total work goes through uint32 with no scale, so it is returned as a Long rather than a
        // Float.
        return CruxFitValid.uint32(get_total_work(0, mCppObj));
    }

    @Override
    protected void onDestroyCppObj(long crux_base_cpp_obj) {
        crux_free(mCppObj);
    }

    private static native long get_time_stamp(long obj);
}
