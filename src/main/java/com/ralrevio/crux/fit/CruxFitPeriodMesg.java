/*
 * Implements the ICruxFitPeriodMesg summary getters without reading any field. Every nullable
 * getter returns null whatever its arguments, and only the two zone counts return fixed numbers.
 * The class also declares protected static natives that take the pair of handles m23PeriodObj and
 * m23RawObj and return raw integer values. The native handle is freed with crux_free when the
 * object is destroyed.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitPeriodMesg extends CruxObject implements ICruxFitPeriodMesg {

    private static final String TAG = "CruxFitPeriodMesg";

    /**
     * Reported by getNumTimeInPowerZone, so a loop sized by it asks for one zone, and
     * getTimeInPowerZone returns null for it.
     */
    private static final int TIME_IN_POWER_ZONE_COUNT = 1;

    /**
     * Reported by getNumTimeInHrZone, so a loop over zones 0 to 4 runs five times and gets null
     * each time.
     */
    private static final int TIME_IN_HR_ZONE_COUNT = 5;

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Frees the native handle through crux_free when the base class destroys the object.
        crux_free(mCppObj);
    }

    // ----------------------------------------------------------------------------------------------
    // ICruxFitPeriodMesg
    // ----------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public Float getAvgAltitude() {
        // A null here has to be treated by callers as an absent field, the same as any other
        // missing summary value.
        return null;
    }

    @Nullable
    @Override
    public Short getAvgCadence() {
        return null;
    }

    @Nullable
    @Override
    public Float getAvgGrade() {
        return null;
    }

    @Nullable
    @Override
    public Short getAvgHeartRate() {
        return null;
    }

    @Nullable
    @Override
    public Integer getAvgPower() {
        return null;
    }

    @Nullable
    @Override
    public Short getAvgRunningCadence() {
        return null;
    }

    /**
     * The side argument has no effect on the null result; the same holds for the other hemoglobin
     * getters.
     */
    @Nullable
    @Override
    public Float getAvgSaturatedHemoglobinPercent(int side) {
        return null;
    }

    @Nullable
    @Override
    public Float getAvgSpeed() {
        return null;
    }

    @Nullable
    @Override
    public Byte getAvgTemperature() {
        return null;
    }

    @Nullable
    @Override
    public Float getAvgTotalHemoglobinConc(int side) {
        return null;
    }

    /**
     * Typed Integer here, while CruxFitRecordMesg reports its per-record balance as a Short.
     */
    @Nullable
    @Override
    public Integer getLeftRightBalance() {
        return null;
    }

    @Nullable
    @Override
    public Float getMaxAltitude() {
        return null;
    }

    @Nullable
    @Override
    public Short getMaxCadence() {
        return null;
    }

    @Nullable
    @Override
    public Float getMaxPosGrade() {
        return null;
    }

    @Nullable
    @Override
    public Float getMaxNegGrade() {
        return null;
    }

    @Nullable
    @Override
    public Short getMaxHeartRate() {
        return null;
    }

    @Nullable
    @Override
    public Integer getMaxPower() {
        return null;
    }

    @Nullable
    @Override
    public Short getMaxRunningCadence() {
        return null;
    }

    @Nullable
    @Override
    public Float getMaxSaturatedHemoglobinPercent(int side) {
        return null;
    }

    @Nullable
    @Override
    public Float getMaxSpeed() {
        return null;
    }

    @Nullable
    @Override
    public Byte getMaxTemperature() {
        return null;
    }

    @Nullable
    @Override
    public Float getMaxTotalHemoglobinConc(int side) {
        return null;
    }

    @Nullable
    @Override
    public Float getMinAltitude() {
        return null;
    }

    @Nullable
    @Override
    public Short getMinHeartRate() {
        return null;
    }

    @Nullable
    @Override
    public Float getMinSaturatedHemoglobinPercent(int side) {
        return null;
    }

    @Nullable
    @Override
    public Float getMinTotalHemoglobinConc(int side) {
        return null;
    }

    @Nullable
    @Override
    public Integer getNormalizedPower() {
        return null;
    }

    @Override
    public int getNumTimeInHrZone() {
        // The count stays 5 for every message, so it cannot show whether zone data exists; each
        // getTimeInHrZone result still has to be checked for null.
        return TIME_IN_HR_ZONE_COUNT;
    }

    @Nullable
    @Override
    public Float getTimeInHrZone(int zone) {
        return null;
    }

    @Override
    public int getNumTimeInPowerZone() {
        return TIME_IN_POWER_ZONE_COUNT;
    }

    @Nullable
    @Override
    public Float getTimeInPowerZone(int zone) {
        // Any zone index, including an out-of-range one, gives null rather than an exception.
        return null;
    }

    @Nullable
    @Override
    public Integer getTotalAscent() {
        return null;
    }

    @Nullable
    @Override
    public Integer getTotalCalories() {
        return null;
    }

    @Nullable
    @Override
    public Integer getTotalDescent() {
        return null;
    }

    @Nullable
    @Override
    public Float getTotalDistance() {
        return null;
    }

    @Nullable
    @Override
    public Float getTotalElapsedTime() {
        // The elapsed, moving and timer totals all come back null, so this class gives no duration
        // of any kind.
        return null;
    }

    @Nullable
    @Override
    public Float getTotalMovingTime() {
        return null;
    }

    @Nullable
    @Override
    public Float getTotalTimerTime() {
        return null;
    }

    @Nullable
    @Override
    public Long getTotalWork() {
        // The only total typed Long; it too returns null.
        return null;
    }

    // ----------------------------------------------------------------------------------------------
    // obj
    // ----------------------------------------------------------------------------------------------

    protected static native int get_avg_altitude(long m23PeriodObj, long m23RawObj);

    /**
     * The natives from here down are static, so they need no instance, and protected, so
     * subclasses can call them with their own pair of handles.
     */
    protected static native int get_avg_cadence(long m23PeriodObj, long m23RawObj);

    protected static native int get_avg_grade(long m23PeriodObj, long m23RawObj);

    protected static native int get_avg_heart_rate(long m23PeriodObj, long m23RawObj);

    protected static native int get_avg_power(long m23PeriodObj, long m23RawObj);

    protected static native int get_avg_speed(long m23PeriodObj, long m23RawObj);

    protected static native int get_avg_temperature(long m23PeriodObj, long m23RawObj);

    protected static native int get_max_altitude(long m23PeriodObj, long m23RawObj);

    protected static native int get_max_cadence(long m23PeriodObj, long m23RawObj);

    protected static native int get_max_heart_rate(long m23PeriodObj, long m23RawObj);

    protected static native int get_max_neg_grade(long m23PeriodObj, long m23RawObj);

    protected static native int get_max_pos_grade(long m23PeriodObj, long m23RawObj);

    protected static native int get_max_power(long m23PeriodObj, long m23RawObj);

    protected static native int get_max_speed(long m23PeriodObj, long m23RawObj);

    protected static native int get_max_temperature(long m23PeriodObj, long m23RawObj);

    protected static native int get_min_altitude(long m23PeriodObj, long m23RawObj);

    protected static native int get_min_heart_rate(long m23PeriodObj, long m23RawObj);

    protected static native int get_normalized_power(long m23PeriodObj, long m23RawObj);

    /**
     * The zone-time natives take a zone index and return long, unlike the int-returning average
     * and maximum natives above.
     */
    protected static native long get_time_in_hr_zone(long m23PeriodObj, long m23RawObj, int zone);

    protected static native long get_time_in_power_zone(long m23PeriodObj, long m23RawObj, int zone);

    protected static native int get_total_ascent(long m23PeriodObj, long m23RawObj);

    protected static native int get_total_calories(long m23PeriodObj, long m23RawObj);

    protected static native int get_total_descent(long m23PeriodObj, long m23RawObj);

    /**
     * Distance, the three time totals and work come back as long, while calories, ascent and
     * descent use int.
     */
    protected static native long get_total_distance(long m23PeriodObj, long m23RawObj);

    protected static native long get_total_elapsed_time(long m23PeriodObj, long m23RawObj);

    protected static native long get_total_moving_time(long m23PeriodObj, long m23RawObj);

    protected static native long get_total_timer_time(long m23PeriodObj, long m23RawObj);

    protected static native long get_total_work(long m23PeriodObj, long m23RawObj);

    protected static native int get_left_right_balance(long m23PeriodObj, long m23RawObj);

    /**
     * The hemoglobin natives add a side argument, matching the side parameter of the interface
     * getters.
     */
    protected static native int get_avg_saturated_hemoglobin_percent(long m23PeriodObj, long m23RawObj, int side);

    protected static native int get_max_saturated_hemoglobin_percent(long m23PeriodObj, long m23RawObj, int side);

    protected static native int get_min_saturated_hemoglobin_percent(long m23PeriodObj, long m23RawObj, int side);

    protected static native int get_avg_total_hemoglobin_conc(long m23PeriodObj, long m23RawObj, int side);

    protected static native int get_max_total_hemoglobin_conc(long m23PeriodObj, long m23RawObj, int side);

    protected static native int get_min_total_hemoglobin_conc(long m23PeriodObj, long m23RawObj, int side);
}
