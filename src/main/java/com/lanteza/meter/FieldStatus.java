/*
 * Maps integer codes 0 to 3 to field status values through a lookup table built once when the enum
 * class is initialised.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum FieldStatus {
    Unspecified(0),
    NotForUse(1),
    CanBeUsed(2),
    ReservedForFutureUse(3);
    
    private static final SparseArray byCode = new SparseArray();
    private final int code;

    static {
        for (FieldStatus s : EnumSet.allOf(FieldStatus.class)) {
            if (byCode.get(s.getCode()) == null) {
                byCode.put(s.getCode(), s);
            }
        }
    }

    FieldStatus(int code) {
        this.code = code;
    }

    static FieldStatus fromCode(int code) {
        // Returns null for any code outside 0 to 3, since the table holds no entry for it.
        return (FieldStatus) byCode.get(code);
    }

    private int getCode() {
        return this.code;
    }
}
