/*
 * Wraps a native course record held by a handle and returns its name and sport code straight from
 * native calls, with no CruxFitValid step; crux_free releases the handle on destroy.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitCourseMesg extends CruxObject
        implements ICruxFitCourseMesg {
    private static final String TAG = CruxFitCourseMesg.class.getSimpleName();

    public CruxFitCourseMesg(long pCppObj) {
        initCppObj(pCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * @return Course name
     */
    @Override
    public String getName() {
        return get_name(
                mCppObj);
    }

    /**
     * @return {@link SportCode}
     */
    @Override
    public int getSportCode() {
        // Returns the native int unchanged, so it never returns null, and any code value reaches
        // the caller as read.
        return get_sport_code(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long crux_base_cpp_obj) {
        crux_free(mCppObj);
    }

    private static native String get_name(long obj);

    private static native int get_sport_code(long obj);
}
