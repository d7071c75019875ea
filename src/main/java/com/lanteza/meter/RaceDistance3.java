package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RaceDistance3
{
	None(0),
	Custom(1),
	FiveK(2),
	TenK(3),
	HalfMarathon(4),
	Marathon(5),

	;

	private final int code;

	RaceDistance3(final int Code)
	{
		code = Code;
	}

	int getCode()
	{
		return code;
	}

	static RaceDistance3 fromCode(final int Code)
	{
		// Returns null for codes outside 0 to 5.
		return (RaceDistance3)valuesByCode.get(Code);
	}

	private static final SparseArray valuesByCode = new SparseArray();
	/**
	 * The map must be declared above this static block, or it would still be null when the block
	 * fills it.
	 */
	static
	{
		final EnumSet<RaceDistance3> values = EnumSet.allOf(RaceDistance3.class);

		for (RaceDistance3 value : values)
		{
			// other enum values may have same code, so only set first:
			if (valuesByCode.get(value.getCode()) == null)
			{
				valuesByCode.put(value.getCode(), value);
			}
		}
	}
}
