/*
 * Wraps a native activity record held by a long handle and exposes its total timer time; the
 * constructor binds the handle and onDestroyCppObj releases it with crux_free.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitActivityMesg extends CruxObject implements ICruxFitActivityMesg {
    private static final String TAG = CruxFitActivityMesg.class.getSimpleName();

    public CruxFitActivityMesg(long pCppObj) {
        initCppObj(pCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * @return Total accumulated moving time in seconds
     */
    @Override
    public Float getTotalTimerTime() {
        // The raw native reading and a scale of 1000 go to CruxFitValid.uint32, and its Float is
        // returned as-is.
        return CruxFitValid.uint32(get_total_timer_time(mCppObj), 1000.0F);
    }

    @Override
    protected void onDestroyCppObj(long crux_base_cpp_obj) {
        crux_free(mCppObj);
    }

    private static native long get_total_timer_time(long obj);
}
