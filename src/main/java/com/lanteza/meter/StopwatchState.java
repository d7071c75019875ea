/*
 * Stopwatch phases, each tied to an integer code, with a static map from code to state.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * 秒表状态
 */
enum StopwatchState
{
	Ready(0),

	ChangingToRunning(1),

	Running(2),

	ChangingToStopped(3),

	Stopped(4),

	Review(5);

	StopwatchState(int value)
	{
		this.value = value;
	}

	private int getValue()
	{
		return this.value;
	}

	private static final SparseArray stateByValue = new SparseArray();

	static
	{
		// A code is stored only if it is still free, so a repeated code would keep its first
		// state.
		for (StopwatchState style : EnumSet.allOf(StopwatchState.class))
			if (StopwatchState.stateByValue.get(style.getValue()) == null)
				StopwatchState.stateByValue.put(style.getValue(), style);
	}

	private final int value;
}
