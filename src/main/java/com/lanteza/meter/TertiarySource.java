package com.lanteza.meter;

import java.util.ArrayList;

/**
 * The stop detection events the speed sensor recorded for a run (table bikeSpeedStopDetection),
 * one point each: latitude is the time of the event in the run, altitude the time stopped up to
 * it, source the event. Loaded runs are kept in an ItemFactory cache.
 */
class TertiarySource extends RunData {
    private static final ItemFactory cache = new SeriesFactory();

    private final GeoPoint[] points;

    TertiarySource(int runId, GeoPoint[] points) {
        super(runId);
        this.points = points;
    }

    /** The events of a stop detection table for a run, in their order. */
    static GeoPoint[] readEvents(String table, int runId) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        SQLStatement statement = new SQLStatement("SELECT timeOffset, action FROM " + table + " WHERE runID=? ORDER BY sequenceID ASC");
        statement.bindInt(runId);
        double stopped = 0.0;
        GeoPoint previous = null;
        while (statement.step()) {
            GeoPoint point = new GeoPoint();
            point.latitude = (float) statement.columnDouble();
            point.source = AutoEvent.fromCode(statement.columnInt());
            // The time from a stop to the next event counts as stopped.
            if (previous != null && (previous.source == AutoEvent.Stop || previous.source == AutoEvent.AutoStop)) {
                stopped += point.latitude - previous.latitude;
            }
            point.altitude = (float) stopped;
            points.add(point);
            previous = point;
        }
        statement.close();
        return points.toArray(new GeoPoint[0]);
    }

    /** Reads the events anew; null when the run has none. */
    static TertiarySource load(int runId) {
        GeoPoint[] points = readEvents("bikeSpeedStopDetection", runId);
        return points.length > 0 ? new TertiarySource(runId, points) : null;
    }

    static RunData getSource(int runId) {
        return load(runId);
    }

    /** The run's events from the cache, read on first use. */
    static TertiarySource forActivity(int runId) {
        return (TertiarySource) cache.getEntry(runId);
    }

    static void clearCache(int runId) {
        cache.remove(runId);
    }

    static void init() {
        cache.clear();
    }

    static void trimCache() {
        cache.clear();
    }

    static void release() {
        cache.clear();
    }

    GeoPoint[] getPoints() {
        return points;
    }

    int getCount() {
        return points.length;
    }
}
