/*
 * Keeps two moving averages of distance over time from live location fixes, sized by the selected
 * activity's rate window and long-rate window. Each start rebuilds the averages and forgets the
 * last fix. A change of selected activity does the same, through an EventHub subscription made in
 * the constructor. onLocation seeds from one fix with enough GPS signal at or after the start
 * time. It then feeds each later fix's elapsed time and distance, measured from the last accepted
 * fix.
 */
package com.lanteza.meter;

final class LivePaceSpeedometer extends LocationProcessor {

    private UserActivity activity = null;
    private MovingAverage rate = null;
    private MovingAverage longRate = null;
    private CoordinateConverter lastPoint = null;
    private NotificationListener activityListener = new NotificationListener() {
        @Override
        public void onNotification(String notification, Object data) {
            switch (notification) {
                case "ActivitySetSelectedActivityNotification":
                    refreshSelection();
                    break;
            }
        }
    };

    LivePaceSpeedometer() {
        EventHub.subscribe("ActivitySetSelectedActivityNotification", this.activityListener);
    }

    /**
     * Clearing lastPoint makes the next fix a fresh seed, so no interval spans a change of
     * activity. When no activity is selected, the previous averages stay in place.
     */
    private void refreshSelection() {
        this.lastPoint = null;
        this.activity = RunModel.getCurrentActivity();
        if (this.activity != null) {
            this.rate = new MovingAverage(this.activity.getSettings().getRateWindow(), 0.0d, 30, "LPSpeedometer rate");
            this.longRate = new MovingAverage(this.activity.getSettings().getLongRateWindow(), 0.0d, 30, "LPSpeedometer longRate");
        }
    }

    @Override
    void onLocation(CoordinateConverter point, RecordingState state) {
        // Drops fixes with no accuracy or with a zero latitude or longitude. It also drops
        // everything that arrives before refreshSelection has built both averages.
        if (point.getAccuracy() > 0.0d && point.getLatitude() != 0.0d && point.getLongitude() != 0.0d && this.rate != null && this.longRate != null && this.activity != null) {
            if (this.lastPoint != null) {
                double latDiff;
                double lonDiff;
                double elapsed = point.timeSince(this.lastPoint);
                // A fix that is not later than the last one is dropped and does not replace it.
                if (elapsed <= 0.0d) {
                    return;
                }
                latDiff = point.getLatitude() - this.lastPoint.getLatitude();
                if (latDiff < 0.0d) {
                    latDiff = -latDiff;
                }
                lonDiff = point.getLongitude() - this.lastPoint.getLongitude();
                if (lonDiff < 0.0d) {
                    lonDiff = -lonDiff;
                }
                if (latDiff <= 0.0d && lonDiff <= 0.0d) {
                    // no movement: time passes with zero distance
                    this.rate.add(elapsed, 0.0d);
                    this.longRate.add(elapsed, 0.0d);
                    this.lastPoint = point;
                } else if (!LpCullProcessor.isHorizontalOutlier(this.lastPoint, point, this.activity, false, OutlierMode.None)) {
                    double distance = point.distanceTo(this.lastPoint);
                    this.rate.add(elapsed, distance);
                    this.longRate.add(elapsed, distance);
                    this.lastPoint = point;
                }
            } else if (GpsStatusTracker.signalScore(point.getAccuracy()) >= AppUtils.minGPSStatusForStart && (getStartTime() == null || point.getTimestamp().timeSince(getStartTime()) >= 0.0d)) {
                this.lastPoint = point;
            }
        }
    }

    @Override
    void onStart(int activityCode, Timestamp now, Timestamp startTime, Timestamp finishTime, double distInMeters) {
        super.onStart(activityCode, now, startTime, finishTime, distInMeters);
        refreshSelection();
    }

    /**
     * This getter and the three below return null until the averages exist.
     */
    Double getLongRateMin() {
        return this.longRate != null ? this.longRate.getMin() : null;
    }

    Double getLongRateMax() {
        return this.longRate != null ? this.longRate.getMax() : null;
    }

    Double getRateMin() {
        return this.rate != null ? this.rate.getMin() : null;
    }

    Double getRateMax() {
        return this.rate != null ? this.rate.getMax() : null;
    }
}
