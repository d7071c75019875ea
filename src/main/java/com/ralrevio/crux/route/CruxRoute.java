package com.ralrevio.crux.route;

import com.ralrevio.crux.CruxObject;

/**
 * Java handle to a native route.
 */
public class CruxRoute extends CruxObject {

    private static final String TAG = "CruxRoute";

    /**
     * Wraps a handle such as those from CruxBoltPrefs.getCruxRoutes.
     */
    public CruxRoute(long cObj) {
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

    /**
     * @return the C handle, not mCppObj
     */
    public long getCObj() {
        return get_cobj(mCppObj);
    }

    private native long create_cpp_obj_from_c_obj(long cObj);

    private native void destroy_cpp_obj(long cppObj);

    private native long get_cobj(long cppObj);
}
