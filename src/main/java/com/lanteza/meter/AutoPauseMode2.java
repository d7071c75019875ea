package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum AutoPauseMode2
{
	Off(0), 
	LapsOnly(1), 
	Always(2);

	private static final SparseArray codes;
	private final int code;

	static
	{
		codes = new SparseArray();
		for(AutoPauseMode2 m : EnumSet.allOf(AutoPauseMode2.class))
		{
			// If two constants shared a code, the first declared would win.
			if(codes.get(m.getCode()) == null)
			{
				codes.put(m.getCode(), m);
			}
		}
	}

	AutoPauseMode2(int code)
	{
		this.code = code;
	}

	static AutoPauseMode2 fromCode(int code)
	{
		// Unknown codes return null.
		return ((AutoPauseMode2) codes.get(code));
	}

	int getCode()
	{
		return code;
	}
}
