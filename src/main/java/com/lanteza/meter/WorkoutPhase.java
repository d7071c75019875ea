/*
 * Workout phases with codes 0 to 3, looked up by code through a table built when the class loads.
 * fromCode returns null for a code with no phase.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum WorkoutPhase {
	None(0),
	WarmUp(1),
	Workout(2),
	CoolDown(3);

	private final int code;

	private static final SparseArray byCode = new SparseArray();

	static {
		for (WorkoutPhase inst : EnumSet.allOf(WorkoutPhase.class)) {
			if (byCode.get(inst.getCode()) == null)
				byCode.put(inst.getCode(), inst);
		}
	}

	private WorkoutPhase(int code) {
		this.code = code;
	}

	int getCode() { return this.code; }

	static WorkoutPhase fromCode(int code) {
		return (WorkoutPhase) byCode.get(code);
	}

	/**
	 * True for every phase except None, since only None has code 0.
	 */
	static boolean hasStarted(WorkoutPhase phase) {
		return phase.getCode() > None.getCode();
	}
}
