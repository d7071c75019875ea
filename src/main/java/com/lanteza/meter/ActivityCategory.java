/*
 * Defines the activity categories, each bound to a fixed integer code that getCode returns, and
 * fills a code-to-constant lookup once when the class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ActivityCategory
{
    Run(0),
    Walk(1),
    Unused1(2),
    Cycle(3),
    Swim(4),
    Ski(5),
    Skate(6),
    Row(7),
    Wheelchair(8),
    Car(9),
    Boat(10),
    Sail(11),
    Train(12),
    Plane(13),
    Motorcycle(14),
    Unused2(15),
    Unused3(16),
    Unused4(17),
    HorseRide(18),
    Other(19),
    Limit(20),
    Unknown(-1),
    All(-2);

    private static final SparseArray byCode = new SparseArray();
    private final int code;

    static 
    {
        // Only the first constant for a code is stored; every code here differs, so each constant
        // gets its own entry.
        for (ActivityCategory v : EnumSet.allOf(ActivityCategory.class))
            if (byCode.get(v.getCode()) == null)
                byCode.put(v.getCode(), v);

    }

    private ActivityCategory(int v)
    {
        code = v;
    }

    int getCode()
    {
        return code;
    }

}
