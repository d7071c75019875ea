/*
 * Wraps a native heart rate zone record held by a handle and exposes its high bound through
 * CruxFitValid.uint8 as a boxed Short; crux_free releases the handle on destroy.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitHrZoneMesg extends CruxObject implements ICruxFitHrZoneMesg {
    private static final String TAG = CruxFitHrZoneMesg.class.getSimpleName();

    public CruxFitHrZoneMesg(long pCppObj) {
        initCppObj(pCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * @return High bound for heart rate zone
     */
    @Override
    public Short getHighBpm() {
        return CruxFitValid.uint8(get_high_bpm(mCppObj));
    }

    @Override
    protected void onDestroyCppObj(long crux_base_cpp_obj) {
        crux_free(mCppObj);
    }

    private static native int get_high_bpm(long obj);
}
