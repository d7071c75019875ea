/*
 * Maps four scale sizes to integer codes and back, through a lookup table filled once when the
 * enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum ScaleSize
{
    None(0),
    Small(1),
    Medium(2),
    Large(3);

    private static final SparseArray<ScaleSize> byCode;
    private final int code;

    static {
        byCode = new SparseArray();
        final Iterator<ScaleSize> iterator = EnumSet.allOf(ScaleSize.class).iterator();
        while (iterator.hasNext()) {
            final ScaleSize scaleSize = iterator.next();
            // If two constants shared a code, the first in declaration order would win.
            if (ScaleSize.byCode.get(scaleSize.getCode()) == null) {
                ScaleSize.byCode.put(scaleSize.getCode(), scaleSize);
            }
        }
    }

    private ScaleSize(final int code) {
        this.code = code;
    }

    /**
     * Returns null for a code with no constant, such as 4 or -1.
     */
    static ScaleSize fromCode(final int n) {
        return ScaleSize.byCode.get(n);
    }

    int getCode() {
        return this.code;
    }
}
