/*
 * Tracks steps for one active run, with all state held in static fields. start seeds counters and
 * sequence numbers from the database and picks one source: recorded samples replayed by a
 * one-second timer, or the hardware step counter sensor. Both sources feed processStepCount, which
 * turns successive cumulative counts into deltas, updates two moving averages and flips a stopped
 * flag around 30 steps per minute. It also writes stepData rows and, for runs with step distance,
 * stepStopDetection rows. A delayed check feeds the last count again after a quiet spell so the
 * cadence can fall to a stop. The meters and runSettings exist only after start, so step
 * processing needs start to have run first.
 */
package com.lanteza.meter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/*
 * Step counter.
 *
 * Counts steps from the step counter sensor, or from recorded samples, and stores them per run.
 * If the cadence falls below 30 steps per minute, the user is considered stopped;
 * the time spent stopped is summed up.
 */
abstract class StepCadenceTracker
{
    /**
     * True between start and stop; gates getStepCount, the timeout check and the open interval in
     * getTotalElapsed.
     */
    private static boolean active;
    private static int runId;
    private static Timestamp baseTime;
    private static int totalSteps;
    /**
     * Seconds summed over completed stopped intervals; getTotalElapsed adds the interval still
     * open.
     */
    private static double movingSeconds;
    private static boolean stopped;
    /**
     * Holds the start time, then the time of the latest stop or resume change.
     */
    private static Timestamp lastTimestamp;
    /**
     * Last cumulative count seen; 0 means no baseline yet, so the next count gives a zero delta.
     */
    private static int lastStepCount;
    private static Timestamp lastStepTime;
    /**
     * Next sequenceID values, seeded in start from existing row counts so a resumed run appends
     * after its earlier rows.
     */
    private static int stepDataSequence;
    private static int stopSequence;
    private static Sensor stepSensor;
    private static SensorManager sensorManager;
    private static SensorEventListener sensorListener;
    private static MovingAverage cadenceMeter;
    private static MovingAverage smoothedCadenceMeter;
    private static AsyncRunner refreshTimer;

    private static RunStepData runSettings;
    /**
     * Index of the next recorded sample to replay.
     */
    private static int queueIndex;
    private static PeriodicTimer autoStopTimer;


    static void onCheckTimeout()
    {
        checkStepTimeout();
    }

    static void tick()
    {
        processPendingSteps();
    }

    static void init()
    {
        ApplicationLog.logDebug("StepData init");
        // -1 marks that no run has been started yet.
        runId = -1;
    }

    static void release()
    {
        // Drops sensor, timers, meters and replay data; active is left unchanged, so start must
        // run again before steps are processed.
        baseTime = null;
        lastTimestamp = null;
        if (sensorManager != null)
        {
            if (sensorListener != null)
            {
                sensorManager.unregisterListener(sensorListener);
            }
        }
        sensorManager = null;
        stepSensor = null;
        sensorListener = null;
        lastStepTime = null;
        cadenceMeter = null;
        smoothedCadenceMeter = null;
        runSettings = null;
        if (autoStopTimer != null)
        {
            autoStopTimer.cancel();
            autoStopTimer = null;
        }
        if (refreshTimer != null)
        {
            refreshTimer.cancelAll();
            refreshTimer = null;
        }
    }

    private static void processPendingSteps()
    {
        // Replays recorded samples whose time is earlier than the current elapsed run time, in
        // order, and stops at the first later sample, so each sample is consumed once; samples
        // whose step value isn't an enabled source are skipped but still consumed.
        double now = RunModel.getElapsedTime();

        int sampleCount = runSettings.getValidCount();
        while (queueIndex < sampleCount)
        {
            ElevationSample sample = runSettings.getSamples()[queueIndex];
            if (!(sample.time < now))
            {
                break;
            }
            if (AppUtils.isEnabledSource(sample.totalSteps))
            {
                processStepCount(sample.totalSteps);
            }
            queueIndex++;
        }
    }

    /**
     * The steps counted for the active run; null while no run is tracked.
     */
    static Integer getStepCount()
    {
        return active ? totalSteps : null;
    }

    static Integer getCadencePerMinute()
    {
        Integer stepsPerMinute = null;
        // Reports 0 while stopped whatever the smoothed average holds, and null until the smoothed
        // meter has an average.
        if (stopped)
        {
            stepsPerMinute = 0;
        }
        else
        {
            Double cadence = smoothedCadenceMeter != null ? smoothedCadenceMeter.getAverage() : null;
            if (cadence != null)
            {
                // The ×60 step means the average is in steps per second; 2.5 gives 150 per minute.
                stepsPerMinute = (int)Math.round(cadence * 60.0);
            }
        }
        return stepsPerMinute;
    }

    private static void insertStopDetection(AutoEvent action, Timestamp time)
    {
        // stopSequence is post-incremented so each row gets the next ID, and timeOffset is
        // measured in seconds from baseTime.
        SQLStatement stmt = SQLStatement.getCachedStatement("INSERT INTO stepStopDetection (runID, sequenceID, timeOffset, action) VALUES (?, ?, ?, ?)");
        stmt.bindInt(runId);
        stmt.bindInt(stopSequence++);
        stmt.bindDouble(time.secondsSince(baseTime));
        stmt.bindInt(action.getValue());
        stmt.step();
        stmt.deactivate();
        ActivityStore.notifyStepStop(runId);
    }

    private static void insertStepData(int steps, int stepsPerMinute, double timeOffset)
    {
        SQLStatement stmt = SQLStatement.getCachedStatement("INSERT INTO stepData (runID, sequenceID, timeOffset, steps, stepsPM) VALUES (?, ?, ?, ?, ?)");
        stmt.bindInt(runId);
        stmt.bindInt(stepDataSequence++);
        stmt.bindDouble(timeOffset);
        stmt.bindInt(steps);
        stmt.bindInt(stepsPerMinute);
        stmt.step();
        stmt.deactivate();
    }

    private static void insertStepDataAt(int steps, int stepsPerMinute, Timestamp time)
    {
        insertStepData(steps, stepsPerMinute, time.secondsSince(baseTime));
    }

    private static void processStepCount(int count)
    {
        Timestamp now = Timestamp.now();
        // With no previous step time the interval is 0, so the call only records lastStepTime; a
        // zero or negative interval skips all processing the same way.
        double cadenceInterval = (lastStepTime != null)
            ? now.secondsSince(lastStepTime)
            : 0.0;

        if (cadenceInterval > 0)
        {
            // The first count after start gives delta 0 because lastStepCount is 0; a sensor
            // reporting 5000 and then 5012 yields deltas 0 and then 12.
            int stepDelta = (lastStepCount != 0)
                ? count - lastStepCount
                : 0;

            // Update cadence.
            cadenceMeter.add(cadenceInterval, stepDelta);

            // Detect if user has stopped or resumed.
            Double cadence = cadenceMeter.getRate();
            if (cadence != null)
            {
                if (cadenceMeter.getCount() > 0)
                {
                    // This mean of the meter's sum over its count is also used as a number of
                    // seconds by getStepTimeoutSeconds; here it is the first argument when the
                    // current rate is added to the smoothed meter.
                    double avgStepsPerMin = cadenceMeter.getSum() / cadenceMeter.getCount();
                    if (avgStepsPerMin > 0)
                    {
                        smoothedCadenceMeter.add(avgStepsPerMin, cadence);
                    }
                }

                int stepsPerMinute = (int)Math.round(cadence * 60.0);
                // A rate of 0.4 steps per second rounds to 24 and triggers a stop the first time
                // it is seen; 0.5 per second gives exactly 30 and counts as moving.
                if (stepsPerMinute < 30)
                {
                    if (!stopped)
                    {
                        // Stop.
                        Timestamp stopTime = Timestamp.now();
                        if (RunStepData.hasStepDistance(runId))
                        {
                            insertStopDetection(AutoEvent.AutoStop, stopTime);
                        }
                        lastTimestamp = stopTime;
                        stopped = true;
                    }
                }
                else
                {
                    if (stopped)
                    {
                        // Resume after stop.
                        Timestamp resumeTime = Timestamp.now();
                        // Closes the stopped interval that began at the stop time saved in
                        // lastTimestamp.
                        movingSeconds += resumeTime.secondsSince(lastTimestamp);
                        if (RunStepData.hasStepDistance(runId))
                        {
                            insertStopDetection(AutoEvent.AutoStart, resumeTime);
                        }
                        lastTimestamp = resumeTime;
                        stopped = false;
                    }
                }
            }

            // Record current steps-per-minute, or -1 if not available.
            Integer stepsPerMinute = getCadencePerMinute();
            // -1 marks an unknown rate in the stored row.
            int valueSPM = (stepsPerMinute != null) ? stepsPerMinute : -1;

            totalSteps += stepDelta;

            insertStepDataAt(stepDelta, valueSPM, now);

            lastStepCount = count;

            RunCache.Run row = RunCache.getRun(runId);
            // Only a cached step value of exactly 0 is replaced, with -1 written to the step,
            // distance and calorie values; any other cached value is kept.
            if (row.getCachedStepData() == 0)
            {
                row.setCachedStepData(-1);
                row.setCachedStepDistance(-1);
                row.setCachedStepCalorieData(-1);
            }

            if (refreshTimer == null)
            {
                refreshTimer = new AsyncRunner();
            }
            // Each processed count schedules another timeout check and earlier ones aren't
            // cancelled, so several may be pending; each one checks the elapsed time again before
            // acting.
            refreshTimer.postAfter(getStepTimeoutSeconds(), new AsyncRunner.DoneCallback()
            {
                @Override
                void onResult(Object result)
                {
                    StepCadenceTracker.onCheckTimeout();
                }
            });
        }
        // Updated even when the interval was 0, so the next call measures from this moment.
        lastStepTime = now;
    }

    static void start(int runIdValue, Timestamp time, Timestamp base, int steps, boolean isResumed)
    {
        runId = runIdValue;
        // baseTime anchors every stored timeOffset, and totalSteps continues from the count passed
        // in, for example when a run resumes.
        baseTime = base;
        totalSteps = steps;
        active = true;
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM stepData WHERE runID=?");
        stmt.bindInt(runId);
        stmt.step();
        stepDataSequence = stmt.columnInt();
        stmt.deactivate();
        stopped = false;
        movingSeconds = 0;
        lastTimestamp = time;
        stmt = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM stepStopDetection WHERE runID=?");
        stmt.bindInt(runId);
        stmt.step();
        stopSequence = stmt.columnInt();
        stmt.deactivate();
        int maxSteadyCadenceSize = 5;
        int maxSmoothCadenceSize = 5;
        // Both meters are created anew on each start, so no cadence history carries over from an
        // earlier run.
        cadenceMeter = new MovingAverage(15.0, 0.0, maxSteadyCadenceSize, "StepData stepCadence");
        smoothedCadenceMeter = new MovingAverage(15.0, 0.0, maxSmoothCadenceSize, "StepData stepCadence2");
        // Runs with an external location replay recorded step samples instead of using the live
        // sensor.
        if (RunModel.isExternalLocation())
        {
            // A zero count makes the first recorded sample the baseline.
            lastStepCount = 0;
            lastStepTime = Timestamp.now();
            runSettings = RunStepData.forRun(AppUtils.sourceKey);
            // Without recorded data no replay timer starts and no Start event is written on this
            // path.
            if (runSettings != null)
            {
                if (isResumed)
                {
                    // Find current queue position.
                    double now = RunModel.getElapsedTime();
                    int sampleCount = runSettings.getValidCount();
                    queueIndex = 0;
                    while (queueIndex < sampleCount)
                    {
                        ElevationSample sample = runSettings.getSamples()[queueIndex];
                        if (sample.time >= now)
                        {
                            break;
                        }
                        queueIndex++;
                    }
                }
                else
                {
                    queueIndex = 0;
                }
                // Cancels a timer left from an earlier start so two replay timers never tick at
                // once.
                if (autoStopTimer != null)
                {
                    autoStopTimer.cancel();
                }
                autoStopTimer = new PeriodicTimer(1.0, new PeriodicTimer.TimerCallback()
                {
                    @Override
                    void onTick(PeriodicTimer item)
                    {
                        StepCadenceTracker.tick();
                    }
                });
                if (RunStepData.hasStepDistance(runId))
                {
                    insertStopDetection(AutoEvent.Start, time);
                }
            }
        }
        else if (FeatureGate.checkTier(Feature.Pedometer) && StepCounter.isAvailable() && UserActivity.isPedometerAvailable() && !RunModel.isDemoRun())
        {
            lastStepCount = 0;
            lastStepTime = Timestamp.now();
            if (RunStepData.hasStepDistance(runId))
            {
                insertStopDetection(AutoEvent.Start, time);
            }

            // Manager, sensor and listener are created once and reused across starts; without a
            // step counter sensor, stepSensor stays null and no listener is registered.
            if (sensorManager == null)
            {
                sensorManager = (SensorManager)MeterApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensorManager != null)
            {
                if (stepSensor == null)
                {
                    stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                }
            }
            if (sensorListener == null)
            {
                sensorListener = new SensorEventListener()
                {
                    @Override
                    public void onSensorChanged(SensorEvent event)
                    {
                        // TYPE_STEP_COUNTER reports a cumulative count in values[0], which is why
                        // processStepCount works with deltas.
                        processStepCount((int)event.values[0]);
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy)
                    {
                    }
                };
            }

            if (sensorManager != null && stepSensor != null)
            {
                sensorManager.registerListener(sensorListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    private static void checkStepTimeout()
    {
        if (!active)
        {
            return;
        }
        double timeSinceLastStep = -lastStepTime.secondsAgo();
        double timeoutSeconds = getStepTimeoutSeconds();
        if (timeSinceLastStep >= timeoutSeconds)
        {
            // Feeding the same count again gives a zero delta over a long interval, pulling the
            // rate down so a stop can be detected without new sensor events.
            processStepCount(lastStepCount);
            // This resets the last step time.
        }
    }

    private static double getStepTimeoutSeconds()
    {
        double seconds = 0.0;
        // The timeout is the meter's mean interval rounded up, never below 3 seconds: a sum of 14
        // over 4 samples gives ceil(3.5) = 4, and an empty meter gives 3.
        if (cadenceMeter.getSum() > 0 && cadenceMeter.getCount() > 0)
        {
            seconds = Math.ceil(cadenceMeter.getSum() / cadenceMeter.getCount());
        }
        if (seconds < 3)
        {
            seconds = 3.0;
        }
        return seconds;
    }

    static double getTotalElapsed()
    {
        // Total stopped time, counting the open stopped interval only while the run is active.
        double seconds = movingSeconds;
        if (stopped && active)
        {
            Timestamp now = RunModel.getCurrentTime();
            double interval = now.secondsSince(lastTimestamp);
            seconds += interval;
        }
        return seconds;
    }

    static void stop(Timestamp time)
    {
        if (autoStopTimer != null)
        {
            autoStopTimer.cancel();
            autoStopTimer = null;
        }
        if (sensorManager != null)
        {
            if (sensorListener != null)
            {
                sensorManager.unregisterListener(sensorListener);
            }
        }
        // An open stopped interval is closed at the given stop time.
        if (stopped)
        {
            // Add final stop chunk.
            movingSeconds += time.secondsSince(lastTimestamp);

            lastTimestamp = null;
        }
        if (RunStepData.hasStepDistance(runId))
        {
            insertStopDetection(AutoEvent.Stop, time);
        }
        active = false;
        // Leaving stopped true makes getCadencePerMinute return 0 after the run ends, and clearing
        // active keeps getTotalElapsed from adding any more time.
        stopped = true;
    }

}
