/*
 * Lists the sports with their fixed numeric codes and provides a lookup from code to constant. The
 * lookup table is filled once, when the class loads. A code already in the table is not replaced,
 * so the first constant declared with that code wins. fromCode returns null for any code that is
 * not listed.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum Sport
{
	None             (0),
	Run              (1),
	Walk             (2),
	Hike             (3),
	Cycle            (4),
	Swim             (5),
	DownhillSki      (6),
	Skate            (7),
	Row              (8),
	Wheelchair       (9),
	Car              (10),
	Boat             (11),
	Sail             (12),
	Train            (13),
	Plane            (14),
	Motorcycle       (15),
	MountainCycle    (16),
	CrossCountrySki  (17),
	CycleIntervals   (18),
	RunIntervals     (19),
	WalkIntervals    (20),
	NordicWalk       (21),
	HorseRide        (22),
	Unused1          (23),
	Unused2          (24),
	Rest             (25),
	Unused3          (26),
	RunWalk          (27),
	CycleForDistance (28),
	CycleForTime     (29),
	RunForDistance   (30),
	RunForTime       (31),
	WalkForDistance  (32),
	WalkForTime      (33),
	SevenMinuteWorkout(34),
	TreadmillRun     (35),
	TreadmillWalk    (36);

	private final int code;
	/**
	 * A raw SparseArray, so fromCode casts the value it finds.
	 */
	private static final SparseArray sportsByCode = new SparseArray();
	static
	{
		for (Sport s : EnumSet.allOf(Sport.class))
		{
			// The get check keeps the first constant for a code even if a later one reuses it.
			if (sportsByCode.get(s.getCode()) == null)
				sportsByCode.put(s.getCode(), s);
		}
	}

	Sport(int code)
	{
		this.code = code;
	}

	static Sport defaultSport()
	{
		return Run;
	}

	/**
	 * Returns the constant with the highest code, 36.
	 */
	static Sport lastSport()
	{
		return TreadmillWalk;
	}

	// Returns null for an unknown code
	static Sport fromCode(int code)
	{
		return (Sport) sportsByCode.get(code);
	}

	int getCode()
	{
		return this.code;
	}
}
