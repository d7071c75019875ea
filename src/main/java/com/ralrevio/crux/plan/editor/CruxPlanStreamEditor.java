/*
 * Edits one native stream, an ordered list of intervals, through a handle passed to the
 * constructor. Intervals come back as CruxPlanIntervalEditor objects built from native long
 * handles, whether fetched one by index, all at once through a request id and getCruxResponse, or
 * newly added; a zero handle reads as absent.
 */
package com.ralrevio.crux.plan.editor;

import java.util.ArrayList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

import java.util.AbstractCollection;

import app.log.LogHelper;

public class CruxPlanStreamEditor extends CruxObject {

    private static final String TAG = "CruxPlanStreamEditor";

    /**
     * Copied into a fresh empty result on every failure path of getIntervals, never null.
     */
    private static final ArrayList EMPTY_INTERVALS = new ArrayList();

    public CruxPlanStreamEditor(long parentCppObj) {
        initCppObj(create_cpp_obj(parentCppObj));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    public int getIntervalCount() {
        return get_interval_count(mCppObj);
    }

    /**
     * A zero handle means no interval at that index and gives null.
     */
    public @Nullable
    CruxPlanIntervalEditor getInterval(int intervalIndex) {
        long id = get_interval(mCppObj, intervalIndex);
        if (id == 0) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(id);
        }
    }

    /**
     * Reads interval handles under the key get_intervals for a fresh request id; each failure step
     * logs and returns a new empty list, and entries that are not Long are logged and skipped.
     */
    public @NonNull
    ArrayList getIntervals() {
        int requestId = nextRequestId();

        if (!get_intervals(mCppObj, requestId)) {
            LogHelper.error(TAG, "getIntervals get_intervals FAILED");
            return new ArrayList(EMPTY_INTERVALS);
        }

        CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            LogHelper.error2(TAG, "getIntervals no cruxResponse", requestId);
            return new ArrayList(EMPTY_INTERVALS);
        }

        AbstractCollection<?> cppIntervals = cruxResponse.getArray("get_intervals");
        if (cppIntervals == null) {
            LogHelper.error(TAG, "getIntervals no intervals");
            return new ArrayList(EMPTY_INTERVALS);
        }

        ArrayList intervals = new ArrayList();
        for (Object stream : cppIntervals) {
            if (stream instanceof Long) {
                intervals.add(new CruxPlanIntervalEditor((long) stream));
            } else {
                LogHelper.error2(TAG, "getIntervals not a long", stream);
            }
        }

        return new ArrayList(intervals);
    }

    /**
     * A zero handle from add_new_interval is reported as null instead of an editor.
     */
    public @Nullable
    CruxPlanIntervalEditor addInterval() {
        long id = add_new_interval(mCppObj);
        if (id == 0) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(id);
        }
    }

    public boolean deleteInterval(int index) {
        return delete_interval(mCppObj, index);
    }

    /**
     * Both indices go straight to native, whose boolean result is returned unchanged.
     */
    public boolean moveInterval(int fromIndex, int toIndex) {
        LogHelper.verbose3(TAG, "moveInterval", fromIndex, toIndex);
        return move_interval(mCppObj, fromIndex, toIndex);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private native long create_cpp_obj(long parentCppObj);

    private native void destroy_cpp_obj(long cppObj);

    private native boolean get_intervals(long cppObj, int requestId);

    private native int get_interval_count(long cppObj);

    private native long get_interval(long cppObj, int intervalIndex);

    private native long add_new_interval(long cppObj);

    private native boolean delete_interval(long cppObj, int intervalIndex);

    private native boolean move_interval(long cppObj, int intervalIndex, int intervalIndex2);

}
