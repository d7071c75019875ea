package com.lanteza.meter;

/**
 * The run's splits as a table, exported as CSV like the intervals.
 */
public final class SplitsCsvFragment extends IntervalsCsvFragment {

	@Override
	ActivityTab getTab() {
		return ActivityTab.Splits;
	}

	@Override
	IntervalList loadList(int runId) {
		return IntervalList.splitsForRun(runId);
	}
}
