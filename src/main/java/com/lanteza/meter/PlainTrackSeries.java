/*
 * Plots a run's altitude against moving time, treating every sample as valid and continuous;
 * create returns null for a run with no samples.
 */
package com.lanteza.meter;

final class PlainTrackSeries extends StatsSeries {
    private PlainTrackSeries(int i) {
        super(i);
    }

    static PlainTrackSeries create(int i) {
        PlainTrackSeries plainTrackSeries = new PlainTrackSeries(i);
        if (plainTrackSeries.size() == 0) {
            return null;
        }
        return plainTrackSeries;
    }

    @Override
    boolean isValidAt(int i) {
        return true;
    }

    @Override
    boolean isBreakAt(int i) {
        return false;
    }

    @Override
    FloatRect getBounds() {
        RunAltitude data = getData();
        // Example: moving times 10 to 70 and altitudes 100 to 130 give a box from (10, 100)
        // spanning 60 by 30.
        return FloatRect.fromDoubles(data.getSamples()[0].movingTime, data.getMinAltitude(), data.getSamples()[data.getCount() - 1].movingTime - data.getSamples()[0].movingTime, data.getMaxAltitude() - data.getMinAltitude());
    }

    @Override
    FloatPoint getPoint(int i) {
        AltitudeSample altitudePoint = getData().getSamples()[i];
        return FloatPoint.fromDoubles(altitudePoint.movingTime, altitudePoint.altitude);
    }
}
