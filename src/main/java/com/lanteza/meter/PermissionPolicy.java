/*
 * Three-way setting with codes 0 to 2, looked up by code through a SparseArray filled once at
 * class load.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;
import java.util.Iterator;

enum PermissionPolicy {
	Never(0),
	Prompt(1),
	Always(2);

	private static final SparseArray valueMap = new SparseArray();

	private final int value;

	static {
		EnumSet values = EnumSet.allOf(PermissionPolicy.class);
		PermissionPolicy status;
		Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			status = (PermissionPolicy)iterator.next();
			if (valueMap.get(status.getValue()) == null) {
				valueMap.put(status.getValue(), status);
			}
		}
	}

	private PermissionPolicy(int value) {
		this.value = value;
	}

	/**
	 * Returns null for any code other than 0, 1 or 2.
	 */
	static PermissionPolicy fromValue(int value) {
		return (PermissionPolicy)valueMap.get(value);
	}

	int getValue() {
		return this.value;
	}
}
