/*
 * Lists the display page types, each tied to an integer code used in both the JSON and the binary
 * page record. A static table built at class load maps codes back to constants for fromCode. The
 * other methods answer per-type questions: whether a page can be deleted, disabled or edited, how
 * many fields a row may hold, and whether a page is one particular type.
 */
package com.ralrevio.crux.display;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import app.log.LogHelper;

public enum CruxDisplayPageType {
    
    /**
     * Declaration order is not code order, and some codes between 0 and 29 have no constant, so
     * fromCode returns null for them.
     */
    BOLTAPP_WORKOUT(0),
    
    BOLTAPP_LAP(1),
    
    BOLTAPP_CLIMB(2),

    BOLTAPP_MAP(3),

    BOLTAPP_KICKR(4),
    
    BOLTAPP_PLANNED_WORKOUT(15),
    
    BOLTAPP_ZOOM(5),
    
    BOLTAPP_GRAPH(6),

    BOLTAPP_SEGMENT(8),
    
    MINI_WORKOUT(9),
    
    MINI_LAP(10),
    
    MINI_CADENCE(11),
    
    MINI_HEARTRATE(12),
    
    MINI_CALORIES(13),
        
    MINI_CUSTOM(14),
    
    RNNR_WORKOUT(16),
    
    RNNR_CADENCE(17),
    
    RNNR_LAP(18),
    
    RNNR_CLIMB(19),
    
    RNNR_HEARTRATE(20),
    
    RNNR_POWER(21),
    
    RNNR_CUSTOM(22),
    
    BOLTAPP_PEDAL_MONITOR(25),

    BOLTAPP_MULTISPORT(29),

    ;
    
    /**
     * Cached once because values() builds a new array on every call. It must be declared before
     * the static block, which iterates it during class initialisation.
     */
    public static final CruxDisplayPageType[] VALUES = CruxDisplayPageType.values();
    
    /**
     * Sparse map from code to constant, filled once by the static block below and read only by
     * fromCode.
     */
    private static SparseArray<CruxDisplayPageType> CODE_LOOKUP = new SparseArray<>();
    
    static { 
        // Class loading fails with AssertionError if two constants share a code, so each code maps
        // to at most one constant.
        for (CruxDisplayPageType type : CruxDisplayPageType.VALUES) {
            if (CODE_LOOKUP.indexOfKey(type.code) >= 0)
                throw new AssertionError("Non unique code");
            CODE_LOOKUP.put(type.code, type);
        }
    }
    
    @Nullable
    public static CruxDisplayPageType fromCode(int code) {
        // Returns null for a code with no constant; decode treats that as a reason to return null,
        // and fromJson throws.
        return CODE_LOOKUP.get(code);
    }

    
    private final int code;

    private CruxDisplayPageType(int code) {
        this.code = code;
    }
    
    /**
     * @return whether cruxDisplayPage can be deleted - Zoom and MiniCustom can be deleted.
     */
    public boolean canDelete() {
        // Only the zoom page and the two custom pages return true. Each of these switches lists
        // every constant, so the assertFailed call after it is reached only for a constant missing
        // from the cases.
        switch (this) {
            case BOLTAPP_ZOOM:
            case MINI_CUSTOM:
            case RNNR_CUSTOM:
                return true;
            case BOLTAPP_WORKOUT:
            case BOLTAPP_LAP:
            case BOLTAPP_CLIMB:
            case BOLTAPP_MAP:
            case BOLTAPP_KICKR:
            case BOLTAPP_PLANNED_WORKOUT:
            case BOLTAPP_SEGMENT:
            case BOLTAPP_GRAPH:
            case BOLTAPP_PEDAL_MONITOR:
            case BOLTAPP_MULTISPORT:
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_LAP:
            case MINI_CALORIES:
            case MINI_WORKOUT:
            case RNNR_CADENCE:
            case RNNR_HEARTRATE:
            case RNNR_LAP:
            case RNNR_CLIMB:
            case RNNR_WORKOUT:
            case RNNR_POWER:
                return false;
        }
        LogHelper.assertFailed(this);
        return false;
    }
    
    /**
     * @return whether cruxDisplayPage can be disabled
     */
    public boolean canDisable() {
        // Only the KICKR, planned workout, segment and multisport pages cannot be disabled; every
        // other type returns true.
        switch (this) {
            case BOLTAPP_WORKOUT:
            case BOLTAPP_LAP:
            case BOLTAPP_CLIMB:
            case BOLTAPP_MAP:
            case BOLTAPP_GRAPH :
            case BOLTAPP_PEDAL_MONITOR:
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_LAP:
            case MINI_CALORIES:
            case MINI_WORKOUT:
            case RNNR_CADENCE:
            case RNNR_HEARTRATE:
            case RNNR_LAP:
            case RNNR_CLIMB:
            case RNNR_WORKOUT:
            case RNNR_POWER:
            case BOLTAPP_ZOOM:
            case MINI_CUSTOM:
            case RNNR_CUSTOM:
                return true;
            case BOLTAPP_KICKR:
            case BOLTAPP_PLANNED_WORKOUT:
            case BOLTAPP_SEGMENT:
            case BOLTAPP_MULTISPORT:
                return false;
        }
        LogHelper.assertFailed(this);
        return false;
    }
    
    /**
     * @return whether edit controls should be enabled for this page
     */
    public boolean canEdit() {
        // Edit controls are off only for the five MINI types other than MINI_CUSTOM; every other
        // type returns true.
        switch (this) {
            case BOLTAPP_WORKOUT:
            case BOLTAPP_LAP:
            case BOLTAPP_CLIMB:
            case BOLTAPP_MAP:
            case BOLTAPP_KICKR:
            case BOLTAPP_PLANNED_WORKOUT:
            case BOLTAPP_ZOOM:
            case BOLTAPP_SEGMENT:
            case BOLTAPP_GRAPH:
            case BOLTAPP_PEDAL_MONITOR:
            case BOLTAPP_MULTISPORT:
            case MINI_CUSTOM:
            case RNNR_CADENCE:
            case RNNR_HEARTRATE:
            case RNNR_LAP:
            case RNNR_CLIMB:
            case RNNR_WORKOUT:
            case RNNR_POWER:
            case RNNR_CUSTOM:
                return true;
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_LAP:
            case MINI_CALORIES:
            case MINI_WORKOUT:
                return false;
        }
        LogHelper.assertFailed(this);
        return false;
    }
    
    public int getCode() {
        return code;
    }

    /**
     * Most types ignore row. BOLTAPP_WORKOUT, BOLTAPP_LAP and BOLTAPP_ZOOM allow 11 fields in rows
     * 0 and 4 and 9 in rows 1 and 5. BOLTAPP_MAP and BOLTAPP_PEDAL_MONITOR allow 6 and 4 for the
     * same rows. For these five types, rows 2 and 3, rows above 5 and negative rows assert and
     * return 0. Example: BOLTAPP_ZOOM, row 5, gives 9.
     */
    public int getMaxFields(int row) {
        switch (this) {
            case BOLTAPP_WORKOUT:
            case BOLTAPP_LAP:
            case BOLTAPP_ZOOM:
                switch (row) {
                    case 0:
                        return 11;
                    case 1:
                        return 9;
                    case 2:
                    case 3:
                        LogHelper.assertFailed(row);
                        return 0;
                    case 4:
                        return 11;
                    case 5:
                        return 9;
                    default:
                        LogHelper.assertFailed(row);
                        return 0;
                }
            case BOLTAPP_CLIMB:
                return 7;
            case BOLTAPP_MAP:
            case BOLTAPP_PEDAL_MONITOR:
                switch (row) {
                    case 0:
                        return 6;
                    case 1:
                        return 4;
                    case 2:
                    case 3:
                        LogHelper.assertFailed(row);
                        return 0;
                    case 4:
                        return 6;
                    case 5:
                        return 4;
                    default:
                        LogHelper.assertFailed(row);
                        return 0;
                }
            case BOLTAPP_KICKR:
                return 4;
            case BOLTAPP_PLANNED_WORKOUT:
                return 8;
            case BOLTAPP_GRAPH:
                // A graph page allows no fields, so getDefnCountToDisplay returns 0 for it
                // whatever its list holds.
                return 0;
            case MINI_CADENCE:
            case MINI_HEARTRATE:
            case MINI_LAP:
            case MINI_CALORIES:
            case MINI_WORKOUT:
            case MINI_CUSTOM:
                return 3;
            case RNNR_CADENCE:
            case RNNR_LAP:
            case RNNR_WORKOUT:
            case RNNR_POWER:
            case RNNR_CUSTOM:
                return 5;
            case RNNR_HEARTRATE:
            case RNNR_CLIMB:
                return 2;
            case BOLTAPP_SEGMENT:
                return 7;
            case BOLTAPP_MULTISPORT:
                return 5;
        }
        LogHelper.assertFailed(this);
        return 0;
    }

    /**
     * Each of these tests compares identity with a single constant, which is exact because each
     * enum constant is a single instance.
     */
    public boolean isClimb() {
        return this == BOLTAPP_CLIMB;
    }
    
    public boolean isElemntPedalMonitor() {
        return this == BOLTAPP_PEDAL_MONITOR;
    }

    public boolean isKickr() {
        return this == BOLTAPP_KICKR;
    }

    public boolean isLap() {
        return this == BOLTAPP_LAP;
    }

    public boolean isMap() {
        return this == BOLTAPP_MAP;
    }

    public boolean isMutltisport() {
        return this == BOLTAPP_MULTISPORT;
    }

    public boolean isPlannedWorkout() {
        return this == BOLTAPP_PLANNED_WORKOUT;
    }

    public boolean isSegment() {
        return this == BOLTAPP_SEGMENT;
    }
    
    public boolean isWorkout() {
        return this == BOLTAPP_WORKOUT;
    }
}
