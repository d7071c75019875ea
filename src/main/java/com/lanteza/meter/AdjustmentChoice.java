/*
 * Maps each of three choices to an int code (-1, 0, 1) and back through a SparseArray filled once
 * when the enum loads. fromCode returns null for any other code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AdjustmentChoice {
    No(-1),
    Yes(0),
    YesWithAdjustment(1);

    private final int code;

    private static final SparseArray byCode = new SparseArray();

    static {
        // If two constants shared a code, the first one listed would be kept.
        for (AdjustmentChoice adjustmentChoice : EnumSet.allOf(AdjustmentChoice.class)) {
            if (byCode.get(adjustmentChoice.getCode()) == null)
                byCode.put(adjustmentChoice.getCode(), adjustmentChoice);
        }
    }

    static AdjustmentChoice fromCode(int code) {
        return (AdjustmentChoice) byCode.get(code);
    }

    AdjustmentChoice(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
