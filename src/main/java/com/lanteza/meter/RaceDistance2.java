package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RaceDistance2
{
    None(0),
    FiveK(1),
    TenK(2),
    HalfMarathon(3),
    Marathon(4);

    private final int code;

    RaceDistance2(int code)
    {
        this.code = code;
    }

    /**
     * Maps code to constant; the null check keeps the first constant if codes repeat.
     */
    private static final SparseArray byCode = new SparseArray();
    static
    {
        for (RaceDistance2 s : EnumSet.allOf(RaceDistance2.class))
            if (byCode.get(s.getCode()) == null)
                byCode.put(s.getCode(), s);
    }

    static RaceDistance2 getDefault()
    {
        return RaceDistance2.FiveK;
    }

    static RaceDistance2 getLargest()
    {
        return RaceDistance2.Marathon;
    }

    /**
     * Returns null for an unknown code. That is distinct from None, which is the valid code 0.
     */
    static RaceDistance2 fromCode(int code)
    {
        return (RaceDistance2)byCode.get(code);
    }

    int getCode()
    {
        return code;
    }
}
