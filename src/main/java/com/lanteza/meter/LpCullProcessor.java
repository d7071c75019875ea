package com.lanteza.meter;

import java.util.ArrayList;

/**
 * Filters incoming GPS fixes before they become stored coordinates and altitudes.
 * <ul>
 *   <li>drop obvious outliers using distance/time/speed checks</li>
 *   <li>merge or drop densely packed fixes instead of writing each one immediately</li>
 *   <li>persist the surviving samples and mark run-level hints such as altimeter use</li>
 * </ul>
 * If LP-Cull is disabled, each accepted coordinate is written directly instead of being merged
 * with the previously emitted one.
 */
final class LpCullProcessor extends LocationProcessor {
    /**
     * A tiny queue facade over {@link ArrayList} that enforces the cull-processor access pattern.
     * <p>
     * New items are inserted at the front, and older items are drained from the tail by callers.
     * The class logs when callers attempt to access invalid indexes or peek from an empty queue.
     */
    private static final class CullQueue {
        /**
         * Index 0 holds the newest item and the last index the oldest, so every "oldest" access
         * reads the tail.
         */
        private final ArrayList items = new ArrayList();

        /**
         * Adds a new item to the front of the queue so newer fixes shift older ones deeper in.
         */
        void addFirst(Object item) {
            items.add(0, item);
        }

        int size() {
            return items.size();
        }

        /**
         * Returns the oldest queued item without removing it, logging on empty access.
         */
        Object peekOldest() {
            if (items.size() > 0)
                return items.get(items.size() - 1);
            ApplicationLog.logPair("LPCullQueue objectAtFront", "queue is empty");
            return null;
        }

        /**
         * Returns an item by logical position where index 0 is the front of the queue.
         */
        Object get(int index) {
            if ((index < 0) || (index > (items.size() - 1))) {
                ApplicationLog.logPair("LPCullQueue objectAtIndex", "index out of range");
                return null;
            }
            return items.get(index);
        }

        void clear() {
            items.clear();
        }

        /**
         * Removes and returns the item at the given position, logging invalid indexes.
         */
        Object removeAt(int index) {
            if ((index < 0) || (index > (items.size() - 1))) {
                ApplicationLog.logPair("LPCullQueue removeObjectAtIndex", "index out of range");
                return null;
            }
            return items.remove(index);
        }

        Object removeOldest() {
            // Unlike removeAt there is no range check, and an empty ArrayList throws
            // IndexOutOfBoundsException here, so every caller checks size first.
            return items.remove(items.size() - 1);
        }
    }

    /**
     * One horizontal fix together with the speed value stored alongside it.
     * <p>
     * The {@code sample} is stored as its own defensive copy.
     */
    private static final class CoordinateSample {
        private CoordinateConverter sample;
        private double value;

        private CoordinateSample() {}

        /**
         * Returns the stored coordinate payload for this queue entry.
         */
        CoordinateConverter getSample() {
            return sample;
        }

        /**
         * Returns the GPS speed aligned with {@link #getSample()}.
         */
        double getValue() {
            return value;
        }

        /**
         * Returns a sample combining this one and another, averaging the valid speeds.
         */
        CoordinateSample mergeWith(CoordinateSample other) {
            CoordinateSample merged = new CoordinateSample();
            merged.sample = sample.mergedWith(other.sample);
            // Speeds failing isValidSpeed are ignored. For example, 4.0 and 6.0 give 5.0, 4.0 and
            // an invalid one give 4.0, and two invalid ones leave the default 0.0.
            if (AppUtils.isValidSpeed(other.value) && AppUtils.isValidSpeed(value))
                merged.value = (other.value + value) / 2.0D;
            else if (AppUtils.isValidSpeed(other.value))
                merged.value = other.value;
            else if (AppUtils.isValidSpeed(value))
                merged.value = value;
            return merged;
        }

        void setSample(CoordinateConverter newSample) {
            sample = newSample;
        }

        void setValue(double newValue) {
            value = newValue;
        }

        /**
         * Copies a horizontal fix, stamps it with the current GPS distance and stores the GPS speed.
         */
        CoordinateSample(CoordinateConverter newSample, double gpsDistance, double gpsSpeed) {
            sample = new CoordinateConverter(newSample);
            sample.setGpsDistance(gpsDistance);
            value = gpsSpeed;
        }
    }

    /**
     * One vertical fix together with the values persisted next to its altitude.
     * <p>
     * The queue stores altitude samples separately from horizontal fixes because their acceptance
     * rules and persistence paths are different.
     */
    private static final class AltitudeSample {
        private CoordinateConverter sample;
        private double timestamp;
        private int bucket;
        private double climbRate;
        private double grade;

        /**
         * Wraps a vertical sample together with its bucket and derived motion values.
         */
        AltitudeSample(CoordinateConverter newSample, double gpsDistance, double gpsSpeed, double calculator) {
            sample = new CoordinateConverter(newSample);
            // The first constructor value is kept here and written to the climbSpeed column by
            // writeAltitude; the bucket below comes from the same value.
            timestamp = gpsDistance;
            // trimQueues writes altitudes out early whenever neighbouring samples fall in
            // different buckets.
            bucket = AltitudeBucket.bucketOf(gpsDistance);
            climbRate = gpsSpeed;
            grade = calculator;
        }

        double getTimestamp() {
            return timestamp;
        }

        double getGrade() {
            return grade;
        }

        CoordinateConverter getSample() {
            return sample;
        }

        double getClimbRate() {
            return climbRate;
        }
    }

    /**
     * Queue of coordinate candidates that still need merge or outlier processing.
     */
    private final CullQueue coordinateQueue = new CullQueue();

    /**
     * Queue of altitude candidates that still need merge or outlier processing.
     */
    private final CullQueue altitudeQueue = new CullQueue();

    /**
     * Previously emitted coordinate, merged into the next one when culling is enabled.
     */
    private CoordinateSample pendingCoordinate = null;

    /**
     * Accepted horizontal anchor used for later distance comparisons.
     */
    private CoordinateSample lastCoordinate = null;

    /**
     * Accepted vertical anchor used for altitude outlier comparisons.
     */
    private AltitudeSample lastAltitude = null;

    /**
     * Current horizontal candidate awaiting stop-time final evaluation.
     */
    private CoordinateSample candidateCoordinate = null;

    /**
     * Current vertical candidate awaiting stop-time final evaluation.
     */
    private AltitudeSample candidateAltitude = null;

    /**
     * Set once a nonzero altitude below 100 has been seen; afterwards zero altitudes are accepted too.
     */
    private boolean steepSegmentSeen = false;

    /**
     * Captures whether altitude samples for this run were taken from a local altimeter.
     */
    private boolean altimeterUsed = false;

    /**
     * Cached LP-Cull enable flag loaded once per run start.
     */
    private boolean cullEnabled = false;

    /**
     * Cached run settings used for the horizontal and vertical speed calculations.
     */
    private UserActivity runSettings = null;

    /**
     * Cached triangle threshold used by the curvature-based noise removal.
     */
    private ActivityTypeInfo cullThreshold = null;

    /**
     * Cached persisted altitude-adjustment mode for the active run.
     */
    private AdjustmentChoice altitudeAdjustMode;

    /**
     * The location that the start or continue hands on, the last one before it, as the run
     * counts its distance from the first fix after it.
     */
    private CoordinateConverter resumeLocation;

    /**
     * Next sequence number for accepted coordinate rows.
     */
    private int coordinateCount;

    /**
     * Next sequence number for accepted altitude rows.
     */
    private int altitudeCount;

    /**
     * Reloads the run settings whenever the selected activity changes.
     */
    private final NotificationListener stopListener = new NotificationListener() {
        @Override
        public void onNotification(String name, Object value) {
            switch (name) {
                case "ActivitySetSelectedActivityNotification":
                    loadRunSettings();
                    break;
            }
        }
    };

    /**
     * Mark the run as having used a local altimeter, persisting that fact once.
     */
    private void markAltimeterUsed() {
        // altimeterUsed is reset in onStart, so this UPDATE runs at most once per recording.
        if (!altimeterUsed) {
            altimeterUsed = true;

            SQLStatement statement = SQLStatement.getCachedStatement("UPDATE run SET altitudeFromAltimeter=1 WHERE runID=?");
            statement.bindInt(getRunId());
            statement.step();
            statement.deactivate();
        }
    }

    /**
     * Listen for selected-activity changes so the run settings can be reloaded.
     */
    LpCullProcessor() {
        super();

        // The subscription lasts until unregister is called.
        EventHub.subscribe("ActivitySetSelectedActivityNotification", stopListener);
    }

    /**
     * Drop the oldest queued altitude when it is within 3 meters of the last written altitude.
     */
    private boolean pruneAltitudes() {
        boolean result = false;
        if ((lastAltitude != null) && (altitudeQueue.size() >= 1)) {
            // Example: a queued 102.0 m against a written 100.5 m differs by 1.5, under 3, so it
            // is dropped.
            result = (Math.abs(((AltitudeSample)altitudeQueue.peekOldest()).getSample().getAltitude() - lastAltitude.getSample().getAltitude()) < 3.0);
            if (result)
                altitudeQueue.removeOldest();
        }
        return result;
    }

    /**
     * Drop the oldest queued coordinate when it is too close to the last written coordinate.
     */
    private boolean pruneCoordinates() {
        boolean result = false;
        if ((lastCoordinate != null) && (coordinateQueue.size() >= 1)) {
            // Only the tail is tested; the caller loops, so a run of close points at the tail goes
            // one per call.
            result = (((CoordinateSample)coordinateQueue.peekOldest()).getSample().distanceTo(lastCoordinate.getSample()) < AppUtils.minCoordMove);
            if (result)
                coordinateQueue.removeOldest();
        }
        return result;
    }

    /**
     * Reload the run-specific speed thresholds from the active activity configuration.
     */
    private void loadRunSettings() {
        // -1 means no run id, and the previously loaded settings are then kept.
        if (getRunId() != -1) {
            runSettings = ActivityStore.getActivity(getRunId());
            if (runSettings == null)
                runSettings = UserActivity.getSelected();

            cullThreshold = runSettings.getActivityTypeInfo();
        }
    }

    /**
     * Promote the run from unadjusted to adjusted altitude mode, optionally persisting a
     * vertical adjustment value when one is available.
     */
    private void updateAltitudeAdjust(CoordinateConverter sample) {
        // The mode only moves up, from unadjusted to Yes to YesWithAdjustment. Each step issues
        // one UPDATE, so repeated adjusted samples cost no further writes.
        if ((altitudeAdjustMode != AdjustmentChoice.YesWithAdjustment) && sample.isAltitudeAdjusted()) {
            Double adjustment = sample.getAltitudeAdjustment();
            if (adjustment != null) {
                altitudeAdjustMode = AdjustmentChoice.YesWithAdjustment;

                SQLStatement statement = SQLStatement.getCachedStatement("UPDATE run SET altitudeAdjust=?, altitudeAdjustment=? WHERE runID=?");
                statement.bindInt(altitudeAdjustMode.getCode());
                statement.bindDouble(adjustment);
                statement.bindInt(getRunId());
                statement.step();
                statement.deactivate();
            } else if (altitudeAdjustMode != AdjustmentChoice.Yes) {
                altitudeAdjustMode = AdjustmentChoice.Yes;

                SQLStatement statement = SQLStatement.getCachedStatement("UPDATE run SET altitudeAdjust=? WHERE runID=?");
                statement.bindInt(altitudeAdjustMode.getCode());
                statement.bindInt(getRunId());
                statement.step();
                statement.deactivate();
            }
        }
    }

    /**
     * Run the accepted input sample through coordinate and altitude candidate creation.
     */
    private void processSample(CoordinateConverter sample) {
        boolean horizontalOutlier = false;
        // Accuracy of 0 or less, or a latitude or longitude of exactly 0, makes the fix unusable
        // for position; the altitude handling below still runs.
        if ((sample.getHorizontalAccuracy() > 0.0) && (sample.getLatitude() != 0.0) && (sample.getLongitude() != 0.0)) {
            Double gpsDistance = RunModel.getGpsDistance();
            // -1.0 is the value used when RunModel has nothing to report.
            double distanceValue = -1.0;
            if (gpsDistance != null)
                distanceValue = gpsDistance.doubleValue();

            Double gpsSpeed = RunModel.getGpsSpeed();
            double speedValue = -1.0;
            if (gpsSpeed != null)
                speedValue = gpsSpeed.doubleValue();

            // The candidate is kept even when rejected as an outlier, so onStop can test the
            // latest fix once more.
            candidateCoordinate = new CoordinateSample(sample, distanceValue, speedValue);
            if (lastCoordinate != null) {
                if (!(horizontalOutlier = isHorizontalOutlierFor(lastCoordinate, candidateCoordinate))) {
                    coordinateQueue.addFirst(candidateCoordinate);
                }
            } else if (GpsStatusTracker.signalScore(sample.getHorizontalAccuracy()) >= AppUtils.minHBarsForOutliers) {
                // The first coordinate must reach the accuracy score and is written at once,
                // giving later fixes an anchor for outlier tests.
                coordinateQueue.addFirst(candidateCoordinate);

                flushCoordinates();
            }
        }

        // Runs even when nothing was queued, so earlier entries still move on.
        cullCoordinates();

        // Altitudes start only once a coordinate has been written. An altitude of exactly 0 counts
        // as missing until steepSegmentSeen is set.
        if ((sample.getVerticalAccuracy() > 0.0) && ((sample.getAltitude() != 0.0) || steepSegmentSeen) && (lastCoordinate != null)) {
            boolean horizontalProgress = true;
            if (candidateAltitude != null) {
                // At most one altitude candidate per 5 seconds, counted from the previous
                // candidate whether or not it was queued.
                horizontalProgress = (sample.secondsSince(candidateAltitude.getSample()) >= 5.0);
            }

            if (horizontalProgress) {
                Double sensorSpeed = RunModel.getSensorSpeed();
                double climbSpeed = 0.0;
                if (sensorSpeed != null)
                    climbSpeed = sensorSpeed.doubleValue();

                Double averageSpeed = RunModel.getAverageSpeed();
                // Default used when RunModel has no average speed.
                double longAltitude = -11000.0;
                if (averageSpeed != null)
                    longAltitude = averageSpeed.doubleValue();

                Double instantSpeed = RunModel.getInstantSpeed();
                double grade = 0.0;
                if (instantSpeed != null)
                    grade = instantSpeed.doubleValue();

                candidateAltitude = new AltitudeSample(sample, climbSpeed, longAltitude, grade);
                if ((sample.getAltitude() != 0.0) && (sample.getAltitude() < 100.0)) {
                    steepSegmentSeen = true;
                }

                if (lastAltitude != null) {
                    // A fix rejected horizontally is rejected vertically too.
                    if (!(horizontalOutlier || isVerticalOutlierFor(lastAltitude, candidateAltitude))) {
                        altitudeQueue.addFirst(candidateAltitude);
                    }
                } else if (GpsStatusTracker.altitudeScore(sample.getVerticalAccuracy()) >= AppUtils.minHBarsForOutliers) {
                    // The first altitude must also reach the accuracy score and is written at once
                    // to become the vertical anchor.
                    altitudeQueue.addFirst(candidateAltitude);

                    flushAltitudes();
                }
            }
        }

        trimQueues();
    }

    /**
     * Test whether the middle queued coordinate looks like noise and can be dropped immediately.
     */
    private boolean removeNoisyCoordinate() {
        // Positions: 0 is the newest point C, 1 the middle point B, 2 the oldest A. B is only
        // considered when the A–B leg is shorter than maxABDistance.
        if (coordinateQueue.size() >= 3) {
            CoordinateSample oldIndex = (CoordinateSample)coordinateQueue.get(2);
            CoordinateSample midpoint = (CoordinateSample)coordinateQueue.get(1);
            double distance = midpoint.getSample().distanceTo(oldIndex.getSample());
            if (distance < cullThreshold.getMaxABDistance()) {
                CoordinateSample newestIndex = (CoordinateSample)coordinateQueue.get(0);
                double altitude = newestIndex.getSample().distanceTo(midpoint.getSample());
                double altitude0 = newestIndex.getSample().distanceTo(oldIndex.getSample());
                // Law of cosines for the angle at A: cos = (AC² + AB² − BC²) / (2·AC·AB). Example:
                // A=(0,0), B=(5,1), C=(10,0) gives AB=BC≈5.10, AC=10, cos≈0.981, sin≈0.196, so B
                // lies about 1.0 m off the A–C line.
                double calculator = ((altitude0 * altitude0) + (distance * distance) - (altitude * altitude)) / (altitude0 * 2.0 * distance);
                // Rounding can push the ratio just past ±1, where Math.acos returns NaN.
                if (calculator > 1.0) {
                    calculator = 1.0;
                } else if (calculator < -1.0) {
                    calculator = -1.0;
                }
                // Distance of the middle point from the line between the outer points
                if ((Math.sin(Math.acos(calculator)) * distance) < AppUtils.coordMaxBToACDistance) {
                    // Dropping B leaves A and C adjacent; the caller loops, so the next triple is
                    // tested at once.
                    coordinateQueue.removeAt(1);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Emit every queued altitude sample from oldest to newest.
     */
    private void flushAltitudes() {
        // Oldest first, so sequence IDs follow arrival order.
        while (altitudeQueue.size() > 0) {
            writeAltitude((AltitudeSample)altitudeQueue.removeOldest());
        }
    }

    /**
     * Emit every queued coordinate from oldest to newest.
     */
    private void flushCoordinates() {
        while (coordinateQueue.size() > 0) {
            // Arguments are evaluated left to right, so size() is read after the removal; the flag
            // is true when no item is still queued.
            emitCoordinate((CoordinateSample)coordinateQueue.removeOldest(), (coordinateQueue.size() == 0));
        }
    }

    /**
     * Use speed heuristics to decide whether two coordinates are too far apart for the
     * elapsed time.
     */
    static boolean isHorizontalOutlier(CoordinateConverter last, CoordinateConverter sample, UserActivity run, boolean restartLocation, OutlierMode mode) {
        if (run == null)
            return false;

        double horizontalDistance = sample.distanceTo(last);
        // Moves up to MIN_HORIZONTAL_DISTANCE are never outliers, and nothing is when the run has
        // no positive max speed.
        if (horizontalDistance > AppUtils.minOutlierDistance) {
            double maxSpeed = run.getMaxSpeed();
            if (maxSpeed > 0.0) {
                double horizontalTime = sample.secondsSince(last);
                // Out-of-order fixes count as zero elapsed time.
                if (horizontalTime < 0.0)
                    horizontalTime = 0.0;

                if (RunModel.isExternalLocation()) {
                    horizontalTime /= AppUtils.fauxLocationTimeRatio;
                }

                // speedScore ramps linearly from 0 at 0.75×maxSpeed to 1 at 1.25×maxSpeed.
                double tooSlowLimit = maxSpeed * 0.75;
                double calculatedSpeed = AppUtils.computeSpeed(horizontalDistance, horizontalTime);
                double speedScore = 0.0;
                if (calculatedSpeed <= tooSlowLimit) {
                    speedScore = 0.0;
                } else {
                    double tooFastLimit = maxSpeed * 1.25;
                    if (calculatedSpeed >= tooFastLimit) {
                        speedScore = 1.0;
                    } else {
                        speedScore = (calculatedSpeed - tooSlowLimit) / (tooFastLimit - tooSlowLimit);
                    }
                }

                double horizontalAccuracy = sample.getHorizontalAccuracy();
                // The accuracy score is computed but not weighed in; it counts as 0
                GpsStatusTracker.signalScore(horizontalAccuracy);
                // Only the speed counts, halved. So score > 0.49 needs speedScore > 0.98, which is
                // a speed above 1.24×maxSpeed; with maxSpeed 10, anything over 12.4.
                double score = (speedScore + 0.0) / 2.0;
                boolean result = (score > 0.49);

                if (((result && (mode == OutlierMode.Outliers)) || (mode == OutlierMode.All))) {
                    ApplicationLog.logFormatted("horizOutlier", "%s, %f miles (%.1f meters), %.1f secs, %.1f mph, %.1f mph max, %s (%s), spdScr %.2f, hAcc %.1f hAccScr %.2f, scr %.2f, %.14f,%.14f => %.14f,%.14f",
                            (result ? "found" : "not found"),
                            AppUtils.toDistance(DistanceUnit.Miles, horizontalDistance),
                            horizontalDistance,
                            horizontalTime,
                            AppUtils.convertSpeed(DistanceUnit.Miles, calculatedSpeed),
                            AppUtils.convertSpeed(DistanceUnit.Miles, maxSpeed),
                            run.getName(),
                            run.getType().getName(),
                            speedScore,
                            horizontalAccuracy,
                            0.0,
                            score,
                            last.getLatitude(),
                            last.getLongitude(),
                            sample.getLatitude(),
                            sample.getLongitude());
                }

                // Side effect: a found outlier can restart location updates. The horizontal
                // wrapper asks for this; the vertical wrapper does not.
                if (result && restartLocation)
                    RunModel.restartLocationManager("LPCull isHorizontalOutlier");

                return result;
            }
        }

        return false;
    }

    /**
     * Instance wrapper for the active run's horizontal outlier check.
     */
    private boolean isHorizontalOutlierFor(CoordinateSample sample1, CoordinateSample sample2) {
        return isHorizontalOutlier(sample1.getSample(), sample2.getSample(), runSettings, true, OutlierMode.Outliers);
    }

    /**
     * Compare two altitude samples with time, speed, and accuracy heuristics.
     */
    static boolean isVerticalOutlier(CoordinateConverter last, CoordinateConverter sample, UserActivity run, boolean restartLocation, OutlierMode mode) {
        double verticalDistance = sample.getAltitude() - last.getAltitude();
        if (verticalDistance < 0.0)
            verticalDistance = -verticalDistance;

        // Changes of 5 m or less are never vertical outliers.
        if ((verticalDistance > 5.0) && (run != null)) {
            double maxSpeed = run.getMaxSpeed();
            if (maxSpeed > 0.0) {
                // Descents may be faster than climbs. The limit is 25% of maxSpeed going down and
                // 10% going up, e.g. 2.5 and 1.0 for maxSpeed 10.
                double verticalLimit = maxSpeed * (sample.getAltitude() - last.getAltitude() < 0.0 ? 0.25 : 0.1);

                double verticalTime = sample.secondsSince(last);
                if (verticalTime < 0.0)
                    verticalTime = 0.0;

                if (RunModel.isExternalLocation())
                    verticalTime /= AppUtils.fauxLocationTimeRatio;

                // Same 0.75–1.25 ramp as horizontally, around verticalLimit. For a 2.5 limit the
                // score is 0 up to 1.875 and 1 from 3.125.
                double verticalMinimum = 0.75 * verticalLimit;
                double calculatedSpeed = AppUtils.computeSpeed(verticalDistance, verticalTime);
                double speedScore = 0.0;
                if (calculatedSpeed <= verticalMinimum) {
                    speedScore = 0.0;
                } else {
                    double verticalMaximum = 1.25 * verticalLimit;
                    if (calculatedSpeed >= verticalMaximum)
                        speedScore = 1.0;
                    else
                        speedScore = ((calculatedSpeed - verticalMinimum) / (verticalMaximum - verticalMinimum));
                }

                double verticalAccuracy = sample.getVerticalAccuracy();
                double verticalAccuracyScore = GpsStatusTracker.altitudeScore(verticalAccuracy);
                // Accuracy scores of 3 or more add nothing; lower ones add (3 − score)/3, so a
                // score of 1 adds about 0.67.
                verticalAccuracyScore = (verticalAccuracyScore >= 3.0 ? 0.0 : (3.0 - verticalAccuracyScore) / 3.0);
                double horizontalAccuracy = sample.getHorizontalAccuracy();
                double horizontalAccuracyScore = GpsStatusTracker.signalScore(horizontalAccuracy);
                horizontalAccuracyScore = (horizontalAccuracyScore >= AppUtils.minHBarsForOutliers ? 0.0 : (AppUtils.minHBarsForOutliers - horizontalAccuracyScore) / AppUtils.minHBarsForOutliers);
                // An average of three parts must exceed 0.32. A full speedScore alone gives 0.333
                // and flags the sample. With speedScore 0, the two accuracy parts must add up to
                // more than 0.96.
                double score = (speedScore + horizontalAccuracyScore + verticalAccuracyScore) / 3.0;
                boolean result = (score > 0.32);

                if (((result && (mode == OutlierMode.Outliers)) || (mode == OutlierMode.All))) {
                    ApplicationLog.logFormatted((sample.getAltitude() - last.getAltitude() < 0.0 ? "vertDownOutlier" : "vertUpOutlier"),
                            "%s, %.0f feet (%.1f meters), %.1f secs, %.1f meters/sec, %.1f meters/sec max, %s (%s), spdScr %.2f, vAcc %.1f, vAccScr %.2f, hAcc %.1f, hAccScr %.2f, scr %.2f, %.0f feet (%.1f meters) => %.0f feet (%.1f meters)",
                            (result ? "found" : "not found"),
                            AppUtils.toAltitudeDistance(DistanceUnit.Miles, verticalDistance),
                            verticalDistance,
                            verticalTime,
                            calculatedSpeed,
                            verticalLimit,
                            run.getName(),
                            run.getType().getName(),
                            speedScore,
                            verticalAccuracy,
                            verticalAccuracyScore,
                            horizontalAccuracy,
                            horizontalAccuracyScore,
                            score,
                            AppUtils.toAltitudeDistance(DistanceUnit.Miles, last.getAltitude()),
                            last.getAltitude(),
                            AppUtils.toAltitudeDistance(DistanceUnit.Miles, sample.getAltitude()),
                            sample.getAltitude() );
                }

                if (result && restartLocation)
                    RunModel.restartLocationManager("LPCull isVerticalOutlier");

                return result;
            }
        }

        return false;
    }

    /**
     * Instance wrapper for the active run's altitude outlier check.
     */
    private boolean isVerticalOutlierFor(AltitudeSample sample1, AltitudeSample sample2) {
        return isVerticalOutlier(sample1.getSample(), sample2.getSample(), runSettings, false, OutlierMode.Outliers);
    }

    /**
     * Persist an altitude sample to the database and update the cached altitude-adjust mode.
     */
    private void writeAltitude(AltitudeSample sample) {
        // Becomes the vertical anchor for pruning, bucket checks and outlier tests.
        lastAltitude = sample;

        // distanceDelta is always 0.0 for altitude rows.
        SQLStatement statement = SQLStatement.getCachedStatement("INSERT INTO altitude (runID, sequenceID, timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade) VALUES (?, ?, ?, ?, 0.0, ?, ?, ?)");
        statement.bindInt(getRunId());
        // Post-increment: the row takes the current count, which onStart seeds from the rows
        // already stored.
        statement.bindInt(altitudeCount++);
        statement.bindDouble(sample.getSample().getTimestamp().secondsSince(getStartTime()));
        statement.bindDouble(sample.getSample().getAltitude());
        statement.bindDouble(sample.getTimestamp());
        statement.bindDouble(sample.getClimbRate());
        statement.bindDouble(sample.getGrade());
        statement.step();
        statement.deactivate();

        if (sample.getSample().isFromAltimeter())
            markAltimeterUsed();

        updateAltitudeAdjust(sample.getSample());
    }

    /**
     * Persist a coordinate sample to the database and reset two cached run values while the
     * first one is still zero.
     */
    private void writeCoordinate(CoordinateSample sample) {
        double horizontalDistance = 0.0;
        // The first written coordinate gets 0. The delta is measured before lastCoordinate moves
        // on to this sample.
        if (lastCoordinate != null) {
            horizontalDistance = sample.getSample().distanceTo(lastCoordinate.getSample());
        }

        lastCoordinate = sample;

        SQLStatement statement = SQLStatement.getCachedStatement("INSERT INTO coordinate (runID, sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        statement.bindInt(getRunId());
        statement.bindInt(coordinateCount++);
        statement.bindDouble(sample.getSample().getTimestamp().secondsSince(getStartTime()));
        statement.bindDouble(sample.getSample().getLatitude());
        statement.bindDouble(sample.getSample().getLongitude());
        statement.bindDoubleChecked(horizontalDistance, 0.0, "LPCull outputCoordinate distanceDelta");
        statement.bindDoubleChecked(sample.getSample().getSpeed(), -1.0, "LPCull outputCoordinate speed");
        statement.bindDoubleChecked(sample.getValue(), -1.0, "LPCull outputCoordinate longSpeed");
        statement.step();
        statement.deactivate();

        RunCache.Run run = RunCache.getRun(getRunId());
        // After the first write here both values are -1, so later coordinates skip this block.
        if ((run != null) && (run.getCachedCoordinateData() == 0)) {
            run.setCachedCoordinateData(-1);
            run.setCachedCalorieRun(-1);
        }
    }

    /**
     * Write a coordinate; when culling is enabled, each non-final coordinate is merged with the
     * previously emitted one before it is written.
     */
    private void emitCoordinate(CoordinateSample sample, boolean last) {
        // Without culling, every coordinate is written unchanged.
        if (cullEnabled) {
            if (last) {
                if (pendingCoordinate != null) {
                    // On the final sample, the held one is written unmerged before the final one.
                    writeCoordinate(pendingCoordinate);
                    pendingCoordinate = null;
                }

                writeCoordinate(sample);
            } else {
                if (pendingCoordinate != null) {
                    // The average is taken with the previous unmerged sample, and this unmerged
                    // sample is then held, so each write blends a point with its predecessor.
                    writeCoordinate(sample.mergeWith(pendingCoordinate));
                } else {
                    writeCoordinate(sample);
                }

                pendingCoordinate = sample;
            }
        } else {
            writeCoordinate(sample);
        }
    }

    /**
     * Run the cheap altitude queue maintenance used on every new altitude sample.
     */
    private void trimQueues() {
        // When exactly two are queued in different buckets, both are written oldest first and the
        // queue ends up empty.
        if (altitudeQueue.size() == 2) {
            AltitudeSample altitude = (AltitudeSample)altitudeQueue.get(1);
            AltitudeSample newAltitude = (AltitudeSample)altitudeQueue.get(0);
            if (altitude.bucket != newAltitude.bucket) {
                writeAltitude((AltitudeSample)altitudeQueue.removeOldest());
                writeAltitude((AltitudeSample)altitudeQueue.removeOldest());
                return;
            }
        }
        else if ((lastAltitude != null) && (altitudeQueue.size() > 0)) {
            // Otherwise the oldest queued altitude is written early when its bucket differs from
            // the last written one.
            AltitudeSample oldestAltitude = (AltitudeSample)altitudeQueue.peekOldest();
            if (oldestAltitude.bucket != lastAltitude.bucket) {
                writeAltitude((AltitudeSample)altitudeQueue.removeOldest());
                return;
            }
        }

        // Order: replace with the more accurate newer sample, drop near neighbours, then drop the
        // tail if close to the last written altitude. Each step loops until nothing changes.
        while (mergeAltitudeIntoFront()){}
        while (mergeNearAltitudes()){}
        while (pruneAltitudes()){}

        // One altitude stays queued so the next sample has a neighbour to merge with.
        if (altitudeQueue.size() >= 2)
            writeAltitude((AltitudeSample)altitudeQueue.removeOldest());
    }

    /**
     * Run the cheap coordinate queue maintenance used on every new horizontal sample.
     */
    private void cullCoordinates() {
        while (mergeCoordinateIntoFront()){}
        while (mergeNearCoordinates()){}
        while (pruneCoordinates()){}
        while (removeNoisyCoordinate()){}

        // Two coordinates stay queued so the next fix forms a triangle with them in
        // removeNoisyCoordinate.
        if (coordinateQueue.size() >= 3)
            emitCoordinate((CoordinateSample)coordinateQueue.removeOldest(), false);
    }

    /**
     * Remove the newest coordinate when it is closer than the configured merge distance to the
     * immediately previous queued coordinate.
     */
    private boolean mergeNearCoordinates() {
        if (coordinateQueue.size() >= 2) {
            // Drops the newer of the two; the older keeps its place.
            boolean result = (((CoordinateSample)coordinateQueue.get(0)).getSample().distanceTo(((CoordinateSample)coordinateQueue.get(1)).getSample()) < AppUtils.minCoordMove);
            if (result)
                coordinateQueue.removeAt(0);

            return result;
        }

        return false;
    }

    /**
     * Replace the older queued coordinate with the newer one when the newer sample explains the
     * horizontal movement more accurately.
     */
    private boolean mergeCoordinateIntoFront() {
        if (coordinateQueue.size() >= 2) {
            CoordinateSample older = (CoordinateSample)coordinateQueue.get(1);
            CoordinateSample newer = (CoordinateSample)coordinateQueue.get(0);
            if ((older.getSample().getHorizontalAccuracy() > 0.0) && (newer.getSample().getHorizontalAccuracy() > 0.0)) {
                // The newer point plus its accuracy must fit inside the older one's accuracy. For
                // example, distance 20 plus accuracy 10 against an older accuracy of 50 gives 30 <
                // 50.
                boolean result = ((newer.getSample().distanceTo(older.getSample()) + newer.getSample().getHorizontalAccuracy()) < older.getSample().getHorizontalAccuracy());
                if (result) {
                    CoordinateConverter coordinate = new CoordinateConverter(newer.getSample());
                    // The entry keeps the older times but takes the newer position and speed
                    // value, so its place in time order does not change.
                    coordinate.setReceivedTime(older.getSample().getReceivedTime());
                    coordinate.setTimestamp(older.getSample().getTimestamp());
                    older.setSample(coordinate);
                    older.setValue(newer.getValue());
                    coordinateQueue.removeAt(0);
                }

                return result;
            }
        }

        return false;
    }

    /**
     * Remove the newest altitude when it is close to the immediately previous queued altitude.
     */
    private boolean mergeNearAltitudes() {
        if (altitudeQueue.size() >= 2) {
            // Same 3 m tolerance as pruneAltitudes.
            boolean result = (Math.abs(((AltitudeSample)altitudeQueue.get(0)).getSample().getAltitude() - ((AltitudeSample)altitudeQueue.get(1)).getSample().getAltitude()) < 3.0);
            if (result)
                altitudeQueue.removeAt(0);

            return result;
        }

        return false;
    }

    /**
     * Replace the older queued altitude with the newer one when the newer sample explains the
     * vertical movement more accurately.
     */
    private boolean mergeAltitudeIntoFront() {
        if (altitudeQueue.size() >= 2) {
            AltitudeSample older = (AltitudeSample)altitudeQueue.get(1);
            AltitudeSample newer = (AltitudeSample)altitudeQueue.get(0);
            if ((older.getSample().getVerticalAccuracy() > 0.0) && (newer.sample.getVerticalAccuracy() > 0.0)) {
                // Same containment rule on altitude. For example, a 4 m change plus 6 m accuracy
                // against an older accuracy of 15 gives 10 < 15.
                boolean result = ((Math.abs(newer.getSample().getAltitude() - older.getSample().getAltitude()) + newer.getSample().getVerticalAccuracy()) < older.getSample().getVerticalAccuracy());
                if (result) {
                    CoordinateConverter newAltitude = new CoordinateConverter(newer.sample);
                    newAltitude.setReceivedTime(older.getSample().getReceivedTime());
                    newAltitude.setTimestamp(older.getSample().getTimestamp());
                    older.sample = newAltitude;
                    older.timestamp = newer.getTimestamp();
                    // Bucket and derived values come from the newer sample, so trimQueues compares
                    // the replacement.
                    older.bucket = newer.bucket;
                    older.climbRate = newer.getClimbRate();
                    older.grade = newer.getGrade();
                    altitudeQueue.removeAt(0);
                }
                return result;
            }
        }

        return false;
    }

    /**
     * Unregister the selected-activity listener before the run processor is replaced or discarded.
     */
    void unregister() {
        NotificationListener listener = stopListener;
        if (listener != null) {
            EventHub.unsubscribeAll(listener);
        }
    }

    /**
     * Accept or reject the incoming fix, then run the LP-Cull queue processing once recording
     * has started.
     */
    @Override
    void onLocation(CoordinateConverter sample, RecordingState state) {
        if (ActivityStore.isEligible(getRunId())) {
            if (isActive()) {
                // The location that the start passes on, such as the stopped position, is
                // ignored: the track's first step is the run's.
                if (sample != resumeLocation) {
                    processSample(sample);
                }
            }
        }
    }

    /**
     * Reset all queues and counters for a new recording and preload the run-specific settings.
     */
    @Override
    void onStart(int runId, Timestamp startTime, Timestamp pausedTime, Timestamp lastTime, double maxSpeed) {
        super.onStart(runId, startTime, pausedTime, lastTime, maxSpeed);
        resumeLocation = RunModel.getLocation();

        coordinateQueue.clear();
        altitudeQueue.clear();
        pendingCoordinate = null;
        lastCoordinate = null;
        lastAltitude = null;
        candidateCoordinate = null;
        candidateAltitude = null;
        steepSegmentSeen = false;
        // The reset must come before the altimeter check below, or markAltimeterUsed would skip
        // its UPDATE for a processor reused across runs.
        altimeterUsed = false;
        cullEnabled = AppUtils.isLpCullEnabled();

        Double rawAltimeterChoice = BarometricAltimeter.getAltitude();
        if ((rawAltimeterChoice != null) && AppUtils.isEnabledValue(rawAltimeterChoice)) {
            markAltimeterUsed();
        }

        // Sequence IDs continue after the rows already stored for this run instead of restarting
        // at 0.
        SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM coordinate WHERE runID=?");
        statement.bindInt(runId);
        statement.step();
        coordinateCount = statement.columnInt();
        statement.deactivate();

        statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM altitude WHERE runID=?");
        statement.bindInt(runId);
        statement.step();
        altitudeCount = statement.columnInt();
        statement.deactivate();

        statement = SQLStatement.getCachedStatement("SELECT altitudeAdjust FROM run WHERE runID=?");
        statement.bindInt(runId);
        statement.step();
        altitudeAdjustMode = AdjustmentChoice.fromCode(statement.columnInt());
        statement.deactivate();

        loadRunSettings();
    }

    /**
     * Flush any held-back items on stop so the final path is fully persisted.
     */
    @Override
    void onStop(Timestamp lastTime) {
        // The queue is written first, so the anchor used below is the last written coordinate.
        flushCoordinates();

        boolean horizontalOutlier = false;
        if ((candidateCoordinate != null) && (lastCoordinate != null)) {
            // The final candidate gets one more outlier test against that anchor; a horizontal
            // rejection also blocks the final altitude.
            if (!(horizontalOutlier = isHorizontalOutlierFor(lastCoordinate, candidateCoordinate))) {
                coordinateQueue.addFirst(candidateCoordinate);
                flushCoordinates();
            }
        }

        flushAltitudes();

        if ((candidateAltitude != null) && (lastAltitude != null)) {
            if (!(horizontalOutlier || isVerticalOutlierFor(lastAltitude, candidateAltitude))) {
                altitudeQueue.addFirst(candidateAltitude);

                flushAltitudes();
            }
        }

        // All per-run state is cleared before super.onStop.
        coordinateQueue.clear();
        altitudeQueue.clear();
        pendingCoordinate = null;
        lastCoordinate = null;
        lastAltitude = null;
        candidateCoordinate = null;
        candidateAltitude = null;

        super.onStop(lastTime);
    }
}
