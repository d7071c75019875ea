/*
 * Counts how often each int value occurs, using a fixed array sized by the number of activities
 * from UserActivity.getActivities(false). The number of distinct values must therefore stay within
 * that size.
 */
package com.lanteza.meter;

import java.util.Arrays;
import java.util.Comparator;

final class ValueCounter {

	static final class CountedValue {
		private int value;
		private int count;

		int getValue() {
			return value;
		}
	}

	private static final Comparator byCountDescending = new Comparator() {
		public int compareEntries(CountedValue a, CountedValue b) {
			return Integer.compare(b.count, a.count);
		} // compare

		@Override
		public int compare(Object _a, Object _b) {
			CountedValue a = (CountedValue) _a;
			CountedValue b = (CountedValue) _b;
			return compareEntries(a, b);
		} // compare
	}; // Comparator

	private final CountedValue[] entries;
	private int used;
	private boolean sorted;

	ValueCounter() {
		int size = UserActivity.getActivities(false).size();
		this.entries = new CountedValue[size];
		for (int idx = 0; idx < size; ++idx)
			this.entries[idx] = new CountedValue();
		this.used = 0;
		this.sorted = false;
	}

	/**
	 * Searches the used entries linearly; a value not found is appended at index used with a count
	 * of 1.
	 */
	void increment(int val) {
		int idx;
		for (idx = 0; idx < this.used; ++idx)
			if (this.entries[idx].value == val) {
				this.entries[idx].count++;
				break;
			} // if
		if (idx >= this.used) {
			this.entries[this.used].value = val;
			this.entries[this.used].count = 1;
			this.used++;
		} // if
		this.sorted = false;
	}

	/**
	 * Sorts the whole array, unused entries included. Unused entries have count 0, so used ones,
	 * each with count ≥ 1, stay at the front and increment's search over the first used entries
	 * still works. Arrays.sort on objects is stable, so ties keep their order. Callers get the
	 * internal array, including its trailing zero-count entries.
	 */
	CountedValue[] getSortedValues() {
		if (this.used > 1 && !this.sorted) {
			Arrays.sort(this.entries, byCountDescending);
			this.sorted = true;
		} // if
		return this.entries;
	}

}
