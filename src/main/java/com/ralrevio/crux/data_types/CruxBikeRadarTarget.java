/*
 * Wraps one native radar target and reads its threat level, side, range in metres and relative
 * speed through native getters on the CruxObject handle. Nested classes hold the int codes for
 * threat level and side, with 255 meaning unknown in each. resolveThreatLevel reduces a list of
 * targets to a single level, and a shared Counter is incremented for every instance created.
 */
package com.ralrevio.crux.data_types;

import java.util.ArrayList;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.Counter;

public class CruxBikeRadarTarget extends CruxObject {
    private static final String TAG = "CruxBikeRadarTarget";

    @Override
    protected String TAG() {
        return TAG;
    }

    public static final float MAX_RANGE_M = 196.875f;

    /**
     * Shared by all instances, built with the tag and 50, and incremented once per constructor
     * call.
     */
    private static Counter sLogCounter = new Counter(TAG, 50);

    public static class CruxBikeRadarTargetThreatLevel {

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBikeRadarTargetThreatLevelEnum {
        }

        public static final int NO_THREAT = 0;
        public static final int VEHICLE_APPROACH = 1;
        public static final int VEHICLE_FAST_APPROACH = 2;

        public static final int UNKNOWN = 255;
    }

    public static class CruxBikeRadarTargetThreatSide {

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxRadarTargetThreatSideEnum {
        }

        public static final int BEHIND = 0;
        public static final int RIGHT = 1;
        public static final int LEFT = 2;

        public static final int UNKNOWN = 255;
    }

    /**
     * An empty list gives NO_THREAT; otherwise the first non-UNKNOWN level seeds the maximum and
     * later UNKNOWN entries are ignored, so levels [UNKNOWN, 1, 2] give 2, [1, UNKNOWN] gives 1,
     * and an all-UNKNOWN list gives UNKNOWN.
     */
    public static int resolveThreatLevel(ArrayList<CruxBikeRadarTarget> targets) {

        if (targets.isEmpty())
            return CruxBikeRadarTargetThreatLevel.NO_THREAT;

        int highest = CruxBikeRadarTargetThreatLevel.UNKNOWN;

        for (CruxBikeRadarTarget target : targets) {
            int threatLevel = target.getThreatLevel();
            // While highest is still UNKNOWN any level replaces it, because 255 would otherwise
            // win every comparison below and hide real levels.
            if (highest == CruxBikeRadarTargetThreatLevel.UNKNOWN) {
                highest = threatLevel;
            } else if (threatLevel != CruxBikeRadarTargetThreatLevel.UNKNOWN) {
                if (threatLevel > highest) {
                    highest = threatLevel;
                }
            }
        }

        return highest;
    }

    /**
     * Every getter reads mCppObj, so they all rely on the handle that initCppObj stores here from
     * the native object built around cObj.
     */
    public CruxBikeRadarTarget(long cObj) {
        super();
        sLogCounter.increment();
        initCppObj(create_cpp_obj(cObj));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    public String toString() {
        return "CruxBikeRadarTarget [threatLevel=" + getThreatLevel() + " side=" + getSide() + " rangeM=" + getRangeM()
                + " relSpeedMps=" + getRelSpeedMps() + "]";
    }

    public int getThreatLevel() {
        return get_threat_level(mCppObj);
    }

    public int getSide() {
        return get_side(mCppObj);
    }

    public float getRangeM() {
        return get_range_m(mCppObj);
    }

    public float getRelSpeedMps() {
        return get_rel_speed_mps(mCppObj);
    }

    private native long create_cpp_obj(long cObj);
    private native void destroy_cpp_obj(long cppObj);
    private native int get_threat_level(long cppObj);
    private native int get_side(long cppObj);
    private native float get_range_m(long cppObj);
    private native float get_rel_speed_mps(long cppObj);
}
