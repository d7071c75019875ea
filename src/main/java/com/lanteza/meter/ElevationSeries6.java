package com.lanteza.meter;

final class ElevationSeries6 extends TrackPoints {

    private ElevationSeries6(int count) {
        super(count);
    }

    /**
     * Returns null rather than an empty series, so callers must check for null.
     */
    static ElevationSeries6 create(int count) {
        ElevationSeries6 series = new ElevationSeries6(count);
        if (series.size() == 0) {
            return null;
        }
        return series;
    }

    @Override
    boolean isBreakAt(int index) {
        CadenceSensorCheck data = getData();
        RunStatsSnapshot sample = data.getSamples()[index];
        // A NaN grade is neither negative nor non-negative, so both this test and isNonNegativeAt
        // return false for it.
        return sample.longSpeed < 0.0;
    }

    @Override
    FloatRect getBounds() {
        CadenceSensorCheck data = getData();
        RunStatsSnapshot first = data.getSamples()[0];
        double distance = first.cumulativeDistance;
        double length = data.getMinLongPace();
        RunStatsSnapshot last = data.getSamples()[data.getSize() - 1];
        // Needs at least one sample. Width spans the first to the last sample distance; for
        // example, 0.4 to 5.6 gives 5.2.
        double width = last.cumulativeDistance - first.cumulativeDistance;
        double height = data.getMaxLongPace() - data.getMinLongPace();
        return FloatRect.fromDoubles(distance, length, width, height);
    }

    @Override
    FloatPoint getPoint(int index) {
        CadenceSensorCheck data = getData();
        RunStatsSnapshot sample = data.getSamples()[index];
        double grade = sample.longSpeed;
        // Negative grades are plotted at 0 without unit conversion, so they sit on the baseline.
        if (grade >= 0.0) {
            grade = AppUtils.toDisplayUnits(grade);
        } else {
            grade = 0.0;
        }
        return FloatPoint.fromDoubles(sample.cumulativeDistance, grade);
    }

    @Override
    boolean isValidAt(int index) {
        CadenceSensorCheck data = getData();
        RunStatsSnapshot sample = data.getSamples()[index];
        return sample.longSpeed >= 0.0;
    }
}
