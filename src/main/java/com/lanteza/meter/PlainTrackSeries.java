package com.lanteza.meter;

final class PlainTrackSeries extends StatsSeries {
    private PlainTrackSeries(int i) {
        super(i);
    }

    /**
     * Returns null instead of an empty series, so callers never see size() == 0.
     */
    static PlainTrackSeries create(int i) {
        PlainTrackSeries plainTrackSeries = new PlainTrackSeries(i);
        if (plainTrackSeries.size() == 0) {
            return null;
        }
        return plainTrackSeries;
    }

    @Override
    boolean isPausedMarker(int i) {
        return true;
    }

    @Override
    boolean isValidPoint(int i) {
        return false;
    }

    @Override
    FloatRect getSummary() {
        RunAltitude data = getData();
        return FloatRect.fromDoubles(data.getPoints()[0].position, data.getMinAltitude(), data.getPoints()[data.getCount() - 1].position - data.getPoints()[0].position, data.getMaxAltitude() - data.getMinAltitude());
    }

    @Override
    FloatPoint getPoint(int i) {
        AltitudePoint altitudePoint = getData().getPoints()[i];
        return FloatPoint.of(altitudePoint.position, altitudePoint.altitude);
    }
}
