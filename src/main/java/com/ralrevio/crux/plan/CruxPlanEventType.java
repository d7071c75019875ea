package com.ralrevio.crux.plan;

import android.util.SparseArray;

/**
 * Events that the native plan sends. The native library defines them; none is handled by name
 * on the Java side, so an event without a constant here is logged as invalid.
 */
public enum CruxPlanEventType {
    ;

    private static final SparseArray<CruxPlanEventType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxPlanEventType type : values()) {
            CODE_LOOKUP.put(type.code, type);
        }
    }

    /**
     * Returns null for a code with no matching constant.
     */
    public static CruxPlanEventType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    private final int code;

    CruxPlanEventType(int code) {
        this.code = code;
    }
}
