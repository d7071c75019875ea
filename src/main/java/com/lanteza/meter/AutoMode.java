package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AutoMode
{
	Off(0),
	On(1),
	Auto(2),

	;

	private final int code;

	/**
	 Initialize the mode.

	 @param Code	Code value.
	 */
	AutoMode(final int Code)
	{
		code = Code;
	}

	/**
	 Returns the code as an integer.

	 @return Code value.
	 */
	int getCode()
	{
		return code;
	}

	/**
	 Returns the value for the specified code.

	 @param Code	Code value.
	 @return	The value for the specified code, or null
	 */
	static AutoMode fromCode(final int Code)
	{
		// Returns null for codes other than 0, 1 and 2.
		return (AutoMode)valuesByCode.get(Code);
	}

	/** Map of values as codes. */
	private static final SparseArray valuesByCode = new SparseArray();

	/**
	 * EnumSet iterates in declaration order, so the first declared value wins a shared code. The
	 * map must be declared above this block, or it would still be null when the block runs.
	 */
	static
	{
		final EnumSet<AutoMode> values = EnumSet.allOf(AutoMode.class);

		for (AutoMode value : values)
		{
			// other enum values may have same code, so only set first:
			if (valuesByCode.get(value.getCode()) == null)
			{
				valuesByCode.put(value.getCode(), value);
			}
		}
	}
}
