/*
 * Enumerates plan action kinds, each tied to a numeric code that is passed to native plan calls. A
 * static block fills a code-to-constant lookup when the class loads and throws AssertionError if
 * two constants share a code. fromCode, its defaulting overload and fromCodeStr, which parses with
 * HexUtils.toInteger, all resolve through that lookup. Per-constant switches classify each kind:
 * the tracked data type it bounds, its lo/hi pair, whether it is graphable or scalable, and how
 * its value converts to SI units.
 */
package com.ralrevio.crux.plan;

import app.util.HexUtils;

import android.util.SparseArray;

import com.ralrevio.crux.track.CruxDataType;

import app.log.TagLogger;

public enum CruxPlanActionType {

    /**
     * Codes do not follow declaration order; for example, LEVEL is 31 and PERCENT_FTP_HI is 4.
     * Only their uniqueness is checked, and the code is what native calls such as
     * CruxPlan.getActionValueNum receive.
     */
    NONE(0),
    MSG(1),
    ERG(2),
    LEVEL(31),
    SCHEDULED(3),
    NAME(5),
    DESCRIPTION(6),
    EXIT(7),
    MSG_DURATION_SEC(8),
    INTERVAL_NAME(9),
    INTERVAL_DESCRIPTION(10),
    INTERVAL_INDEX(27),
    INTERVAL_COUNT(28),
    REPEAT(11),
    /**
     * LO and HI bounds come in pairs that getLoHi returns lo first; the trailing comments name
     * each value's unit before any toSiUnits conversion.
     */
    PERCENT_FTP_HI(4), // %
    PERCENT_FTP_LO(34), // %
    HR_LO(12), // bpm
    HR_HI(13), // bpm
    PWR_LO(14), // W
    PWR_HI(15), // W
    CAD_LO(16), // rpm
    CAD_HI(17), // rpm
    INTENSITY(18),
    TSCORE(19),
    DURATION_SEC(20), // sec
    DISTANCE_M(26), // m
    WORKOUT_TYPE(21),
    SPD_LO(22), // m/s
    SPD_HI(23), // m/s
    RPE_LO(24),
    RPE_HI(25),
    TSS(29),
    IF(30),
    FTP_TEST_FACTOR(32),
    FTP_TEST_ACTION(33),
    FTP_TEST_RESULT(35),
    PROGRESS_TYPE(36);

    /**
     * Cached once, because values() builds a new array on every call.
     */
    public final static CruxPlanActionType[] VALUES = CruxPlanActionType.values();

    /**
     * Filled only by the static block below; SparseArray keys on plain ints without boxing.
     */
    private static SparseArray<CruxPlanActionType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxPlanActionType crux_plan_action_type : VALUES) {
            // indexOfKey is non-negative only when the code is already present, so a duplicate
            // code stops class initialization.
            if (CODE_LOOKUP.indexOfKey(crux_plan_action_type.getCode()) >= 0)
                throw new AssertionError("Non unique code " + crux_plan_action_type.getCode());
            CODE_LOOKUP.put(crux_plan_action_type.getCode(), crux_plan_action_type);
        }
    }

    public static CruxPlanActionType fromCode(int code) {
        // Returns null for a code that no constant uses.
        return CODE_LOOKUP.get(code);
    }

    public static CruxPlanActionType fromCode(int code, CruxPlanActionType defaultValue) {
        CruxPlanActionType flag = fromCode(code);
        return flag != null ? flag : defaultValue;
    }

    public static CruxPlanActionType fromCodeStr(String str) {
        Integer code = HexUtils.toInteger(str);
        // Null when the string does not parse to an integer or the parsed code is unknown.
        return code != null ? fromCode(code) : null;
    }

    private final int code;

    private CruxPlanActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public CruxDataType getCruxDataType() {
        // Only some bound pairs map to a tracked data type. RPE_LO and RPE_HI return null here
        // even though getLoHi pairs them.
        switch (this) {
            case CAD_HI:
            case CAD_LO:
                return CruxDataType.CADENCE;
            case DESCRIPTION:
            case DISTANCE_M:
            case DURATION_SEC:
            case ERG:
            case EXIT:
            case FTP_TEST_ACTION:
            case FTP_TEST_FACTOR:
            case FTP_TEST_RESULT:
            case IF:
            case INTENSITY:
            case INTERVAL_COUNT:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_NAME:
            case LEVEL:
            case MSG:
            case MSG_DURATION_SEC:
            case NAME:
            case NONE:
            case PROGRESS_TYPE:
            case REPEAT:
            case RPE_HI:
            case RPE_LO:
            case SCHEDULED:
            case TSCORE:
            case TSS:
            case WORKOUT_TYPE:
                return null;
            case HR_HI:
            case HR_LO:
                return CruxDataType.HEARTRATE;
            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
                return CruxDataType.POWER_BIKE_PERCENT_FTP;
            case PWR_HI:
            case PWR_LO:
                return CruxDataType.POWER;
            case SPD_HI:
            case SPD_LO:
                return CruxDataType.SPEED;
            default:
                // Reached only by a constant that none of the cases above lists, such as one added
                // later without a case.
                TagLogger.assertFailed(this);
                return null;
        }
    }

    public CruxPlanActionType[] getLoHi() {
        // Either member of a pair yields the same lo-first array; for example, HR_HI and HR_LO
        // both give {HR_LO, HR_HI}. Each call builds a new array, so a caller's changes affect no
        // other caller.
        switch (this) {
            case CAD_HI:
            case CAD_LO:
                return new CruxPlanActionType[] { CAD_LO, CAD_HI };
            case DESCRIPTION:
            case DISTANCE_M:
            case DURATION_SEC:
            case ERG:
            case EXIT:
            case FTP_TEST_ACTION:
            case FTP_TEST_FACTOR:
            case FTP_TEST_RESULT:
            case IF:
            case INTENSITY:
            case INTERVAL_COUNT:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_NAME:
            case LEVEL:
            case MSG:
            case MSG_DURATION_SEC:
            case NAME:
            case NONE:
            case PROGRESS_TYPE:
            case REPEAT:
            case SCHEDULED:
            case TSCORE:
            case TSS:
            case WORKOUT_TYPE:
                return null;
            case HR_HI:
            case HR_LO:
                return new CruxPlanActionType[] { HR_LO, HR_HI };
            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
                return new CruxPlanActionType[] { PERCENT_FTP_LO, PERCENT_FTP_HI };
            case PWR_HI:
            case PWR_LO:
                return new CruxPlanActionType[] { PWR_LO, PWR_HI };
            case RPE_HI:
            case RPE_LO:
                return new CruxPlanActionType[] { RPE_LO, RPE_HI };
            case SPD_HI:
            case SPD_LO:
                return new CruxPlanActionType[] { SPD_LO, SPD_HI };
            default:
                TagLogger.assertFailed(this);
                return null;
        }
    }

    public boolean isGraphable() {
        // The graphable kinds are every lo/hi bound pair plus ERG and LEVEL.
        switch (this) {
            case CAD_HI:
            case CAD_LO:
            case ERG:
            case HR_HI:
            case HR_LO:
            case LEVEL:
            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
            case PWR_HI:
            case PWR_LO:
            case RPE_HI:
            case RPE_LO:
            case SPD_HI:
            case SPD_LO:
                return true;
            case DESCRIPTION:
            case DISTANCE_M:
            case DURATION_SEC:
            case EXIT:
            case FTP_TEST_ACTION:
            case FTP_TEST_FACTOR:
            case FTP_TEST_RESULT:
            case IF:
            case INTENSITY:
            case INTERVAL_COUNT:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_NAME:
            case MSG:
            case MSG_DURATION_SEC:
            case NAME:
            case NONE:
            case PROGRESS_TYPE:
            case REPEAT:
            case SCHEDULED:
            case TSCORE:
            case TSS:
            case WORKOUT_TYPE:
                return false;
            default:
                TagLogger.assertFailed(this);
                return false;
        }
    }

    /**
     * @return <code>true</code> if this has no meaningful value
     * 
     */
    public boolean isNone() {
        return this == NONE;
    }

    /**
     * @return true if values of this action type are scalable
     */
    public boolean isScalable() {
        // TSS and IF scale along with the bounds, ERG and LEVEL. Unlike the other switches, the
        // default here returns false without asserting, so a constant without a case counts as not
        // scalable.
        switch (this) {
            case ERG:
            case LEVEL:
            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
            case HR_LO:
            case HR_HI:
            case PWR_LO:
            case PWR_HI:
            case CAD_LO:
            case CAD_HI:
            case SPD_LO:
            case SPD_HI:
            case RPE_LO:
            case RPE_HI:
            case TSS:
            case IF:
                return true;
            case EXIT:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_NAME:
            case MSG:
            case MSG_DURATION_SEC:
            case NAME:
            case REPEAT:
            case SCHEDULED:
            case WORKOUT_TYPE:
            case NONE:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case DESCRIPTION:
            case PROGRESS_TYPE:
            case DURATION_SEC:
            case DISTANCE_M:
            case INTENSITY:
            case TSCORE:
            case INTERVAL_COUNT:
            case INTERVAL_INDEX:
            case FTP_TEST_FACTOR:
                return false;
            default:
                return false;
        }
    }

    /**
     * @return a SI representation of the value
     */
    public double toSiUnits(double val) {
        switch (this) {
            case HR_HI:
            case HR_LO:
            case CAD_HI:
            case CAD_LO:
                // Cadence in rpm is divided the same way; for example, 90 rpm gives 1.5 Hz.
                return val / 60.0; // BPM -> Hz
            case DESCRIPTION:
            case DISTANCE_M:
            case DURATION_SEC:
            case ERG:
            case LEVEL:
            case EXIT:
            case FTP_TEST_ACTION:
            case FTP_TEST_FACTOR:
            case FTP_TEST_RESULT:
            case IF:
            case INTENSITY:
            case INTERVAL_COUNT:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_NAME:
            case INTERVAL_INDEX:
            case MSG:
            case MSG_DURATION_SEC:
            case NAME:
            case NONE:
            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
            case PROGRESS_TYPE:
            case PWR_HI:
            case PWR_LO:
            case REPEAT:
            case RPE_HI:
            case RPE_LO:
            case SCHEDULED:
            case SPD_HI:
            case SPD_LO:
            case TSCORE:
            case TSS:
            case WORKOUT_TYPE:
                // All other kinds come back unchanged, including percentages and speeds that are
                // already in m/s.
                return val;
            default:
                TagLogger.assertFailed(this);
                return val;
        }
    }
}
