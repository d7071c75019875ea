/*
 * Six comparison ranks with fixed codes 0 to 5; the static block indexes them by code in a
 * SparseArray, keeping the first constant if two codes were equal.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ComparisonRank {
	Best(0),
	Median(1),
	Worst(2),
	Better(3),
	Worse(4),
	None(5);

	private final int value;

	ComparisonRank(int value) {
		this.value = value;
	}

	private int getValue() {
		return value;
	}

	private static final SparseArray byValue = new SparseArray();
	static {
		for (ComparisonRank e : EnumSet.allOf(ComparisonRank.class))
			if (byValue.get(e.getValue()) == null)
				byValue.put(e.getValue(), e);
	}
}
