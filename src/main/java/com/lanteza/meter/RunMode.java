package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Run modes with integer codes, mapped from a code through a table filled once when the enum
 * loads.
 */
enum RunMode
{
    None(0),
    IntervalsOrRun(1),
    IntervalsOrSplits(2),
    SplitsOnly(3);

    private final int code;

    private static final SparseArray<RunMode> byCode = new SparseArray<>();

    static
    {
        for (RunMode k : EnumSet.allOf(RunMode.class))
        {
            // For a repeated code, the first constant in declaration order is kept.
            if (byCode.get(k.getCode()) == null)
            {
                byCode.put(k.getCode(), k);
            }
        }
    }

    RunMode(int code)
    {
        this.code = code;
    }

    static RunMode fromCode(int code)
    {
        // Gives null for a code with no constant, such as 4.
        return byCode.get(code);
    }

    int getCode()
    {
        return code;
    }
}
