/*
 * Holds a point of interest inside a native object. It is either built from type, update time,
 * name, address, token, coordinates and deleted flag, or rebuilt from an existing native handle.
 * Every getter reads the native object through mCppObj, so nothing is cached in Java. getCObj
 * exposes the handle that CruxBoltPrefs passes when registering the point.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltPoi extends CruxObject {

    @Override
    public String toString() {
        return TAG + " [" + getName() + "]";
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        destroy_cpp_obj(cObj);
    }

    public static class CruxBoltPoiType {
        public static final int SAVED_LOCATION = 0x00;
        public static final int PREVIOUS_SEARCH = 0x01;

        @IntDef({SAVED_LOCATION, PREVIOUS_SEARCH})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltPoiTypeEnum {

        }
    }

    private static final String TAG = "CruxBoltPoi";

    public CruxBoltPoi(@CruxBoltPoiType.CruxBoltPoiTypeEnum int type, long updateTimeMs, @NonNull String name,
                       @NonNull String address, @NonNull String token, double latDeg, double lonDeg, boolean deleted) {
        super();
        // Token goes before address here to match the native signature, and latitude and longitude
        // are narrowed to float on the way in.
        long cObj = create_cpp_obj(type, updateTimeMs, name, token, address, (float) latDeg, (float) lonDeg, deleted);
        initCppObj(cObj);
    }

    @CruxBoltPoiType.CruxBoltPoiTypeEnum
    public int getPoiType() {
        return get_poi_type(mCppObj);
    }

    public long getUpdateTimeMs() {
        return get_update_abs_time_ms(mCppObj);
    }

    @NonNull
    public String getName() {
        String val = get_name(mCppObj);
        // A null from native code becomes an empty string, so the NonNull contract holds.
        return val == null ? "" : val;
    }

    @NonNull
    public String getToken() {
        String val = get_token(mCppObj);
        return val == null ? "" : val;
    }

    /**
     * Unlike getName and getToken, a null from native code is returned as is.
     */
    public String getAddress() {
        return get_address(mCppObj);
    }

    public double getLatDeg() {
        return get_lat_deg(mCppObj);
    }

    public double getLonDeg() {
        return get_lon_deg(mCppObj);
    }

    public boolean isDeleted() {
        return is_deleted(mCppObj);
    }

    /**
     * @return cObj
     */
    public long getCObj() {
        // The handle comes from native code and is not mCppObj itself.
        return get_cobj(mCppObj);
    }

    /**
     * Used by CruxBoltPrefs.getCruxBoltPois: native code builds a new object from the given
     * handle, and this instance registers that result through initCppObj.
     */
    public CruxBoltPoi(long cObj) {
        super();
        long cppObj = create_cpp_obj_from_c_obj(cObj);
        initCppObj(cppObj);
    }

    // Native methods
    private native long create_cpp_obj(int type, long updateTimeMs, String name, String token, String address,
                                       float latDeg, float lonDeg, boolean deleted);

    private native void encode(long cObj);

    private native long create_cpp_obj_from_c_obj(long cObj);

    private native void destroy_cpp_obj(long cObj);

    private native int get_poi_type(long cObj);

    private native long get_update_abs_time_ms(long cObj);

    private native String get_name(long cObj);

    private native String get_token(long cObj);

    private native String get_address(long cObj);

    private native boolean is_deleted(long cObj);

    private native double get_lon_deg(long cppObj);

    private native double get_lat_deg(long cppObj);

    private native long get_cobj(long cppObj);
}
