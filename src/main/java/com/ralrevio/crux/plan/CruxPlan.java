/*
 * Pairs a native plan object, created from a file path, with a Java-side CruxPlanEditor. Action
 * values, the stored path, trigger values and start go through the native handle. Description,
 * distance, duration, exploded intervals, graph points, scale and schedule come from the editor.
 * load() feeds the editor the path that the native object reports and then explodes it, so the
 * editor-backed getters reflect whatever the last load produced. load must run off the main
 * thread.
 */
package com.ralrevio.crux.plan;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;

import java.io.File;

import app.time.DateValue;
import app.time.TimeUtils;

import app.log.LogHelper;

import app.log2.ThreadChecker;

public class CruxPlan extends CruxObject {

    private static final String TAG = "CruxPlan";

    private final CruxPlanId mCruxPlanId;

    private final File mFile;

    /**
     * Each instance, including each copy, gets its own editor, so loading or rescaling one plan
     * never touches another plan's editor state.
     */
    private final CruxPlanEditor mCruxPlanEditor = new CruxPlanEditor();

    public CruxPlan(CruxPlanId cruxPlanId, File file) {
        mCruxPlanId = cruxPlanId;
        mFile = file;
        // The native object receives the absolute path; nothing is read from the file on the Java
        // side here.
        initCppObj(create_cpp_obj(file.getAbsolutePath()));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * @return A NEW INSTANCE of the plan
     */
    public CruxPlan copy() {
        // Builds a second native object from the same id and file, with a fresh editor. A loaded
        // explosion or a changed scale percent is not carried over, so the copy needs its own
        // load.
        return new CruxPlan(mCruxPlanId, mFile);
    }

    public double getActionValueNum(CruxPlanActionType actionType, double defaultValue) {
        return get_action_value_num(mCppObj, actionType.getCode(), defaultValue);
    }

    public String getActionValueStr(CruxPlanActionType actionType) {
        String str = get_action_value_str(mCppObj, actionType.getCode());

        // A native null and an empty string both mean that the action has no text value.
        if (str == null) {
            return null;
        } else if (str.isEmpty()) {
            return null;
        } else {
            // Convert escaped '\n' sequences to real newlines
            return str.replace("\\n", "\n");
        }
    }

    public CruxPlanId getCruxPlanId() {
        return mCruxPlanId;
    }

    public CruxPlanProviderType getCruxPlanProviderType() {
        return mCruxPlanId.getCruxPlanProviderType();
    }

    public String getDescription() {
        return mCruxPlanEditor.getDescription();
    }

    public double getDistanceM(boolean exploded) {
        return mCruxPlanEditor.getExplodedDistanceM(exploded);
    }

    /**
     * @return duration of plan in MILLISECONDS or -1 if the duration is negative
     */
    public long getDurationMs(boolean exploded) {
        // Example: 90.5 s becomes 90500 ms. The long cast truncates fractions of a millisecond,
        // and any negative seconds value collapses to -1.
        double durationSec = getDurationSec(exploded);
        return (durationSec < 0) ? -1 : (long) (durationSec * 1000);
    }

    /**
     * @return duration of plan in SECONDS
     */
    public double getDurationSec(boolean exploded) {
        return mCruxPlanEditor.getExplodedDurationSec(exploded);
    }

    public CruxPlanIntervalEditor getExplodedInterval(int n) {
        return mCruxPlanEditor.getExplodedInterval(n);
    }

    public int getExplodedIntervalCount() {
        return mCruxPlanEditor.getExplodedIntervalCount();
    }

    public File getFile() {
        return mFile;
    }

    public CruxPlanGraphPoint getGraphPoint(int n) {
        return mCruxPlanEditor.getGraphPoint(n);
    }

    public int getGraphPointCount() {
        return mCruxPlanEditor.getGraphPointCount();
    }

    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    public String getNameNonNull() {
        String name = getActionValueStr(CruxPlanActionType.NAME);
        // Falls back to the file name, with any extension, when the plan has no NAME action value.
        return name == null ? mFile.getName() : name;
    }

    public String getPath() {
        // A null native path becomes an empty string, so in that case load() hands "" to the
        // editor.
        String path = get_path(mCppObj);
        return (path == null) ? "" : path;
    }
    
    public CruxPlanActionType getPrimaryActionType() {
        return mCruxPlanEditor.getPrimaryActionType();
    }

    public CruxPlanProgressType getProgressType() {
        return mCruxPlanEditor.getProgressType();
    }

    public int getScalePercent() {
        return mCruxPlanEditor.getScalePercent();
    }

    public DateValue getScheduledStartTime() {
        return mCruxPlanEditor.getScheduledStartTime();
    }

    /**
     * Loads the plan from its path and explodes it. Must not be called on the main thread.
     */
    public void load() {
        // The thread check runs before the path lookup, the editor load and the explode that
        // follow.
        ThreadChecker.assertNotOnMainThread();

        long t0 = TimeUtils.now();

        String planPath = getPath();

        // The order matters: explode works on what load just placed in the editor, and the
        // exploded interval, distance and duration getters read its result.
        mCruxPlanEditor.load(planPath);
        mCruxPlanEditor.explode();

        LogHelper.verbose3(TAG, "load took", TimeUtils.msSince(t0), "ms");
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public void setScalePercent(int scalePercent) {
        mCruxPlanEditor.setScalePercent(scalePercent);
    }

    public void setValue(CruxTriggerType triggerType, double value) {
        // Only the trigger type's numeric code crosses into native code.
        set_value(mCppObj, triggerType.getCode(), value);
    }

    public int start() {
        LogHelper.info(TAG, "start");
        // Returns the native start result unchanged.
        return start(mCppObj);
    }

    @Override
    public String toString() {
        return TAG + " [" + mCruxPlanId + "]";
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Native methods
    // ///////////////////////////////////////////////////////////////////////////////////

    private native long create_cpp_obj(String planPath);

    private native void destroy_cpp_obj(long cppObj);

    private native double get_action_value_num(long cppObj, int crux_plan_action_type,
            double action_value_num_float);

    private native String get_action_value_str(long cppObj, int crux_plan_action_type);

    private native String get_path(long cppObj);

    private native void set_value(long cppObj, int crux_trigger_type, double formValueNum);

    private native int start(long cppObj);

}
