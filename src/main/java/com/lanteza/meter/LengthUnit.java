/*
 * Maps the integer codes of length units to LengthUnit values through a table built once when the
 * enum is first loaded. fromCode gives null for a code with no unit.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum LengthUnit {
    None(0),
    Kilometers(1),
    Meters(2),
    Centimeters(3),
    Millimeters(4),
    Miles(5),
    NauticalMiles(6),
    Yards(7),
    Feet(8),
    Inches(9);

    private static final SparseArray byCode;
    private final int code;

    static {
        byCode = new SparseArray();
        Iterator iterator = EnumSet.allOf(LengthUnit.class).iterator();
        while (iterator.hasNext()) {
            LengthUnit unit = (LengthUnit) iterator.next();
            // If two units shared a code, the first in declaration order would keep it.
            if (byCode.get(unit.getCode()) == null) {
                byCode.put(unit.getCode(), unit);
            }
        }
    }

    private LengthUnit(int code) {
        this.code = code;
    }

    static LengthUnit fromCode(int code) {
        return (LengthUnit) byCode.get(code);
    }

    int getCode() {
        return this.code;
    }
}
