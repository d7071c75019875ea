package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum FontStyle2 {
	App(0),
	BoldApp(1),
	ItalicApp(2),
	BoldItalicApp(3),
	LightStat(4),
	MediumStat(5),
	BoldStat(6),
	None(-1);

	private FontStyle2(final int value) {
		this.value = value;
	}

	int getValue() {
		return value;
	}
	private final int value;


	private static final SparseArray styleById = new SparseArray();

	static {
        // On a duplicate value the first constant keeps the slot. None is stored under -1.
        for (final FontStyle2 type : EnumSet.allOf(FontStyle2.class)) {
            if (FontStyle2.styleById.get(type.getValue()) == null)
            	FontStyle2.styleById.put(type.getValue(), type);
        }
	}
}
