package com.lanteza.meter;

final class RouteSeriesAdapter extends ItemFactory {
	@Override
	RunData getSeries(int hrr) {
		// Items are loaded by index.
		return AltitudeSeries3.load(hrr);
	}

	@Override
	boolean shouldEvict(RunData altitudeData) {
		// Assumes the item came from getSeries above.
		return ((AltitudeSeries3) altitudeData).refresh();
	}
}
