/*
 * Exposes the sport and sub-sport codes of a native sport message.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitSportMesg extends CruxObject implements ICruxFitSportMesg {

    private static final String TAG = "CruxFitSportMesg";

    protected String TAG() {
        return TAG;
    }

    public CruxFitSportMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public int getSportCode() {
        // Returned raw, without any CruxFitValid filtering, so whatever value the native side
        // holds passes straight through.
        return get_sport(mCppObj);
    }

    @Override
    public int getSubSportCode() {
        return get_sub_sport(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Hands the native message to crux_free when the wrapper is destroyed.
        crux_free(mCppObj);
    }

    @Override
    public String toString() {
        // For sport 2 and sub-sport 0 this gives "CruxFitSportMesg [2-0]".
        return "CruxFitSportMesg [" + getSportCode() + "-" + getSubSportCode() + "]";
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // JNI METHODS
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private static native int get_sport(long sport_mesg);

    private static native int get_sub_sport(long sport_mesg);

}
