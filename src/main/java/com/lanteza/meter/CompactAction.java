/*
 * Lists the compaction actions, each tied to a fixed int code, and maps a code back to its
 * constant through a static SparseArray.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum CompactAction {

    None(0),
    Compact(1),
    CompactIfCompact(2),
    RemoveCompactData(3),
    RestoreRecords(4);

    private static final SparseArray LOOKUP = new SparseArray();

    static {
        for (CompactAction s : EnumSet.allOf(CompactAction.class)) {
            // If two constants shared a code, the first one would be kept. fromValue returns null
            // for any code not listed, for example 7.
            if (LOOKUP.get(s.getValue()) == null) {
                LOOKUP.put(s.getValue(), s);
            }
        }
    }

    static CompactAction fromValue(int label) {
        return (CompactAction) LOOKUP.get(label);
    }

    private final int value;

    CompactAction(int label) {
        this.value = label;
    }

    int getValue() {
        return this.value;
    }
}
