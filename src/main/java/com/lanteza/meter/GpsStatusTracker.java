/*
 * Rates GPS quality as a status from 0 to 5. Each location update scores its horizontal and
 * vertical accuracy, and the score goes into a moving average that getGpsStatus scales down. For
 * the first 20 seconds after construction it reports -1 until the status reaches
 * AppUtils.gpsStatusThreshold; it then clears the start time, so -1 is not returned after that.
 */
package com.lanteza.meter;

final class GpsStatusTracker extends LocationProcessor {

    private Timestamp startPoint;
    private Timestamp lastFix;
    private final MovingAverage smoother;

    GpsStatusTracker() {
        startPoint = RunModel.getCurrentTime();
        lastFix = null;
        smoother = new MovingAverage(5.0, 0.0, 30, "LPGPS");
    }

    /**
     * Maps the value passed in, the horizontal accuracy from onLocation, to a score: up to 32
     * gives 5, up to 50 gives 4, up to 100 gives 3 and below 250 gives 2, while negative values,
     * NaN and 250 or more give 0.
     */
    static double signalScore(double speed) {
        double score = 0.0;
        if (!(speed < 0.0)) {
            if (speed <= 13.0 || speed <= 32.0) {
                score = 5.0;
            } else if (speed <= 50.0) {
                score = 4.0;
            } else if (speed <= 100.0) {
                score = 3.0;
            } else if (speed < 250.0) {
                score = 2.0;
            }
        }
        return score;
    }

    /**
     * Uses the same banding for vertical accuracy, with cut points 47, 75, 100 and 200.
     */
    static double altitudeScore(double accuracy) {
        double score = 0.0;
        if (!(accuracy < 0.0)) {
            if (accuracy <= 18.0 || accuracy <= 47.0) {
                score = 5.0;
            } else if (accuracy <= 75.0) {
                score = 4.0;
            } else if (accuracy <= 100.0) {
                score = 3.0;
            } else if (accuracy < 200.0) {
                score = 2.0;
            }
        }
        return score;
    }

    @Override
    void onLocation(CoordinateConverter loc, RecordingState state) {
        lastFix = loc.getTime();
        // Horizontal accuracy counts double, so s runs from 0 to 15; for example, accuracy 40
        // scores 5 and vertical accuracy 80 scores 3, giving s = 13.
        double s = signalScore(loc.getAccuracy()) * 2.0 + altitudeScore(loc.getVerticalAccuracy());
        smoother.add(1.0, s);
    }

    // Returns -1 while the first 20 seconds have not yet produced a good enough fix.
    int getGpsStatus() {
        int status = 0;
        Timestamp now = RunModel.getCurrentTime();
        double dist = -1.0;
        if (startPoint != null) {
            dist = now.secondsSince(startPoint);
        }
        if (lastFix != null) {
            double dur = now.secondsSince(lastFix);
            // A last update older than 15 seconds gives status 0, or -1 while still inside the
            // start window.
            if (dur < 15.0) {
                Double avg = smoother.average();
                if (avg != null) {
                    // Dividing by 3 maps the 0–15 average back to 0–5: an average of 13 gives
                    // 4.33, which rounds to 4. With no samples yet, avg is null and status stays
                    // 0.
                    double ratio = avg / 3.0;
                    status = (int) Math.round(ratio);
                }
                if (status < 0 || status > 5) {
                    Logger.logPair("LPGPS gpsStatus", "GPS status out of range");
                }
                if (!(dist < 0.0 || dist > 20.0)) {
                    // Reaching the threshold inside the window sets startPoint to null; dist then
                    // stays -1 on every later call, so the window never opens again.
                    int threshold = AppUtils.gpsStatusThreshold;
                    if (status >= threshold) {
                        startPoint = null;
                    } else {
                        status = -1;
                    }
                }
            } else if (!(dist < 0.0 || dist > 20.0)) {
                status = -1;
            }
        } else if (!(dist < 0.0 || dist > 20.0)) {
            status = -1;
        }
        return status;
    }
}
