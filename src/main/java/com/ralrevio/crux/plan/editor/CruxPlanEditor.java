/*
 * Wraps a native plan object through the handle the constructor registers, exposing its named
 * action values keyed by CruxPlanActionType, its ordered streams and the exploded result of the
 * plan. Streams and exploded intervals come back as fresh editor objects built from native long
 * handles, with a zero handle read as absent. Graph points are cached in Java: explode clears the
 * list and asks native for them, and putCruxResponseDouble2 appends each point. So
 * getGraphPointCount and getGraphPoint only see data once an explode has succeeded.
 */
package com.ralrevio.crux.plan.editor;

import java.util.ArrayList;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanGraphPoint;
import com.ralrevio.crux.plan.CruxPlanProgressType;

import java.util.AbstractCollection;
import java.util.TimeZone;

import app.time.DateValue;

import app.log.LogHelper;

public class CruxPlanEditor extends CruxObject {

    private static final String TAG = "CruxPlanEditor";

    /**
     * Default handed to the native numeric getter so getActionValueNum(actionType) can map an
     * unchanged default back to null.
     */
    private static final double UNSET_DOUBLE = Double.MAX_VALUE;

    /**
     * One shared empty instance copied on every failure path of getStreams, so callers get a fresh
     * empty result rather than null.
     */
    private static final ArrayList EMPTY_STREAMS = new ArrayList();

    /**
     * Points from the last successful explode; filled only by putCruxResponseDouble2 and cleared
     * at the start of each successful explode.
     */
    private final ArrayList mGraphPoints = new ArrayList();

    /**
     * Creates a new native plan and registers its handle; every later call passes mCppObj back to
     * native code.
     */
    public CruxPlanEditor() {
        initCppObj(create_cpp_obj());
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    public boolean load(String path) {
        return load(mCppObj, path);
    }

    public boolean save(String path) {
        return save(mCppObj, path);
    }

    public @Nullable String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    public boolean setName(String name) {
        return setActionValue(CruxPlanActionType.NAME, name);
    }

    /**
     * Removes anything shaped like an HTML tag, then turns literal backslash escape pairs into
     * real newlines. The \r\n pair is replaced first so it becomes one newline: a\r\nb gives a,
     * newline, b, while replacing \n first would leave a\r plus a newline and then add a second
     * newline for \r.
     */
    public @Nullable String getDescription() {
        String value = getActionValueStr(CruxPlanActionType.DESCRIPTION);
        if (value == null) return null;
        return value
                .replaceAll("<[^>]+>", "")  // strip out HTML
                .replace("\\r\\n", "\n")
                .replace("\\n", "\n")
                .replace("\\r", "\n");
    }

    public boolean setDescription(String desc) {
        return setActionValue(CruxPlanActionType.DESCRIPTION, desc);
    }

    public @Nullable
    String getScheduled() {
        return getActionValueStr(CruxPlanActionType.SCHEDULED);
    }

    public boolean setScheduled(String scheduled) {
        return setActionValue(CruxPlanActionType.SCHEDULED, scheduled);
    }

    /**
     * @return parsed SCHEDULED start time or null
     */
    public @Nullable
    DateValue getScheduledStartTime() {
        String scheduled = getActionValueStr(CruxPlanActionType.SCHEDULED);
        if (scheduled == null) return null;

        // Only the compact yyyyMMdd form is parsed, in the device's default time zone; a null
        // parse result is logged and returned as is.
        DateValue fxDate = DateValue.parse("yyyyMMdd", scheduled, TimeZone.getDefault());
        if (fxDate == null) {
            LogHelper.warn2(TAG, "getScheduledStartTime invalid SCHEDULED", scheduled);
        }
        return fxDate;
    }

    /**
     * NONE is passed as the fallback for the native code.
     */
    public CruxPlanProgressType getProgressType() {
        return CruxPlanProgressType.fromCode(get_progress_type(mCppObj),
                CruxPlanProgressType.NONE);
    }

    public CruxPlanActionType getPrimaryActionType() {
        return CruxPlanActionType.fromCode(get_primary_action_type(mCppObj),
                CruxPlanActionType.NONE);
    }

    /**
     * Returns null when native gave back the UNSET_DOUBLE default unchanged, otherwise the boxed
     * number; a stored 42.0 comes back as 42.0.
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

    /**
     * Empty and null native strings are both reported as null, pairing with setActionValue, which
     * stores null as an empty string.
     */
    public @Nullable
    String getActionValueStr(CruxPlanActionType actionType) {
        String value = get_action_value_str(mCppObj, actionType.getCode());
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Native code always gets a non-null string; null is stored as an empty string, which
     * getActionValueStr reads back as null.
     */
    public boolean setActionValue(CruxPlanActionType e, @Nullable String value) {
        String safeValue = (value != null) ? value : "";
        return set_action_value_str(mCppObj, e.getCode(), safeValue);
    }

    /**
     * A zero handle from native means no stream at that index; any other value is wrapped in a new
     * CruxPlanStreamEditor.
     */
    public @Nullable
    CruxPlanStreamEditor getStream(int streamIndex) {
        long id = get_stream(mCppObj, streamIndex);
        if (id == 0) {
            return null;
        } else {
            return new CruxPlanStreamEditor(id);
        }
    }

    /**
     * A fresh request id ties this call to the response looked up by getCruxResponse, where stream
     * handles are read under the key get_streams. Each failure step logs and returns a new empty
     * list, never null; entries that are not Long are logged and skipped, so the result can be
     * shorter than the native array.
     */
    public @NonNull
    ArrayList getStreams() {
        int requestId = nextRequestId();

        if (!get_streams(mCppObj, requestId)) {
            LogHelper.error(TAG, "getStreams get_streams FAILED");
            return new ArrayList(EMPTY_STREAMS);
        }

        CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            LogHelper.error2(TAG, "getStreams no cruxResponse", requestId);
            return new ArrayList(EMPTY_STREAMS);
        }

        AbstractCollection<?> cppStreams = cruxResponse.getArray("get_streams");
        if (cppStreams == null) {
            LogHelper.error(TAG, "getStreams no streams");
            return new ArrayList(EMPTY_STREAMS);
        }

        ArrayList streams = new ArrayList();
        for (Object stream : cppStreams) {
            if (stream instanceof Long) {
                streams.add(new CruxPlanStreamEditor((long) stream));
            } else {
                LogHelper.error2(TAG, "getStreams not a long", stream);
            }
        }

        return new ArrayList(streams);
    }

    public @Nullable
    CruxPlanStreamEditor addStream() {
        long id = add_stream(mCppObj);
        if (id == 0) {
            return null;
        } else {
            return new CruxPlanStreamEditor(id);
        }
    }

    public boolean deleteSteam(int streamIndex) {
        return delete_stream(mCppObj, streamIndex);
    }

    public boolean moveStream(int fromIndex, int toIndex) {
        LogHelper.verbose3(TAG, "moveStream", fromIndex, toIndex);
        return move_stream(mCppObj, fromIndex, toIndex);
    }

    /**
     * Graph points are cleared and refetched only when the native explode succeeds; on failure the
     * earlier points stay and false is returned.
     */
    public boolean explode() {
        if (!explode(mCppObj)) return false;

        mGraphPoints.clear();
        get_exploded_graph_points(mCppObj);

        return true;
    }

    public int getExplodedIntervalCount() {
        return get_exploded_interval_count(mCppObj);
    }

    public @Nullable
    CruxPlanIntervalEditor getExplodedInterval(int index) {
        long id = get_exploded_interval(mCppObj, index);
        if (id == 0) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(id);
        }
    }

    /**
     * Counts cached points only, so it stays zero until explode has succeeded and points have been
     * delivered.
     */
    public int getGraphPointCount() {
        return mGraphPoints.size();
    }

    /**
     * An index outside the list throws from ArrayList.get; the (0, 0) fallback covers only a null
     * element.
     */
    public @NonNull
    CruxPlanGraphPoint getGraphPoint(int index) {
        CruxPlanGraphPoint res = (CruxPlanGraphPoint) mGraphPoints.get(index);
        if (res == null) {
            LogHelper.error2(TAG, "getGraphPoint no graph point", index);
            return new CruxPlanGraphPoint(0, 0);
        } else {
            return res;
        }
    }

    public double getExplodedDurationSec(boolean planned) {
        return get_exploded_duration_sec(mCppObj, planned);
    }

    public double getExplodedDistanceM(boolean planned) {
        return get_exploded_distance_m(mCppObj, planned);
    }

    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    /**
     * A successful change re-runs explode so the cached graph points are rebuilt for the new
     * scale; explode's own result does not change the returned value.
     */
    public boolean setScalePercent(int scalePercent) {
        boolean ok = set_scale_percent(mCppObj, scalePercent);
        if (ok) explode();
        return ok;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Takes one x, y pair per call. Only request id 0 with the key get_exploded_graph_points
     * appends to mGraphPoints; other ids or keys, a null key included, are logged and dropped, and
     * every path returns 0.
     */
    @Override
    public int putCruxResponseDouble2(int requestId, String key, double x, double y) {
        if (requestId != 0) {
            LogHelper.error2(TAG, "putCruxResponseDouble2 unexpected requestId", requestId);
            return 0;
        }

        if ((key != null) && key.equals("get_exploded_graph_points")) {
            CruxPlanGraphPoint graphPoint = new CruxPlanGraphPoint(x, y);
            mGraphPoints.add(graphPoint);
        } else {
            LogHelper.error2(TAG, "putCruxResponseDouble2 unexpected key", key);
        }
        return 0;
    }

    private native boolean load(long cppObj, String path);

    private native boolean save(long cppObj, String path);

    private native int get_progress_type(long cppObj);

    private native String get_action_value_str(long cppObj, int e);

    private native boolean set_action_value_str(long cppObj, int e, String value);

    private native double get_action_value_num(long cppObj, int e, double value);

    private native boolean set_action_value_num(long cppObj, int e, double value);

    private native boolean get_streams(long cppObj, int requestId);

    private native int get_primary_action_type(long cppObj);

    private native long add_stream(long cppObj);

    private native boolean delete_stream(long cppObj, int streamIndex);

    private native boolean move_stream(long cppObj, int fromIndex, int toIndex);

    private native long get_stream(long cppObj, int streamIndex);

    private native void get_exploded_graph_points(long cppObj);

    private native boolean explode(long cppObj);

    private native long get_exploded_interval(long cppObj, int intervalIndex);

    private native int get_exploded_interval_count(long cppObj);

    private native double get_exploded_duration_sec(long cppObj, boolean planned);

    private native double get_exploded_distance_m(long cppObj, boolean planned);

    private native int get_scale_percent(long cppObj);

    private native boolean set_scale_percent(long cppObj, int scalePercent);

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

}
