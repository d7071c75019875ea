/*
 * Tallies how often each value is seen and reports the value with the highest count. increment and
 * merge update the count map and drop the cached key list. getSortedKeys rebuilds that list in
 * descending count order on the next getMostFrequent call.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Counts occurrences of values and finds the most frequent one.
final class FrequencyCounter {

	private final Map counts;
	/**
	 * Built by getSortedKeys and reused until the counts change.
	 */
	private ArrayList sortedKeys;

	private ArrayList getSortedKeys()
	{
		if (sortedKeys != null)
			return sortedKeys;

		// Collect the keys and sort them by descending count.
		sortedKeys = new ArrayList();
		for (Iterator it = counts.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			Object key = entry.getKey();

			sortedKeys.add(key);
		}

		final FrequencyCounter self = this;

		// Collections.sort is stable, so keys with equal counts keep HashMap iteration order, and
		// which of two tied values is reported first is not fixed.
		Collections.sort(sortedKeys, new Comparator() {

			@Override
			public int compare(Object lhs, Object rhs)
			{
				Integer lhsInt = (Integer) self.counts.get(lhs),
				   rhsInt = (Integer) self.counts.get(rhs);
				if (lhsInt == null)
					lhsInt = Integer.valueOf(0);
				if (rhsInt == null)
					rhsInt = Integer.valueOf(0);

				// Sort from max -> min instead of min -> max.
				return rhsInt.compareTo(lhsInt);
			}

		});

		return sortedKeys;
	}

	FrequencyCounter()
	{
		counts = new HashMap();
	}

	void increment(Object value)
	{
		Integer count = (Integer) counts.get(value);
		counts.put(value, Integer.valueOf(count != null ? count.intValue() + 1 : 1));
		sortedKeys = null;
	}

	void merge(FrequencyCounter other)
	{
		sortedKeys = null;
		for (Iterator it = other.counts.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			Object key = entry.getKey();
			Integer value = (Integer) entry.getValue();
			Integer count = (Integer) counts.get(key);

			// Counts add per key, e.g. 3 here plus 2 from other gives 5; keys only in other are
			// copied with their count.
			counts.put(key, Integer.valueOf(count != null ? count.intValue() + value.intValue() : value.intValue()));
		}
	}

	Object getMostFrequent()
	{
		final ArrayList sortedKeys = getSortedKeys();

		Object mostFrequent;

		// An empty counter yields null.
		if (!sortedKeys.isEmpty())
			mostFrequent = sortedKeys.get(0);
		else
			mostFrequent = null;

		return mostFrequent;
	}
}
