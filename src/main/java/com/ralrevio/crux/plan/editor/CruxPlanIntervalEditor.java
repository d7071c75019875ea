/*
 * Edits one native interval reached through a handle given to the constructor: its name and
 * description, planned or actual duration and distance, generic action values keyed by
 * CruxPlanActionType, and an ordered list of nested sub-intervals. Sub-intervals come back as new
 * CruxPlanIntervalEditor objects built from native long handles, with a zero handle read as
 * absent, so editors nest as deep as native handles go. Listing all sub-intervals goes through a
 * request id and getCruxResponse, while single lookup, add, delete and move call native directly
 * by index.
 */
package com.ralrevio.crux.plan.editor;

import java.util.ArrayList;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;

import java.util.AbstractCollection;

import app.log.LogHelper;

public class CruxPlanIntervalEditor extends CruxObject {

    private static final String TAG = "CruxPlanIntervalEditor";

    private static final double UNSET_DOUBLE = Double.MAX_VALUE;

    /**
     * Empty template copied into a fresh result for every failure path of getSubIntervals, never null.
     */
    private static final ArrayList EMPTY_INTERVALS = new ArrayList();

    /**
     * The given handle is passed to create_cpp_obj, whose result becomes this editor's own
     * mCppObj.
     */
    public CruxPlanIntervalEditor(long parentCppObj) {
        initCppObj(create_cpp_obj(parentCppObj));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    public @Nullable
    String getName() {
        return getActionValueStr(CruxPlanActionType.INTERVAL_NAME);
    }

    public boolean setName(String name) {
        return setActionValue(CruxPlanActionType.INTERVAL_NAME, name);
    }

    public @Nullable
    String getDescription() {
        return getActionValueStr(CruxPlanActionType.INTERVAL_DESCRIPTION);
    }

    public boolean setDescription(String desc) {
        return setActionValue(CruxPlanActionType.INTERVAL_DESCRIPTION, desc);
    }

    /**
     * A negative native value means no duration and gives null, while zero is a real value: -1
     * gives null and 0 gives 0.0. The planned flag is passed straight to native.
     */
    public @Nullable
    Double getDurationSec(boolean planned) {
        double duration = get_duration_sec(mCppObj, planned);
        return (duration >= 0) ? duration : null;
    }

    /**
     * Same negative check, but returns def instead of null; with def 60 a native -1 gives 60 and a
     * native 0 gives 0.
     */
    public double getDurationSec(boolean planned, double def) {
        double duration = get_duration_sec(mCppObj, planned);
        return (duration >= 0) ? duration : def;
    }

    public boolean setDurationSec(double durationSec) {
        return set_duration_sec(mCppObj, durationSec);
    }

    /**
     * Negative distances are read as unset and give null, the same rule as getDurationSec.
     */
    public @Nullable
    Double getDistanceM(boolean planned) {
        double distance = get_distance_m(mCppObj, planned);
        return (distance >= 0) ? distance : null;
    }

    public boolean setDistanceM(double distanceM) {
        return set_distance_m(mCppObj, distanceM);
    }

    /**
     * Null only when native returned the UNSET_DOUBLE default unchanged.
     */
    public Double getActionValueNum(CruxPlanActionType actionType) {
        double value = getActionValueNum(actionType, UNSET_DOUBLE);
        return (value == UNSET_DOUBLE) ? null : value;
    }

    public double getActionValueNum(CruxPlanActionType actionType, double def) {
        return get_action_value_num(mCppObj, actionType.getCode(), def);
    }

    public boolean setActionValue(CruxPlanActionType e, double value) {
        return set_action_value_num(mCppObj, e.getCode(), value);
    }

    public @Nullable
    String getActionValueStr(CruxPlanActionType actionType) {
        String value = get_action_value_str(mCppObj, actionType.getCode());
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Null is stored as an empty string, which getActionValueStr reads back as null.
     */
    public boolean setActionValue(CruxPlanActionType e, @Nullable String value) {
        String safeValue = (value != null) ? value : "";
        return set_action_value_str(mCppObj, e.getCode(), safeValue);
    }

    public int getSubIntervalCount() {
        return get_sub_interval_count(mCppObj);
    }

    /**
     * A zero handle means no sub-interval at that index and gives null.
     */
    public @Nullable
    CruxPlanIntervalEditor getSubInterval(int subIntervalIndex) {
        long id = get_sub_interval(mCppObj, subIntervalIndex);
        if (id == 0) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(id);
        }
    }

    /**
     * Reads sub-interval handles under the key get_sub_intervals in the response tied to a fresh
     * request id. Each failure step logs and returns a new empty list, and non-Long entries are
     * logged and skipped, so the list is never null but can be shorter than the native array.
     */
    public @NonNull
    ArrayList getSubIntervals() {
        int requestId = nextRequestId();

        if (!get_sub_intervals(mCppObj, requestId)) {
            LogHelper.error(TAG, "getSubIntervals get_sub_intervals FAILED");
            return new ArrayList(EMPTY_INTERVALS);
        }

        CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            LogHelper.error2(TAG, "getSubIntervals no cruxResponse", requestId);
            return new ArrayList(EMPTY_INTERVALS);
        }

        AbstractCollection<?> cppStreams = cruxResponse.getArray("get_sub_intervals");
        if (cppStreams == null) {
            LogHelper.error(TAG, "getSubIntervals no sub intervals");
            return new ArrayList(EMPTY_INTERVALS);
        }

        ArrayList streams = new ArrayList();
        for (Object stream : cppStreams) {
            if (stream instanceof Long) {
                streams.add(new CruxPlanIntervalEditor((long) stream));
            } else {
                LogHelper.error2(TAG, "getSubIntervals not a long", stream);
            }
        }

        return new ArrayList(streams);
    }

    /**
     * A zero handle from add_new_sub_interval is reported as null instead of an editor.
     */
    public @Nullable
    CruxPlanIntervalEditor addSubInterval() {
        long id = add_new_sub_interval(mCppObj);
        if (id == 0) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(id);
        }
    }

    public boolean deleteSubInterval(int index) {
        return delete_sub_interval(mCppObj, index);
    }

    /**
     * Both indices go straight to native, whose boolean result is returned unchanged.
     */
    public boolean moveSubInterval(int fromIndex, int toIndex) {
        LogHelper.verbose3(TAG, "moveSubInterval", fromIndex, toIndex);
        return move_sub_interval(mCppObj, fromIndex, toIndex);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private native long create_cpp_obj(long parentCppObj);

    private native void destroy_cpp_obj(long cppObj);

    private native boolean set_duration_sec(long cppObj, double durationSec);

    private native boolean set_distance_m(long cppObj, double distanceM);

    private native double get_duration_sec(long cppObj, boolean planned);

    private native double get_distance_m(long cppObj, boolean planned);

    private native String get_action_value_str(long cppObj, int e);

    private native boolean set_action_value_str(long cppObj, int e, String value);

    private native double get_action_value_num(long cppObj, int e, double value);

    private native boolean set_action_value_num(long cppObj, int e, double value);

    private native boolean get_sub_intervals(long cppObj, int requestId);

    private native long add_new_sub_interval(long cppObj);

    private native boolean delete_sub_interval(long cppObj, int subIntervalIndex);

    private native boolean move_sub_interval(long cppObj, int subIntervalIndex, int subIntervalIndex2);

    private native long get_sub_interval(long cppObj, int subIntervalIndex);

    private native int get_sub_interval_count(long cppObj);

}
