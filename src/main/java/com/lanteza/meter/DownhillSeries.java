package com.lanteza.meter;

/**
 * Altitude series in which a negative sample value marks a gap.
 */
final class DownhillSeries extends TrackPointSet {

    private DownhillSeries(int zOrder) {
        super(zOrder);
    }

    /**
     * Returns null instead of an empty series.
     */
    static DownhillSeries createIfNonEmpty(int zOrder) {
        DownhillSeries dataSet = new DownhillSeries(zOrder);
        return dataSet.size() == 0 ? null : dataSet;
    }

    @Override
    boolean isGapAt(int index) {
        return getData().getSamples()[index].value < 0.0d;
    }

    @Override
    FloatRect bounds() {
        RouteTrack altitudeBase = getData();
        return FloatRect.fromDoubles(altitudeBase.getSamples()[0].position, altitudeBase.getMinLongSpeed(), altitudeBase.getSamples()[altitudeBase.getSize() - 1].position - altitudeBase.getSamples()[0].position, altitudeBase.getMaxLongSpeed() - altitudeBase.getMinLongSpeed());
    }

    @Override
    FloatPoint pointAt(int index) {
        RunStatsSnapshot altitudeSample = getData().getSamples()[index];
        double altitude = altitudeSample.value;
        // Gap samples are drawn at zero instead of below the axis.
        if (altitude < 0.0d) {
            altitude = 0.0d;
        }
        return FloatPoint.fromDoubles(altitudeSample.position, altitude);
    }

    @Override
    boolean isValidAt(int index) {
        return getData().getSamples()[index].value >= 0.0d;
    }
}
