/*
 * Lists race distances with integer codes and maps codes back to constants through a lookup table
 * built once when the enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/** Race distance. */
enum RaceDistance {
	/** No distance. */
	None(0),
	/** Five kilometer (5K). */
	FiveK(1),
	/** Ten kilometer (10K). */
	TenK(2),
	/** Half marathon. */
	HalfMarathon(3),
	/** Marathon. */
	Marathon(4);

	/**
	 * The default is FiveK, not None.
	 */
	static RaceDistance getDefault() {
		return FiveK;
	}

	static RaceDistance getLongest() {
		return Marathon;
	}

	private final int value;
	int getValue() {
		return value;
	}

	/**
	 * fromValue returns null for a code that no constant uses.
	 */
	private static final SparseArray valueLookup = new SparseArray();
	static RaceDistance fromValue(int value) {
		return (RaceDistance)valueLookup.get(value);
	}

	static {
		for (RaceDistance type : EnumSet.allOf(RaceDistance.class)) {
			// If two constants ever shared a code, the first one declared would win.
			if (valueLookup.get(type.getValue()) == null) {
				valueLookup.put(type.getValue(), type);
			}
		}
	}

	private RaceDistance(int value) {
		this.value = value;
	}
}
