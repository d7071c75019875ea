/*
 * Plan names, each with a fixed integer code. fromCode maps a code back through a table built when
 * the class loads and returns null for codes that have no constant. getDefault returns FiveK and
 * getLargest returns Marathon.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum PlanName
{
    None(0),
    FiveK(1),
    TenK(2),
    HalfMarathon(3),
    Marathon(4);

    private final int code;

    PlanName(int code)
    {
        this.code = code;
    }

    private static final SparseArray byCode = new SparseArray();
    static
    {
        // Only the first constant seen for a code is stored, so a duplicate code could never
        // replace an earlier entry.
        for (PlanName s : EnumSet.allOf(PlanName.class))
            if (byCode.get(s.getCode()) == null)
                byCode.put(s.getCode(), s);
    }

    static PlanName getDefault()
    {
        return PlanName.FiveK;
    }

    static PlanName getLargest()
    {
        return PlanName.Marathon;
    }

    static PlanName fromCode(int code)
    {
        return (PlanName)byCode.get(code);
    }

    int getCode()
    {
        return code;
    }
}
