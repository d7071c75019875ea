/*
 * Feeds a graph series with the shared samples' longSpeed plotted against adjustedOffset. A
 * negative longSpeed is treated as a gap: the sample is a break and invalid, and getPoint draws it
 * at zero. getBounds runs from the first to the last sample on x, and from the data's minimum to
 * maximum longSpeed on y.
 */
package com.lanteza.meter;

final class DownhillSeries extends TrackPoints {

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
    boolean isBreakAt(int index) {
        return getData().getSamples()[index].longSpeed < 0.0d;
    }

    @Override
    FloatRect getBounds() {
        CadenceSensorCheck altitudeBase = getData();
        // For example, offsets 2 to 502 with longSpeed between -1 and 8 give x 2, width 500, y -1
        // and height 9. The first and last samples are read, so the data must not be empty.
        return FloatRect.fromDoubles(altitudeBase.getSamples()[0].adjustedOffset, altitudeBase.getMinLongSpeed(), altitudeBase.getSamples()[altitudeBase.getSize() - 1].adjustedOffset - altitudeBase.getSamples()[0].adjustedOffset, altitudeBase.getMaxLongSpeed() - altitudeBase.getMinLongSpeed());
    }

    @Override
    FloatPoint getPoint(int index) {
        RunStatsSnapshot altitudeSample = getData().getSamples()[index];
        double altitude = altitudeSample.longSpeed;
        if (altitude < 0.0d) {
            altitude = 0.0d;
        }
        return FloatPoint.fromDoubles(altitudeSample.adjustedOffset, altitude);
    }

    @Override
    boolean isValidAt(int index) {
        return getData().getSamples()[index].longSpeed >= 0.0d;
    }
}
