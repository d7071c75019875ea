package com.ralrevio.crux.track;

/**
 * How the values of a period are reduced to one. Codes are shared with native code.
 */
public enum CruxAvgType {

    LAST(0);

    private final int code;

    CruxAvgType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
