/*
 * Lists distance targets, each with a fixed integer code from 0 to 25, and builds a code-to-target
 * table once when the enum class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Definitions for distance targets.
 */
enum DistanceTarget {
        Dist2(0),
        Dist3(1),
        Dist5K(2),
        Dist5(3),
        Dist10K(4),
        Dist7(5),
        Dist10(6),
        DistHalfMarathon(7),
        Dist15(8),
        Dist20(9),
        DistMarathon(10),
        Dist2Half(11),
        Dist3Half(12),
        Dist4Half(13),
        Dist5Half(14),

        Dist4(15),
        Dist6(16),
        Dist8(17),
        Dist9(18),
        Dist11(19),
        Dist12(20),
        Dist14(21),
        Dist16(22),
        Dist17(23),
        Dist18(24),
        Dist19(25);

    // fast lookup of ints to enum values
    private static final SparseArray valuesByCode = new SparseArray();

    static {
        // Walks every constant and keeps the first target seen for each code. Since each code here
        // is distinct, all 26 targets end up in the table.
        for (DistanceTarget target : EnumSet.allOf(DistanceTarget.class)) {
            Object existing = valuesByCode.get(target.getCode());
            if (existing == null) {
                valuesByCode.put(target.getCode(), target);
            }
        }
    }

    /**
     * The code is private to the enum and is read only through getCode.
     */
    private final int code;

    DistanceTarget(int code) {
        this.code = code;
    }

    private int getCode() {
        return code;
    }
}
