package com.ralrevio.crux.utility;

import com.ralrevio.crux.CruxObject;

/**
 * Java handle to a native set of prefs, such as the user, app or sensor prefs of CruxBoltPrefs.
 */
public class CruxPrefs extends CruxObject {

    private static final String TAG = "CruxPrefs";

    public CruxPrefs(long cObj) {
        super();
        initCppObj(create_cpp_obj_from_c_obj(cObj));
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    private native long create_cpp_obj_from_c_obj(long cObj);

    private native void destroy_cpp_obj(long cppObj);
}
