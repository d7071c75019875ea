/*
 * Holds a native ruler object built from one latitude and released through the CruxObject destroy
 * hook; the class exposes only construction and teardown.
 */
package com.ralrevio.crux.location;

import com.ralrevio.crux.CruxObject;

public class CruxCheapRuler extends CruxObject {

    private static final String TAG = "CruxCheapRuler";

    public CruxCheapRuler(double lat) {
        initCppObj(create_cpp_obj(lat));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private native long create_cpp_obj(double lat);

    private native void destroy_cpp_obj(long cppObj);

}
