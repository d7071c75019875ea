package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

/**
 * Holds only the native handle of a length message and its release.
 */
public class CruxFitLengthMesg extends CruxObject implements ICruxFitLengthMesg {
    private static final String TAG = CruxFitLengthMesg.class.getSimpleName();

    public CruxFitLengthMesg(long pCppObj) {
        initCppObj(pCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }
}
