/*
 * Turns location samples into three smoothed series for the current activity: climb, long
 * altitude, and grade, which is vertical change over horizontal distance. onStart clears the
 * reference sample and rebuilds the series, and a notification subscription made in the
 * constructor rebuilds them when the selected activity changes. onLocation first waits for a
 * sample whose horizontal and vertical scores reach the start threshold, then compares each later
 * sample with the last accepted one. The getters read the results.
 */
package com.lanteza.meter;

final class ClimbTracker extends LocationProcessor {
    private UserActivity activity;
    private MovingAverage climbSeries;
    private MovingAverage gradeSeries;
    private MovingAverage longAltitudeSeries;
    /**
     * Last accepted sample; each later sample is measured against it, and it is replaced only by a
     * sample that passes the outlier checks.
     */
    private CoordinateConverter lastSample;
    /**
     * Source timestamp seen at the previous accepted sample, used to time wheel-based distance; -1
     * until one is stored.
     */
    private long lastTimeMillis;
    /**
     * Once true, samples whose altitude is exactly 0.0 are processed too.
     */
    private boolean moving;
    private NotificationListener notificationListener;

    ClimbTracker() {
        this.lastTimeMillis = -1L;
        this.notificationListener = new NotificationListener() {
            @Override
            public void onNotification(String key, Object userInfo) {
                if (key.equals("ActivitySetSelectedActivityNotification")) {
                    ClimbTracker.this.resetSeries();
                }
            }
        };
        EventHub.subscribe("ActivitySetSelectedActivityNotification", this.notificationListener);
    }

    /**
     * When no activity is current, the existing series are left as they are rather than cleared.
     */
    private void resetSeries() {
        this.activity = RunModel.getCurrentActivity();
        if (this.activity != null) {
            this.climbSeries = new MovingAverage(this.activity.getSeries().getAltitudeSeries(), 0.0d, 30, "LPAltimeter climb");
            this.gradeSeries = new MovingAverage(this.activity.getSeries().getGradeSeries(), 0.0d, 30, "LPAltimeter grade");
            this.longAltitudeSeries = new MovingAverage(this.activity.getSeries().getLongAltitudeSeries(), 0.0d, 30, "LPAltimeter longAltitude");
        }
    }

    @Override
    void onLocation(CoordinateConverter sample, RecordingState state) {
        // A sample with zero or negative vertical accuracy is ignored completely, including when
        // picking the reference sample.
        if (sample.getVerticalAccuracy() > 0.0d) {
            if (sample.getAltitude() != 0.0d || this.moving) {
                if (this.lastSample != null) {
                    boolean isHorizontalOutlier = LpCullProcessor.isHorizontalOutlier(this.lastSample, sample, this.activity, false, OutlierMode.None);
                    boolean isVerticalOutlier = LpCullProcessor.isVerticalOutlier(this.lastSample, sample, this.activity, false, OutlierMode.None);
                    // An outlier in either direction drops the sample without replacing
                    // lastSample, so the next sample is still compared with the last good one.
                    if (!isHorizontalOutlier && !isVerticalOutlier) {
                        double altitude = 0.0;
                        // moving is set only by a non-zero altitude below 100.0; for example 42.0
                        // sets it, while 250.0 leaves it as it was.
                        if (sample.getAltitude() != 0.0d && sample.getAltitude() < 100.0d) {
                            this.moving = true;
                        }
                        double verticalDiff = sample.getAltitude() - this.lastSample.getAltitude();
                        double distance = sample.distanceTo(this.lastSample);
                        // A step with no distance adds nothing to climb or long altitude, but it
                        // still reaches the grade series below.
                        if (distance > 0.0d) {
                            if (this.climbSeries != null) {
                                this.climbSeries.add(distance, verticalDiff);
                            }
                            if (this.longAltitudeSeries != null) {
                                this.longAltitudeSeries.add(distance, sample.getAltitude());
                            }
                        }
                        // The absolute latitude and longitude changes only test whether the
                        // position moved at all; if neither changed, the horizontal distance stays
                        // 0.0.
                        double latGuess = sample.getLatitude() - this.lastSample.getLatitude();
                        if (latGuess < 0.0d) {
                            latGuess = -latGuess;
                        }
                        double lonGuess = sample.getLongitude() - this.lastSample.getLongitude();
                        if (lonGuess < 0.0d) {
                            lonGuess = -lonGuess;
                        }
                        // Prefer the wheel sensor's timing for the horizontal distance when it is available
                        IndexedTimestamp isLast = DeviceSubsystem.getSourceLimits();
                        if (isLast == null || !AppUtils.isSet(isLast.timeMillis)) {
                            if (latGuess > 0.0d || lonGuess > 0.0d) {
                                altitude = sample.distanceFrom(this.lastSample);
                            }
                        } else {
                            // The first timestamp only primes lastTimeMillis; a distance is
                            // computed from the next one on, and only for a positive interval and
                            // a positive wheel size.
                            if (AppUtils.isSet(this.lastTimeMillis)) {
                                long elapsedTimeMillis = isLast.timeMillis - this.lastTimeMillis;
                                if (elapsedTimeMillis > 0) {
                                    double wheelSize = Bike.getWheelSizeFor(this.activity);
                                    if (wheelSize > 0.0d) {
                                        altitude = AppUtils.distanceFor(elapsedTimeMillis, wheelSize);
                                    }
                                }
                            }
                            // Stored whenever a source timestamp exists, even if no distance was
                            // computed, so the next interval starts from here.
                            this.lastTimeMillis = isLast.timeMillis;
                        }
                        if (this.gradeSeries != null) {
                            this.gradeSeries.add(altitude, verticalDiff);
                        }
                        this.lastSample = sample;
                        return;
                    }
                    return;
                }
                // The first reference sample is taken only when both horizontal and vertical
                // scores reach AppUtils.minGPSStatusForStart.
                double scoreH = GpsStatusTracker.signalScore(sample.getHorizontalAccuracy());
                double scoreV = GpsStatusTracker.altitudeScore(sample.getVerticalAccuracy());
                if (scoreH >= AppUtils.minGPSStatusForStart && scoreV >= AppUtils.minGPSStatusForStart) {
                    this.lastSample = sample;
                }
            }
        }
    }

    @Override
    void onStart(int mode, Timestamp startTime, Timestamp offsetTime, Timestamp finishTime, double setDistanceMeters) {
        super.onStart(mode, startTime, offsetTime, finishTime, setDistanceMeters);
        // Clearing these sends the first sample of the new recording through reference selection
        // again and restarts wheel timing.
        this.lastSample = null;
        this.lastTimeMillis = -1L;
        this.moving = false;
        resetSeries();
    }

    Double getClimb() {
        if (this.climbSeries != null) {
            return this.climbSeries.getAverage();
        }
        return null;
    }

    Double getGrade() {
        Double result = this.gradeSeries != null ? this.gradeSeries.getAverage() : null;
        // Converted to a percentage, so an average of 0.05 gives 5.0. With no series or no average
        // the result is 0.0, whereas getClimb returns null in that case.
        return result != null ? result.doubleValue() * 100.0d : 0.0d;
    }

    Double getLongAltitude() {
        if (this.longAltitudeSeries != null) {
            return this.longAltitudeSeries.getLatest();
        }
        return null;
    }
}
