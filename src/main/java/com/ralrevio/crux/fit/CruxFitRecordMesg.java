/*
 * Wraps one native record message and turns its raw fields into the units of ICruxFitRecordMesg.
 * Each getter reads one field through a static native on mCppObj and passes it to the CruxFitValid
 * helper for that field's FIT base type, along with the scale and offset values for fields that
 * have them. getTimeMs instead converts the FIT timestamp with DateValue. The active flag is fixed
 * at construction, and the native handle is freed with crux_free.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

import app.time.DateValue;

public class CruxFitRecordMesg extends CruxObject implements ICruxFitRecordMesg {

    private static final String TAG = "CruxFitRecordMesg";

    /**
     * Set once by the constructor; CruxFitParser passes true only for message number 20.
     */
    private boolean mIsActive;

    public CruxFitRecordMesg(long cppObj, boolean isActive) {
        initCppObj(cppObj);
        mIsActive = isActive;
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // ----------------------------------------------------------------------------------------------
    // ICruxFitRecordMesg
    // ----------------------------------------------------------------------------------------------

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Nullable
    @Override
    public Float getAltitude() {
        // FIT altitude uses scale 5 and offset 500, the two numbers passed here; by that rule a
        // raw 3000 means 3000 / 5 - 500 = 100 m.
        return CruxFitValid.uint16(get_altitude(mCppObj), 5.0, 500.0);
    }

    @Nullable
    @Override
    public Float getBatterySoc() {
        // 2.0F is the FIT scale for this field, so a raw 150 reads as 75.
        return CruxFitValid.uint8(get_battery_soc(mCppObj), 2.0F);
    }

    @Nullable
    @Override
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        // Developer fields are not read from the native message; this always returns null.
        return null;
    }

    @Nullable
    @Override
    public Short getCadence() {
        return CruxFitValid.uint8(get_cadence(mCppObj));
    }

    @Nullable
    @Override
    public Float getCombinedPedalSmoothness() {
        return CruxFitValid.uint8(get_combined_pedal_smoothness(mCppObj), 2.0F);
    }

    @Nullable
    @Override
    public Float getDistance() {
        // Distance is a uint32 with FIT scale 100, so a raw 123456 means 1234.56 m.
        return CruxFitValid.uint32(get_distance(mCppObj), 100.0F);
    }

    @Nullable
    @Override
    public Short getGpsAccuracy() {
        return CruxFitValid.uint8(get_gps_accuracy(mCppObj));
    }

    @Nullable
    @Override
    public Float getGrade() {
        // Grade is the only signed 16-bit scaled field here; with scale 100 a raw -250 reads as
        // -2.5 percent.
        return CruxFitValid.sint16(get_grade(mCppObj), 100.0F);
    }

    @Nullable
    @Override
    public Short getHeartRate() {
        return CruxFitValid.uint8(get_heart_rate(mCppObj));
    }

    @Nullable
    @Override
    public Float getLeftPedalSmoothness() {
        return CruxFitValid.uint8(get_left_pedal_smoothness(mCppObj), 2.0F);
    }

    @Nullable
    @Override
    public Short getLeftRightBalance() {
        return CruxFitValid.uint8(get_left_right_balance(mCppObj));
    }

    @Nullable
    @Override
    public Float getLeftTorqueEffectiveness() {
        return CruxFitValid.uint8(get_left_torque_effectiveness(mCppObj), 2.0F);
    }

    @Nullable
    @Override
    public Integer getPositionLat() {
        // Returned in raw semicircles; CruxFitParser converts the value to degrees and
        // range-checks it there.
        return CruxFitValid.sint32(get_position_lat(mCppObj));
    }

    @Nullable
    @Override
    public Integer getPositionLong() {
        return CruxFitValid.sint32(get_position_long(mCppObj));
    }

    @Nullable
    @Override
    public Integer getPower() {
        return CruxFitValid.uint16(get_power(mCppObj));
    }

    @Nullable
    @Override
    public Float getRightPedalSmoothness() {
        return CruxFitValid.uint8(get_right_pedal_smoothness(mCppObj), 2.0F);
    }

    @Nullable
    @Override
    public Float getRightTorqueEffectiveness() {
        return CruxFitValid.uint8(get_right_torque_effectiveness(mCppObj), 2.0F);
    }

    @Nullable
    @Override
    public Float getSaturatedHemoglobinPercent() {
        return CruxFitValid.uint16(get_saturated_hemoglobin_percent(mCppObj), 10.0, 0.0);
    }

    @Nullable
    @Override
    public Float getSpeed() {
        // Speed uses scale 1000, so a raw 5000 reads as 5 m/s; the trailing 0.0 matches its zero
        // offset.
        return CruxFitValid.uint16(get_speed(mCppObj), 1000.0, 0.0);
    }

    @Nullable
    @Override
    public Float getStanceTime() {
        return CruxFitValid.uint16(get_stance_time(mCppObj), 10.0, 0.0);
    }

    @Nullable
    @Override
    public Byte getTemperature() {
        // A signed byte with no scale, returned as a Byte.
        return CruxFitValid.sint8(get_temp(mCppObj));
    }

    @Override
    public long getTimeMs() {
        // Returns a primitive long, so the record time has no null case, unlike the other getters.
        return DateValue.fitTimestampToMs(get_timestamp(mCppObj));
    }

    @Nullable
    @Override
    public Float getTotalHemoglobinConc() {
        return CruxFitValid.uint16(get_total_hemoglobin_conc(mCppObj), 100.0, 0.0);
    }

    @Nullable
    @Override
    public Float getVerticalOscillation() {
        return CruxFitValid.uint16(get_vertical_oscillation(mCppObj), 10.0, 0.0);
    }

    // ----------------------------------------------------------------------------------------------
    // obj
    // ----------------------------------------------------------------------------------------------

    private static native int get_altitude(long cppObj);

    private static native int get_battery_soc(long cppObj);

    private static native int get_cadence(long cppObj);

    private static native int get_combined_pedal_smoothness(long cppObj);

    /**
     * The distance and timestamp natives return long, which holds unsigned 32-bit raw values that
     * an int would turn negative.
     */
    private static native long get_distance(long cppObj);

    private static native int get_gps_accuracy(long cppObj);

    private static native int get_grade(long cppObj);

    private static native int get_heart_rate(long cppObj);

    private static native int get_left_pedal_smoothness(long cppObj);

    private static native int get_left_right_balance(long cppObj);

    private static native int get_left_torque_effectiveness(long cppObj);

    private static native int get_position_lat(long cppObj);

    private static native int get_position_long(long cppObj);

    private static native int get_power(long cppObj);

    private static native int get_right_pedal_smoothness(long cppObj);

    private static native int get_right_torque_effectiveness(long cppObj);

    private static native int get_speed(long cppObj);

    private static native int get_temp(long cppObj);

    private static native long get_timestamp(long cppObj);

    private static native int get_saturated_hemoglobin_percent(long cppObj);

    private static native int get_total_hemoglobin_conc(long cppObj);

    private static native int get_stance_time(long cppObj);

    private static native int get_vertical_oscillation(long cppObj);
}
