package com.lanteza.meter;

/**
 * The live recording. It holds the current run, its activity and route, the run clock, and the
 * distance, climb and energy taken from the location feed, and it answers the live readings of
 * the sensors. Starting, stopping and finishing a run drive the state manager, the run row, the
 * interval tracker, the sensor and step recorders and the location processors.
 */
final class RunModel {

    /**
     * Which stored run counts as a route's best.
     */
    enum RankMode {
        FastestAverage(0),
        LeastTime(1),
        GreatestTime(2),
        GreatestDistance(3);

        private final int code;

        RankMode(int code) {
            this.code = code;
        }

        /**
         * An unknown code gives FastestAverage.
         */
        static RankMode fromCode(int code) {
            for (RankMode mode : values()) {
                if (mode.code == code) {
                    return mode;
                }
            }
            return FastestAverage;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * Compass point of a heading, in 45 degree sectors.
     */
    enum Direction {
        North, Northeast, East, Southeast, South, Southwest, West, Northwest;

        static Direction fromHeading(double degrees) {
            double normalized = ((degrees % 360.0) + 360.0) % 360.0;
            return values()[(int) Math.round(normalized / 45.0) % 8];
        }
    }

    abstract static class HeadingListener {
        abstract void onHeading(float degrees);
    }

    /**
     * Bad GPS time of the running recording; bad when it passed the activity's limit.
     */
    static final class GpsQuality {
        final double badGpsTime;
        private final boolean badGps;

        GpsQuality(double badGpsTime, boolean badGps) {
            this.badGpsTime = badGpsTime;
            this.badGps = badGps;
        }

        boolean isBadGps() {
            return badGps;
        }
    }

    static final class RouteLabel {
        private final int routeId;
        private final String name;

        RouteLabel(int routeId, String name) {
            this.routeId = routeId;
            this.name = name;
        }

        int getRouteId() {
            return routeId;
        }

        String getName() {
            return name;
        }
    }

    static final class TimeRange {
        private final Timestamp start;
        private final Timestamp end;

        TimeRange(Timestamp start, Timestamp end) {
            this.start = start;
            this.end = end;
        }

        Timestamp getStart() {
            return start;
        }

        Timestamp getEnd() {
            return end;
        }
    }

    /**
     * The number of whole splits done and the split's length, in seconds for a time split and in
     * metres for a distance split.
     */
    static final class DistanceSplit {
        private final int index;
        private final double length;

        DistanceSplit(int index, double length) {
            this.index = index;
            this.length = length;
        }

        int getIndex() {
            return index;
        }

        double getLength() {
            return length;
        }
    }

    /**
     * Seconds of bad GPS after which the status shows it.
     */
    private static final double badGpsLimit = 60.0;
    /**
     * Metres the altitude must move before a climb or descent counts.
     */
    private static final double climbThreshold = 3.0;

    static boolean audioActive;

    private static RunStateManager stateManager;
    private static TotalsTracker clock;
    private static LocationProcessorManager processors;
    private static LocationController locationController;
    private static TrackReplayer replayer;
    private static java.util.ArrayList headingListeners;
    private static boolean released = true;
    private static boolean demoRun;
    private static boolean externalLocation;

    private static int runId = -1;
    private static UserActivity currentActivity;
    private static int routeId = -1;
    private static Timestamp startTime;
    private static Timestamp stoppedAt;
    private static double stoppedBefore;

    private static double distance;
    private static double gpsDistance;
    private static double ascent;
    private static double descent;
    private static double energy;
    private static double peakSpeed;
    private static double referenceAltitude = Double.NaN;
    private static CoordinateConverter lastLocation;
    private static Float heading;

    private static Integer lastHeartRate;
    private static GridPoint lastPower;
    private static IndexTimePair lastCrank;
    private static IndexedTimestamp lastWheel;

    private static final RunModel model = new RunModel();

    private RunModel() {
    }

    //region Lifecycle

    /**
     * Builds the state manager, clock and processors, with no run until start takes one back.
     */
    static void init() {
        ApplicationLog.logLine("RunModel init");
        released = false;
        stateManager = new RunStateManager();
        clock = new TotalsTracker();
        processors = new LocationProcessorManager();
        headingListeners = new java.util.ArrayList();
        RunState.init();
        currentActivity = UserActivity.getSelected();
        routeId = RouteStore.getSelectedRouteId();
        runId = AppUtils.activeRunId = -1;
    }

    /**
     * A run restored after a restart continues stopped: its stored run and stopped times carry
     * on, and the time the app was away counts as stopped.
     */
    private static void restoreRun(int savedRunId, RecordingState saved) {
        ActivityStore run = ActivityStore.loadRun(savedRunId);
        runId = savedRunId;
        AppUtils.activeRunId = runId;
        startTime = run.getStartTimestamp();
        UserActivity activity = UserActivity.getById(run.getActivityId());
        if (activity != null) {
            currentActivity = activity;
        }
        routeId = run.getRouteId();
        distance = run.getDistance();
        gpsDistance = distance;
        ascent = run.getAscent();
        descent = run.getDescent();
        energy = run.getCalories();
        clock.setPosition(run.getDuration(), run.getPauseSeconds());
        stoppedBefore = run.getPauseSeconds();
        stoppedAt = startTime != null ? startTime.at(run.getDuration() + run.getPauseSeconds()) : Timestamp.now();
        stateManager.setRunStateOnly(RecordingState.Stopped);
        stateManager.setMeterState(StopwatchState.Stopped, stoppedAt);
        RunState.loadIntervalState();
        RunState.loadForRun(runId, true);
        ApplicationLog.logFormatted("RunModel restore", "run %d was %s", runId, saved.toString());
    }

    static void prepare(String reason) {
        ApplicationLog.logLine(reason);
        if (currentActivity == null) {
            currentActivity = UserActivity.getSelected();
        }
    }

    /**
     * Once the stores are loaded, takes back a recording that was left running or stopped in the
     * meter row, and starts the location feed.
     */
    static void start() {
        SQLStatement stmt = new SQLStatement("SELECT runState, currentRunID FROM meter WHERE key=1");
        RecordingState saved = RecordingState.Ready;
        int savedRunId = -1;
        if (stmt.step()) {
            saved = RecordingState.fromCode(stmt.columnInt());
            savedRunId = stmt.columnInt();
        }
        stmt.close();
        if ((saved == RecordingState.Running || saved == RecordingState.Stopped) && ActivityStore.isValidRunId(savedRunId)) {
            restoreRun(savedRunId, saved);
        }
        if (!demoRun) {
            loadLocationManager("RunModel start");
        }
    }

    static void startTaskDone(String reason) {
        ApplicationLog.logLine(reason);
        notifyUpdate();
    }

    /**
     * Saves a live recording's totals and stops the location feed; the state stays in the meter
     * row for the next launch.
     */
    static void shutdown() {
        if (isActive()) {
            saveTotals();
        }
        unloadLocationManager("RunModel shutdown");
    }

    static void release() {
        unloadLocationManager("RunModel release");
        if (replayer != null) {
            replayer.stop();
            replayer = null;
        }
        RunState.release();
        if (processors != null) {
            processors.release();
        }
        processors = null;
        stateManager = null;
        clock = null;
        headingListeners = null;
        currentActivity = null;
        lastLocation = null;
        distance = gpsDistance = ascent = descent = energy = peakSpeed = stoppedBefore = 0.0;
        released = true;
    }

    static boolean isReleased() {
        return released;
    }

    //endregion

    //region Location

    /**
     * Starts the location feed, unless one is running or the locations come from elsewhere.
     */
    static void loadLocationManager(String reason) {
        if (locationController != null || externalLocation || demoRun) {
            return;
        }
        ApplicationLog.logLine(reason);
        locationController = new LocationControllerFusedClient();
        locationController.setListener(new LocationController.LocationListener() {
            @Override
            void onLocation(LocationController controller, CoordinateConverter location) {
                onNewLocation(location);
            }
        });
        locationController.onStart();
    }

    static void unloadLocationManager(String reason) {
        if (locationController == null) {
            return;
        }
        ApplicationLog.logLine(reason);
        locationController.onStop();
        locationController.setListener(null);
        locationController = null;
    }

    static void restartLocationManager(String reason) {
        unloadLocationManager(reason);
        loadLocationManager(reason);
        EventHub.publish("ModelLocationServicesUnpausedNotification");
    }

    /**
     * While running, each location adds its distance from the last one, the climb past the
     * threshold, and the energy of the step; the processors see every location.
     */
    private static void onNewLocation(CoordinateConverter location) {
        RecordingState state = getState();
        if (state == RecordingState.Running && lastLocation != null) {
            double step = location.distanceTo(lastLocation);
            double seconds = location.getTimestamp().secondsSince(lastLocation.getTimestamp());
            if (AppUtils.isValidNumber(step) && step > 0.0) {
                distance += step;
                gpsDistance += step;
                if (seconds > 0.0) {
                    double speed = step / seconds;
                    peakSpeed = Math.max(peakSpeed, speed);
                    double climbRate = 0.0;
                    if (AppUtils.isValidAltitude(location.getAltitude()) && AppUtils.isValidAltitude(lastLocation.getAltitude())) {
                        climbRate = (location.getAltitude() - lastLocation.getAltitude()) / seconds;
                    }
                    energy += EnergyCalculator.caloriesFromDistance(speed, AppUtils.weight, currentActivity.getType(), climbRate) * seconds;
                }
            }
            addAltitude(location.getAltitude());
        } else if (state == RecordingState.Running) {
            addAltitude(location.getAltitude());
        }
        lastLocation = location;
        if (processors != null) {
            processors.onLocation(location);
        }
        notifyUpdate();
    }

    private static void addAltitude(double altitude) {
        if (!AppUtils.isValidAltitude(altitude)) {
            return;
        }
        if (Double.isNaN(referenceAltitude)) {
            referenceAltitude = altitude;
        } else if (altitude - referenceAltitude >= climbThreshold) {
            ascent += altitude - referenceAltitude;
            referenceAltitude = altitude;
        } else if (referenceAltitude - altitude >= climbThreshold) {
            descent += referenceAltitude - altitude;
            referenceAltitude = altitude;
        }
    }

    static CoordinateConverter getLocation() {
        if (replayer != null) {
            return replayer.peekPrevious();
        }
        return locationController != null ? locationController.getLocation() : lastLocation;
    }

    static CoordinateConverter getCurrentCoordinate() {
        return getCurrentLocation();
    }

    static CoordinateConverter getCurrentLocation() {
        return getLocation();
    }

    static CoordinateConverter getLastLocation() {
        return lastLocation;
    }

    static boolean isExternalLocation() {
        return externalLocation;
    }

    static boolean hasGpsFix() {
        return getGpsStatus() > 0;
    }

    /**
     * The GPS signal bars, 0 without a fix.
     */
    static int getGpsStatus() {
        return processors != null ? processors.getGpsFixCount() : 0;
    }

    static GpsQuality getBadGpsState() {
        double badTime = processors != null ? processors.getBadGpsTimeValue() : 0.0;
        return new GpsQuality(badTime, getState() == RecordingState.Running && badTime >= badGpsLimit);
    }

    static Direction getCompassDirection() {
        return heading != null ? Direction.fromHeading(heading) : Direction.North;
    }

    static void registerHeadingListener(HeadingListener listener) {
        if (headingListeners != null && !headingListeners.contains(listener)) {
            headingListeners.add(listener);
        }
    }

    static void unregisterHeadingListener(HeadingListener listener) {
        if (headingListeners != null) {
            headingListeners.remove(listener);
        }
    }

    /**
     * Takes a compass heading and passes it to the registered listeners.
     */
    static void setHeading(float degrees) {
        heading = degrees;
        if (headingListeners != null) {
            for (Object listener : new java.util.ArrayList(headingListeners)) {
                ((HeadingListener) listener).onHeading(degrees);
            }
        }
    }

    //endregion

    //region State

    static RecordingState getState() {
        return stateManager != null ? stateManager.getRunState() : RecordingState.Ready;
    }

    static RecordingState getRunState() {
        return getState();
    }

    static boolean isRunning() {
        return getState() == RecordingState.Running;
    }

    /**
     * Running or stopped: a recording is under way.
     */
    static boolean isActive() {
        RecordingState state = getState();
        return state == RecordingState.Running || state == RecordingState.Stopped;
    }

    static boolean isViewingRun() {
        return getState() == RecordingState.Review;
    }

    static boolean isFinished() {
        return !isActive();
    }

    static boolean isReadOnly() {
        return getState() == RecordingState.Review;
    }

    static boolean isDemoRun() {
        return demoRun;
    }

    static boolean canStartRun() {
        RecordingState state = getState();
        return !released && (state == RecordingState.Ready || state == RecordingState.Stopped);
    }

    static void setRunState(StopwatchState state, Timestamp time) {
        stateManager.setMeterState(state, time);
        notifyUpdate();
    }

    static RunModel getRunModel() {
        return model;
    }

    /**
     * Tells the views that the live values changed, and returns the values for a stat's text.
     */
    static StopwatchContext notifyUpdate() {
        EventHub.publish("ModelUpdateNotification");
        return StopwatchContext.current();
    }

    static void onIntervalsChanged() {
        notifyUpdate();
    }

    //endregion

    //region Recording

    /**
     * From Ready a new run row is written and every recorder starts at the given time; from
     * Stopped the run resumes, and the time since the stop counts as stopped time.
     */
    static void startRun(boolean userAction, boolean fromRemote, boolean silent, Timestamp time) {
        if (!canStartRun()) {
            return;
        }
        Timestamp now = time != null ? time : Timestamp.now();
        boolean resume = getState() == RecordingState.Stopped;
        if (!resume) {
            beginRun(now);
        } else {
            stoppedBefore += now.secondsSince(stoppedAt);
            stoppedAt = null;
        }
        lastLocation = null;
        referenceAltitude = Double.NaN;
        clock.start(now, clock.getDistance(), stoppedBefore, 1.0);
        stateManager.setRunState(RecordingState.Running, now);
        processors.onUpdate(runId, startTime, now, now, distance);
        SensorDataRecorder.start(runId, now, startTime);
        BarometricAltimeter.start();
        StepCadenceTracker.start(runId, now, startTime, getStepCount() != null ? getStepCount() : 0, resume);
        RunState.loadForRun(runId, resume);
        AutoMessageSettings.onRecordingChanged(resume);
        Announcements.setActive(resume);
        NotificationSettings.startTracking(resume);
        FriendsStore.startWorkoutTracking(resume);
        if (!silent) {
            ApplicationLog.logFormatted("RunModel startRun", "run %d %s", runId, resume ? "resumed" : "started");
        }
        notifyUpdate();
    }

    private static void beginRun(Timestamp now) {
        currentActivity = UserActivity.getSelected();
        routeId = RouteStore.getSelectedRouteId();
        startTime = now;
        stoppedAt = null;
        stoppedBefore = 0.0;
        distance = gpsDistance = ascent = descent = energy = peakSpeed = 0.0;
        clock.reset();
        processors.reset();
        int activityId = currentActivity != null ? currentActivity.getId() : -1;
        int bikeId = Bike.getActiveBikeId();
        int shoesId = Shoes.getSelectedId();
        if (demoRun) {
            runId = -1;
        } else {
            runId = ActivityStore.saveRun(routeId, activityId, now, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, true, true, true, true, bikeId, shoesId, false);
        }
        AppUtils.activeRunId = runId;
    }

    /**
     * Stops the clock and the recorders at the given time, or now, and writes the totals.
     */
    static void stopRun(boolean userAction, boolean announce, Timestamp time) {
        if (getState() != RecordingState.Running) {
            return;
        }
        Timestamp now = time != null ? time : getCurrentTime();
        clock.stop(now);
        stoppedAt = now;
        stoppedBefore = clock.getTime();
        stateManager.setRunState(RecordingState.Stopped, now);
        processors.onDataChanged(now);
        SensorDataRecorder.stop(now);
        BarometricAltimeter.stop();
        StepCadenceTracker.stop(now);
        // The recorders have written what they held back: the run's cached series, read while
        // it ran, are read anew.
        new RunDataMaintenance(runId).refreshCaches();
        RunState.stopRunInterval(now);
        saveTotals();
        AutoMessageSettings.onRecordingStopped();
        Announcements.stopTimer();
        NotificationSettings.stopPolling();
        FriendsStore.stopTimer();
        if (announce && !userAction) {
            Announcer.announceStop();
        }
        notifyUpdate();
    }

    /**
     * Ends the recording: a running run stops first, the last interval and the totals are
     * written, and the run is kept for review or the model goes back to Ready.
     */
    static void finishRun(boolean review, boolean announce, boolean sendEmail) {
        if (!isActive()) {
            return;
        }
        Timestamp now = getCurrentTime();
        stopRun(true, announce, now);
        RunState.finishRunState();
        saveTotals();
        // A finish that sends (the Stopwatch's Done) hands the run on; the share screen, when it
        // opens, mails the done message itself. The share screens finish with nothing to send.
        AutoMessageSettings.sendCompletionEmail(sendEmail && !(runId >= 0 && shareRun(runId)));
        if (runId >= 0) {
            EventHub.publish("RunUpdateRunNotification", runId);
        }
        if (review && runId >= 0) {
            stateManager.setRunState(RecordingState.Review, now);
        } else {
            resetModel();
        }
        notifyUpdate();
    }

    /**
     * Hands the finished run on: with a service set to prompt, the share screen opens and posts it
     * to the services the user keeps checked; else friends and the services set to always get it
     * at once. True when the share screen opens.
     */
    private static boolean shareRun(int doneRunId) {
        final ShareActivity.ShareResult share = ShareActivity.buildRunAction(doneRunId);
        if (share.isStarted()) {
            MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                @Override
                void runOn(MeterActivity activity) {
                    share.getAction().start(activity);
                }
            });
            return true;
        }
        FriendsStore.notifyRunDone();
        if (StravaIntegration.canUpload() && StravaIntegration.getDoneUpload() == PermissionPolicy.Always) {
            StravaIntegration.queueUpload(doneRunId);
        }
        if (BaseFirmwareHelper.canUpload() && BaseFirmwareHelper.getUploadPolicy() == PermissionPolicy.Always) {
            BaseFirmwareHelper.queueUpload(doneRunId, EmailJobBuilder.forRun(doneRunId, MessageChannel.MyFitnessPalMessage, ActivityContext.OnDone).buildText());
        }
        return false;
    }

    /**
     * Opens a reviewed run again, stopped, so that it can continue.
     */
    static void resetRun() {
        if (getState() == RecordingState.Review && ActivityStore.isValidRunId(runId)) {
            Timestamp now = getCurrentTime();
            stoppedAt = startTime != null ? startTime.at(getTotalTime()) : now;
            stateManager.setRunState(RecordingState.Stopped, now);
        }
    }

    /**
     * Back to Ready with no run.
     */
    static void resetModel() {
        runId = -1;
        AppUtils.activeRunId = -1;
        startTime = stoppedAt = null;
        stoppedBefore = 0.0;
        distance = gpsDistance = ascent = descent = energy = peakSpeed = 0.0;
        referenceAltitude = Double.NaN;
        lastHeartRate = null;
        lastPower = null;
        lastCrank = null;
        lastWheel = null;
        if (clock != null) {
            clock.reset();
        }
        if (processors != null) {
            processors.reset();
        }
        if (replayer != null) {
            replayer.stop();
            replayer = null;
            demoRun = false;
            loadLocationManager("RunModel resetModel");
        }
        if (stateManager != null) {
            stateManager.setRunState(RecordingState.Ready, getCurrentTime());
        }
        currentActivity = UserActivity.getSelected();
        EventHub.publish("ModelResetNotification");
        notifyUpdate();
    }

    /**
     * Shows a stored run: its totals become the model's, read-only.
     */
    static void startReview(int reviewRunId) {
        if (isActive() || !ActivityStore.isValidRunId(reviewRunId)) {
            return;
        }
        ActivityStore run = ActivityStore.loadRun(reviewRunId);
        runId = reviewRunId;
        startTime = run.getStartTimestamp();
        UserActivity activity = UserActivity.getById(run.getActivityId());
        currentActivity = activity != null ? activity : UserActivity.getSelected();
        routeId = run.getRouteId();
        distance = gpsDistance = run.getDistance();
        ascent = run.getAscent();
        descent = run.getDescent();
        energy = run.getCalories();
        clock.reset();
        clock.setPosition(run.getDuration(), run.getPauseSeconds());
        stoppedBefore = run.getPauseSeconds();
        stoppedAt = null;
        stateManager.setRunState(RecordingState.Review, getCurrentTime());
        notifyUpdate();
    }

    /**
     * Replays a stored track as a demo run that ends after the given seconds.
     */
    static void startDemoRun(double seconds) {
        if (getState() != RecordingState.Ready) {
            return;
        }
        int sourceRunId = ActivityStore.getLatestRunId();
        if (!ActivityStore.isValidRunId(sourceRunId)) {
            return;
        }
        replayer = TrackReplayer.create(sourceRunId, seconds);
        if (replayer == null) {
            return;
        }
        unloadLocationManager("RunModel startDemoRun");
        demoRun = true;
        replayer.setListener(new SampleListener() {
            @Override
            void onSample(SampleSource source, CoordinateConverter location) {
                onNewLocation(location);
            }
        });
        Timestamp now = Timestamp.now();
        startRun(true, false, true, now);
        replayer.start(now, now);
    }

    private static void saveTotals() {
        if (demoRun || !ActivityStore.isValidRunId(runId)) {
            return;
        }
        Integer avgHeartRate = getAvgHeartRate(), maxHeartRate = getMaxHeartRate();
        ActivityStore.saveTotals(runId, getElapsedTime(), getStoppedTime(), distance, ascent, descent, energy, peakSpeed,
                avgHeartRate != null ? avgHeartRate : 0, maxHeartRate != null ? maxHeartRate : 0);
    }

    static void adjustDistance(double meters) {
        distance = meters;
        clock.setPosition(getElapsedTime(), clock.getTime());
        saveTotals();
        notifyUpdate();
    }

    //endregion

    //region Run, activity and route

    static int getRunId() {
        return runId;
    }

    /**
     * The run being recorded, -1 when none is.
     */
    static int getActiveActivityId() {
        return isActive() ? runId : -1;
    }

    /**
     * The run's activity while recording or reviewing; otherwise the selected one, which the next
     * run records.
     */
    static UserActivity getCurrentActivity() {
        if (currentActivity == null || !isActive() && !isViewingRun()) {
            currentActivity = UserActivity.getSelected();
        }
        return currentActivity;
    }

    /**
     * The selected activity, which the next run records.
     */
    static UserActivity getSelectedActivity() {
        return isActive() || isViewingRun() ? getCurrentActivity() : UserActivity.getSelected();
    }

    static ActivityTypeInfo getActivityType() {
        UserActivity activity = getCurrentActivity();
        return activity != null ? activity.getActivityTypeInfo() : ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
    }

    static int getCurrentBike() {
        UserActivity activity = getCurrentActivity();
        return activity != null ? activity.getBikeId() : -1;
    }

    static int getRouteId() {
        return isActive() || isViewingRun() ? routeId : RouteStore.getSelectedRouteId();
    }

    static RouteLabel getRouteName() {
        int id = getRouteId();
        return new RouteLabel(id, RouteStore.getRouteName(id));
    }

    //endregion

    //region Time

    static Timestamp getCurrentTime() {
        return Timestamp.now();
    }

    static Timestamp getStartTime() {
        return startTime;
    }

    /**
     * Seconds of running time: the clock, without stops.
     */
    static double getElapsedTime() {
        return clock != null && (isActive() || isViewingRun()) ? clock.getDistance() : 0.0;
    }

    static double getStoppedTime() {
        double stopped = stoppedBefore;
        if (getState() == RecordingState.Stopped && stoppedAt != null) {
            stopped += getCurrentTime().secondsSince(stoppedAt);
        } else if (getState() == RecordingState.Running && clock != null) {
            stopped = clock.getTime();
        }
        return stopped;
    }

    static double getTotalTime() {
        return getElapsedTime() + getStoppedTime();
    }

    /**
     * The clock time at which the target distance is reached at the average speed so far.
     */
    static Timestamp getEndTime() {
        Double target = getTargetDistance();
        Double speed = getAverageSpeed();
        if (target == null || speed == null || speed <= 0.0 || !isActive()) {
            return null;
        }
        return getCurrentTime().at(Math.max(0.0, target - distance) / speed);
    }

    /**
     * Seconds left until the given time of the running clock; null once it has passed.
     */
    static Double getRemainingTime(Double targetTime) {
        if (targetTime == null) {
            return null;
        }
        double left = targetTime - getElapsedTime();
        return left >= 0.0 ? left : null;
    }

    static TotalsTracker getRunTotals() {
        return clock;
    }

    /**
     * The stopped seconds that stop detection took out of the running time.
     */
    static double getBaseSpeed() {
        return processors != null ? processors.getStopThreshold() : 0.0;
    }

    //endregion

    //region Distance and speed

    static double getDistance() {
        return distance;
    }

    /**
     * Seconds of running time of the recording or the reviewed run; its callers take it as the time.
     */
    static Double getCurrentDistance() {
        return isActive() || isViewingRun() ? getElapsedTime() : null;
    }

    static Double getDistanceIfRunning() {
        return isRunning() ? distance : 0.0;
    }

    static Double getGpsDistance() {
        return isActive() ? gpsDistance : null;
    }

    /**
     * The activity's distance when every step of it is measured by distance; null otherwise.
     */
    static Double getTargetDistance() {
        UserActivity activity = getCurrentActivity();
        if (activity == null) {
            return null;
        }
        double total = 0.0;
        java.util.ArrayList[] phases = {activity.getWarmUpIntervals(), activity.getWorkoutIntervals(), activity.getCoolDownIntervals()};
        int[] repeats = {activity.getWarmUpTimesCount(), activity.getWorkoutTimesCount(), activity.getCoolDownTimesCount()};
        for (int phase = 0; phase < phases.length; phase++) {
            for (Object item : phases[phase]) {
                Interval interval = (Interval) item;
                if (interval.getMeasureKind() != MeasureKind.Distance) {
                    return null;
                }
                total += interval.getDistance() * Math.max(1, repeats[phase]);
            }
        }
        return total > 0.0 ? total : null;
    }

    static Double getRemainingDistance() {
        Double target = getTargetDistance();
        return target != null ? Math.max(0.0, target - distance) : null;
    }

    private static Double positive(Double value) {
        return value != null && value > 0.0 ? value : null;
    }

    private static Double paceOf(Double speed) {
        return speed != null && speed > 0.0 ? 1.0 / speed : null;
    }

    static Double getAverageSpeed() {
        double time = getElapsedTime();
        return time > 0.0 ? distance / time : null;
    }

    static Double getInstantSpeed() {
        return processors != null && isRunning() ? processors.getSpeedRaw() : null;
    }

    static Double getGpsSpeed() {
        return processors != null && isRunning() ? processors.getSpeed() : null;
    }

    /**
     * The speed of the wheel sensor.
     */
    static Double getSensorSpeed() {
        return positive(DeviceManager.getDistance());
    }

    static Double getSpeedFromSensors() {
        return getCurrentSpeed();
    }

    static Double getSecondarySpeed() {
        return getGpsSpeed();
    }

    static Double getCurrentSpeed() {
        Double sensor = getSensorSpeed();
        return sensor != null ? sensor : getGpsSpeed();
    }

    static Double getPeakSpeed() {
        return peakSpeed > 0.0 ? peakSpeed : null;
    }

    static Double getSpeedRatio() {
        return getAveragePace();
    }

    static Double getSensorPace() {
        return paceOf(getSensorSpeed());
    }

    static Double getSecondaryPace() {
        return paceOf(getSecondarySpeed());
    }

    static Double getAveragePace() {
        return paceOf(getAverageSpeed());
    }

    static Double getAveragePaceValue() {
        return getAverageSpeed();
    }

    static Double getPeakPace() {
        return paceOf(getPeakSpeed());
    }

    /**
     * The current grade in percent, while running.
     */
    static Double getPaceIfRunning() {
        return isRunning() && processors != null ? processors.getAltitudeSmoothed() : null;
    }

    //endregion

    //region Laps and splits

    /**
     * Running time and distance at the last stored interval boundary.
     */
    private static double[] lapStart() {
        double offset = 0.0;
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT timeOffset FROM runInterval WHERE runID=? ORDER BY sequenceID DESC LIMIT 1");
        stmt.bindInt(runId);
        if (stmt.step()) {
            offset = stmt.columnDouble();
        }
        stmt.deactivate();
        double lapDistance = 0.0;
        if (offset > 0.0) {
            DistanceSeries series = ActivityStore.getDistanceSeries(runId);
            if (series != null) {
                lapDistance = series.distanceAt(offset);
            }
        }
        return new double[] {offset, lapDistance};
    }

    /**
     * Seconds since the last lap.
     */
    static Double getCurrentLapTime() {
        return isActive() ? getTotalTime() - lapStart()[0] : null;
    }

    static Double getCurrentLapDistance() {
        return isActive() ? distance - lapStart()[1] : null;
    }

    /**
     * Average speed since the last lap.
     */
    static Double getLapAverage() {
        if (!isActive()) {
            return null;
        }
        double[] start = lapStart();
        double seconds = getTotalTime() - start[0];
        return seconds > 0.0 ? (distance - start[1]) / seconds : null;
    }

    static Double getLapDistanceLeft() {
        Double goal = RunState.distanceGoalOrNull();
        Double done = getCurrentLapDistance();
        return goal != null && done != null ? Math.max(0.0, goal - done) : null;
    }

    static Double getLapTimeLeft() {
        Double goal = RunState.timeGoalOrNull();
        if (goal == null || !isActive()) {
            return null;
        }
        return Math.max(0.0, goal - (getTotalTime() - lapStart()[0]));
    }

    static DistanceSplit getDistanceSplit(DistanceInterval interval) {
        UserActivity activity = getCurrentActivity();
        double length = activity != null ? interval.getLength(activity.getDistanceMeasure()) : 0.0;
        return new DistanceSplit(length > 0.0 ? (int) Math.floor(distance / length) : 0, length);
    }

    /**
     * Splits of the activity's split distance.
     */
    static DistanceSplit getDistanceSplitDefault() {
        UserActivity activity = getCurrentActivity();
        double length = activity != null ? activity.getSplitDistance() : 0.0;
        return new DistanceSplit(length > 0.0 ? (int) Math.floor(distance / length) : 0, length);
    }

    /**
     * Splits of running time; null when the reminder is off.
     */
    static DistanceSplit getDistanceSplitFor(ReminderInterval interval) {
        if (interval == null || interval == ReminderInterval.Off) {
            return null;
        }
        // The constant names the period, such as Minutes15 or Hours1; its code is not a count.
        String name = interval.name();
        double seconds = name.startsWith("Hours") ? 3600.0 * Integer.parseInt(name.substring(5)) : 60.0 * Integer.parseInt(name.substring(7));
        return new DistanceSplit((int) Math.floor(getElapsedTime() / seconds), seconds);
    }

    //endregion

    //region Climb and energy

    static double getAscent() {
        return ascent;
    }

    static Double getAscentValue() {
        return isActive() || isViewingRun() ? ascent : null;
    }

    static double getDescent() {
        return descent;
    }

    static Double getDescentValue() {
        return isActive() || isViewingRun() ? descent : null;
    }

    static Double getElevation() {
        CoordinateConverter location = getLocation();
        return location != null && AppUtils.isValidAltitude(location.getAltitude()) ? location.getAltitude() : null;
    }

    static double getEnergy() {
        return energy;
    }

    //endregion

    //region Sensors

    /**
     * The live heart rate, or with orLast the last one of the run when the sensor has none now.
     */
    static Integer getHeartRate(boolean orLast) {
        Integer value = DeviceManager.getHeartRate();
        if (value != null) {
            lastHeartRate = value;
            return value;
        }
        return orLast ? lastHeartRate : null;
    }

    static Integer getHeartRateValue() {
        return getHeartRate(true);
    }

    private static RunHeartRateData heartRateData() {
        return ActivityStore.isValidRunId(runId) ? RunHeartRateData.forRun(runId) : null;
    }

    static Integer getAvgHeartRate() {
        RunHeartRateData data = heartRateData();
        return data != null && data.hasAverageHeartRate() ? data.getAverageHeartRate() : null;
    }

    static Integer getMaxHeartRate() {
        RunHeartRateData data = heartRateData();
        return data != null && data.hasHeartRate() ? data.getMaxHeartRate() : null;
    }

    /**
     * Power in startIndex and the left share in endIndex.
     */
    static GridPoint getLapSummary(boolean orLast) {
        GridPoint value = DeviceManager.getPowerBalance();
        if (value != null) {
            lastPower = value;
            return value;
        }
        return orLast ? lastPower : null;
    }

    static Integer getPower() {
        GridPoint value = getLapSummary(false);
        return value != null ? value.startIndex : null;
    }

    /**
     * Crank rpm in index and revolutions in timestamp.
     */
    static IndexTimePair getTimedInteger(boolean orLast) {
        CadenceReading reading = DeviceManager.getCadenceReading();
        if (reading != null) {
            lastCrank = new IndexTimePair(reading.index, reading.timestamp);
            return lastCrank;
        }
        return orLast ? lastCrank : null;
    }

    /**
     * Wheel rpm in index and accumulated revolutions in timeMillis. Indoors, the turns since the
     * last reading add their distance by the bike's wheel size while running.
     */
    static IndexedTimestamp getWeatherReport(boolean orLast) {
        IndexedTimestamp value = DeviceManager.getSpeedReading();
        if (value != null) {
            if (isRunning() && lastWheel != null && value.timeMillis > lastWheel.timeMillis && currentActivity.isUseIndoors()) {
                distance += AppUtils.revsToDistance(value.timeMillis - lastWheel.timeMillis, ActivityStore.getBikeProfile(getCurrentBike()).getWheelCircumference());
            }
            lastWheel = value;
            return value;
        }
        return orLast ? lastWheel : null;
    }

    static BoxedInteger getCycleCadence(boolean orLast) {
        IndexTimePair crank = getTimedInteger(orLast);
        return crank != null ? boxed(crank.index) : null;
    }

    static BoxedInteger getStepCadence(boolean orLast) {
        Integer value = StepCadenceTracker.getCadencePerMinute();
        return value != null ? boxed(value) : null;
    }

    private static BoxedInteger boxed(int value) {
        BoxedInteger box = new BoxedInteger();
        box.value = value;
        return box;
    }

    static Integer getCadenceValue() {
        return StepCadenceTracker.getCadencePerMinute();
    }

    private static RunSensorData sensorData() {
        return ActivityStore.isValidRunId(runId) ? RunSensorData.getCached(runId) : null;
    }

    private static Integer validOrNull(int value) {
        return value > 0 ? value : null;
    }

    /**
     * The average crank cadence of the run, or with current the live one.
     */
    static Integer getCadenceAverage(boolean current) {
        if (current) {
            IndexTimePair crank = getTimedInteger(true);
            return crank != null ? crank.index : null;
        }
        return getAvgCrankRPM();
    }

    static Integer getAvgCrankRPM() {
        RunSensorData data = sensorData();
        return data != null ? validOrNull(data.getAvgCrankRpm()) : null;
    }

    static Integer getMaxCrankRPM() {
        RunSensorData data = sensorData();
        return data != null ? validOrNull(data.getMaxCrankRpm()) : null;
    }

    static Integer getAvgPower() {
        RunSensorData data = sensorData();
        return data != null && data.hasPowerSum() ? validOrNull(data.getAvgPower()) : null;
    }

    static Integer getMaxPower() {
        RunSensorData data = sensorData();
        return data != null ? validOrNull(data.getMaxPower()) : null;
    }

    static Integer getAdjustedPower() {
        RunSensorData data = sensorData();
        return data != null && data.hasAdjustedPower() ? validOrNull(data.getAvgAdjustedPowerExp()) : null;
    }

    static Integer getAvgPowerBalance() {
        RunSensorData data = sensorData();
        return data != null && data.hasPowerBalanceSum() ? validOrNull(data.getAvgPowerBalance()) : null;
    }

    /**
     * Average power over the window that the metric names.
     */
    static Integer getAveragePower(MetricField kind) {
        RunSensorData data = sensorData();
        if (data == null) {
            return null;
        }
        switch (kind) {
            case AveragePower3Sec:
                return validOrNull(data.getAvgPower3Sec());
            case AveragePower20Sec:
                return validOrNull(data.getAvgPower20Sec());
            case AveragePower1Min:
                return validOrNull(data.getAvgPower1Min());
            case AveragePower5Min:
                return validOrNull(data.getAvgPower5Min());
            case AveragePower10Min:
                return validOrNull(data.getAvgPower10Min());
            case AveragePower20Min:
                return validOrNull(data.getAvgPower20Min());
            case AveragePower1Hr:
                return validOrNull(data.getAvgPower1Hr());
            default:
                return getAvgPower();
        }
    }

    /**
     * The best average power of the run over the window that the metric names.
     */
    static Integer getPeakPower(MetricField kind) {
        RunSensorData data = sensorData();
        if (data == null) {
            return null;
        }
        switch (kind) {
            case PeakPower20Sec:
                return validOrNull(data.getMaxAdjustedPower20Sec());
            case PeakPower1Min:
                return validOrNull(data.getMaxAdjustedPower1Min());
            case PeakPower5Min:
                return validOrNull(data.getMaxAdjustedPower5Min());
            case PeakPower10Min:
                return validOrNull(data.getMaxAdjustedPower10Min());
            case PeakPower20Min:
                return validOrNull(data.getMaxAdjustedPower20Min());
            case PeakPower1Hr:
                return validOrNull(data.getMaxAdjustedPower1Hr());
            default:
                return getMaxPower();
        }
    }

    /**
     * The energy used so far, in calories, estimated from speed, climb and weight.
     */
    static Double getPowerEstimate() {
        return isActive() || isViewingRun() ? energy : null;
    }

    /**
     * Normalized power over threshold power.
     */
    static Double getPowerIntensity() {
        Integer adjusted = getAdjustedPower();
        return adjusted != null && AppUtils.thresholdPower > 0 ? adjusted / (double) AppUtils.thresholdPower : null;
    }

    /**
     * Work done so far, in kilojoules.
     */
    static Double getPowerOutput() {
        Integer average = getAvgPower();
        return average != null ? average * getElapsedTime() / 1000.0 : null;
    }

    static Double getPowerPerWeight() {
        Integer power = getPower();
        return power != null && AppUtils.weight > 0.0 ? power / AppUtils.weight : null;
    }

    /**
     * Training stress: hours times intensity squared, times 100.
     */
    static Integer getPowerScore() {
        Double intensity = getPowerIntensity();
        return intensity != null ? (int) Math.round(getElapsedTime() / 3600.0 * intensity * intensity * 100.0) : null;
    }

    /**
     * The current interval's power target, the middle of its range.
     */
    static Double getPowerTarget() {
        Interval interval = RunState.getCurrentIntervalItem();
        if (interval == null || interval.getPowerMax() <= 0) {
            return null;
        }
        return (interval.getPowerMin() + interval.getPowerMax()) / 2.0;
    }

    static Integer getStepCount() {
        return StepCadenceTracker.getStepCount();
    }

    static Integer getRunSteps() {
        return getStepCount();
    }

    static Integer getMaxStepsPerMinute() {
        RunStepData data = ActivityStore.isValidRunId(runId) ? RunStepData.forRun(runId) : null;
        return data != null ? validOrNull(data.getMaxCadence()) : null;
    }

    static Double getStepLength() {
        Integer steps = getStepCount();
        return steps != null && steps > 0 ? distance / steps : null;
    }

    /**
     * The phone's battery charge from 0 to 1, or -1 when it is not reported.
     */
    static double getBatteryLevel() {
        android.content.Intent battery = MeterApplication.getAppContext().registerReceiver(null,
                new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1.0;
        }
        int level = battery.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
        return level >= 0 && scale > 0 ? level / (double) scale : -1.0;
    }

    //endregion

    //region Routes and totals

    /**
     * The route run ranked at the level; -1 when there is none.
     */
    private static int referenceRun(int forRouteId, boolean best, boolean median) {
        UserActivity activity = getCurrentActivity();
        LapColumnIndexes ranks = RouteStore.getRunRanking(forRouteId, activity == null || activity.isSpeedBased(), false);
        return best ? ranks.getSpeedIndex() : median ? ranks.getTimeIndex() : ranks.getAltitudeIndex();
    }

    private static Double distanceOfRunNow(int otherRunId) {
        DistanceSeries series = ActivityStore.isValidRunId(otherRunId) ? ActivityStore.getDistanceSeries(otherRunId) : null;
        return series != null ? series.distanceAt(getTotalTime()) : null;
    }

    private static Double timeOfRunHere(int otherRunId) {
        DistanceSeries series = ActivityStore.isValidRunId(otherRunId) ? ActivityStore.getDistanceSeries(otherRunId) : null;
        return series != null ? series.timeAtDistance(distance) : null;
    }

    /**
     * Where the route's run of that level was at this point of the recording's time.
     */
    static Double getSplitMetric(int forRouteId, Ranking level) {
        return distanceOfRunNow(referenceRun(forRouteId, level == Ranking.Best, level == Ranking.Median));
    }

    /**
     * When the route's run of that level reached the recording's distance.
     */
    static Double getComparisonValue(int forRouteId, Ranking level) {
        return timeOfRunHere(referenceRun(forRouteId, level == Ranking.Best, level == Ranking.Median));
    }

    static Double getMetricValue(int forRunId, int otherRunId) {
        return distanceOfRunNow(otherRunId);
    }

    static Double getRunMetricValue(int forRunId, int otherRunId) {
        return timeOfRunHere(otherRunId);
    }

    static Double getReferenceDistance(int forRunId, Ranking rank) {
        return distanceOfRunNow(referenceRun(getRouteId(), rank == Ranking.Best, rank == Ranking.Median));
    }

    static Double getReferenceTime(int forRunId, Ranking rank) {
        return timeOfRunHere(referenceRun(getRouteId(), rank == Ranking.Best, rank == Ranking.Median));
    }

    /**
     * Selects the recording's route again after the leaderboard changed its runs.
     */
    static void applyLeaderboardSelection() {
        RouteStore.applySelectedRoute(getRouteId(), false, false);
        notifyUpdate();
    }

    /**
     * The days an odometer metric sums over.
     */
    static TimeRange getChartValues(MetricField kind) {
        java.util.Calendar day = AppUtils.newCalendar();
        day.set(java.util.Calendar.HOUR_OF_DAY, 0);
        day.set(java.util.Calendar.MINUTE, 0);
        day.set(java.util.Calendar.SECOND, 0);
        day.set(java.util.Calendar.MILLISECOND, 0);
        java.util.Calendar end = (java.util.Calendar) day.clone();
        String name = kind.name();
        if (name.endsWith("Yesterday")) {
            day.add(java.util.Calendar.DAY_OF_MONTH, -1);
        } else if (name.endsWith("Today")) {
            end.add(java.util.Calendar.DAY_OF_MONTH, 1);
            return new TimeRange(new Timestamp(day.getTime()), new Timestamp(end.getTime()));
        } else if (name.endsWith("Week")) {
            day.set(java.util.Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
            end = (java.util.Calendar) day.clone();
            end.add(java.util.Calendar.WEEK_OF_YEAR, 1);
            if (name.endsWith("LastWeek")) {
                day.add(java.util.Calendar.WEEK_OF_YEAR, -1);
                end.add(java.util.Calendar.WEEK_OF_YEAR, -1);
            }
        } else if (name.endsWith("Month")) {
            day.set(java.util.Calendar.DAY_OF_MONTH, 1);
            end = (java.util.Calendar) day.clone();
            end.add(java.util.Calendar.MONTH, 1);
            if (name.endsWith("LastMonth")) {
                day.add(java.util.Calendar.MONTH, -1);
                end.add(java.util.Calendar.MONTH, -1);
            }
        } else if (name.endsWith("Year")) {
            day.set(java.util.Calendar.DAY_OF_YEAR, 1);
            end = (java.util.Calendar) day.clone();
            end.add(java.util.Calendar.YEAR, 1);
            if (name.endsWith("LastYear")) {
                day.add(java.util.Calendar.YEAR, -1);
                end.add(java.util.Calendar.YEAR, -1);
            }
        } else {
            return new TimeRange(null, null);
        }
        return new TimeRange(new Timestamp(day.getTime()), new Timestamp(end.getTime()));
    }

    static double sumDistance(Timestamp from, Timestamp to) {
        return ActivityStore.sumDistance(null, -1, from, to);
    }

    static double sumDistanceForActivity(int activityId, Timestamp from, Timestamp to) {
        return ActivityStore.sumDistance("activityID", activityId, from, to);
    }

    static double sumDistanceForType(ActivityKind type, Timestamp from, Timestamp to) {
        return ActivityStore.sumDistance("activityTypeID", type.getCode(), from, to);
    }

    static double sumDistanceForRoute(int forRouteId, Timestamp from, Timestamp to) {
        return ActivityStore.sumDistance("routeID", forRouteId, from, to);
    }

    //endregion
}
