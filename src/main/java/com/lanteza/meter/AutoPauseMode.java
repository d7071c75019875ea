/*
 * Enumerates three auto-pause modes, each tagged with an integer code, and maps a code back to its
 * mode through a lookup table filled once when the enum class loads; fromCode gives null for a
 * code no mode has.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AutoPauseMode {
    Off(0),
    OnIPodPause(1),
    OnEveryClick(2);
    
    private static final SparseArray valuesByCode;
    private final int code;

    static {
        valuesByCode = new SparseArray();
        for (AutoPauseMode mode : EnumSet.allOf(AutoPauseMode.class)) {
            if (valuesByCode.get(mode.getCode()) == null) {
                valuesByCode.put(mode.getCode(), mode);
            }
        }
    }

    private AutoPauseMode(int code) {
        this.code = code;
    }

    static AutoPauseMode fromCode(int code) {
        return (AutoPauseMode) valuesByCode.get(code);
    }

    int getCode() {
        return this.code;
    }
}
