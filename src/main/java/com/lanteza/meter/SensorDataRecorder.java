/*
 * Records per-run sensor samples into SQL tables while a run is active and tracks stops and
 * restarts detected from wheel speed. All state is static. start sets the run id, reads existing
 * row counts so that sequence ids continue, and begins sampling. A repeating timer then calls
 * refresh, which samples through recordSamples or cancels the timer once recording is no longer
 * enabled, and stop closes any open pause and writes a Stop event. resetState clears the fields
 * and subscribes a listener that samples on device state changes during a running run, rebuilds
 * the timer on time changes and reloads settings. Paused time and a short power average are kept
 * for getTotalDuration and getAveragePowerInt.
 */
package com.lanteza.meter;

abstract class SensorDataRecorder {
    /**
     * Run being recorded; -1 after resetState.
     */
    private static int runId;
    /**
     * Run start time; every stored timeOffset is measured from it with elapsedSince.
     */
    private static Timestamp startTime;
    /**
     * True between start and stop; getTotalDuration only adds the open pause while this is set.
     */
    private static boolean started = false;
    private static UserActivity settings;
    /**
     * Next sequenceID for sensorData rows; seeded from the row count in start and incremented on
     * each insert.
     */
    private static int sampleCount = 0;
    /**
     * Next sequenceID for bikeSpeedStopDetection rows; zero means no stop events yet, which gates
     * the first Start in recordSamples and the Stop in stop.
     */
    private static int stopEventCount = 0;
    private static boolean paused = false;
    /**
     * Sum of closed pauses; a pause still open is measured from pausedAt.
     */
    private static double pausedDuration = 0;
    private static Timestamp pausedAt;
    /**
     * Set once the wheel data has stopped and the pause has lasted past the auto-pause delay while
     * hasGpsFix is false.
     */
    private static boolean autoPaused = false;
    private static int lastSensorId;
    private static long lastSequence;
    /**
     * Threshold from the run summary; above zero it turns on stop detection and also feeds
     * computeSpeed.
     */
    private static double stopThreshold = 0;
    /**
     * At most one timer exists: ensureTimer creates it and cancelTimer clears it.
     */
    private static RepeatingTimer timer = null;
    /**
     * Time of the previous sample; the gap to the next one weights the power average.
     */
    private static Timestamp lastSample;
    private static MovingAverage powerAverager;
    private static NotificationListener listener = null;

    static void refresh() {
        SensorDataRecorder.updateRecording();
    }

    /**
     * True once any wheel, crank or power data is stored for the run.
     */
    private static boolean hasPowerSensor() {
        return RunSensorData.hasWheelRpmData(runId) || RunSensorData.hasCrankRpmData(runId) || RunSensorData.hasPowerData(runId);
    }

    /**
     * With the device subsystem enabled, any ready connector is enough; otherwise a connected
     * sensor and the ability to scan over BLE are both needed.
     */
    static boolean shouldRecord() {
        if (DeviceSubsystem.isEnabled()) {
            return WahooConnector.isAnyReady();
        }
        return DeviceManager.hasConnectedSensor() && BleManager.canScan();
    }

    /**
     * Sets the counters to their empty values, cancels the timer, reloads settings and subscribes
     * a new listener to three notification names.
     */
    static void resetState() {
        ApplicationLog.logDebug("SensorData init");

        SensorDataRecorder.runId = -1;
        SensorDataRecorder.startTime = null;
        SensorDataRecorder.started = false;
        SensorDataRecorder.sampleCount = 0;
        SensorDataRecorder.stopEventCount = 0;
        SensorDataRecorder.paused = false;
        SensorDataRecorder.pausedDuration = 0.0;
        SensorDataRecorder.pausedAt = null;
        SensorDataRecorder.lastSensorId = -1;
        SensorDataRecorder.lastSequence = -1;
        SensorDataRecorder.stopThreshold = 0.0;
        if (SensorDataRecorder.timer != null) {
            SensorDataRecorder.timer.cancel();
            SensorDataRecorder.timer = null;
        }

        SensorDataRecorder.lastSample = null;
        SensorDataRecorder.powerAverager = null;
        SensorDataRecorder.loadSettings();
        SensorDataRecorder.listener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object info) {
                switch (name) {
                    case "DeviceSubsystemStateChangedNotification":
                        SensorDataRecorder.onTimeTick();
                        break;
                    case "UIApplicationSignificantTimeChangeNotification":
                        SensorDataRecorder.restartTimer();
                        break;
                    case "ActivitySetSelectedActivityNotification":
                        SensorDataRecorder.updateSettings();
                        break;
                }
            }
        };
        EventHub.subscribe("DeviceSubsystemStateChangedNotification", SensorDataRecorder.listener);
        EventHub.subscribe("UIApplicationSignificantTimeChangeNotification", SensorDataRecorder.listener);
        EventHub.subscribe("ActivitySetSelectedActivityNotification", SensorDataRecorder.listener);
    }

    /**
     * Creates the timer only when none exists and recording is enabled; each tick calls refresh.
     */
    private static void ensureTimer() {
        if (SensorDataRecorder.timer == null && SensorDataRecorder.isRecordingEnabled()) {
            SensorDataRecorder.timer = new RepeatingTimer(AppUtils.timerInterval, new RepeatingTimer.TimerCallback() {
                @Override
                void onTick(RepeatingTimer timer) {
                    SensorDataRecorder.refresh();
                }
            });
        }
    }

    /**
     * Takes one sample: works out heart rate, wheel, crank and power values, writes them with
     * their offset from startTime, invalidates cached run summaries that were still 0, runs stop
     * detection and feeds the power average. A missing value is written as -1 in sensorData, while
     * heart rate is written only when present.
     */
    private static void recordSamples() {
        int heartRate;
        boolean hasHeartRate;
        boolean external = RunModel.isExternalLocation();
        UserActivity activity = ActivityStore.getActivity(SensorDataRecorder.runId);
        boolean sensorEnabled = activity.isSensorsEnabled();
        // For an external location or a demo run, heart rate comes from the stored series at the
        // current elapsed time, and only while the run is Running or Stopped; external runs read
        // the activity for the default sensor id instead of this run's.
        if (external || RunModel.isDemoRun()) {
            RecordingState state = RunModel.getState();
            if (state == RecordingState.Running || state == RecordingState.Stopped) {
                int activityId = external ? AppUtils.defaultSensorId : SensorDataRecorder.runId;
                if (!ActivityStore.getActivity(activityId).isSensorsEnabled()) {
                    hasHeartRate = false;
                    heartRate = 0;
                } else {
                    CadenceRepo series = CadenceRepo.forRunOrNull(activityId);
                    if (series == null) {
                        hasHeartRate = false;
                        heartRate = 0;
                    } else {
                        Integer value = series.heartRateAt(RunModel.getElapsedTime());
                        if (value == null) {
                            hasHeartRate = false;
                            heartRate = 0;
                        } else {
                            heartRate = value;
                            hasHeartRate = true;
                        }
                    }
                }
            } else {
                hasHeartRate = false;
                heartRate = 0;
            }
        } else if (!sensorEnabled) {
            hasHeartRate = false;
            heartRate = 0;
        } else {
            // Otherwise the live value from DeviceSubsystem is used when it passes
            // isValidSensorId.
            Integer value = DeviceSubsystem.getSourceValue();
            if (value == null || !AppUtils.isValidSensorId(value)) {
                hasHeartRate = false;
                heartRate = 0;
            } else {
                heartRate = value;
                hasHeartRate = true;
            }
        }

        // Wheel values are read whether or not sensors are enabled, unlike crank and power below;
        // index gives the rpm and timeMillis the accumulated revolutions.
        IndexedTimestamp wheel = RunModel.getWeatherReport(false);
        int wheelRpm;
        long wheelRevs;
        boolean hasWheelRpm;
        if (wheel != null) {
            wheelRpm = wheel.index;
            wheelRevs = wheel.timeMillis;
            hasWheelRpm = true;
        } else {
            wheelRpm = -1;
            wheelRevs = -1;
            hasWheelRpm = false;
        }

        IndexTimePair cadenceRpm;
        int crankRpm;
        boolean hasCrankRpm;
        if (sensorEnabled && (cadenceRpm = RunModel.getTimedInteger(false)) != null) {
            crankRpm = cadenceRpm.index;
            hasCrankRpm = true;
        } else {
            crankRpm = -1;
            hasCrankRpm = false;
        }

        int powerBalance;
        int power;
        boolean hasPower;
        GridPoint summary;
        // startIndex carries the power and endIndex the balance.
        if (sensorEnabled && (summary = RunModel.getLapSummary(false)) != null) {
            power = summary.startIndex;
            powerBalance = summary.endIndex;
            hasPower = true;
        } else {
            power = -1;
            powerBalance = -1;
            hasPower = false;
        }

        Timestamp now = RunModel.getCurrentTime();
        if (hasHeartRate) {
            // The heart-rate sequence is counted again from the table on each sample instead of
            // being kept in memory.
            SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM heartRateData WHERE runID=?");
            statement.bindInt(SensorDataRecorder.runId);
            statement.step();
            int count = statement.columnInt();
            statement.deactivate();
            int heartRateSeq = count;
            double offset = now.elapsedSince(SensorDataRecorder.startTime);
            SQLStatement insert = SQLStatement.getCachedStatement("INSERT INTO heartRateData (runID, sequenceID, timeOffset, heartRate) VALUES (?, ?, ?, ?)");
            // When the first heart-rate row comes more than 60 past the start, a copy is also
            // written at offset 0 so the series begins at the run start. Example: no rows and
            // offset 75 give rows (0, 0.0) and (1, 75.0) with the same heart rate.
            if (heartRateSeq == 0 && offset > 60.0) {
                insert.bindInt(SensorDataRecorder.runId);
                insert.bindInt(heartRateSeq);
                insert.bindDouble(0.0);
                insert.bindInt(heartRate);
                insert.step();
                insert.deactivate();
                heartRateSeq++;
            }

            insert.bindInt(SensorDataRecorder.runId);
            insert.bindInt(heartRateSeq);
            insert.bindDouble(offset);
            insert.bindInt(heartRate);
            insert.step();
            insert.deactivate();

            RunCache.Run run = RunCache.getRun(SensorDataRecorder.runId);
            // Only a cached value of exactly 0 is reset to -1, with the calorie value; any other
            // value is left as it is.
            if (run != null && run.getCachedHeartRateData() == 0) {
                run.setCachedHeartRateData(-1);
                run.setCachedHeartRateCalorieData(-1);
            }
        }

        // A sensor row is written when any value is present now, or when the run already has
        // wheel, crank or power data, so the series continues with -1 gaps.
        if (hasWheelRpm || hasCrankRpm || hasPower || SensorDataRecorder.hasPowerSensor()) {
            double offset = now.elapsedSince(SensorDataRecorder.startTime);
            SQLStatement insert = SQLStatement.getCachedStatement("INSERT INTO sensorData (runID, sequenceID, timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            // On a run's first sensor row more than 60 past the start, placeholder rows of -1 are
            // written at each index from SampleIndexSet below the offset, stopping at the first
            // one that is not below it. Example: indices 0, 30, 90 and offset 70 give placeholders
            // at 0 and 30 (sequence 0 and 1), and the real row becomes sequence 2.
            if (SensorDataRecorder.sampleCount == 0 && offset > 60.0) {
                SampleIndexSet indices = new SampleIndexSet(SensorDataRecorder.runId);
                if (indices.hasMultiple()) {
                    int[] arr = indices.getIndices();
                    for (int i = 0, n = arr.length; i < n; ++i) {
                        if (!(arr[i] < offset)) {
                            break;
                        }
                        insert.bindInt(SensorDataRecorder.runId);
                        insert.bindInt(SensorDataRecorder.sampleCount++);
                        insert.bindDouble(arr[i]);
                        insert.bindInt(-1);
                        insert.bindInt(-1);
                        insert.bindInt(-1);
                        insert.bindInt(-1);
                        insert.bindInt(-1);
                        insert.step();
                        insert.deactivate();
                    }
                }
            }

            insert.bindInt(SensorDataRecorder.runId);
            insert.bindInt(SensorDataRecorder.sampleCount++);
            insert.bindDouble(offset);
            insert.bindInt(wheelRpm);
            insert.bindInt((int) wheelRevs);
            insert.bindInt(crankRpm);
            insert.bindInt(power);
            insert.bindInt(powerBalance);
            insert.step();
            insert.deactivate();

            RunCache.Run run = RunCache.getRun(SensorDataRecorder.runId);
            if (run != null) {
                // Each cached summary is invalidated only when it was 0 and the matching value is
                // present in this sample; a wheel reading also clears the cached average power and
                // sensor calories.
                if (run.getCachedWheelRpmData() == 0 && hasWheelRpm) {
                    run.setCachedWheelRpmData(-1);
                    run.setCachedAveragePowerData(-1);
                    run.setCachedSensorCalorieData(-1);
                }

                if (run.getCachedCrankRpmData() == 0 && hasCrankRpm) {
                    run.setCachedCrankRpmData(-1);
                }

                if (run.getCachedPowerData() == 0 && hasPower) {
                    run.setCachedPowerData(-1);
                }
            }
        }

        // Stop detection runs only with a positive threshold.
        if (SensorDataRecorder.stopThreshold > 0.0) {
            if (hasWheelRpm && AppUtils.isSpeedSensorUsable(wheelRpm)) {
                // The first usable wheel reading of a run with no stop events writes a Start at
                // offset 0.
                if (SensorDataRecorder.stopEventCount == 0) {
                    SensorDataRecorder.insertStopDetection(AutoEvent.Start, 0.0);
                }

                // Below the speed threshold an AutoStop is written once and the pause begins; back
                // above it, the pause length is added to pausedDuration and an AutoStart is
                // written. Example: paused at 100 and resumed at 130 adds 30.
                if (AppUtils.computeSpeed(wheelRpm, SensorDataRecorder.stopThreshold) < AppUtils.autoPauseSpeedThreshold) {
                    if (!SensorDataRecorder.paused) {
                        SensorDataRecorder.insertStopDetectionAt(AutoEvent.AutoStop, now);
                        SensorDataRecorder.pausedAt = now;
                        SensorDataRecorder.paused = true;
                    }
                } else if (SensorDataRecorder.paused) {
                    SensorDataRecorder.pausedDuration += now.elapsedSince(SensorDataRecorder.pausedAt);
                    SensorDataRecorder.insertStopDetectionAt(AutoEvent.AutoStart, now);
                    SensorDataRecorder.pausedAt = now;
                    SensorDataRecorder.paused = false;
                }

                // A usable wheel reading ends any auto-pause.
                if (SensorDataRecorder.autoPaused) {
                    SensorDataRecorder.autoPaused = false;
                }
            } else if (RunSensorData.hasWheelRpmData(SensorDataRecorder.runId)) {
                // Becomes auto-paused once paused longer than the activity's auto-pause delay
                // while hasGpsFix is false.
                if (!SensorDataRecorder.autoPaused && SensorDataRecorder.paused && (now.elapsedSince(SensorDataRecorder.pausedAt) > SensorDataRecorder.settings.getSnapshot().getAutoPauseDelay()) && !RunModel.hasGpsFix()) {
                    SensorDataRecorder.autoPaused = true;
                }

                // While auto-paused with the feature on, hasGpsFix picks between recording an
                // AutoStop and an AutoStart; otherwise a missing reading records a single
                // AutoStop.
                if (AppUtils.autoPauseEnabled && SensorDataRecorder.autoPaused) {
                    if (RunModel.hasGpsFix()) {
                        if (!SensorDataRecorder.paused) {
                            SensorDataRecorder.insertStopDetectionAt(AutoEvent.AutoStop, now);
                            SensorDataRecorder.pausedAt = now;
                            SensorDataRecorder.paused = true;
                        }
                    } else if (SensorDataRecorder.paused) {
                        SensorDataRecorder.pausedDuration += now.elapsedSince(SensorDataRecorder.pausedAt);
                        SensorDataRecorder.insertStopDetectionAt(AutoEvent.AutoStart, now);
                        SensorDataRecorder.pausedAt = now;
                        SensorDataRecorder.paused = false;
                    }
                } else if (!SensorDataRecorder.paused) {
                    SensorDataRecorder.insertStopDetectionAt(AutoEvent.AutoStop, now);
                    SensorDataRecorder.pausedAt = now;
                    SensorDataRecorder.paused = true;
                }
            }
        }

        if (hasPower) {
            double elapsed = now.elapsedSince(SensorDataRecorder.lastSample);
            // A zero or negative gap, such as two samples at the same time, is not added to the
            // average.
            if (elapsed > 0.0) {
                SensorDataRecorder.powerAverager.add(elapsed, power);
            }
        }

        // lastSample gives the next call its gap for the power average.
        SensorDataRecorder.lastSensorId = wheelRpm;
        SensorDataRecorder.lastSequence = wheelRevs;
        SensorDataRecorder.lastSample = now;
    }

    /**
     * Recording is enabled when sensors are ready through shouldRecord or when the location is
     * external.
     */
    private static boolean isRecordingEnabled() {
        if (SensorDataRecorder.shouldRecord()) {
            return true;
        }
        return RunModel.isExternalLocation();
    }

    private static void cancelTimer() {
        if (SensorDataRecorder.timer != null) {
            SensorDataRecorder.timer.cancel();
            SensorDataRecorder.timer = null;
        }
    }

    /**
     * Writes one stop-detection event with the next sequence id, then tells ActivityStore to
     * update the run's stop events.
     */
    private static void insertStopDetection(AutoEvent event, double offset) {
        SQLStatement statement = SQLStatement.getCachedStatement("INSERT INTO bikeSpeedStopDetection (runID, sequenceID, timeOffset, action) VALUES (?, ?, ?, ?)");
        statement.bindInt(SensorDataRecorder.runId);
        statement.bindInt(SensorDataRecorder.stopEventCount++);
        statement.bindDouble(offset);
        statement.bindInt(event.getAction());
        statement.step();
        statement.deactivate();
        ActivityStore.updateStopEvents(SensorDataRecorder.runId);
    }

    private static void insertStopDetectionAt(AutoEvent event, Timestamp now) {
        double offset = now.elapsedSince(SensorDataRecorder.startTime);
        SensorDataRecorder.insertStopDetection(event, offset);
    }

    /**
     * Reached on every timer tick: samples while recording is enabled, otherwise cancels the timer
     * so ticking ends until ensureTimer runs again.
     */
    private static void updateRecording() {
        if (SensorDataRecorder.isRecordingEnabled()) {
            SensorDataRecorder.recordSamples();
        } else {
            SensorDataRecorder.cancelTimer();
        }
    }

    /**
     * On a device state change during a running run, samples at once and makes sure the timer is
     * running.
     */
    private static void tickIfRunning() {
        if (RunModel.getState() == RecordingState.Running && SensorDataRecorder.isRecordingEnabled()) {
            SensorDataRecorder.recordSamples();
            SensorDataRecorder.ensureTimer();
        }
    }

    /**
     * Only rebuilds a timer that was already running, so a time change never starts recording by
     * itself.
     */
    private static void restartIfTimerActive() {
        if (SensorDataRecorder.timer != null) {
            SensorDataRecorder.cancelTimer();
            SensorDataRecorder.ensureTimer();
        }
    }

    private static void loadSettings() {
        SensorDataRecorder.settings = RunModel.getCurrentActivity();
    }

    static boolean isAutoPaused() {
        return AppUtils.autoPauseEnabled && SensorDataRecorder.autoPaused;
    }

    /**
     * Returns paused time: closed pauses plus the open one while paused and started. Example: 30
     * of closed pauses and a pause open for 10 give 40.
     */
    static double getTotalDuration() {
        double total = SensorDataRecorder.pausedDuration;
        if (SensorDataRecorder.paused && SensorDataRecorder.started) {
            Timestamp now = RunModel.getCurrentTime();
            total += now.elapsedSince(SensorDataRecorder.pausedAt);
        }

        return total;
    }

    /**
     * Demo runs are not recorded here. Existing sensorData and stop rows are counted so a resumed
     * run continues their sequence ids; for example, 12 stored sensor rows make the next
     * sequenceID 12.
     */
    static void start(int id, Timestamp now, Timestamp started) {
        if (RunModel.isDemoRun()) {
            return;
        }
        SensorDataRecorder.runId = id;
        SensorDataRecorder.startTime = started;
        SensorDataRecorder.started = true;
        SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM sensorData WHERE runID=?");
        statement.bindInt(id);
        statement.step();
        SensorDataRecorder.sampleCount = statement.columnInt();
        statement.deactivate();
        SensorDataRecorder.paused = false;
        SensorDataRecorder.pausedDuration = 0.0;
        SensorDataRecorder.pausedAt = now;
        SensorDataRecorder.autoPaused = false;
        statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM bikeSpeedStopDetection WHERE runID=?");
        statement.bindInt(id);
        statement.step();
        SensorDataRecorder.stopEventCount = statement.columnInt();
        statement.deactivate();
        SensorDataRecorder.lastSequence = -1;
        // The power average starts from a fresh timestamp, so the first sample's gap is measured
        // from this moment.
        SensorDataRecorder.lastSample = Timestamp.now();
        SensorDataRecorder.powerAverager = new MovingAverage(3.0, 0.0, 2, "SensorData averagePower3Sec");
        ActivityStore.Summary summary = ActivityStore.getSummary(id);
        SensorDataRecorder.stopThreshold = summary.getThreshold();
        // A Start event is written when the run already has stop events, or when a positive
        // threshold exists and the device subsystem reports source limits.
        if (SensorDataRecorder.stopEventCount > 0 || (summary.getThreshold() > 0 && DeviceSubsystem.getSourceLimits() != null)) {
            SensorDataRecorder.insertStopDetectionAt(AutoEvent.Start, now);
        }

        SensorDataRecorder.loadSettings();
        if (SensorDataRecorder.isRecordingEnabled()) {
            SensorDataRecorder.recordSamples();
            SensorDataRecorder.ensureTimer();
        }
    }

    /**
     * Cancels the timer, closes any open pause into pausedDuration and writes Stop only if stop
     * events exist, then leaves the recorder paused and not started, so getAveragePowerInt returns
     * 0 until the next start.
     */
    static void
    stop(Timestamp now) {
        if (RunModel.isDemoRun()) {
            return;
        }
        SensorDataRecorder.cancelTimer();
        if (SensorDataRecorder.paused) {
            SensorDataRecorder.pausedDuration += now.elapsedSince(SensorDataRecorder.pausedAt);
            SensorDataRecorder.pausedAt = null;
        }

        if (SensorDataRecorder.stopEventCount > 0) {
            SensorDataRecorder.insertStopDetectionAt(AutoEvent.Stop, now);
        }
        SensorDataRecorder.autoPaused = false;
        SensorDataRecorder.paused = true;
        SensorDataRecorder.started = false;
    }

    /**
     * Unsubscribes and drops the references and the timer; the counters and run id are left as
     * they are.
     */
    static void release() {
        NotificationListener listener = SensorDataRecorder.listener;
        if (listener != null) {
            EventHub.unsubscribeAll(listener);
            SensorDataRecorder.listener = null;
        }
        SensorDataRecorder.startTime = null;
        SensorDataRecorder.settings = null;
        SensorDataRecorder.pausedAt = null;
        if (SensorDataRecorder.timer != null) {
            SensorDataRecorder.timer.cancel();
            SensorDataRecorder.timer = null;
        }

    }

    /**
     * Returns 0 while paused, null before any average exists, and otherwise the average rounded to
     * the nearest int, such as 187.6 to 188.
     */
    static Integer getAveragePowerInt() {
        if (SensorDataRecorder.paused) {
            return 0;
        }
        Double average = SensorDataRecorder.powerAverager == null ? null : SensorDataRecorder.powerAverager.getAverage();
        if (average != null) {
            return (int) Math.round(average);
        }
        return null;
    }

    static void updateSettings() {
        SensorDataRecorder.loadSettings();
    }

    static void onTimeTick() {
        SensorDataRecorder.tickIfRunning();
    }

    static void restartTimer() {
        SensorDataRecorder.restartIfTimerActive();
    }
}
