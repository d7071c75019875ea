package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.crux.CruxObject;

import app.log.LogHelper;

/**
 * Workout data that a bike computer sends, decoded by the native library.
 */
public class CruxBoltWorkoutData extends CruxObject {

    private static final String TAG = "CruxBoltWorkoutData";

    /**
     * Returns null when the native library is not loaded or decoding fails.
     */
    public static CruxBoltWorkoutData decode(byte[] bytes) {
        if (!CRUX_OK) {
            LogHelper.error(TAG, "decode CRUX_NOT_OK");
            return null;
        }
        long cObj = decode(bytes, bytes.length);
        if (cObj == 0) {
            LogHelper.error(TAG, "decode FAILED");
            return null;
        }
        return new CruxBoltWorkoutData(cObj);
    }

    private CruxBoltWorkoutData(long cObj) {
        super();
        initCppObj(create_cpp_obj_from_c_obj(cObj));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        if (CRUX_OK) {
            destroy_cpp_obj(cppObj);
        }
    }

    private static native long decode(byte[] data, int length);

    private native long create_cpp_obj_from_c_obj(long cObj);

    private native void destroy_cpp_obj(long cppObj);
}
