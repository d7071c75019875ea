package com.lanteza.meter;

final class SimpleChartSeries extends StatsSeries
{
    private SimpleChartSeries(int dataModes)
    {
        super(dataModes);
    }

    /**
     * Returns null when the series has no samples, so callers never hold an empty one.
     */
    static SimpleChartSeries create(int dataModes)
    {
        SimpleChartSeries series = new SimpleChartSeries(dataModes);

        return series.getSize() == 0 ? null : series;
    }

    @Override
    boolean isHidden(int index)
    {
        return false;
    }

    @Override
    FloatRect getSummary()
    {
        // Reads the first and last samples, so at least one sample is required. Width spans first
        // to last distance, and height spans min to max value.
        final SeriesData info = getData();

        return FloatRect.fromDoubles(info.samples()[0].distance,
            info.minValue(),
            info.samples()[info.count() - 1].distance - info.samples()[0].distance,
            info.maxValue() - info.minValue());
    }

    @Override
    FloatPoint getPoint(int index)
    {
        AltitudeSample sample = getData().samples()[index];

        return FloatPoint.of(sample.distance, sample.altitude);
    }

    @Override
    boolean isVisible(int index)
    {
        return true;
    }
}
