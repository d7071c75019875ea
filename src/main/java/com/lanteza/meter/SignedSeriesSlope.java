package com.lanteza.meter;

final class SignedSeriesSlope extends RunLapData
{
    private SignedSeriesSlope(int runID)
    {
        super(runID);
    }

    /**
     * Returns null when the series has no samples, so callers must check.
     */
    static SignedSeriesSlope create(int runID)
    {
        SignedSeriesSlope series = new SignedSeriesSlope(runID);
        return (series.size() != 0) ? series : null;
    }

    // A sample counts as negative when its grade is below zero.
    @Override
    boolean isBreakAt(int index)
    {
        RunStepData series = getLapSet();

        ElevationSample[] samples = series.getSamples();

        return samples[index].stepDistance < 0.0;
    }

    // Bounds spanning the sample distances and the series' value range.
    @Override
    FloatRect getBounds()
    {
        RunStepData series = getLapSet();

        // Width runs from the first to the last valid sample's distance; 0 to 5000 gives 5000.
        // Height spans min to max pace.
        return FloatRect.fromDoubles(series.getSamples()[0].distance, series.getMinPace(),
            series.getSamples()[series.getValidCount()-1].distance - series.getSamples()[0].distance,
            series.getMaxPace() - series.getMinPace());
    }

    // Negative grades are drawn at zero, the others are scaled.
    @Override
    FloatPoint getPoint(int index)
    {
        ElevationSample sample = getLapSet().getSamples()[index];
        double grade = sample.stepDistance;

        if (grade >= 0)
        {
            grade = AppUtils.scaleAltitude(grade);
        }
        else
        {
            grade = 0;
        }

        return FloatPoint.fromDoubles(sample.distance, grade);
    }

    /**
     * The complement of isNegativeAt, so a grade of exactly 0 counts here.
     */
    @Override
    boolean isValidAt(int index)
    {
        RunStepData series = getLapSet();

        ElevationSample[] samples = series.getSamples();

        return samples[index].stepDistance >= 0.0;
    }
}
