/*
 * Wraps a native ANT receive record held by a handle and exposes its payload as boxed bytes;
 * crux_free releases the handle on destroy.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitAntRxMesg extends CruxObject implements ICruxFitAntRxMesg {
    private static final String TAG = CruxFitAntRxMesg.class.getSimpleName();

    @Override
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        // Returns null rather than an empty iterable, so callers must check before iterating.
        return null;
    }

    public CruxFitAntRxMesg(long pCppObj) {
        initCppObj(pCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    public Byte[] getData() {
        byte[] data = get_byte_data(mCppObj);
        if (data != null) {
            // Copies each primitive byte into a boxed Byte array of the same length; an empty
            // native array gives an empty result, and a null one makes getData return null.
            final Byte[] tmp = new Byte[data.length];
            for (int count = 0; count < data.length; count++) {
                tmp[count] = data[count];
            }
            return tmp;
        }
        return null;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    private native byte[] get_byte_data(long obj);
}
