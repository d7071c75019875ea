/*
 * Altitude-over-distance chart series in which every point is valid and no break ever occurs;
 * create returns null for an empty series.
 */
package com.lanteza.meter;

final class SimpleChartSeries extends StatsSeries
{
    private SimpleChartSeries(int dataModes)
    {
        super(dataModes);
    }

    static SimpleChartSeries create(int dataModes)
    {
        SimpleChartSeries series = new SimpleChartSeries(dataModes);

        return series.size() == 0 ? null : series;
    }

    @Override
    boolean isBreakAt(int index)
    {
        return false;
    }

    @Override
    FloatRect getBounds()
    {
        final RunAltitude info = getData();

        // Bounds run from the first to the last sample's distance and from minimum to maximum
        // altitude, so a flat route gives zero height.
        return FloatRect.fromDoubles(info.getSamples()[0].distance,
            info.getMinAltitude(),
            info.getSamples()[info.getCount() - 1].distance - info.getSamples()[0].distance,
            info.getMaxAltitude() - info.getMinAltitude());
    }

    @Override
    FloatPoint getPoint(int index)
    {
        AltitudeSample sample = getData().getSamples()[index];

        return FloatPoint.fromDoubles(sample.distance, sample.altitude);
    }

    @Override
    boolean isValidAt(int index)
    {
        return true;
    }
}
