package com.lanteza.meter;

final class SeriesAdapter extends ItemFactory {
	@Override
	RunData getSeries(int stepCadenceData) {
		// Items are loaded by index from the cache.
		return RunIntervalCache.load(stepCadenceData);
	}

	@Override
	boolean shouldEvict(RunData heartRateData) {
		// Assumes the item came from getSeries above.
		return ((RunIntervalCache) heartRateData).refresh();
	}
}
