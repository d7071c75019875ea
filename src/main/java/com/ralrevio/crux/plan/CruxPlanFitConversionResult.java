/*
 * Native codes are looked up in a sparse array filled once from all constants when the class
 * loads.
 */
package com.ralrevio.crux.plan;

import android.util.SparseArray;

/**
 * Result of converting a FIT plan file. Codes are shared with native code.
 */
public enum CruxPlanFitConversionResult {

    SUCCESS(0),
    FILE_ERROR(1);

    private static final SparseArray<CruxPlanFitConversionResult> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxPlanFitConversionResult type : values()) {
            CODE_LOOKUP.put(type.code, type);
        }
    }

    /**
     * A code with no matching constant returns the caller's defaultValue instead of null.
     */
    public static CruxPlanFitConversionResult fromCode(int code, CruxPlanFitConversionResult defaultValue) {
        CruxPlanFitConversionResult type = CODE_LOOKUP.get(code);
        return type != null ? type : defaultValue;
    }

    private final int code;

    CruxPlanFitConversionResult(int code) {
        this.code = code;
    }
}
