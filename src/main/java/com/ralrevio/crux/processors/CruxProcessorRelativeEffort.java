/*
 * Abstract bridge to a native relative-effort calculator. The constructor creates it from a
 * maximum heart rate and a zone flag, and each accepted heart-rate sample feeds its heartbeats to
 * it. The effort value that comes back goes straight to the subclass through onRelativeEffort.
 */
package com.ralrevio.crux.processors;

import com.ralrevio.crux.CruxObject;

import app.log.LogHelper;

public abstract class CruxProcessorRelativeEffort extends CruxObject {

    private static final String TAG = "CruxProcessorRelativeEffort";

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        destroy_cpp_obj(cObj);
    }

    public CruxProcessorRelativeEffort(int maxHR, boolean sportHRZone2) {
        long cObj = create_cpp_obj(maxHR, sportHRZone2);
        initCppObj(cObj);
    }

    public void addHeartrateData(int channel, long timeMs, long deltaMs, double heartbeats) {
        // Only intervals strictly between 0 and 30000 ms count: 1000 passes, while 0 or 30000 is
        // logged and produces no callback.
        if ((deltaMs > 0) && (deltaMs < 30000)) {
            float deltaHeartbeats = (float)heartbeats;
            int relativeEffort = add_heartbeats(mCppObj, deltaMs, deltaHeartbeats);
            onRelativeEffort(channel, timeMs, relativeEffort);
        } else {
            LogHelper.error2(TAG, "addHeartrateData invalid deltaMs", deltaMs);
        }
    }

    protected abstract void onRelativeEffort(int channel, long timeMs, int relativeEffort);

    // Native methods

    private native long create_cpp_obj(int maxHR, boolean sportHRZone2);
    private native void destroy_cpp_obj(long cObj);

    private native int add_heartbeats(long cObj, long ms, float heartbeats);
}
