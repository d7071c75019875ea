package com.ralrevio.crux.track;

/**
 * How the values of a period are reduced to one. Codes are shared with native code.
 */
public enum CruxAvgType {

    LAST(0);

    /**
     * Returns null for a code with no matching constant.
     */
    public static CruxAvgType fromCode(int code) {
        for (CruxAvgType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    private final int code;

    CruxAvgType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
