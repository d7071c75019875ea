/*
 * Supplies RunAltitude series by activity id and evicts an item whenever its refresh() returns
 * true.
 */
package com.lanteza.meter;

final class RecordItemSource extends ItemFactory {
	@Override
	RunData getSeries(final int activityId) {
		return RunAltitude.create(activityId);
	}

	@Override
	boolean shouldEvict(final RunData item) {
		return ((RunAltitude)item).refresh();
	}
}
