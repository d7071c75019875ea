/*
 * Enumerates seven tab choices, each carrying a fixed integer code from 0 to 6, and indexes them
 * by code in a sparse table filled once when the class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ActivityTab {
    Run(0),
    Splits(1),
    Intervals(2),
    Zones(3),
    Locations(4),
    Motion(5),
    None(6);

    private final int code;

    private static final SparseArray byId = new SparseArray();

    static {
        for (ActivityTab inst : EnumSet.allOf(ActivityTab.class)) {
            // Keeps the first constant if two ever share a code.
            if (byId.get(inst.getCode()) == null)
                byId.put(inst.getCode(), inst);
        }
    }

    private ActivityTab(int code) {
        this.code = code;
    }

    int getCode() { return this.code; }
}
