package com.lanteza.meter;

final class MissingValueSeries extends AltitudeGraphBase
{
    private MissingValueSeries(int runID)
    {
        super(runID);
    }

    /**
     * Returns null when the series has no samples, so callers must check.
     */
    static MissingValueSeries create(int runID)
    {
        MissingValueSeries series = new MissingValueSeries(runID);
        return (series.size() != 0) ? series : null;
    }

    // A sample is present when its value isn't the missing marker.
    @Override
    boolean isValidAt(int index)
    {
        TemperatureData series = getSeries();

        LabelBounds[] samples = series.getSamples();

        return !AppUtils.isMissingValue(samples[index].bottom);
    }

    // Bounds spanning the sample positions and the series' value range.
    @Override
    FloatRect getBounds()
    {
        TemperatureData series = getSeries();

        // Width runs from the first to the last sample's left; 10 and 70 give a width of 60.
        return FloatRect.fromDoubles(series.getSamples()[0].left, series.getMinValue(),
            series.getSamples()[series.getCount()-1].left - series.getSamples()[0].left,
            series.getMaxValue() - series.getMinValue());
    }

    /**
     * Returns points unfiltered, missing-marker values included; isPresentAt and isMissingAt tell
     * them apart.
     */
    @Override
    FloatPoint getPoint(int i)
    {
        TemperatureData series = getSeries();

        LabelBounds[] samples = series.getSamples();

        return FloatPoint.of(samples[i].left, samples[i].bottom);
    }

    // A sample is missing when its value is the missing marker.
    @Override
    boolean isBreakAt(int i)
    {
        TemperatureData series = getSeries();

        LabelBounds[] samples = series.getSamples();

        return AppUtils.isMissingValue(samples[i].bottom);
    }
}
