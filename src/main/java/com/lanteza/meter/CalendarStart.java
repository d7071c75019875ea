/*
 * Maps stored integer codes to calendar-start modes. A static SparseArray built once from every
 * constant serves the reverse lookup.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum CalendarStart
{
	None(0),
	StartDate(1),
	EndDate(2),
	StartWeekday(3);

	private final int value;

	private final static SparseArray map = new SparseArray();
	static
	{
		for (CalendarStart calendarStart : EnumSet.allOf(CalendarStart.class))
		{
			if (map.get(calendarStart.getValue()) == null)
			{
				map.put(calendarStart.getValue(), calendarStart);
			}
		}
	}

	CalendarStart(int value)
	{
		this.value = value;
	}

	/**
	 * Returns null for a code that no constant carries.
	 */
	static CalendarStart fromValue(int i)
	{
		return (CalendarStart) map.get(i);
	}

	int getValue()
	{
		return value;
	}
}
