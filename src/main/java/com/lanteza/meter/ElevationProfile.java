package com.lanteza.meter;

import android.util.SparseArray;

/**
 * The stop detection events StopDetector recorded for a run, one point each: latitude is the
 * time of the event in the run, altitude the time stopped up to it, source the event.
 */
final class ElevationProfile {

    private static final SparseArray<ElevationProfile> cache = new SparseArray<>();

    private final GeoPoint[] points;

    private ElevationProfile(GeoPoint[] points) {
        this.points = points;
    }

    /**
     * Reads the events anew; null when the run has none.
     */
    static ElevationProfile load(int runId) {
        int count = AppUtils.countRows("stopDetection", runId);
        if (count <= 0) {
            return null;
        }
        GeoPoint[] points = new GeoPoint[count];
        SQLStatement statement = SQLStatement.getCachedStatement(
                "SELECT timeOffset, action FROM stopDetection WHERE runID=? ORDER BY sequenceID ASC");
        statement.bindInt(runId);
        int index = 0;
        double stopped = 0.0;
        GeoPoint previous = null;
        while (index < count && statement.step()) {
            GeoPoint point = new GeoPoint();
            point.latitude = statement.columnFloat();
            point.source = AutoEvent.fromCode(statement.columnInt());
            // The time between a stop and the next event counts as stopped.
            if (previous != null && (previous.source == AutoEvent.Stop || previous.source == AutoEvent.AutoStop)) {
                stopped += point.latitude - previous.latitude;
            }
            point.altitude = (float) stopped;
            points[index++] = point;
            previous = point;
        }
        statement.deactivate();
        if (index == 0) {
            return null;
        }
        if (index < count) {
            GeoPoint[] read = new GeoPoint[index];
            System.arraycopy(points, 0, read, 0, index);
            points = read;
        }
        return new ElevationProfile(points);
    }

    /**
     * The run's events, read once and kept until clearCache.
     */
    static ElevationProfile forRun(int runId) {
        synchronized (cache) {
            ElevationProfile profile = cache.get(runId);
            if (profile == null) {
                profile = load(runId);
                if (profile != null) {
                    cache.put(runId, profile);
                }
            }
            return profile;
        }
    }

    static void clearCache(int runId) {
        synchronized (cache) {
            cache.remove(runId);
        }
    }

    GeoPoint[] getPoints() {
        return points;
    }

    int getCount() {
        return points.length;
    }
}
