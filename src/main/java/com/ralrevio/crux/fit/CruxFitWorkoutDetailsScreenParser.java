/*
 * Builds a native parser over the FIT file at a given path and exposes what it holds about a
 * recorded workout: sessions, the planned workout, battery, serial number and software version per
 * hardware id, FTP, UTC offset, and values looked up by CruxDefn. The constructor creates the
 * native object and onDestroyCppObj destroys it. parseAll runs the native parse, and each getter
 * then queries that same native object. String getters turn empty results into null, and the
 * session and workout getters return null when the native handle is not positive.
 */
package com.ralrevio.crux.fit;

import android.text.TextUtils;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.workout.CruxWorkoutPeriod;

public class CruxFitWorkoutDetailsScreenParser extends CruxObject {

    private static final String TAG = "CruxFitWorkoutDetailsScreenParser";

    protected String TAG() {
        return TAG;
    }

    public CruxFitWorkoutDetailsScreenParser(String fitPath) {
        initCppObj(create_cpp_obj(fitPath));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(mCppObj);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * parse & construct History Workout screen data;
     */
    public void parseAll() {
        // The native parse returns nothing, so callers learn its results only through the getters.
        parse_all(mCppObj);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////

    public int getBatteryCharge(int hardwareId, boolean lev) {
        // The lev flag is passed through to the native lookup together with the hardware id.
        return get_battery_charge(mCppObj, hardwareId, lev);
    }

    public String getAppToken() {
        final String appToken = get_app_token(mCppObj);
        // Both null and an empty string come back as null, so callers need test only for null.
        return TextUtils.isEmpty(appToken) ? null : appToken;
    }

    public int getFtp() {
        return get_ftp(mCppObj);
    }

    public int getOutOfOrderMesgCount() {
        return get_out_of_order_mesg_count(mCppObj);
    }

    public long getSerialNumber(int hardwareId) {
        return get_serial_number(mCppObj, hardwareId);
    }

    /**
     * Gets session since we may have a multi session workout
     */
    public CruxWorkoutPeriod getSession(int sessionNo) {
        final long cppObj = get_session(mCppObj, sessionNo);
        // Only a positive handle is wrapped; 0 or a negative value yields null. Every
        // CruxWorkoutPeriod this class builds is given the flag false.
        return (cppObj > 0) ? new CruxWorkoutPeriod(cppObj, false) : null;
    }

    public int getSessionCount() {
        return get_session_count(mCppObj);
    }

    public int getSwVersion(int hardwareId) {
        return get_sw_version(mCppObj, hardwareId);
    }

    public int getUtcOffsetSec() {
        return get_utc_offset_sec(mCppObj);
    }

    public double getValue(CruxDefn defn, double defVal) {
        // The definition is packed into a 32-bit int by encode32, and defVal is handed to the
        // native lookup along with it.
        final int encoded = defn.encode32();
        return get_value(mCppObj, encoded, defVal);
    }

    /**
     * The workout object that defines the workout name and number
     */
    public CruxWorkoutPeriod getWorkout() {
        final long cppObj = get_workout(mCppObj);
        return (cppObj > 0) ? new CruxWorkoutPeriod(cppObj, false) : null;
    }

    public String getWorkoutName() {
        final String workoutName = get_workout_name(mCppObj);
        return TextUtils.isEmpty(workoutName) ? null : workoutName;
    }

    public int getWorkoutNum() {
        // Returned as the raw int, with no null mapping, unlike getWorkoutName.
        return get_workout_num(mCppObj);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////

    private native long create_cpp_obj(String fitPath);

    private native void destroy_cpp_obj(long cppObj);

    private native void parse_all(long cppObj);

    // /////////////////////////////////////////////////////////////////////////////////////////////

    private native String get_app_token(long cppObj);

    private native int get_battery_charge(long cppObj, int hardwareId, boolean lev);

    private native int get_ftp(long cppObj);

    private native int get_out_of_order_mesg_count(long cppObj);

    private native long get_serial_number(long cppObj, int hardwareId);

    private native long get_session(long cppObj, int session_no);

    private native int get_session_count(long cppObj);

    private native int get_sw_version(long cppObj, int hardwareId);

    private native int get_utc_offset_sec(long cppObj);

    private native double get_value(long cppObj, int encoded, double defVal);

    /**
     * The workout object that defines the workout name and number
     */
    private native long get_workout(long cppObj);

    private native String get_workout_name(long cppObj);

    private native int get_workout_num(long cppObj);

}
