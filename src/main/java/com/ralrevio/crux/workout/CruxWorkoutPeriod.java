package com.ralrevio.crux.workout;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

/**
 * One period (workout, session, lap or length) of a native workout.
 */
public class CruxWorkoutPeriod extends CruxObject {

    private static final String TAG = "CruxWorkoutPeriod";

    /**
     * A period owned by its workout is freed with the workout, so it is freed here only when
     * isOwner is true.
     */
    private final boolean mIsOwner;

    public CruxWorkoutPeriod(long cppObj, boolean isOwner) {
        mIsOwner = isOwner;
        initCppObj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        if (mIsOwner) {
            crux_free(cppObj);
        }
    }

    /**
     * @return the value of the data type over this period, or null if the period has none
     */
    public Float getValue(CruxDataType dataType, CruxAvgType avgType) {
        final double value = get_value(mCppObj, dataType.getCode(), avgType.getCode(), Double.NaN);
        return Double.isNaN(value) ? null : (float) value;
    }

    private static native double get_value(long cppObj, int dataType, int avgType, double defVal);
}
