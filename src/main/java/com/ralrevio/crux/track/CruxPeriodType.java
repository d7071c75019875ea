package com.ralrevio.crux.track;

/**
 * The period a workout value is taken over. Codes are shared with native code.
 */
public enum CruxPeriodType {

    WORKOUT(0),
    SESSION(1),
    LAP(2),
    LENGTH(3);

    private final int code;

    CruxPeriodType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
