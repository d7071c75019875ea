/*
 * Lists the display fields, each with a stable integer code and the category it belongs to. A
 * sparse array filled when the class loads turns stored codes back into constants. getCategory
 * lets CruxDefnCategory group fields, and getCruxDefn wraps a constant in a CruxDefn whose
 * encode32 returns the same code for native lookups.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

import com.ralrevio.crux.display.ICruxDefn;

/**
 * The fields a display page can show. Codes are stored in display configs, so they must not be
 * renumbered.
 */
public enum CruxDefnType {

    /**
     * Codes run from 0 to 46 without gaps, in the same order as the constants. A new field needs a
     * fresh code; if two constants shared a code, the later one would overwrite the earlier in the
     * lookup and the earlier could never be found by fromCode.
     */
    ASCENT(0, CruxDefnCategory.ELEVATION),
    ASCENT_LAP(1, CruxDefnCategory.ELEVATION),
    BATTERY_LOCAL(2, CruxDefnCategory.BATTERY),
    BATTERY_WATCH(3, CruxDefnCategory.BATTERY),
    CADENCE(4, CruxDefnCategory.CADENCE),
    CALORIES_WORKOUT(5, CruxDefnCategory.CALORIES),
    DESCENT(6, CruxDefnCategory.ELEVATION),
    DESCENT_LAP(7, CruxDefnCategory.ELEVATION),
    DISTANCE(8, CruxDefnCategory.DISTANCE),
    DISTANCE_LAP(9, CruxDefnCategory.DISTANCE),
    DURATION_ACTIVE(10, CruxDefnCategory.DURATION),
    DURATION_ACTIVE_BEST(11, CruxDefnCategory.DURATION),
    DURATION_ACTIVE_LAP(12, CruxDefnCategory.DURATION),
    DURATION_ACTIVE_LAST(13, CruxDefnCategory.DURATION),
    DURATION_ACTIVE_LAST_LEG(14, CruxDefnCategory.DURATION),
    DURATION_ACTIVE_LATEST_TRANSITION(15, CruxDefnCategory.DURATION),
    DURATION_TOTAL(16, CruxDefnCategory.DURATION),
    DURATION_TOTAL_WORKOUT(17, CruxDefnCategory.DURATION),
    ELEVATION(18, CruxDefnCategory.ELEVATION),
    GRADE(19, CruxDefnCategory.ELEVATION),
    HEARTRATE(20, CruxDefnCategory.HEARTRATE),
    LAP_NUMBER(21, CruxDefnCategory.LAP),
    PIONEER_PM_EFFICIENCY(22, CruxDefnCategory.POWER),
    PLAN_INTERVAL_COUNT(23, CruxDefnCategory.PLAN),
    PLAN_INTERVAL_REMAINING(24, CruxDefnCategory.PLAN),
    PLAN_TARGET_POWER(25, CruxDefnCategory.PLAN),
    PLAN_WORKOUT_REMAINING(26, CruxDefnCategory.PLAN),
    POWER_03S(27, CruxDefnCategory.POWER),
    POWER_BIKE_LR_BALANCE(28, CruxDefnCategory.POWER),
    POWER_CMP_AVG(29, CruxDefnCategory.POWER),
    ROUTE_DISTANCE_NEXT_COURSE_POINT(30, CruxDefnCategory.ROUTE),
    SEGMENT_AHEAD_BEHIND_TIME(31, CruxDefnCategory.SEGMENT),
    SEGMENT_DISTANCE_REMAINING(32, CruxDefnCategory.SEGMENT),
    SEGMENT_DURATION_ACTIVE(33, CruxDefnCategory.SEGMENT),
    SEGMENT_DURATION_ESTIMATED(34, CruxDefnCategory.SEGMENT),
    SEGMENT_DURATION_TARGET(35, CruxDefnCategory.SEGMENT),
    SPEED(36, CruxDefnCategory.SPEED),
    SPEED_AVG(37, CruxDefnCategory.SPEED),
    SPEED_BEST_AVG(38, CruxDefnCategory.SPEED),
    SPEED_CMP_AVG(39, CruxDefnCategory.SPEED),
    SPEED_CMP_LAP_AVG(40, CruxDefnCategory.SPEED),
    SPEED_LAP_AVG(41, CruxDefnCategory.SPEED),
    SPEED_LAST_LAP_AVG(42, CruxDefnCategory.SPEED),
    SPEED_MAX(43, CruxDefnCategory.SPEED),
    TEMPERATURE(44, CruxDefnCategory.TEMPERATURE),
    TIME(45, CruxDefnCategory.TIME),
    VERT_SPEED(46, CruxDefnCategory.ELEVATION);

    /**
     * Keyed by code; a SparseArray maps int keys without the boxing a HashMap would need.
     */
    private static final SparseArray<CruxDefnType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxDefnType type : values()) {
            CODE_LOOKUP.put(type.code, type);
        }
    }

    /**
     * Returns null for a code with no matching constant.
     */
    public static CruxDefnType fromCode(int code) {
        // Any code outside 0 to 46, such as 47 or -1, gives null, so callers must check the
        // result.
        return CODE_LOOKUP.get(code);
    }

    private final int code;

    private final CruxDefnCategory category;

    CruxDefnType(int code, CruxDefnCategory category) {
        this.code = code;
        this.category = category;
    }

    public int getCode() {
        return code;
    }

    /**
     * Package-private: CruxDefnCategory.fromDefn and contains read it, so category membership is
     * fixed by the constant list above.
     */
    CruxDefnCategory getCategory() {
        return category;
    }

    /**
     * Each call creates a new CruxDefn, and CruxDefn defines no equals, so two results for the
     * same constant are distinct, unequal objects.
     */
    public ICruxDefn getCruxDefn() {
        return new CruxDefn(this);
    }
}
