/*
 * Plots calorie rate against adjusted time offset for one run. The constructor loads the run's
 * points and recomputes calories from the run's stored elevation setting. The overrides read
 * calorieRate and adjustedOffset from the sample array and treat a missing rate as a break in the
 * line.
 */
package com.lanteza.meter;

final class TrackCaloriesRateRunTimeSeries extends TrackPoints {

    private TrackCaloriesRateRunTimeSeries(int runId) {
        super(runId);
        // Calories are recomputed only when the run has points and its store loads. The argument
        // passed is the negation of getCaloriesUseElevation.
        if (size() > 0) {
            ActivityStore store = ActivityStore.load(runId, ItemSet.of(FieldKey.CaloriesUseElevation));
            if (store != null) {
                CadenceSensorCheck data = getData();
                if (data != null) {
                    data.computeCalories(!store.getCaloriesUseElevation());
                }
            }
        }
    }

    static TrackCaloriesRateRunTimeSeries create(int runId) {
        TrackCaloriesRateRunTimeSeries series = new TrackCaloriesRateRunTimeSeries(runId);
        // An empty run yields null, so callers get a series only when it has at least one point.
        return series.size() == 0 ? null : series;
    }

    @Override
    boolean isValidAt(int index) {
        return !AppUtils.isMissing((getData().getSamples())[index].calorieRate);
    }

    @Override
    FloatRect getBounds() {
        CadenceSensorCheck data = getData();
        // x and width span the first to the last sample offset, and y and height span the minimum
        // to the maximum calorie rate. Offsets 10 and 70 with rates 2 and 8 give 10, 2, 60, 6.
        return FloatRect.create(data.getSamples()[0].adjustedOffset, data.getCalorieRateMin(),
                data.getSamples()[data.getSize() - 1].adjustedOffset - data.getSamples()[0].adjustedOffset,
                data.getCalorieRateMax() - data.getCalorieRateMin());
    }

    @Override
    FloatPoint getPoint(int index) {
        RunStatsSnapshot sample = getData().getSamples()[index];
        return FloatPoint.of(sample.adjustedOffset, sample.calorieRate);
    }

    @Override
    boolean isBreakAt(int index) {
        return AppUtils.isMissing((getData().getSamples())[index].calorieRate);
    }
}
