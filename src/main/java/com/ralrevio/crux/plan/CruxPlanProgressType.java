/*
 * Maps the native progress codes 0 to 2 to constants through a sparse array that is filled once
 * when the class loads. fromCode falls back to the caller's default for any other code.
 */
package com.ralrevio.crux.plan;

import android.util.SparseArray;

/**
 * What a plan's progress is measured in. Codes are shared with native code.
 */
public enum CruxPlanProgressType {

    NONE(0),
    TIME(1),
    DISTANCE(2);

    /**
     * Filled by the static block below, which runs after all constants exist; the enum constructor
     * may not touch this static field.
     */
    private static final SparseArray<CruxPlanProgressType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxPlanProgressType type : values()) {
            CODE_LOOKUP.put(type.code, type);
        }
    }

    public static CruxPlanProgressType fromCode(int code, CruxPlanProgressType defaultValue) {
        CruxPlanProgressType type = CODE_LOOKUP.get(code);
        return type != null ? type : defaultValue;
    }

    private final int code;

    CruxPlanProgressType(int code) {
        this.code = code;
    }
}
