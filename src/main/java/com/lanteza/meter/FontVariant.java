/*
 * Lists font variants with fixed integer values, App through BoldStat as 0 to 6 and None as -1. A
 * static SparseArray maps each value back to its constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum FontVariant {
	App(0),
	BoldApp(1),
	ItalicApp(2),
	BoldItalicApp(3),
	LightStat(4),
	MediumStat(5),
	BoldStat(6),
	None(-1);

	private FontVariant(final int value) {
		this.value = value;
	}

	int getValue() {
		return value;
	}
	private final int value;


	private static final SparseArray styleById = new SparseArray();

	static {
        for (final FontVariant type : EnumSet.allOf(FontVariant.class)) {
            // When two constants share a value, only the first one is kept.
            if (FontVariant.styleById.get(type.getValue()) == null)
            	FontVariant.styleById.put(type.getValue(), type);
        }
	}
}
