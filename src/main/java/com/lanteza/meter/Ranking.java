package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Run ranking relative to the median
 */
enum Ranking
{
    None(-1),   // Unranked
    Best(0),    // Best (better than Median)
    Median(1),  // Median
    Worst(2);   // Worst (worse than Median)

    private final int value;
    /**
     * Maps each value to its constant, filled once at class init. EnumSet.allOf iterates in
     * declaration order, so on duplicate values the earliest constant wins.
     */
    private static final SparseArray byValue = new SparseArray();
    static
    {
        for (Ranking item : EnumSet.allOf(Ranking.class))
        {
            // Register using the first value that matches, in case there are aliases.
            if (byValue.get(item.getValue()) == null)
            {
                byValue.put(item.getValue(), item);
            }
        }
    }

    Ranking(int value)
    {
        this.value = value;
    }

    private int getValue()
    {
        return value;
    }
}
