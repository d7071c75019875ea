/*
 * Names each kind of track value and maps it to and from the integer code passed to native code;
 * fromCode reverses getCode.
 */
package com.ralrevio.crux.track;

/**
 * The kinds of value a track holds. Codes are shared with native code.
 */
public enum CruxDataType {

    CADENCE(0),
    CADENCE_BIKE(1),
    GEAR_COUNT_FRONT(2),
    GEAR_COUNT_REAR(3),
    GEAR_INDEX_FRONT(4),
    GEAR_INDEX_REAR(5),
    HEARTRATE(6),
    LAP_INDEX(7),
    LENGTH_INDEX(8),
    POWER(9),
    POWER_BIKE(10),
    POWER_BIKE_LR_BALANCE(11),
    POWER_BIKE_PERCENT_FTP(12),
    SESSION_INDEX(13),
    SPEED(14),
    SPEED_BIKE(15),
    TORQUE_BIKE(16);

    /**
     * Scans every constant in turn, so an unknown code such as 17 or -1 returns null, which
     * callers must handle.
     */
    public static CruxDataType fromCode(int code) {
        for (CruxDataType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    private final int code;

    CruxDataType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
