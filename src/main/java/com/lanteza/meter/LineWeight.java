/*
 * Maps the integer codes 0 to 3 to line weights; fromValue looks a code up in a table filled once
 * at class load and returns null for any other code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum LineWeight {
	
    /**
     * No line.
     */
	None(0), 
	
	/**
	 * Lightest line weight.
	 */
	Light(1), 
	
	/**
	 * Regular line weight.
	 */
	Medium(2), 
	
	/**
	 * Heaviest line weight.
	 */
	Bold(3);

	static LineWeight fromValue(int value) {
		return byValue.get(value);
	}
	
    private final int value;
	
    LineWeight(int value) {
		this.value = value;
	}
	
    int getValue() {
		return value;
	}
	
	private static final SparseArray<LineWeight> byValue = new SparseArray<LineWeight>();
	
	static {
		for (LineWeight x : EnumSet.allOf(LineWeight.class)) {
			// When two constants share a code, the first declared one keeps it.
			if (byValue.get(x.getValue()) == null) {
				byValue.put(x.getValue(), x);
			}
		}
	}
}
