/*
 * Tracking modes with fixed integer codes. fromCode maps a code back through a table built once
 * when the enum loads, and returns null for a code with no mode, such as 4.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum TrackingMode {

    TrackRoute(0),
    TrackLocation(1),
    Manual(2),
    TrackHeading(3);

    // fast lookup of ints to enum values
    private static final SparseArray valuesById = new SparseArray();

    static {
        for (TrackingMode mode : EnumSet.allOf(TrackingMode.class)) {
            Object existing = valuesById.get(mode.getCode());
            if (existing == null) {
                valuesById.put(mode.getCode(), mode);
            }
        }
    }

    static TrackingMode fromCode(int code) {
        return (TrackingMode) valuesById.get(code);
    }

    private final int code;

    TrackingMode(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
