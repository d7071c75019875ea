/*
 * Holds a native file id record by its handle and adds no accessors; it only binds the handle in
 * the constructor and frees it with crux_free on destroy.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitFileIdMesg extends CruxObject implements ICruxFitFileIdMesg {
    private static final String TAG = CruxFitFileIdMesg.class.getSimpleName();

    public CruxFitFileIdMesg(long pCppObj) {
        initCppObj(pCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long crux_base_cpp_obj) {
        crux_free(mCppObj);
    }

}
