/*
 * Chart series of speed against adjusted offset for a run, and create returns null when it is
 * empty. A negative speed marks a break and is not valid, and getPoint plots it at zero, so a
 * sample of −1 at offset 30 becomes the point (30, 0).
 */
package com.lanteza.meter;

final class SpeedRunTimeSeries extends TrackPoints {
    private SpeedRunTimeSeries(int runId) {
        super(runId);
    }

    static SpeedRunTimeSeries create(int runId) {
        SpeedRunTimeSeries series = new SpeedRunTimeSeries(runId);
        return series.size() == 0 ? null : series;
    }

    @Override
    FloatRect getBounds() {
        CadenceSensorCheck data = getData();
        // Bounds span from the first to the last sample and from the minimum to the maximum speed.
        return FloatRect.fromDoubles(
                data.getSamples()[0].adjustedOffset,
                data.getMinSpeed(),
                data.getSamples()[data.getSize() - 1].adjustedOffset - data.getSamples()[0].adjustedOffset,
                data.getMaxSpeed() - data.getMinSpeed());
    }

    @Override
    boolean isBreakAt(int index) {
        return getData().getSamples()[index].speed < 0.0;
    }

    @Override
    boolean isValidAt(int index) {
        return getData().getSamples()[index].speed >= 0.0;
    }

    @Override
    FloatPoint getPoint(int index) {
        RunStatsSnapshot sample = getData().getSamples()[index];
        double y = sample.speed;
        if (y < 0.0) y = 0.0;
        return FloatPoint.fromDoubles(sample.adjustedOffset, y);
    }
}
