/*
 * Three modes carrying integer codes 0, 1 and 2. A static block indexes every constant by its code
 * in a SparseArray as the class loads, after the constants and their codes already exist.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum OutlierMode {
    None(0),
    Outliers(1),
    All(2);

    private static final SparseArray byCode;

    static {
        byCode = new SparseArray();
        Iterator iterator = EnumSet.allOf(OutlierMode.class).iterator();
        while (iterator.hasNext()) {
            OutlierMode outlierMode = (OutlierMode) iterator.next();
            // If two constants ever shared a code, the check keeps the first constant in
            // declaration order instead of overwriting it.
            if (byCode.get(outlierMode.getCode()) == null) {
                byCode.put(outlierMode.getCode(), outlierMode);
            }
        }
    }

    private final int code;

    OutlierMode(int code) {
        this.code = code;
    }

    private int getCode() {
        return code;
    }
}
