package com.ralrevio.crux.track;

import com.ralrevio.crux.CruxObject;

/**
 * Track configuration that the native track reads and writes through the on* callbacks, by group
 * (the sensor id) and key. Subclasses supply the values.
 */
public abstract class CruxTrackCfg extends CruxObject {

    private static final String TAG = "CruxTrackCfg";

    protected CruxTrackCfg() {
        // Without the native library there is no native object, and getCObj returns 0.
        if (CRUX_OK) {
            initCppObj(create_cpp_obj());
        }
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

    /**
     * The native C handle that the native importers and sensors are built with.
     */
    public long getCObj() {
        return CRUX_OK ? get_c_obj(mCppObj) : 0;
    }

    protected abstract String onGetValueStr(int group, int key);

    protected abstract long onGetValuePtr(int group, int key);

    public abstract float onGetValueNum(int group, int key);

    protected abstract void onSetValueStr(int group, int key, String str);

    protected abstract void onSetValueNum(int group, int key, float value);

    protected abstract boolean onSetValuePtr(int group, int key, long nativeObjectPointer);

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native long get_c_obj(long cppObj);
}
