/*
 * Gives three settings the fixed codes 0, 1 and 2. A SparseArray built at class load lets fromCode
 * turn a stored code back into its constant, and unknown codes yield null.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum EndIntervalKind
{
	Off(0), 
	LapsOnly(1), 
	Always(2);

	private static final SparseArray codes;
	private final int code;

	static
	{
		codes = new SparseArray();
		for(EndIntervalKind m : EnumSet.allOf(EndIntervalKind.class))
		{
			// If two constants shared a code, the first declared would be kept.
			if(codes.get(m.getCode()) == null)
			{
				codes.put(m.getCode(), m);
			}
		}
	}

	EndIntervalKind(int code)
	{
		this.code = code;
	}

	static EndIntervalKind fromCode(int code)
	{
		return ((EndIntervalKind) codes.get(code));
	}

	int getCode()
	{
		return code;
	}
}
