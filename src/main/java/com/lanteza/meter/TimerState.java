/*
 * Names three timer states with fixed codes 0 to 2, and fromCode maps a stored code back to its
 * constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/** Timer state. */
enum TimerState
{
    Running(0),
    Stopped(1),
    Done(2);

    private final int code;

    TimerState(int code)
    {
        this.code = code;
    }

    private static final SparseArray codeMap = new SparseArray();

    static
    {
        for (TimerState type : EnumSet.allOf(TimerState.class))
        {
            if (codeMap.get(type.getCode()) == null)
            {
                codeMap.put(type.getCode(), type);
            }
        }
    }

    static TimerState fromCode(int code)
    {
        // Returns null for any code outside 0 to 2, so callers must handle an unknown stored
        // value.
        return (TimerState) codeMap.get(code);
    }

    int getCode()
    {
        return this.code;
    }
}
