/*
 * Enumerates the color options, each with a fixed integer code, and maps codes back to constants
 * through a SparseArray filled once in a static initializer. The getDefault methods return fixed
 * constants, and each Alt variant returns the same color as its plain counterpart.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ColorChoice {
    None(0),
    Red(1),
    Orange(2),
    Yellow(3),
    Green(4),
    Blue(5),
    Purple(6),
    White(7),
    Black(8),
    BlackOrWhite(9);

    int getValue()
    {
        return value;
    }

    static ColorChoice fromValue(int value)
    {
        // A code with no constant, such as 10 or -1, gives null from the SparseArray.
        return ColorChoice.colorById.get(value);
    }

    static ColorChoice getDefaultPurple()
    {
        return Purple;
    }
    static ColorChoice getDefaultRed()
    {
        return Red;
    }
    static ColorChoice getDefaultGreen()
    {
        return Green;
    }
    static ColorChoice getDefaultGreenAlt()
    {
        return Green;
    }
    static ColorChoice getDefaultRedAlt()
    {
        return Red;
    }
    static ColorChoice getDefaultPurpleAlt()
    {
        return Purple;
    }
    static ColorChoice getDefaultOrange()
    {
        return Orange;
    }
    static ColorChoice getDefaultBlue()
    {
        return Blue;
    }
    static ColorChoice getDefaultBlackOrWhite()
    {
        return BlackOrWhite;
    }

    /**
     * Filled in the static block below, which runs after every enum constant has been built.
     */
    private static final SparseArray<ColorChoice> colorById = new SparseArray<>();

    static {
        for (ColorChoice color : EnumSet.allOf(ColorChoice.class)) {
            // Only the first constant seen for a code is stored; with the codes 0 to 9 all
            // distinct, every constant is registered.
            if (ColorChoice.colorById.get(color.getValue()) == null)
            {
                ColorChoice.colorById.put(color.getValue(), color);
            }
        }
    }

    ColorChoice(int value)
    {
        this.value = value;
    }

    private final int value;
}
