/*
 * Maps native result codes to constants through a sparse array filled once in the static block
 * from values().
 */
package com.ralrevio.crux.plan;

import android.util.SparseArray;

/**
 * Result of converting an ERG or MRC plan file. Codes are shared with native code.
 */
public enum CruxPlanErgMrcConversionResult {

    SUCCESS(0),
    FILE_ERROR(1);

    private static final SparseArray<CruxPlanErgMrcConversionResult> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxPlanErgMrcConversionResult type : values()) {
            CODE_LOOKUP.put(type.code, type);
        }
    }

    /**
     * An unknown code returns defaultValue, which may itself be null.
     */
    public static CruxPlanErgMrcConversionResult fromCode(int code, CruxPlanErgMrcConversionResult defaultValue) {
        CruxPlanErgMrcConversionResult type = CODE_LOOKUP.get(code);
        return type != null ? type : defaultValue;
    }

    private final int code;

    CruxPlanErgMrcConversionResult(int code) {
        this.code = code;
    }
}
