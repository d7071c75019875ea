package com.lanteza.meter;

/**
 * Builds items from SeriesData and keeps only those that report themselves valid.
 */
final class RecordItemSource extends ItemFactory {
	@Override
	TrackSlot createItem(final int activityId) {
		return SeriesData.forId(activityId);
	}

	@Override
	boolean matchesItem(final TrackSlot item) {
		return ((SeriesData)item).isValid();
	}
}
