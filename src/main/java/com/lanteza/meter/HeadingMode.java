/*
 * Heading modes with their stored integer codes. The static block indexes them in a SparseArray so
 * that fromValue can map a code back.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum HeadingMode {
    Off(0), Auto(1);

    private final int value;
    private static final SparseArray lookup = new SparseArray();

    static {
        for (HeadingMode e : EnumSet.allOf(HeadingMode.class)) {
            if (lookup.get(e.getValue()) == null) //Allow duplicates by keeping the first added ;)
                lookup.put(e.getValue(), e);
        }
    }

    HeadingMode(int value) {
        this.value = value;
    }

    /**
     * Returns null for any code other than 0 and 1.
     */
    static HeadingMode fromValue(int value) {
        return (HeadingMode) lookup.get(value);
    }

    int getValue() {
        return value;
    }
}
