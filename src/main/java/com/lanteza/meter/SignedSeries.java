/*
 * Plots speed against cumulative distance for the TrackPoints data; a negative speed marks both a
 * break and an invalid sample. create returns null instead of an empty series.
 */
package com.lanteza.meter;

// Samples with a negative value are plotted at zero.
final class SignedSeries extends TrackPoints {
    private SignedSeries(int runId) { super(runId); }

    static SignedSeries create(int runId) { SignedSeries points = new SignedSeries(runId); return points.size() == 0 ? null : points; }

    @Override boolean isBreakAt(int index) { return getData().getSamples()[index].speed < 0.0; }
    /**
     * x spans the first to the last sample's cumulative distance; y spans the data's minimum to
     * maximum speed.
     */
    @Override FloatRect getBounds() { CadenceSensorCheck splits = getData(); return FloatRect.fromDoubles(splits.getSamples()[0].cumulativeDistance, splits.getMinSpeed(), splits.getSamples()[splits.getSize() - 1].cumulativeDistance - splits.getSamples()[0].cumulativeDistance, splits.getMaxSpeed() - splits.getMinSpeed()); }
    @Override FloatPoint getPoint(int index) { RunStatsSnapshot point = getData().getSamples()[index]; double value = point.speed < 0.0 ? 0.0 : point.speed; return FloatPoint.fromDoubles(point.cumulativeDistance, value); }
    @Override boolean isValidAt(int index) { return getData().getSamples()[index].speed >= 0.0; }
}
