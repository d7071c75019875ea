/*
 * Reads one speed zone record from a native message handle: its upper limit, its index and its
 * name.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

/**
 * Speed Zone
 *
 * This contains the high value (m/s), and the name of Speed Zone
 *
 * Number = Speed Zone
 */
class CruxFitSpeedZoneMesg extends CruxObject implements ICruxFitSpeedZoneMesg {

    private static final String TAG = "CruxFitSpeedZoneMesg";

    protected String TAG() {
        return TAG;
    }

    public CruxFitSpeedZoneMesg(long cppObj) {
        initCppObj(cppObj);
    }

    /**
     * High Limit (m/s)
     */
    @Override
    public Float getHighValue() {
        final int value = get_high_value(mCppObj);
        // The raw integer goes through CruxFitValid.uint16 with the arguments 1000 and 0 before
        // being returned as a Float.
        return CruxFitValid.uint16(value, 1000, 0); // m/s
    }

    /**
     * Number = Speed Zone
     */
    @Override
    public Integer getMessageIndex() {
        // Only the CruxFitValid.uint16 check is applied here, so the index stays a whole number.
        return CruxFitValid.uint16(get_message_index(mCppObj));
    }

    @Override
    public String getName() {
        // Returned exactly as the native side gives it, with no mapping of an empty string to
        // null.
        return get_name(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // JNI METHODS
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private static native int get_high_value(long speed_zone_mesg);

    private static native int get_message_index(long speed_zone_mesg);

    private static native String get_name(long speed_zone_mesg);
}
