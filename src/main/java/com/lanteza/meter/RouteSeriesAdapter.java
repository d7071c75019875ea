package com.lanteza.meter;

final class RouteSeriesAdapter extends ItemFactory {
	@Override
	RunData getSeries(int hrr) {
		// Items are loaded by index.
		return TemperatureData.load(hrr);
	}

	@Override
	boolean shouldEvict(RunData altitudeData) {
		// Assumes the item came from getSeries above.
		return ((TemperatureData) altitudeData).refresh();
	}
}
