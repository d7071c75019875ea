/*
 * Lists three weight units with integer codes. Codes are mapped back to constants through a
 * SparseArray filled once at class initialization, and fromValue returns null for unknown codes
 * such as 3.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum WeightUnit {

    Pounds(0),
    Kilograms(1),
    Stones(2);

    private final int value;
    private static final SparseArray BY_VALUE = new SparseArray();

    static {
        for (final WeightUnit unit: EnumSet.allOf(WeightUnit.class)) {
            if (BY_VALUE.get(unit.getValue()) == null) {
                BY_VALUE.put(unit.getValue(), unit);
            }
        }
    }

    WeightUnit(int value) {
        this.value = value;
    }

    static WeightUnit fromValue(int code) {
        return (WeightUnit)BY_VALUE.get(code);
    }

    int getValue() {
        return this.value;
    }
}
