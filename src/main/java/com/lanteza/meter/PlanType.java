/*
 * Training plan kinds with integer codes 0 to 5, mapped back from stored codes through fromCode.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum PlanType
{
	None(0),
	Custom(1),
	FiveK(2),
	TenK(3),
	HalfMarathon(4),
	Marathon(5),

	;

	private final int code;

	PlanType(final int Code)
	{
		code = Code;
	}

	int getCode()
	{
		return code;
	}

	/**
	 * Returns null for any code with no plan, such as 6 or -1.
	 */
	static PlanType fromCode(final int Code)
	{
		return (PlanType)valuesByCode.get(Code);
	}

	/**
	 * The map must be created before the static block below fills it, since static initializers
	 * run in text order.
	 */
	private static final SparseArray valuesByCode = new SparseArray();
	static
	{
		final EnumSet<PlanType> values = EnumSet.allOf(PlanType.class);

		for (PlanType value : values)
		{
			// other enum values may have same code, so only set first:
			if (valuesByCode.get(value.getCode()) == null)
			{
				valuesByCode.put(value.getCode(), value);
			}
		}
	}
}
