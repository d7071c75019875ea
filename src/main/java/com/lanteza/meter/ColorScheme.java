/*
 * Enumerates color schemes, each with a fixed integer code, and maps codes back to constants
 * through a lookup table built once when the enum class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ColorScheme {
    None(0),
    SystemGray(1),
    SystemPink(2),
    SystemRed(3),
    SystemRedMusic(4),
    SystemOrange(5),
    SystemYellow(6),
    SystemGreen(7),
    SystemBlue(8),
    SystemBlue220(9),
    SystemBlue250(10),
    SystemPurple(11),
    AppRedOnBlack(12),
    AppRedOnWhite(13),
    AppOrangeOnBlack(14),
    AppOrangeOnWhite(15),
    AppYellowOnBlack(16),
    AppYellowOnWhite(17),
    AppGreenOnBlack(18),
    AppGreenOnWhite(19),
    AppBlueOnBlack(20),
    AppBlueOnWhite(21),
    AppPurpleOnBlack(22),
    AppPurpleOnWhite(23),
    AppWhiteOnBlack(24),
    AppBlackOnWhite(25);

    private final int code;

    private static final SparseArray<ColorScheme> lookup = new SparseArray<>();

    static {
        // EnumSet.allOf iterates in declaration order and the null check keeps the first constant
        // for a code, so a repeated code would resolve to the earlier constant.
        for (ColorScheme element : EnumSet.allOf(ColorScheme.class))
            if (lookup.get(element.getCode()) == null) lookup.put(element.getCode(), element);
    }

    private ColorScheme(int code) {
        this.code = code;
    }

    /**
     * Returns null for a code with no constant, such as 26 or -1.
     */
    static ColorScheme fromCode(int code) {
        return lookup.get(code);
    }

    int getCode() {
        return code;
    }
}
