package com.lanteza.meter;

final class TrackCaloriesDistanceSeries extends TrackPoints {
	private TrackCaloriesDistanceSeries(int activID) {
		super(activID);
		// Calories are computed only when there are points and the activity record loads.
		// computeCalories receives the negation of isSet().
		if (size() > 0) {
			ActivityStore activ = ActivityStore.findWithFields(activID, ItemSet.of(FieldKey.CaloriesUseElevation));
			if (activ != null) {
				CadenceSensorCheck data = getData();
				if (data != null)
					data.computeCalories(!activ.isSet());
			}
		}
	}

	static TrackCaloriesDistanceSeries create(int activID) {
		TrackCaloriesDistanceSeries series = new TrackCaloriesDistanceSeries(activID);
		// Callers get null instead of an empty series.
		return series.size() == 0 ? null : series;
	}

	@Override
	boolean isValidAt(int index) {
		return !AppUtils.isFlaggedValue(getData().getSamples()[index].calories);
	}

	@Override
	FloatRect getBounds() {
		CadenceSensorCheck data = getData();
		// Needs at least one sample. Width is the distance span from the first to the last sample
		// (0.5 to 3.0 gives 2.5). Height is the calorie range plotted, with the calorie offset as
		// origin.
		return FloatRect.fromDoubles(data.getSamples()[0].cumulativeDistance, data.getCaloriesOffset(),
			data.getSamples()[data.getSize() - 1].cumulativeDistance - data.getSamples()[0].cumulativeDistance,
			data.getCaloriesTotal() - data.getCaloriesOffset());
	}

	@Override
	FloatPoint getPoint(int index) {
		RunStatsSnapshot sample = getData().getSamples()[index];
		return FloatPoint.of(sample.cumulativeDistance, sample.calories);
	}

	@Override
	boolean isBreakAt(int index) {
		return AppUtils.isFlaggedValue(getData().getSamples()[index].calories);
	}
}
