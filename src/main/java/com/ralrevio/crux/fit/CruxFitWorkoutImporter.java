package com.ralrevio.crux.fit;

import android.text.TextUtils;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxTrackCfg;
import com.ralrevio.crux.workout.CruxWorkoutPeriod;

import app.time.TimeUtils;

import app.log.LogHelper;

/**
 * Imports a FIT workout file through the native Crux library, applying any registered edit jobs.
 */
public class CruxFitWorkoutImporter extends CruxObject {

    private static final String TAG = "CruxFitWorkoutImporter";

    /**
     * Builds the native importer from the source FIT path and the native handle of trackCfg, so
     * trackCfg must not be null.
     */
    public CruxFitWorkoutImporter(String srcFitPath, CruxTrackCfg trackCfg,
            int importerOption) {
        initCppObj(create_cpp_obj(srcFitPath, trackCfg.getCObj(), importerOption));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * Runs the whole native import on the calling thread and logs how many milliseconds it took.
     */
    public void executeSync() {
        long start = TimeUtils.now();
        LogHelper.verbose(TAG, "executeSync");
        import_workout(mCppObj);
        LogHelper.verbose3(TAG, "executeSync took", TimeUtils.msSince(start), "ms");
    }

    /**
     * Package-private, so only classes in this package can reach the native C handle.
     */
    long getCObj() {
        return get_c_obj(mCppObj);
    }

    /**
     * @return the destination fit path, or null if none is set
     */
    public String getDstFitPath() {
        String dstFitPath = get_dst_fit_path(mCppObj);
        // The native side can return an empty string; both empty and null come back as null, so
        // callers need only test for null.
        return TextUtils.isEmpty(dstFitPath) ? null : dstFitPath;
    }

    /**
     * @return the number of laps in this workout, or 0 if the workout period or lap index is unavailable
     */
    public int getLapCount() {
        CruxWorkoutPeriod wktPeriod = getWorkoutPeriod();
        if (wktPeriod == null) {
            LogHelper.error(TAG, "getLapCount no workoutPeriod");
            return 0;
        }

        // The count is the LAST LAP_INDEX value seen over the whole workout, not a separate lap
        // total.
        Float lapIndex = wktPeriod.getValue(CruxDataType.LAP_INDEX, CruxAvgType.LAST);
        if (lapIndex == null) {
            LogHelper.error(TAG, "getLapCount no lapIndex");
            return 0;
        }

        // intValue truncates toward zero: 3.0 gives 3 and 2.9 gives 2.
        return lapIndex.intValue();
    }

    /**
     * @return a crux period representing this lap
     */
    public CruxWorkoutPeriod getLapPeriod(int lapIndex) {
        long lapPeriod = get_period(mCppObj, CruxPeriodType.LAP.getCode(), lapIndex);
        // A handle of 0 or below means no such lap and is returned as null.
        return lapPeriod > 0 ? new CruxWorkoutPeriod(lapPeriod, false) : null;
    }

    /**
     * @return the number of lengths in this workout, or 0 if the workout period or length index is unavailable
     */
    public int getLengthCount() {
        CruxWorkoutPeriod wktPeriod = getWorkoutPeriod();
        if (wktPeriod == null) {
            LogHelper.error(TAG, "getLengthCount no workoutPeriod");
            return 0;
        }

        Float lengthIndex = wktPeriod.getValue(CruxDataType.LENGTH_INDEX, CruxAvgType.LAST);
        if (lengthIndex == null) {
            LogHelper.error(TAG, "getLengthCount no lengthIndex");
            return 0;
        }

        return lengthIndex.intValue();
    }

    /**
     * @return a crux period representing this length
     */
    public CruxWorkoutPeriod getLengthPeriod(int lengthIndex) {
        long lengthPeriod = get_period(mCppObj, CruxPeriodType.LENGTH.getCode(), lengthIndex);
        return lengthPeriod > 0 ? new CruxWorkoutPeriod(lengthPeriod, false) : null;
    }

    /**
     * @return the number of sessions in this workout, or 0 if the workout period or session index is unavailable
     */
    public int getSessionCount() {
        CruxWorkoutPeriod wktPeriod = getWorkoutPeriod();
        if (wktPeriod == null) {
            LogHelper.error(TAG, "getSessionCount no workoutPeriod");
            return 0;
        }

        Float sessionIndex = wktPeriod.getValue(CruxDataType.SESSION_INDEX, CruxAvgType.LAST);
        if (sessionIndex == null) {
            LogHelper.error(TAG, "getSessionCount no sessionIndex");
            return 0;
        }

        return sessionIndex.intValue();
    }

    /**
     * @return a crux period representing this session
     */
    public CruxWorkoutPeriod getSessionPeriod(int sessionIndex) {
        long sessionPeriod = get_period(mCppObj, CruxPeriodType.SESSION.getCode(), sessionIndex);
        return sessionPeriod > 0 ? new CruxWorkoutPeriod(sessionPeriod, false) : null;
    }

    /**
     * @return a crux period representing the whole workout OR null if there is none
     */
    public CruxWorkoutPeriod getWorkoutPeriod() {
        // The whole-workout period is always requested with index 0.
        long workoutPeriod = get_period(mCppObj, CruxPeriodType.WORKOUT.getCode(), 0);
        return workoutPeriod > 0 ? new CruxWorkoutPeriod(workoutPeriod, false) : null;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(mCppObj);
    }

    /**
     * @param appToken of the calling application
     */
    public void registerEdit_AppToken(String appToken) {
        // The boolean returned by the native call is dropped, so the caller cannot tell whether
        // the job was registered.
        register_edit_job_app_token(mCppObj, appToken);
    }

    /**
     * A null start or end time is passed as 0.
     * 
     * @param startTime time since start of the fit file, or null
     * @param endTime time since start of the fit file, or null
     * @return true if the job was registered
     */
    public boolean registerEdit_TrimWorkout(Long startTime, Long endTime) {
        Long start = startTime == null ? 0l : startTime;
        Long end = endTime == null ? 0l : endTime;
        // The unboxed values go to native, so a trim bound of 0 cannot be told apart from one left
        // null.
        return register_edit_job_trim_workout(mCppObj, start, end);
    }

    /**
     * @param wktName the workout name
     */
    public void registerEdit_WorkoutName(String wktName) {
        register_edit_job_workout_name(mCppObj, wktName);
    }

    /**
     * @param wktTypeId the workout type
     */
    public void registerEdit_WorkoutType(int wktTypeId) {
        // The native call returns void, so unlike the trim job there is no success flag to pass
        // back.
        register_edit_job_workout_type(mCppObj, wktTypeId);
    }

    @Override
    public String toString() {
        return TAG;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // Native methods
    // //////////////////////////////////////////////////////////////////////////////

    private native long create_cpp_obj(String srcFitPath, long trackCfgCObj, int importerOption);

    private native void import_workout(long cppObj);

    private native void destroy_cpp_obj(long cppObj);

    /**
     * The type is passed as a CruxPeriodType code, not as the enum.
     */
    private native long get_period(long cppObj, int CruxPeriodType, int index);

    private native long get_c_obj(long cppObj);

    private native String get_dst_fit_path(long cppObj);

    private native boolean register_edit_job_end_set(long cppObj, int set_index);

    private native boolean register_edit_job_merge_lap(long cppObj, int lap_index);

    private native boolean register_edit_job_merge_length(long cppObj, int length_index);

    private native boolean register_edit_job_trim_workout(long cppObj, long startTime, long endTime);

    private native boolean register_edit_job_app_token(long cppObj, String appToken);

    private native boolean register_edit_job_workout_name(long cppObj, String wkt_name);

    private native void register_edit_job_workout_type(long cppObj, int wkt_type);

    private native boolean edit_speed_distance_scale_factor(long cppObj, float scale_factor);

}
