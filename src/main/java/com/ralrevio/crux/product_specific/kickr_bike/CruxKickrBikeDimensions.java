/*
 * Wraps a native dimensions object. The constructor builds a C++ object from a C handle, getCObj
 * reads a C handle back from that object, and onDestroyCppObj passes the C++ pointer to native
 * code to be destroyed.
 */
package com.ralrevio.crux.product_specific.kickr_bike;

import com.ralrevio.crux.CruxObject;

/**
 * Java wrapper over the native dimensions of a bike profile.
 */
public class CruxKickrBikeDimensions extends CruxObject {

    private static final String TAG = "CruxKickrBikeDimensions";

    /**
     * Package-private, so only code in this package can wrap a handle.
     */
    CruxKickrBikeDimensions(long cObj) {
        super();
        initCppObj(create_cpp_obj(cObj));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    long getCObj() {
        return get_c_obj(mCppObj);
    }

    private native long create_cpp_obj(long cObj);

    private native void destroy_cpp_obj(long cppObj);

    private native long get_c_obj(long cppObj);
}
