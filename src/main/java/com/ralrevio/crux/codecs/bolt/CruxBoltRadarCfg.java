/*
 * Wraps a native radar config holding a set of alert flags. Each getter and setter goes straight
 * to native code with mCppObj; decode loads the flags from a packet, and encode collects the
 * native encoder output from request 0, key "", as bytes. Only the constructor and encode check
 * CRUX_OK: when the library failed to load, the constructor makes no native call and leaves
 * mCppObj at 0, and encode returns null without calling native code. toString returns a fixed
 * string and makes no native call.
 */
package com.ralrevio.crux.codecs.bolt;

import com.ralrevio.crux.CruxObject;

import app.log.LogHelper;

public class CruxBoltRadarCfg extends CruxObject {

    private static final String TAG = "CruxBoltRadarCfg";

    public CruxBoltRadarCfg() {
        // Without the library, no native object is created, so mCppObj keeps its default of 0.
        if (CRUX_OK) {
            long ptr = create_cpp_obj();
            initCppObj(ptr);
        }
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * pkt.length is read first, so a null packet throws NullPointerException.
     */
    public boolean decode(byte[] pkt) {
        return decode(mCppObj, pkt, pkt.length);
    }    

    public byte[] encode() {
        // The encode path is guarded by CRUX_OK; with the library loaded it reads request 0, key
        // "", after the native encode and converts the array with asByteArray.
        if (CRUX_OK) {
            encode(mCppObj);

            CruxResponse cruxResponse = getCruxResponse(0);
            if (cruxResponse == null) {
                LogHelper.error(TAG, "encode no CruxResponse");
                return null;
            }

            CruxResponseArray responseArray = cruxResponse.getArray("");
            if (responseArray == null) {
                LogHelper.error(TAG, "encode no CruxResponseArray");
                return null;
            }

            return responseArray.asByteArray();
        } else {
            return null;
        }
    }   

    /**
     * Getters return the flag as held by the native object, including changes from decode or the
     * setters.
     */
    public boolean isAlertSoundsEnabled() {
        return is_alert_sounds_enabled(mCppObj);
    }

    public boolean isAlertsEnabled() {
        return is_alerts_enabled(mCppObj);
    }

    public boolean isAlertsOnLeftLedsEnabled() {
        return is_alerts_on_left_leds_enabled(mCppObj);
    }

    public boolean isAlertsOnScreenEnabled() {
        return is_alerts_on_screen_enabled(mCppObj);
    }

    public boolean isAlertsOnTopLedsEnabled() {
        return is_alerts_on_top_leds_enabled(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long ptr) {
        destroy_cpp_obj(ptr);
    }

    /**
     * Setters change only native state; call encode afterwards to get bytes that reflect them.
     */
    public void setAlertSoundsEnabled(boolean enabled) {
        set_alert_sounds_enabled(mCppObj, enabled);
    }

    public void setAlertsEnabled(boolean enabled) {
        set_alerts_enabled(mCppObj, enabled);
    }

    public void setAlertsOnLeftLedsEnabled(boolean enabled) {
        set_alerts_on_left_leds_enabled(mCppObj, enabled);
    }

    public void setAlertsOnScreenEnabled(boolean enabled) {
        set_alerts_on_screen_enabled(mCppObj, enabled);
    }

    public void setAlertsOnTopLedsEnabled(boolean enabled) {
        set_alerts_on_top_leds_enabled(mCppObj, enabled);
    }

    /**
     * A fixed string, so no native call is made and none of the flag values appear.
     */
    @Override
    public String toString() {
        return "CruxBoltRadarCfg []";
    }

    //
    // Crux C++
    //
    private native long create_cpp_obj();
    private native boolean decode(long ptr, byte[] pkt, int pkt_len);
    private native void destroy_cpp_obj(long ptr);
    private native void encode(long ptr);
    private native boolean is_alert_sounds_enabled(long ptr);
    private native boolean is_alerts_enabled(long ptr);
    private native boolean is_alerts_on_left_leds_enabled(long ptr);
    private native boolean is_alerts_on_screen_enabled(long ptr);
    private native boolean is_alerts_on_top_leds_enabled(long ptr);
    private native void set_alert_sounds_enabled(long ptr, boolean enabled);
    private native void set_alerts_enabled(long ptr, boolean enabled);
    private native void set_alerts_on_left_leds_enabled(long ptr, boolean enabled);
    private native void set_alerts_on_screen_enabled(long ptr, boolean enabled);
    private native void set_alerts_on_top_leds_enabled(long ptr, boolean enabled);
}
