/*
 * Supplies one run's plot series of long speed against cumulative distance, read from the samples
 * in getData(). Negative speeds mark gaps in the line and are drawn at zero. The bounds come from
 * the first and last samples' distances and from the data's minimum and maximum long pace.
 */
package com.lanteza.meter;

final class LongSpeedDistanceSeries extends TrackPoints {

    private LongSpeedDistanceSeries(int runId) {
        super(runId);
    }

    /**
     * Returns null instead of an empty series, so callers must check for null before plotting.
     */
    static LongSpeedDistanceSeries create(int runId) {
        LongSpeedDistanceSeries series = new LongSpeedDistanceSeries(runId);
        if (series.size() == 0) {
            return null;
        }
        return series;
    }

    @Override
    boolean isBreakAt(int index) {
        CadenceSensorCheck data = getData();
        RunStatsSnapshot sample = data.getSamples()[index];
        // A NaN speed is neither negative nor non-negative, so both this test and isNonNegativeAt
        // return false for it.
        return sample.longSpeed < 0.0;
    }

    @Override
    FloatRect getBounds() {
        CadenceSensorCheck data = getData();
        // Reads the first and last samples, so the sample array must not be empty. The box spans
        // the run's distance on x and runs from the minimum to the maximum long pace on y.
        RunStatsSnapshot first = data.getSamples()[0];
        double distance = first.cumulativeDistance;
        double minLongPace = data.getMinLongPace();
        RunStatsSnapshot last = data.getSamples()[data.getSize() - 1];
        double width = last.cumulativeDistance - first.cumulativeDistance;
        double height = data.getMaxLongPace() - data.getMinLongPace();
        return FloatRect.fromDoubles(distance, minLongPace, width, height);
    }

    @Override
    FloatPoint getPoint(int index) {
        CadenceSensorCheck data = getData();
        RunStatsSnapshot sample = data.getSamples()[index];
        double longSpeed = sample.longSpeed;
        // Negative speeds are plotted at 0 without unit conversion, so they sit on the baseline.
        if (longSpeed >= 0.0) {
            longSpeed = AppUtils.toDisplayUnits(longSpeed);
        } else {
            longSpeed = 0.0;
        }
        return FloatPoint.fromDoubles(sample.cumulativeDistance, longSpeed);
    }

    @Override
    boolean isValidAt(int index) {
        CadenceSensorCheck data = getData();
        RunStatsSnapshot sample = data.getSamples()[index];
        return sample.longSpeed >= 0.0;
    }
}
