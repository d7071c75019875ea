/*
 * Wraps a native workout-message handle that is passed into the constructor rather than created
 * here. Each getter forwards that handle to a static native reader, and destroying the object
 * releases the handle through crux_free.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

@SuppressWarnings("JniMissingFunction")
public class CruxFitWorkoutMesg extends CruxObject implements ICruxFitWorkoutMesg {

    private static final String TAG = "CruxFitWorkoutMesg";

    public CruxFitWorkoutMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    public Long getCapabilities() {
        // The raw native capabilities value goes through CruxFitValid.uint32z before it is
        // returned, which is why the result is a boxed Long.
        return CruxFitValid.uint32z(get_capabilities(mCppObj));
    }

    @Override
    public int getSportCode() {
        return get_sport(mCppObj);
    }

    @Override
    public String getWktName() {
        return get_workout_name(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    private native static long get_capabilities(long cppObj);

    private native static int get_sport(long cppObj);

    private native static String get_workout_name(long cppObj);

}
