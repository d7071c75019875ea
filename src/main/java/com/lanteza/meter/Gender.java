/*
 * Defines two gender constants with codes 0 and 1 and builds a code lookup table when the enum
 * class is initialised.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum Gender {
    Masculine(0),
    Feminine(1);
    
    private static final SparseArray byCode = new SparseArray();
    private final int code;

    static {
        for (Gender s : EnumSet.allOf(Gender.class)) {
            if (byCode.get(s.getCode()) == null) {
                byCode.put(s.getCode(), s);
            }
        }
    }

    Gender(int code) {
        this.code = code;
    }

    private int getCode() {
        return this.code;
    }
}
