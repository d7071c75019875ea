/*
 * Names the kinds of a measure, each tied to a fixed integer id, and looks them up by that id
 * through a SparseArray filled once when the enum is loaded.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum MeasureKind {
    None(0),
    RunTime(1),
    Distance(2),
    Lap(3),
    Extra(4),
    Location(5);
    
    private static final SparseArray kindsById = new SparseArray<>();
    private final int id;

    static {
        for (MeasureKind measureKind : EnumSet.allOf(MeasureKind.class)) {
            // On a repeated id the first constant keeps it; the six ids here are all distinct.
            if (kindsById.get(measureKind.getId()) == null) {
                kindsById.put(measureKind.getId(), measureKind);
            }
        }
    }

    private MeasureKind(int i) {
        this.id = i;
    }

    static MeasureKind fromId(int i) {
        // Returns null for an id with no constant, such as 6.
        return (MeasureKind) kindsById.get(i);
    }

    int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        switch (this) {
            case None:
                return "None";
            case RunTime:
                return "RunTime";
            case Distance:
                return "Distance";
            case Lap:
                return "Lap";
            case Extra:
                return "Extra";
            case Location:
                return "Location";
            default:
                return super.toString();
        }
    }
}
