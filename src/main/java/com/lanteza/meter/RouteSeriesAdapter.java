package com.lanteza.meter;

final class RouteSeriesAdapter extends ItemFactory {
	@Override
	TrackSlot getItem(int hrr) {
		// Items are loaded by index.
		return AltitudeSeries3.load(hrr);
	}

	@Override
	boolean isSameItem(TrackSlot altitudeData) {
		// Assumes the item came from getItem above.
		return ((AltitudeSeries3) altitudeData).isComplete();
	}
}
