/*
 * Wraps a native course point record held by a handle. Distance and position go through
 * CruxFitValid helpers into boxed results, while the type code and name come straight from native.
 * crux_free releases the handle on destroy.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitCoursePointMesg extends CruxObject
        implements ICruxFitCoursePointMesg {

    private static final String TAG = CruxFitCoursePointMesg.class.getSimpleName();

    public CruxFitCoursePointMesg(long pCppObj) {
        initCppObj(pCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * @return CoursePoint type {@link CoursePointCode}
     */
    @Override
    public int getCoursePointTypeCode() {
        return get_type_code(mCppObj);
    }

    /**
     * @return Distance from start of course in meters
     */
    @Override
    public Float getDistance() {
        // The raw distance arrives as a long and goes to uint32 with a scale of 100 to give the
        // Float value in meters.
        return CruxFitValid.uint32(get_distance(mCppObj), 100.0f);
    }

    /**
     * @return CoursePoint Name
     */
    @Override
    public String getName() {
        return get_name(mCppObj);
    }

    /**
     * @return CoursePoint latitude
     */
    @Override
    public Integer getPositionLat() {
        // Latitude and longitude both go through sint32 and are returned as Integer values with no
        // scale, unlike distance.
        return CruxFitValid.sint32(get_position_lat(mCppObj));
    }

    /**
     * @return CoursePoint longitude
     */
    @Override
    public Integer getPositionLong() {
        return CruxFitValid.sint32(get_position_long(mCppObj));
    }

    @Override
    public String toString() {
        // getName makes a native call each time, so printing this object reads through the native
        // handle.
        return "CruxFitCoursePointMesg [" + getName() + "]";
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    private static native int get_type_code(long obj);

    private static native long get_distance(long obj);

    private static native String get_name(long obj);

    private static native int get_position_lat(long obj);

    private static native int get_position_long(long obj);
}
