/*
 * Lists where a value falls relative to a range. Each constant carries a fixed integer code, from
 * 0 for None to 3 for GreaterThanMax.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/** Position of a value relative to a range. */
enum RangeStatus
{
    None(0),
    LessThanMin(1),
    Range(2),
    GreaterThanMax(3);

    private final int code;

    RangeStatus(int code)
    {
        this.code = code;
    }

    /**
     * Code-to-constant lookup built once when the enum loads. On a duplicate code, the first
     * constant is kept.
     */
    private static final SparseArray codeMap = new SparseArray();

    static
    {
        for (RangeStatus type : EnumSet.allOf(RangeStatus.class))
        {
            if (codeMap.get(type.getCode()) == null)
            {
                codeMap.put(type.getCode(), type);
            }
        }
    }

    int getCode()
    {
        return this.code;
    }
}
