package com.lanteza.meter;

/**
 * The bad-GPS stage of the location chain (LPBadGPSTime). While a run records, it counts the
 * seconds since the last fix accurate enough to reach the GPS status threshold; RunModel reports
 * bad GPS once that time passes its limit.
 */
final class AppTerminationHandler extends LocationProcessor {
    private Timestamp lastGoodFix;

    @Override
    void onStart(int runId, Timestamp startTime, Timestamp resumeTime, Timestamp lastTime, double distance) {
        super.onStart(runId, startTime, resumeTime, lastTime, distance);
        // A start or resume counts as good, so the count begins afresh.
        lastGoodFix = resumeTime;
    }

    @Override
    void onStop(Timestamp stopTime) {
        super.onStop(stopTime);
        lastGoodFix = null;
    }

    @Override
    void onLocation(CoordinateConverter location, RecordingState state) {
        // An unknown accuracy (negative) scores 0 and so never counts as good.
        if (GpsStatusTracker.signalScore(location.getHorizontalAccuracy()) >= AppUtils.gpsStatusThreshold) {
            lastGoodFix = location.getTime();
        }
    }

    @Override
    void reset() {
        super.reset();
        lastGoodFix = null;
    }

    /**
     * Seconds without a good fix; 0 while no run records or the bad-GPS time is turned off.
     */
    double getElapsed() {
        if (!isActive() || lastGoodFix == null || !AppUtils.badGPSTimeEnabled) {
            return 0.0;
        }
        return Math.max(0.0, RunModel.getCurrentTime().secondsSince(lastGoodFix));
    }
}
