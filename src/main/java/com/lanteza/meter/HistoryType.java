/*
 * Lists the history view kinds with integer codes 0 to 6. The static block indexes them by code
 * and keeps the first value for any repeated code.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum HistoryType
{
	Best(0),

	Calendar(1),

	Path(2),

	AllRuns(3),
	AllPaths(4),
	PlanActivity(5),
	Leaderboard(6),

	;

	private static final SparseArray valuesByCode = new SparseArray();

	private final int code;

	HistoryType(final int Code)
	{
		code = Code;
	}

	private int getCode()
	{
		return code;
	}

	static
	{
		final EnumSet<HistoryType> values = EnumSet.allOf(HistoryType.class);

		for (HistoryType value : values)
		{
			// other enum values may have same code, so only set first:
			if (valuesByCode.get(value.getCode()) == null)
			{
				valuesByCode.put(value.getCode(), value);
			}
		}
	}
}
