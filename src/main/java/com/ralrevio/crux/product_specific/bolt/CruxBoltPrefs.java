/*
 * Keeps a native preferences store. load and save move it to and from a folder, and encode and
 * decode move it to and from bytes. The getters and register methods wrap native handles in
 * CruxBoltPoi, CruxRoute and CruxPrefs objects. Each wrapper is built fresh on every call, so
 * nothing is cached here. A zero handle yields null prefs, and a null native array yields an empty
 * list or array.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.route.CruxRoute;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.ArrayList;
import java.util.List;

import app.log.LogHelper;

public class CruxBoltPrefs extends CruxObject {

    private static final String TAG = "CruxBoltPrefs";

    @Override
    public String toString() {
        return TAG + " []";
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        destroy_cpp_obj(cObj);
    }

    public CruxBoltPrefs() {
        super();
        long cppObj = create_cpp_obj();
        initCppObj(cppObj);
    }

    public boolean load(@NonNull String folderPath) {
        return load(mCppObj, folderPath);
    }

    /**
     * Return all previously registered CruxBoltPoi
     */
    @NonNull
    public List<CruxBoltPoi> getCruxBoltPois() {
        List<CruxBoltPoi> pois = new ArrayList<>();
        // A null array is logged and treated as empty. Entries at or below zero are skipped one by
        // one, so the list can be shorter than the native array.
        long[] cppObjs = get_crux_bolt_pois(mCppObj);

        if (cppObjs == null) {
            LogHelper.error(TAG, "getCruxBoltPois no cPois");
            return pois;
        }

        for (long cppObj : cppObjs) {
            if (cppObj <= 0) {
                LogHelper.error(TAG, "getCruxBoltPois no cPoi");
            } else {
                pois.add(new CruxBoltPoi(cppObj));
            }
        }

        return pois;
    }

    /**
     * Return all previously registered CruxRoute
     */
    @NonNull
    public List<CruxRoute> getCruxRoutes() {
        List<CruxRoute> routes = new ArrayList<>();
        // Same rules as getCruxBoltPois: null gives an empty list, and handles at or below zero
        // are dropped.
        long[] cppObjs = get_crux_routes(mCppObj);

        if (cppObjs == null) {
            LogHelper.error(TAG, "getCruxRoutes no cRoutes");
            return routes;
        }

        for (long cppObj : cppObjs) {
            if (cppObj <= 0) {
                LogHelper.error(TAG, "getCruxRoutes no cRoute");
            } else {
                routes.add(new CruxRoute(cppObj));
            }
        }

        return routes;
    }

    /**
     * Add a CruxBoltPoi to the list of CruxBoltPois
     */
    public void registerPoi(@NonNull CruxBoltPoi poi) {
        // The native store receives the handle from getCObj, not the POI's mCppObj.
        long cObj = poi.getCObj();
        register_poi(mCppObj, cObj);
    }

    /**
     * Add a CruxRoute to the list of CruxRoutes
     */
    public void registerRoute(@NonNull CruxRoute route) {
        long cObj = route.getCObj();
        register_poi(mCppObj, cObj);
    }

    /**
     * @return user prefs
     */
    @Nullable
    public CruxPrefs getUserPrefs() {
        long cObj = get_user_prefs(mCppObj);
        // Zero from native code means no prefs object and is returned as null.
        if (cObj == 0)
            return null;

        return new CruxPrefs(cObj);
    }

    /**
     * @return newly registered user prefs
     */
    @Nullable
    public CruxPrefs registerUserPrefs() {
        long cObj = register_user_prefs(mCppObj);
        if (cObj == 0)
            return null;

        return new CruxPrefs(cObj);
    }

    /**
     * @return previously registered subcomponent prefs
     */
    public int[] getProfileIds() {
        // A null array from native code becomes an empty array, so callers can iterate without a
        // null check.
        int[] ids = get_profile_ids(mCppObj);
        if (ids == null)
            ids = new int[0];
        return ids;
    }

    /**
     * @return registered app prefs for a particular subcomponentId
     */
    @Nullable
    public CruxPrefs getAppPrefs(int subcomponentId) {
        // Each call wraps the handle in a new CruxPrefs, so two calls for the same id give two
        // distinct Java objects.
        long cObj = get_app_prefs(mCppObj, subcomponentId);
        if (cObj == 0)
            return null;

        return new CruxPrefs(cObj);
    }

    /**
     * @return newly registered app prefs for a particular subcomponentId
     */
    @Nullable
    public CruxPrefs registerAppPrefs(int subcomponentId) {
        long cObj = register_app_prefs(mCppObj, subcomponentId);
        if (cObj == 0)
            return null;

        return new CruxPrefs(cObj);
    }

    /**
     * @return previously registered sensorId prefs
     */
    public int[] getSensorIds() {
        // Same null-to-empty rule as getProfileIds.
        int[] ids = get_sensor_ids(mCppObj);
        if (ids == null)
            ids = new int[0];
        return ids;
    }

    /**
     * @return registered sensor prefs for a particular sensorId
     */
    @Nullable
    public CruxPrefs getSensorPrefs(int sensorId) {
        long cObj = get_sensor_prefs(mCppObj, sensorId);
        if (cObj == 0)
            return null;

        return new CruxPrefs(cObj);
    }

    /**
     * @return newly registered sensor prefs for a particular sensorId
     */
    @Nullable
    public CruxPrefs registerSensorPrefs(int sensorId) {
        long cObj = register_sensor_prefs(mCppObj, sensorId);
        if (cObj == 0)
            return null;

        return new CruxPrefs(cObj);
    }

    public boolean save(@NonNull String folderPath) {
        return save(mCppObj, folderPath);
    }

    @Nullable
    public byte[] encode() {
        // The native call has to come first, because the bytes are read afterwards from
        // getCruxResponse(1) under the key "encode".
        encode(mCppObj);
        CruxResponse cruxResponse = getCruxResponse(1);

        if (cruxResponse == null) {
            LogHelper.error(TAG, "encode no cruxResponse 0");
            return null;
        }

        CruxResponseArray array = cruxResponse.getArray("encode");

        if (array == null) {
            LogHelper.error(TAG, "encode no array");
            return null;
        } else {
            int size = array.size();
            byte[] bytes = new byte[size];

            // Each Integer keeps only its low 8 bits, so 200 becomes -56, and a null entry leaves
            // that byte at 0.
            for (int i = 0; i < size; i++) {
                Integer x = array.getInteger(i);
                if (x != null) {
                    bytes[i] = x.byteValue();
                }
            }

            return bytes;
        }
    }

    public boolean decode(@NonNull byte[] bytes) {
        // The full array length is passed as the size, and a null array throws
        // NullPointerException here before native code runs.
        return decode(mCppObj, bytes, bytes.length);
    }

    // native methods

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cObj);

    private native long[] get_crux_bolt_pois(long cObj);

    private native long[] get_crux_routes(long cObj);

    private native void register_poi(long cObj, long cBolt);

    private native long get_user_prefs(long cObj);

    private native long register_user_prefs(long cObj);

    private native int[] get_profile_ids(long cObj);

    private native long get_app_prefs(long cObj, int subcomponentId);

    private native long register_app_prefs(long cObj, int subcomponentId);

    private native int[] get_sensor_ids(long cObj);

    private native long get_sensor_prefs(long cObj, int subcomponentId);

    private native long register_sensor_prefs(long cObj, int subcomponentId);

    private native boolean load(long cObj, @NonNull String folderPath);

    private native boolean save(long cObj, @NonNull String folderPath);

    private native boolean encode(long cObj);

    private native boolean decode(long cObj, @NonNull byte[] bytes, int size);
}
