/*
 * Lists sport kinds, each with a fixed integer code; Unknown uses -1.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum SportType {
    Run(0),
    Walk(1),
    Unused(2),
    Cycle(3),
    Run5K(4),

    Unknown(-1);

    private final int code;
    private final static SparseArray typeByCode = new SparseArray();

    static {
        // Indexes each constant by its code when the class loads; on a repeated code, the first
        // constant keeps the slot.
        for (SportType type : EnumSet.allOf(SportType.class)) {
            if (typeByCode.get(type.getCode()) == null) {
                typeByCode.put(type.getCode(), type);
            }
        }
    }

    SportType(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
