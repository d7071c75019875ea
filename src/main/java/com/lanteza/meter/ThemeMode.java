/*
 * Maps three theme choices to the stable int codes 0, 1 and 2, and back again.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum ThemeMode {
    Black(0),
    White(1),
    System(2);

    ThemeMode(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    static ThemeMode fromCode(int code) {
        // An unknown code gets null from the SparseArray.
        return codeLookup.get(code);
    }

    private final static SparseArray<ThemeMode> codeLookup = new SparseArray<>();

    static {
        EnumSet<ThemeMode> set = EnumSet.allOf(ThemeMode.class);
        Iterator<ThemeMode> iterator = set.iterator();

        while (iterator.hasNext()) {
            ThemeMode value = iterator.next();

            // The lookup is filled in declaration order, so if two constants shared a code the
            // first would keep it.
            if (codeLookup.get(value.getCode()) == null) {
                codeLookup.put(value.getCode(), value);
            }
        }
    }

    private final int code;
}
