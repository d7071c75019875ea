/*
 * Wraps a native power zone message and exposes its high value through ICruxFitPowerZoneMesg. The
 * constructor takes the given handle, and onDestroyCppObj frees it with crux_free.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitPowerZoneMesg extends CruxObject implements ICruxFitPowerZoneMesg {

    private static final String TAG = "CruxFitPowerZoneMesg";

    public CruxFitPowerZoneMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // ----------------------------------------------------------------------------------------------
    // ICruxFitPowerZoneMesg
    // ----------------------------------------------------------------------------------------------

    @Override
    public Integer getHighValue() {
        // The raw native int is passed through CruxFitValid.uint16 before it is returned as an
        // Integer.
        return CruxFitValid.uint16(get_high_value(mCppObj));
    }

    // ----------------------------------------------------------------------------------------------
    // obj
    // ----------------------------------------------------------------------------------------------

    private static native int get_high_value(long cppObj);
}
