package com.lanteza.meter;

/**
 * The stop detection events the step counter recorded for a run (table stepStopDetection), as
 * TertiarySource holds the speed sensor's.
 */
final class QuaternarySource extends TertiarySource {
    private static final ItemFactory cache = new FallbackSeriesFactory();

    private QuaternarySource(int runId, GeoPoint[] points) {
        super(runId, points);
    }

    static QuaternarySource load(int runId) {
        GeoPoint[] points = readEvents("stepStopDetection", runId);
        return points.length > 0 ? new QuaternarySource(runId, points) : null;
    }

    static RunData getSource(int runId) {
        return load(runId);
    }

    static QuaternarySource forActivity(int runId) {
        return (QuaternarySource) cache.getEntry(runId);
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
}
