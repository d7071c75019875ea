/*
 * Wraps a native plan engine, reached through the handle in mCppObj, and keeps a Java-side cache
 * of plan files so callers can list, look up and select workout plans. Plan discovery asks the
 * native side for plan paths by request id and reads the answer back as a response. It then turns
 * each path into a CruxPlan, keyed by provider folder and file name, and stores it in two maps
 * guarded by one lock. Selection needs that cache: a cache miss triggers a full re-sync before the
 * native select call. Live values such as action values, interval progress and scale percent are
 * read straight from the native object. Plan events and action value changes come back through
 * putCruxResponseValue and are routed to overridable hooks.
 */
package com.ralrevio.crux.plan;

import java.util.ArrayList;
import android.util.Pair;
import app.util.HexUtils;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.TimedAsyncTask;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.track.CruxDataType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import app.time.DateValue;
import app.time.TimeUtils;

import app.log.LogHelper;

import app.log2.ThreadChecker;

public class CruxPlanManager extends CruxObject {
    private static final String TAG = "CruxPlanManager";

    /**
     * Sentinel passed to native getters as the fallback value, so the nullable wrappers can return
     * null when it comes back unchanged; a real value equal to Double.MAX_VALUE would also read as
     * null.
     */
    private static final double UNSETD = Double.MAX_VALUE;

    /**
     * Holds both plan caches; every read and write synchronizes on the single instance ML. In this
     * class both maps are cleared and refilled together only in syncFromFsSync, so they always
     * hold the same plans.
     */
    private static class MustLock {
        final Map<File, CruxPlan> plansByFile = new HashMap<>();
        final Map<CruxPlanId, CruxPlan> plansById = new HashMap<>();
    }

    public interface CruxPlanManagerSyncFromFsCallback {
        void onComplete();
    }

    private final MustLock ML = new MustLock();

    public interface CruxPlanManagerSelectPlanCallback {
        void onComplete(@NonNull CruxPlanManagerSelectPlanResult result);
    }

    /**
     * Outcome of a plan selection; each constant carries a stable integer code, so a result can be
     * passed as an int and restored with fromCode.
     */
    public enum CruxPlanManagerSelectPlanResult {
        SUCCESS(0),
        FAILED(1),
        PLAN_NOT_FOUND(2);

        public static final CruxPlanManagerSelectPlanResult[] VALUES
                = CruxPlanManagerSelectPlanResult.values();

        private final int code;

        CruxPlanManagerSelectPlanResult(int code) {
            this.code = code;
        }

        /**
         * Same lookup as fromCode(int) but returns the given default instead of null when no
         * constant has the code.
         */
        public static CruxPlanManagerSelectPlanResult fromCode(int code, CruxPlanManagerSelectPlanResult or) {
            CruxPlanManagerSelectPlanResult result = fromCode(code);
            return result != null ? result : or;
        }

        /**
         * Linear scan over the cached values array; returns null for an unknown code such as 7.
         */
        public static CruxPlanManagerSelectPlanResult fromCode(int code) {
            for (CruxPlanManagerSelectPlanResult v : VALUES) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * The native object is only created when CRUX_OK is set.
     */
    public CruxPlanManager() {
        if (CRUX_OK) {
            long ptr = create_cpp_obj();
            initCppObj(ptr);
        }
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * Called when a CruxPlanEvent is received.
     *
     * @param eventType the CruxPlanEvent code.
     * @param eventVal  the CruxPlanEvent value.
     */
    protected void onCruxPlanEvent(@NonNull CruxPlanEventType eventType, int eventVal) {

    }

    /**
     * Called when the plans action value num changes.
     *
     * @param actionType the CruxPlanActionType.
     * @param val        the new value.
     */
    protected void onActionValue(@NonNull CruxPlanActionType actionType, double val) {

    }

    /**
     * Called when the plans action value str changes.
     *
     * @param actionType the CruxPlanActionType.
     * @param val        the new value.
     */
    protected void onActionValue(@NonNull CruxPlanActionType actionType, @NonNull String val) {

    }

    @Override
    protected void onDestroyCppObj(long ptr) {
        destroy_cpp_obj(ptr);
    }

    @Override
    protected int putCruxResponseValue(int requestId, @NonNull String key, @NonNull Object value) {
        LogHelper.verbose4(TAG, "<< putCruxResponseValue", requestId, key, value);

        switch (requestId) {
            // The value is expected to be a Pair whose two elements are both Double; each is
            // truncated with intValue, so an event code of 3.0 selects the CruxPlanEventType with
            // code 3. An unknown event code is logged and dropped.
            case -3:
                // Plan event: pair of (event code, event value)
                if (value instanceof Pair) {
                    Pair eventData = (Pair) value;
                    CruxPlanEventType eventType = CruxPlanEventType.fromCode(((Double) eventData.first).intValue());

                    if (eventType != null) {
                        onCruxPlanEvent(eventType, ((Double) eventData.second).intValue());
                    } else {
                        LogHelper.error3(TAG, "putCruxResponseValue invalid CruxPlanEventType", key, value);
                    }
                } else {
                    LogHelper.error3(TAG, "putCruxResponseValue unexpected type", key, value);
                }
                return 0;

            // The key names the action type as a code string and the value is its new number; a
            // null key, a non-Double value or an unrecognised key is logged and no hook is called.
            case -2:
                // Numeric action value update
                if (key != null && value instanceof Double) {
                    CruxPlanActionType actionType = CruxPlanActionType.fromCodeStr(key);

                    if (actionType != null) {
                        Double eventVal = (Double) value;
                        onActionValue(actionType, eventVal);
                    } else {
                        LogHelper.error2(TAG, "putCruxResponseValue invalid actionType", key);
                    }

                } else {
                    LogHelper.error3(TAG, "putCruxResponseValue unexpected type", key, value);
                }
                return 0;

            // Same routing as the numeric case, but for String values, which go to the String
            // overload of onActionValue.
            case -1:
                // String action value update
                if (key != null && value instanceof String) {
                    CruxPlanActionType actionType = CruxPlanActionType.fromCodeStr(key);

                    if (actionType != null) {
                        String eventVal = (String) value;
                        onActionValue(actionType, eventVal);
                    } else {
                        LogHelper.error2(TAG, "putCruxResponseValue invalid actionType", key);
                    }

                } else {
                    LogHelper.error3(TAG, "putCruxResponseValue unexpected key/val", key, value);
                }
                return 0;

            default:
                super.putCruxResponseValue(requestId, key, value);
                return 0;
        }
    }

    public boolean isLive() {
        return is_live(mCppObj);
    }

    /**
     * The -1 fallback is not a valid progress type code, so an unset value maps to NONE through
     * fromCode's default.
     */
    @NonNull
    public CruxPlanProgressType getCruxPlanProgressType() {
        int v = (int) getActionValueNum(CruxPlanActionType.PROGRESS_TYPE, -1);
        return CruxPlanProgressType.fromCode(v, CruxPlanProgressType.NONE);
    }

    /**
     * Returns null when the native side has no value and hands back the UNSETD fallback.
     */
    @Nullable
    public Double getValue(@NonNull CruxDataType dataType) {
        double v = getValue(dataType, UNSETD);
        return v != UNSETD ? v : null;
    }

    public double getValue(@NonNull CruxDataType dataType, double v) {
        return get_value(mCppObj, dataType.getCode(), v);
    }

    public void setValue(@NonNull CruxTriggerType triggerType, double value) {
        set_value(mCppObj, triggerType.getCode(), value);
    }

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType actionType) {
        double v = get_action_value_num(mCppObj, actionType.getCode(), UNSETD);
        return v != UNSETD ? v : null;
    }

    public double getActionValueNum(@NonNull CruxPlanActionType actionType, double orVal) {
        return get_action_value_num(mCppObj, actionType.getCode(), orVal);
    }

    @Nullable
    public Double getActionValueMidPoint(@NonNull CruxPlanActionType actionType) {
        double v = get_action_value_num_mid(mCppObj, actionType.getCode(), UNSETD);
        return v != UNSETD ? v : null;
    }

    public double getActionValueMidPoint(@NonNull CruxPlanActionType actionType, double orVal) {
        return get_action_value_num_mid(mCppObj, actionType.getCode(), orVal);
    }

    /**
     * An empty native string counts as unset, so callers only ever get null or non-empty text.
     */
    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType actionType) {
        String v = get_action_value_str(mCppObj, actionType.getCode());
        return v != null && !v.isEmpty() ? v : null;
    }

    @Nullable
    public CruxPlanActionType getPrimaryActionType() {
        CruxPlan plan = getSelectedPlan();
        return plan != null ? plan.getPrimaryActionType() : null;
    }

    /**
     * Uses the midpoint of the primary action's value; null when no plan is selected or the
     * selected plan has no primary action type.
     */
    @Nullable
    public Double getPrimaryActionValue() {
        CruxPlanActionType actionType = getPrimaryActionType();
        if (actionType == null) {
            return null;
        }
        return getActionValueMidPoint(actionType);
    }

    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    /**
     * Reads the scale from the cached plan, not the native engine; returns -1 when the id is not
     * in the cache.
     */
    public int getScalePercent(@NonNull CruxPlanId cruxPlanId) {
        CruxPlan cruxPlan = getPlan(cruxPlanId);
        return cruxPlan != null ? cruxPlan.getScalePercent() : -1;
    }

    public boolean setScalePercent(int scalePercent) {
        return set_scale_percent(mCppObj, scalePercent);
    }

    /**
     * Updates the cached plan first and then, only if that plan is the one currently selected,
     * pushes the same percent to the native engine so the running plan matches the cache.
     */
    public void setScalePercent(@NonNull CruxPlanId cruxPlanId, int scalePercent) {
        CruxPlan cruxPlan = getPlan(cruxPlanId);

        if (cruxPlan == null) {
            LogHelper.error3(TAG, "setScalePercent no plan", cruxPlanId, scalePercent);
            return;
        }

        LogHelper.debug3(TAG, "setScalePercent", cruxPlanId, scalePercent);
        cruxPlan.setScalePercent(scalePercent);

        CruxPlan selectedPlan = getSelectedPlan();
        if (selectedPlan != null && selectedPlan.getCruxPlanId().equals(cruxPlanId)) {
            LogHelper.debug4(TAG, "setScalePercent", cruxPlanId, scalePercent, "setting in current plan");
            setScalePercent(scalePercent);
        }
    }

    /**
     * The native value is a double; toInt rounds it, and the -1 fallback stays -1 when no plan
     * value exists.
     */
    public int getIntervalIndex() {
        double actionVal = getActionValueNum(CruxPlanActionType.INTERVAL_INDEX, -1);
        return toInt(actionVal);
    }

    public int getIntervalCount() {
        double actionVal = getActionValueNum(CruxPlanActionType.INTERVAL_COUNT, -1);
        return toInt(actionVal);
    }

    /**
     * Counts intervals in the selected cached plan's exploded list, and gives 0 when nothing is
     * selected.
     */
    public int getExplodedIntervalCount() {
        CruxPlan plan = getSelectedPlan();
        return plan != null ? plan.getExplodedIntervalCount() : 0;
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int index) {
        CruxPlan plan = getSelectedPlan();
        return plan != null ? plan.getExplodedInterval(index) : null;
    }

    /**
     * Any negative native result is normalised to exactly -1.
     */
    public double getIntervalDistanceRemainingM() { // -1 if N/A
        double intervalDistanceRemainingM = get_interval_distance_remaining_m(mCppObj);
        return intervalDistanceRemainingM < 0 ? -1 : intervalDistanceRemainingM;
    }

    /**
     * Converts seconds to milliseconds and truncates, so 12.5 s becomes 12500 ms; any negative
     * native value becomes -1.
     */
    public long getIntervalDurationRemainingMs() { // return -1 if N/A
        double intervalDurationRemainingSec = get_interval_duration_remaining_sec(mCppObj);
        return intervalDurationRemainingSec < 0 ? -1 : (long) (intervalDurationRemainingSec * 1000);
    }

    public boolean isSelected(@NonNull CruxPlanId cruxPlanId) {
        CruxPlan selectedPlan = getSelectedPlan();
        return selectedPlan != null && selectedPlan.getCruxPlanId().equals(cruxPlanId);
    }

    public double getProgressSec() {
        return get_progress_sec(mCppObj);
    }

    public void skipToProgressSec(int sec) {
        LogHelper.debug2(TAG, "skipToProgressSec", sec);
        skip_to_progress_sec(mCppObj, sec);
    }

    public void addDeltaWork(long utcMs, double deltaWork) {
        add_delta_work(mCppObj, utcMs, deltaWork);
    }

    @SuppressLint("StaticFieldLeak")
    public void syncFromFsAsync(@NonNull final CruxPlanManagerSyncFromFsCallback callback) {
        new TimedAsyncTask<Void, Void, Void>(TAG, "syncFromFsAsync") {
            @Nullable
            @Override
            protected Void onBackground(@NonNull Void... voids) {
                syncFromFsSync();
                return null;
            }

            @Override
            protected void onComplete(@Nullable Void nothing, boolean hadError) {
                callback.onComplete();
            }
        }.start();
    }

    /**
     * The native side reports the selected plan by path; it is matched against plansByFile through
     * File equality, so the path must match the form used when the cache was built. Returns null
     * when nothing is selected or the cache has not been synced with that plan.
     */
    @Nullable
    public CruxPlan getSelectedPlan() {
        String selected = get_selected(mCppObj);
        if (selected == null) {
            return null;
        }

        File file = new File(selected);

        synchronized (ML) {
            CruxPlan plan = ML.plansByFile.get(file);

            if (plan == null) {
                LogHelper.error2(TAG, "getSelectedPlan selected doesn't exist in cache", selected);
                return null;
            }

            return plan;
        }
    }

    @NonNull
    public ArrayList getPlans() {
        synchronized (ML) {
            return new ArrayList(ML.plansByFile.values());
        }
    }

    @NonNull
    public ArrayList getPlans(long startUtcMs, long endUtcMs) {
        if (startUtcMs == -1 && endUtcMs == -1) {
            return getPlans();
        }
        synchronized (ML) {
            ArrayList ret = new ArrayList();
            for (CruxPlan plan : ML.plansByFile.values()) {
                DateValue scheduledStartTime = plan.getScheduledStartTime();
                if (scheduledStartTime != null) {
                    long scheduledUtcMs = scheduledStartTime.getUtcMs();
                    boolean afterStart = startUtcMs < 0 || scheduledUtcMs >= startUtcMs;
                    boolean beforeEnd = endUtcMs < 0 || scheduledUtcMs < endUtcMs;

                    if (afterStart && beforeEnd) {
                        ret.add(plan);
                    }
                }
            }
            return ret;
        }
    }

    @Nullable
    public CruxPlan getPlan(@NonNull File file) {
        synchronized (ML) {
            return ML.plansByFile.get(file);
        }
    }

    @Nullable
    public CruxPlan getPlan(@NonNull CruxPlanId cruxPlanId) {
        synchronized (ML) {
            return ML.plansById.get(cruxPlanId);
        }
    }

    public boolean deselectPlan() {
        return deselect_plan(mCppObj);
    }

    @SuppressLint("StaticFieldLeak")
    public void selectPlanAsync(final @NonNull CruxPlanId cruxPlanId,
                                final int scale,
                                @NonNull final CruxPlanManagerSelectPlanCallback callback) {
        new TimedAsyncTask<Void, Void, CruxPlanManagerSelectPlanResult>(TAG, "selectPlanAsync") {

            @Nullable
            @Override
            protected CruxPlanManagerSelectPlanResult onBackground(@NonNull Void... voids) {
                return selectPlanSync(cruxPlanId, scale);
            }

            @Override
            protected void onComplete(@Nullable CruxPlanManagerSelectPlanResult result, boolean hadError) {
                callback.onComplete(result);
            }
        }.start();
    }

    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    public CruxPlanManagerSelectPlanResult selectPlanSync(@NonNull CruxPlanId cruxPlanId,
                                                          int scalePercent) {
        ThreadChecker.assertNotOnMainThread();

        // A cache miss triggers one full re-sync; if the plan is still missing afterwards,
        // PLAN_NOT_FOUND is returned.
        if (getPlan(cruxPlanId) == null) {
            LogHelper.warn(TAG, "selectPlanSync no cached plan, syncing");
            syncFromFsSync();
        }

        CruxPlan plan = getPlan(cruxPlanId);
        if (plan == null) {
            LogHelper.error(TAG, "selectPlanSync still no cached plan");
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        // The cached plan can outlive its file, so the path is checked on disk before the native
        // select; a missing file also returns PLAN_NOT_FOUND.
        File file = new File(plan.getPath());
        if (!file.isFile()) {
            LogHelper.error2(TAG, "selectPlanSync file not found", plan);
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        LogHelper.debug3(TAG, "selectPlanSync", plan, scalePercent);
        if (select_plan(mCppObj, plan.getPath())) {
            // The scale is sent only when it differs from 100, and the return value of
            // set_scale_percent is ignored, so SUCCESS reflects only the select call.
            if (scalePercent != 100) {
                set_scale_percent(mCppObj, scalePercent);
            }
            return CruxPlanManagerSelectPlanResult.SUCCESS;
        } else {
            return CruxPlanManagerSelectPlanResult.FAILED;
        }
    }

    /**
     * Registers a folder of plans with the native plan manager.
     *
     * @param folder the new folder.
     */
    public void registerFolder(@NonNull File folder) {
        if (!folder.isDirectory()) {
            LogHelper.error2(TAG, "registerFolder not a folder", folder);
            return;
        }
        String path = folder.getPath();
        register_folder(mCppObj, path);
    }

    /**
     * Passes the FTP value straight to the native engine.
     */
    public void setFtp(int ftp) {
        set_ftp(mCppObj, ftp);
    }

    /**
     * Active state is sent as a trigger value of 1 or 0.
     */
    public void setActive(boolean active) {
        LogHelper.debug2(TAG, "setActive", active);
        setValue(CruxTriggerType.ACTIVE, active ? 1 : 0);
    }

    @NonNull
    public ArrayList queryPlanPathsSync(long startUtcMs, long endUtcMs) {
        ThreadChecker.assertNotOnMainThread();

        final int requestId = nextRequestId();

        int startDay = toScheduledDay(startUtcMs);
        int endDay = toScheduledDay(endUtcMs);
        query_plans(mCppObj, requestId, startDay, endDay);

        CruxResponse rsp = getCruxResponse(requestId);
        if (rsp == null) {
            LogHelper.error2(TAG, "queryPlanPathsSync no cruxResponse at", requestId);
            return new ArrayList();
        }

        Integer planCount = rsp.getInteger("planCount");
        if (planCount == null) {
            LogHelper.error(TAG, "queryPlanPathsSync no planCount in rsp");
            return new ArrayList();
        }

        LogHelper.info2(TAG, "queryPlanPathsSync planCount=", planCount);

        if (planCount == 0) {
            return new ArrayList();
        }

        CruxResponseArray planPaths = rsp.getArray("planPaths");
        if (planPaths == null) {
            LogHelper.error(TAG, "queryPlanPathsSync no planPaths in rsp");
            return new ArrayList();
        }

        ArrayList ret = new ArrayList();

        for (int ii = 0, iiSz = planPaths.size(); ii < iiSz; ++ii) {
            String planPath = planPaths.getString(ii);
            if (planPath != null) {
                ret.add(planPath);
            }
        }

        return ret;
    }

    @NonNull
    public ArrayList queryPlansSync(long startUtcMs, long endUtcMs) {
        ThreadChecker.assertNotOnMainThread();
        ArrayList planPaths = queryPlanPathsSync(startUtcMs, endUtcMs);
        return createCruxPlans(planPaths);
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean syncFromFsSync() {
        ThreadChecker.assertNotOnMainThread();

        long startMs = TimeUtils.nowMs();

        LogHelper.info(TAG, "syncFromFsSync");

        synchronized (ML) {
            ML.plansByFile.clear();
            ML.plansById.clear();

            // -1 for both bounds turns into day 0 for each, so the native query receives no date
            // bounds.
            ArrayList cruxPlans = queryPlansSync(-1, -1);
            for (CruxPlan plan : (Iterable<CruxPlan>) cruxPlans) {
                ML.plansByFile.put(plan.getFile(), plan);
                ML.plansById.put(plan.getCruxPlanId(), plan);
                // Each plan is loaded after it has been put in both maps, still under the lock.
                plan.load();
            }
        }

        LogHelper.verbose3(TAG, "syncFromFsSync took", TimeUtils.msSince(startMs), "ms");

        return true;
    }

    @NonNull
    private static ArrayList createCruxPlans(@NonNull ArrayList planPaths) {
        ArrayList ret = new ArrayList();
        for (String planPath : (Iterable<String>) planPaths) {
            File file = new File(planPath);

            if (!file.isFile()) {
                LogHelper.error2(TAG, "createCruxPlans no a file", file);
                continue;
            }

            File parent = file.getParentFile();
            if (parent == null) {
                LogHelper.error2(TAG, "createCruxPlans no parent", file);
                continue;
            }

            Integer hex = HexUtils.parseInteger(parent.getName());
            if (hex == null) {
                LogHelper.error2(TAG, "createCruxPlans invalid parentName", file);
                continue;
            }

            CruxPlanProviderType providerType = CruxPlanProviderType.fromCode(hex);
            if (providerType == null) {
                LogHelper.error2(TAG, "createCruxPlans unrecognized parentName", file);
                continue;
            }

            // replaceAll takes a regex, so the dot matches any character, and the $ anchor only
            // strips the suffix at the very end of the name.
            String slug = file.getName().replaceAll(".plan$", "");

            CruxPlanId cruxPlanId = new CruxPlanId(providerType, slug);
            CruxPlan cruxPlan = new CruxPlan(cruxPlanId, file);

            ret.add(cruxPlan);
        }
        return ret;
    }

    /**
     * @param time UTC timestamp in Millis
     * @return the local day as a yyyyMMdd number, 0 if unset or invalid
     */
    private static int toScheduledDay(long time) {
        if (time < 0) {
            return 0;

        } else {
            TimeZone timeZone = TimeZone.getDefault();
            String yyyyMMdd = DateValue.fromUtcMs(time).format("yyyyMMdd", timeZone);

            // A value that HexUtils.parseInteger cannot read is logged and treated as unset,
            // giving 0.
            Integer day = HexUtils.parseInteger(yyyyMMdd);
            if (day == null) {
                LogHelper.error2(TAG, "toScheduledDay FAILED", yyyyMMdd);
                return 0;
            }

            return day;
        }
    }

    /**
     * Math.round rounds half up before the int cast, so 2.5 becomes 3 and -1.0 stays -1.
     */
    private static int toInt(double dbl) {
        return (int) Math.round(dbl);
    }

    /**
     * Every native method except create_cpp_obj takes the handle created here as its first
     * argument, passed as mCppObj by the wrappers above.
     */
    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long ptr);

    private native void register_folder(long ptr, @NonNull String folder);

    private native void set_ftp(long ptr, int ftp);

    private native boolean is_live(long ptr);

    private native boolean set_scale_percent(long ptr, int scalePercent);

    private native int get_scale_percent(long ptr);

    private native double get_value(long ptr, int dataTypeCode, double orVal);

    private native void set_value(long ptr, int triggerTypeCode, double eventVal);

    private native double get_action_value_num(long ptr, int actoinTypeCode, double orVal);

    private native double get_action_value_num_mid(long ptr, int actoinTypeCode, double orVal);

    private native String get_action_value_str(long ptr, int actoinTypeCode);

    private native String get_selected(long ptr);

    private native boolean select_plan(long ptr, @NonNull String path);

    private native boolean deselect_plan(long ptr);

    private native void query_plans(long ptr, int requestId, int startDay, int endDay);

    private native double get_progress_sec(long ptr);

    private native boolean skip_to_progress_sec(long ptr, int sec);

    private native void add_delta_work(long ptr, long utcMs, double deltaWork);

    private native double get_interval_distance_remaining_m(long ptr);

    private native double get_interval_duration_remaining_sec(long ptr);
}
