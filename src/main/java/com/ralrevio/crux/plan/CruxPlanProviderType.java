package com.ralrevio.crux.plan;

import android.util.SparseArray;

/**
 * Where a plan comes from; plans are kept in a folder named by the code in hex. Codes are shared with native code.
 */
public enum CruxPlanProviderType {

    FIT(1),
    ERG_MRC(2),
    TODAYS_PLAN(3),
    TRAINER_ROAD(4),
    TRAINING_PEAKS(5);

    private static final SparseArray<CruxPlanProviderType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxPlanProviderType type : values()) {
            CODE_LOOKUP.put(type.code, type);
        }
    }

    /**
     * Returns null for a code with no matching constant.
     */
    public static CruxPlanProviderType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    private final int code;

    CruxPlanProviderType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
