/*
 * Chart series over a run's lap samples, plotting calorie rate against adjusted time; calories are
 * calculated in the constructor before any point is read. create returns null for an empty series.
 */
package com.lanteza.meter;

final class RouteSeries extends RunLapData {
    private RouteSeries(int sessionId) {
        super(sessionId);
        RunStepData data = this.getLapSet();
        if (data != null) {
            data.calculateCalories();
        }
    }

    static RouteSeries create(int runId) {
        RouteSeries series = new RouteSeries(runId);
        return series.size() == 0 ? null : series;
    }

    @Override
    FloatRect getBounds() {
        RunStepData data = this.getLapSet();
        // Worked case: times 10 to 70 and rates 2 to 5 give a rectangle at (10, 2), 60 wide and 3
        // tall; the last sample is at validCount − 1.
        return FloatRect.fromDoubles(
                data.getSamples()[0].adjustedTime,
                data.getMinCalorieRate(),
                data.getSamples()[data.getValidCount() - 1].adjustedTime - data.getSamples()[0].adjustedTime,
                data.getMaxCalorieRate() - data.getMinCalorieRate());
    }

    @Override
    boolean isBreakAt(int index) {
        return !AppUtils.isValid(this.getLapSet().getSamples()[index].calorieRate);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isValid(this.getLapSet().getSamples()[index].calorieRate);
    }

    @Override
    FloatPoint getPoint(int index) {
        ElevationSample sample = this.getLapSet().getSamples()[index];
        return FloatPoint.of(sample.adjustedTime, sample.calorieRate);
    }
}
