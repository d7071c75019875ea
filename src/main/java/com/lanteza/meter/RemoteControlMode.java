/*
 * Three remote-control modes, each tied to an integer code, with fromCode looking a mode up by its
 * code through a SparseArray filled once in the static initializer.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RemoteControlMode {
    Off(0),
    RemoteControl(1),
    Always(2);

    private static final SparseArray valuesByCode = new SparseArray();
    private final int code;

    static {
        RemoteControlMode[] values = EnumSet.allOf(RemoteControlMode.class).toArray(new RemoteControlMode[0]);
        for (RemoteControlMode value : values) {
            // Only the first mode with a given code is stored, so a duplicate code would never
            // replace an earlier entry.
            if (valuesByCode.get(value.getCode()) == null) {
                valuesByCode.put(value.getCode(), value);
            }
        }

    }

    private RemoteControlMode(int code) {

        this.code = code;
    }

    /**
     * An unknown code returns null, because SparseArray.get gives null for a missing key.
     */
    static RemoteControlMode fromCode(int code) {
        return (RemoteControlMode) valuesByCode.get(code);
    }

    int getCode() {
        return code;
    }
}
