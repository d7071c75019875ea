/*
 * Chart series of calorie rate against distance for one run's lap set. The constructor has the lap
 * set calculate calories before any sample is read, and create returns null for an empty series. A
 * sample with a flagged calorie rate counts as invalid and breaks the line.
 */
package com.lanteza.meter;

final class StepCaloriesRateDistanceSeries extends RunLapData {
    private StepCaloriesRateDistanceSeries(int runId) {
        super(runId);
        RunStepData lapSet = getLapSet();
        if (lapSet != null) {
            lapSet.calculateCalories();
        }
    }

    static StepCaloriesRateDistanceSeries create(int runId) {
        StepCaloriesRateDistanceSeries series = new StepCaloriesRateDistanceSeries(runId);
        return series.size() == 0 ? null : series;
    }

    @Override
    boolean isValidAt(int i) {
        return !AppUtils.isFlagSet(getLapSet().getSamples()[i].calorieRate);
    }

    @Override
    FloatRect getBounds() {
        RunStepData lapSet = getLapSet();
        // The width runs from the first sample's distance to the distance of sample
        // getValidCount() - 1, and the height from the minimum to the maximum calorie rate. For
        // example, distances 0 and 1200 give a width of 1200.
        return FloatRect.fromDoubles(lapSet.getSamples()[0].distance, lapSet.getMinCalorieRate(), lapSet.getSamples()[lapSet.getValidCount() - 1].distance - lapSet.getSamples()[0].distance, lapSet.getMaxCalorieRate() - lapSet.getMinCalorieRate());
    }

    @Override
    FloatPoint getPoint(int i) {
        ElevationSample elevationSample = getLapSet().getSamples()[i];
        return FloatPoint.of(elevationSample.distance, elevationSample.calorieRate);
    }

    @Override
    boolean isBreakAt(int i) {
        return AppUtils.isFlagSet(getLapSet().getSamples()[i].calorieRate);
    }
}
