package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

/**
 * Vendor specific Id message.
 */
public class CruxFitWahooIdMesg extends CruxObject implements ICruxFitWahooIdMesg {

    @SuppressWarnings("unused")
    private static final String TAG = "CruxFitWahooIdMesg";

    protected String TAG() {
        return TAG;
    }

    public CruxFitWahooIdMesg(long cppObj) {
        initCppObj(cppObj);
    }

    /**
     * The id of this device.
     */
    @Override
    public String getDeviceId() {
        // The native string is returned as is. Empty is not mapped to null.
        return get_device_id(mCppObj);
    }

    /**
     * the Standardised Workout type.
     */
    @Override
    public Integer getStdWorkoutType() {
        // uint16 with no scale.
        return CruxFitValid.uint16(get_std_workout_type(mCppObj));
    }

    /**
     * the workout Id, a Unique identifier for the workout being performed.
     */
    public Integer getWorkoutId() {
        // Signed 32-bit, so negative ids survive the validity check.
        return CruxFitValid.sint32(get_workout_id(mCppObj));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    private static native String get_device_id(long wahoo_id_mesg);

    private static native int get_std_workout_type(long wahoo_id_mesg);

    private static native int get_workout_id(long wahoo_id_mesg);
}
