/*
 * Plots a run's calorie values against time in seconds from the raw run samples; a sample whose
 * calories carry the flag tested by AppUtils.isFlagSet counts both as invalid and as a break, and
 * create returns null when there are no samples.
 */
package com.lanteza.meter;

final class TrackSeries extends CompactRunData {
    private TrackSeries(int i) {
        super(i);
        RunSensorData rawRun = getRawRun();
        if (rawRun != null) {
            rawRun.getCalories();
        }
    }

    static TrackSeries create(int i) {
        TrackSeries trackSeries = new TrackSeries(i);
        if (trackSeries.size() == 0) {
            return null;
        }
        return trackSeries;
    }

    @Override
    boolean isValidAt(int i) {
        boolean valid = true;
        if (AppUtils.isFlagSet(getRawRun().getSamples()[i].calories)) {
            valid = false;
        }
        return valid;
    }

    @Override
    boolean isBreakAt(int i) {
        return AppUtils.isFlagSet(getRawRun().getSamples()[i].calories);
    }

    @Override
    FloatRect getBounds() {
        RunSensorData rawRun = getRawRun();
        // The box starts at the first sample's time and the minimum calorie rate and spans to the
        // last time and the total calories.
        return FloatRect.fromDoubles(rawRun.getSamples()[0].timeSeconds, rawRun.getMinCalorieRate(), rawRun.getSamples()[rawRun.getCount() - 1].timeSeconds - rawRun.getSamples()[0].timeSeconds, rawRun.getTotalCalories() - rawRun.getMinCalorieRate());
    }

    @Override
    FloatPoint getPoint(int i) {
        RunSummary runSummary = getRawRun().getSamples()[i];
        return FloatPoint.of(runSummary.timeSeconds, runSummary.calories);
    }
}
