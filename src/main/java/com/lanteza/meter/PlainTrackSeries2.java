package com.lanteza.meter;

final class PlainTrackSeries2 extends StatsSeries
{
	
	private PlainTrackSeries2(int sampleId)
    {
        super(sampleId);
    }

    /**
     * Returns null instead of an empty series, so callers must check for null.
     */
    static PlainTrackSeries2 create(int id)
    {
        PlainTrackSeries2 series = new PlainTrackSeries2(id);
        return series.getSampleCount() == 0 ? null : series;
    }

    @Override
    FloatRect buildSummary()
    {
        RunAltitude s = getData();
        // The summary spans the first to last sample position and the min to max value. It needs
        // at least one sample.
        return FloatRect.fromDoubles(s.getSamples()[0].position, s.getMinValue(), s.getSamples()[s.getCount() - 1].position - s.getSamples()[0].position, s.getMaxValue() - s.getMinValue());
    }

    @Override
    FloatPoint getPoint(int index)
    {
        AltitudeSample sample = getData().getSamples()[index];
        return FloatPoint.of(sample.position, sample.value);
    }

    @Override
    boolean isExcluded(int index)
    {
        // Every sample is plotted.
        return false;
    }

    @Override
    boolean isIncluded(int index)
    {
        return true;
    }

}
