package com.lanteza.meter;

/**
 * The stop detection events the GPS recorded for a run (table stopDetection), kept in the
 * PageFactory cache, as TertiarySource keeps the speed sensor's.
 */
final class PageRegistry extends TertiarySource {
    private static final ItemFactory cache = new PageFactory();

    private PageRegistry(int runId, GeoPoint[] points) {
        super(runId, points);
    }

    /** Reads the events anew; null when the run has none. */
    static PageRegistry load(int runId) {
        GeoPoint[] points = readEvents("stopDetection", runId);
        return points.length > 0 ? new PageRegistry(runId, points) : null;
    }

    static RunData get(int runId) {
        return load(runId);
    }

    /** The run's events from the cache, read on first use. */
    static PageRegistry forActivity(int runId) {
        return (PageRegistry) cache.getEntry(runId);
    }

    static void clearCache(int runId) {
        cache.remove(runId);
    }
}
