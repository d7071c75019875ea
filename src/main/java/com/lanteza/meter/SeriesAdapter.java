package com.lanteza.meter;

final class SeriesAdapter extends ItemFactory {
	@Override
	TrackSlot getItem(int stepCadenceData) {
		// Items are loaded by index from the cache.
		return RunIntervalCache.load(stepCadenceData);
	}

	@Override
	boolean isSameItem(TrackSlot heartRateData) {
		// Assumes the item came from getItem above.
		return ((RunIntervalCache) heartRateData).isComplete();
	}
}
