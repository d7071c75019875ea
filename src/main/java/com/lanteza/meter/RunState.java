/*
 * Tracks a recording's progress through a planned workout of warm-up, workout and cool-down steps.
 * It writes a row to the runInterval table each time a step or lap ends, and gives voice and
 * notification feedback when live readings leave their target ranges. All state sits in static
 * fields shared by every method: the phase, round and step index (persisted in the meter row), the
 * offset and count of stored rows, alert timers and location tracking. init subscribes to activity
 * and time change events, and release undoes that. loadForRun starts a one-second ticker whose
 * ticks run evaluateAlerts, which detects the end of the current step and calls insertInterval;
 * that in turn calls advanceIntervalStep and advanceGroupState to move the plan forward.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

abstract class RunState {

    /**
     * The listener created in init; release passes it to EventHub.unsubscribeAll and clears it, so
     * a non-null value means the two subscriptions are live.
     */
    private static NotificationListener activityListener;

    // Cached state
    private static UserActivity currentRun;
    /**
     * Total-time offset, in seconds from the run start, of the last row written to runInterval for
     * this run, or 0 when there is none. evaluateAlerts measures the current step's progress from
     * here, so it must move forward with every insert.
     */
    private static double lastIntervalOffset;
    /**
     * Measure kind of the step that produced the last row (stored as origIntervalTypeID), or None
     * when the row was not tied to a plan step; finishRunState uses it to choose between Lap and
     * Extra for the closing row.
     */
    private static MeasureKind lastIntervalType;
    /**
     * Number of runInterval rows for the current run, which is also the sequenceID the next insert
     * gets; insertInterval post-increments it and loadLastIntervalOffset reloads it from the
     * table.
     */
    private static int intervalCount;
    /**
     * Phase of the plan being worked through; None before the plan starts or after it ends.
     * Together with groupRoundsRun and currentInterval it is written to and read from the meter
     * row with key 1.
     */
    private static WorkoutPhase currentGroup;
    /**
     * Completed passes through the current phase's step list; a phase ends when this equals the
     * phase's repeat count.
     */
    private static int groupRoundsRun;
    /**
     * Index into the current phase's step list, or -1 when no phase is active;
     * getCurrentIntervalItem returns null for any index outside the list.
     */
    private static int currentInterval;

    /**
     * One-second ticker driving evaluateAlerts; it is null while not recording, and
     * restartTimerIfActive relies on that to decide whether to recreate it.
     */
    private static PeriodicTimer intervalTimer;

    // Alert state
    private static boolean alertAActive;
    private static boolean alertBActive;
    private static boolean alertCActive;
    private static boolean alertDActive;
    private static boolean alertEActive;
    /**
     * Time of the last message given for each reading, null when none has been given yet; a new
     * message with the same letter needs AppUtils.targetNagTime seconds to have passed since it.
     */
    private static Timestamp lastAlertTimeA;
    private static Timestamp lastAlertTimeB;
    private static Timestamp lastAlertTimeC;
    private static Timestamp lastAlertTimeD;
    private static Timestamp lastAlertTimeE;
    /**
     * Coordinates of the current Location step's target, built by resetLocationTracking; null when
     * the step is not a Location step, which turns off the arrival checks.
     */
    private static CoordinateConverter intervalTarget;
    /**
     * Distance to the target and total time at the previous tick while approaching it; when the
     * distance then grows again, lastTargetTime is used as the arrival time.
     */
    private static double lastTargetDistance;
    private static double lastTargetTime;
    /**
     * Set once the runner has been farther than targetLocationOuterDistance from the target. Until
     * then, being near the target does not count, so a step that starts at its own target does not
     * end at once.
     */
    private static boolean leftTargetArea;
    /**
     * remainingDistance and intervalRemaining are computed when a step ends and handed to the
     * end-of-step announcements; -1 means no value. Going by the evaluateAlerts branches,
     * remainingDistance holds a run time at the step end and intervalRemaining holds a distance.
     */
    private static double remainingDistance;
    private static double intervalRemaining;

    /**
     * Resets every cached field to its empty value and subscribes one listener to the activity
     * selection and significant time change events. currentRun is not reset here; loadForRun or
     * onActivityChanged set it. Pair each call with release, which removes the subscriptions.
     */
    static void init() {
        ApplicationLog.logLine("RunInterval init");

        lastIntervalOffset = 0.0;
        lastIntervalType = MeasureKind.None;
        intervalCount = 0;
        currentGroup = WorkoutPhase.None;
        groupRoundsRun = 0;
        // -1 marks that there is no step, matching what advanceGroupState sets when no phase
        // remains.
        currentInterval = -1;

        intervalTimer = null;

        alertAActive = false;
        alertBActive = false;
        alertCActive = false;
        alertDActive = false;
        alertEActive = false;
        lastAlertTimeA = null;
        lastAlertTimeB = null;
        lastAlertTimeC = null;
        lastAlertTimeD = null;
        lastAlertTimeE = null;

        intervalTarget = null;
        lastTargetDistance = 0.0;
        lastTargetTime = 0.0;
        leftTargetArea = false;

        // -1 means no end-of-step figures have been computed yet.
        remainingDistance = -1.0;
        intervalRemaining = -1.0;

        activityListener = new NotificationListener() {
            @Override
            public void onNotification(String type, Object info) {
                // Notification names arrive as plain strings, so they must match the names given
                // to EventHub.subscribe below exactly; any other type is ignored.
                switch (type) {
                    case "ActivitySetSelectedActivityNotification":
                        RunState.checkActivityChange();
                        break;
                    case "UIApplicationSignificantTimeChangeNotification":
                        RunState.onTimeChanged();
                        break;
                }
            }
        };

        EventHub.subscribe("ActivitySetSelectedActivityNotification", activityListener);
        EventHub.subscribe("UIApplicationSignificantTimeChangeNotification", activityListener);
    }

    /**
     * Undoes init: removes the subscriptions, stops the ticker and drops the references to the
     * activity, the alert times and the target. Counters and the phase position stay in memory,
     * and the saved ones stay in the meter row.
     */
    static void release() {
        if (activityListener != null) {
            EventHub.unsubscribeAll(activityListener);
            activityListener = null;
        }

        if (intervalTimer != null) {
            intervalTimer.stop();
            intervalTimer = null;
        }

        currentRun = null;

        lastAlertTimeA = null;
        lastAlertTimeB = null;
        lastAlertTimeC = null;
        lastAlertTimeD = null;
        lastAlertTimeE = null;
        intervalTarget = null;
    }

    /**
     * Picks its source by recording state: the plan's first step when Ready, the current step
     * while Running or Stopped, and the newest stored row in Review. Returns null for any other
     * state or when the source is missing; getIntervalText turns that null into an empty string.
     */
    static String getIntervalLabel() {
        RecordingState state = RunModel.getState();
        String result = null;

        if (state == RecordingState.Ready) {
            if (currentRun != null) {
                Interval first = currentRun.getFirstInterval();
                if (first != null) {
                    result = first.getName().getString();
                }
            }
        } else if (state == RecordingState.Running || state == RecordingState.Stopped) {
            Interval interval = getCurrentIntervalItem();
            if (interval != null) {
                result = interval.getName().getString();
            }
        } else if (state == RecordingState.Review) {
            IntervalInfo info = loadLastIntervalInfo();
            if (info != null) {
                result = info.getName();
            }
        }

        return result;
    }

    /**
     * The name of the step that begins, for its notification; empty without one.
     */
    static String getIntervalText() {
        String label = getIntervalLabel();
        return label != null ? label : "";
    }

    /**
     * The run time the current step lasts, in seconds, when it is measured by time; else null.
     */
    static Double getIntervalDuration() {
        Interval interval = getCurrentIntervalItem();
        if (interval != null && interval.getMeasureKind() == MeasureKind.RunTime) {
            return interval.getRunTime();
        }
        return null;
    }

    /**
     * The distance the current step covers, in metres, when it is measured by distance; else null.
     */
    static Double getIntervalDistance() {
        Interval interval = getCurrentIntervalItem();
        if (interval != null && interval.getMeasureKind() == MeasureKind.Distance) {
            return interval.getDistance();
        }
        return null;
    }

    /**
     * Uses the same state switch as getIntervalLabel, but maps the step name's index to a
     * WorkoutStepType; None when nothing applies.
     */
    static WorkoutStepType getIntervalKind() {
        WorkoutStepType result = WorkoutStepType.None;
        RecordingState state = RunModel.getState();

        if (state == RecordingState.Ready) {
            if (currentRun != null) {
                Interval first = currentRun.getFirstInterval();
                if (first != null) {
                    result = WorkoutStepType.fromCode(first.getName().getIndex());
                }
            }
        } else if (state == RecordingState.Running || state == RecordingState.Stopped) {
            Interval interval = getCurrentIntervalItem();
            if (interval != null) {
                result = WorkoutStepType.fromCode(interval.getName().getIndex());
            }
        } else if (state == RecordingState.Review) {
            IntervalInfo info = loadLastIntervalInfo();
            if (info != null) {
                result = info.getKind();
            }
        }

        return result;
    }

    /**
     * Counts steps from 1. Example: while running with 3 rows already stored, the step in progress
     * is number 4; in Review the count of stored rows (3) is the number of the last one. Ready
     * gives 1 and other states give 0. Each call during recording runs a COUNT query.
     */
    static int getIntervalNumber() {
        int result = 0;

        switch (RunModel.getState()) {
            case Ready:
                result = 1;
                break;
            case Running:
            case Stopped:
                result = 1 + queryIntervalCount();
                break;
            case Review:
                result = queryIntervalCount();
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Round shown to the user, counting from 1. Ready always gives 1. Running or Stopped gives
     * groupRoundsRun + 1 while a step is active (for example, 2 completed passes give round 3) and
     * 1 when none is active. Any other state gives 0.
     */
    static int getRoundNumber() {
        RecordingState state = RunModel.getState();
        int result = 1;

        if (state != RecordingState.Ready) {
            if (state != RecordingState.Running && state != RecordingState.Stopped) {
                result = 0;
            } else if (getCurrentIntervalItem() != null) {
                result = 1 + groupRoundsRun;
            }
        }

        return result;
    }

    /**
     * Uses the same state switch again, returning how the step's end is measured; None when
     * nothing applies.
     */
    static MeasureKind getIntervalMeasure() {
        MeasureKind result = MeasureKind.None;
        RecordingState state = RunModel.getState();

        if (state == RecordingState.Ready) {
            if (currentRun != null) {
                Interval first = currentRun.getFirstInterval();
                if (first != null) {
                    result = first.getMeasureKind();
                }
            }
        } else if (state == RecordingState.Running || state == RecordingState.Stopped) {
            Interval interval = getCurrentIntervalItem();
            if (interval != null) {
                result = interval.getMeasureKind();
            }
        } else if (state == RecordingState.Review) {
            IntervalInfo info = loadLastIntervalInfo();
            if (info != null) {
                result = info.getMeasureKind();
            }
        }

        return result;
    }

    /**
     * Prepares for a recording: takes the selected activity, loads the stored row count and last
     * offset, and restarts the plan from its first phase unless waitForStart is set. Alert timers
     * and the location target are cleared, and the one-second ticker is created if absent. With
     * waitForStart true, the phase, round and step already in the static fields are kept. The int
     * argument is used as the runID in loadLastIntervalOffset.
     */
    static void loadForRun(int activityType, boolean waitForStart) {
        currentRun = RunModel.getSelectedActivity();

        loadLastIntervalOffset(activityType);

        if (!waitForStart) {
            resetGroupState();
        }

        resetAlertTimes();
        resetLocationTracking();
        ensureTimer();
    }

    /**
     * With Settings' lap on stop, the stop time closes the current segment as a Lap before ticking
     * ends.
     */
    static void stopRunInterval(Timestamp stopped) {
        if (AppUtils.lapOnStop) {
            recordLapInterval(stopped, false);
        }

        stopTimer();
    }

    /**
     * Closes the run's interval table. Only when at least one row exists does it add a final row
     * for the part after the last one, and only if that part lasted more than 0.5 s or covered
     * more than 5 of the distance units. Then the plan position is cleared and saved, so a later
     * loadIntervalState sees no active step.
     */
    static void finishRunState() {
        if (intervalCount > 0) {
            DistanceSeries ds = ActivityStore.getDistanceSeries(RunModel.getRunId());
            if (ds != null) {
                Double runTimeStopped = RunModel.getElapsedTime();

                if (runTimeStopped != null) {
                    // Elapsed run time plus stopped time gives total time, the same scale as
                    // lastIntervalOffset. Example: 1,800 s running and 120 s stopped, with the
                    // last row at 1,700 s, give deltaDuration 220 s.
                    double duration = runTimeStopped + RunModel.getStoppedTime();
                    double distance = RunModel.getDistance();
                    double lastOffset = lastIntervalOffset;
                    double lastDistance = ds.distanceAt(lastOffset);

                    double deltaDuration = duration - lastOffset;
                    double deltaDistance = distance - lastDistance;

                    ApplicationLog.logFormatted("RunInterval doneRun", "deltaTotalTime=%.3f, deltaDistance=%.1f", deltaDuration, deltaDistance);

                    if (deltaDuration > 0.5 || deltaDistance > 5.0) {
                        // If the last row did not come from a plan step (lastIntervalType None),
                        // the tail is an ordinary Lap; if it followed a step, the tail is an Extra
                        // after the plan. insertInterval gets advance false here, so the plan is
                        // not moved.
                        MeasureKind type = (lastIntervalType == MeasureKind.None) ? MeasureKind.Lap : MeasureKind.Extra;
                        insertInterval(type, RunModel.getTotalTime(), null, false, false);
                    }
                }
            }
        }

        currentGroup = WorkoutPhase.None;
        groupRoundsRun = 0;
        currentInterval = -1;

        saveIntervalState();
    }

    /**
     * Distance target of the current step. When no step is active and the recording is Ready, it
     * falls back to the plan's first step so the goal can be shown before starting. Null when the
     * step is measured another way.
     */
    static Double distanceGoalOrNull() {
        Interval interval = getCurrentIntervalItem();
        if (interval == null && currentRun != null && RunModel.getState() == RecordingState.Ready) {
            interval = currentRun.getFirstInterval();
        }
        if (interval != null && interval.getMeasureKind() == MeasureKind.Distance) {
            return interval.getDistance();
        }
        return null;
    }

    /**
     * Time counterpart of distanceGoalOrNull, with the same Ready fallback to the first step; null
     * unless the step is a RunTime step.
     */
    static Double timeGoalOrNull() {
        Interval interval = getCurrentIntervalItem();
        if (interval == null && currentRun != null && RunModel.getState() == RecordingState.Ready) {
            interval = currentRun.getFirstInterval();
        }
        if (interval != null && interval.getMeasureKind() == MeasureKind.RunTime) {
            return interval.getRunTime();
        }
        return null;
    }

    static void checkActivityChange() {
        onActivityChanged();
    }

    /**
     * Called by the ticker once a second while recording; all step-end detection and target alerts
     * happen in evaluateAlerts.
     */
    static void tickIntervals() {
        evaluateAlerts();
    }

    static void onTimeChanged() {
        restartTimerIfActive();
    }

    /**
     * Writes the phase code, completed rounds and step index to the single meter row with key 1.
     * The three binds must stay in the column order of the statement, and loadIntervalState reads
     * them back in that same order.
     */
    static void saveIntervalState() {
        SQLStatement stmt = SQLStatement.prepare("UPDATE meter SET cIntervalGroupID=?, cIntervalGroupTimesRun=?, cIntervalIndex=? WHERE key=1");
        stmt.bindInt(currentGroup.getCode());
        stmt.bindInt(groupRoundsRun);
        stmt.bindInt(currentInterval);
        stmt.step();
        stmt.close();
    }

    /**
     * Records a lap at the given time, or now when null, as a Lap row at its offset in seconds
     * from the run start. advance is passed as true, so if a plan step is active the lap also ends
     * that step and moves to the next one. resume is passed as true and reaches publishRemaining
     * as its silent flag. With autoStop, the stopwatch screen is told first.
     */
    static void recordLapInterval(Timestamp lap, boolean autoStop) {
        Timestamp autoStopTs = (lap != null) ? lap : Timestamp.now();

        if (autoStop) {
            StopwatchActivity.onLapRecorded();
        }

        double offset = autoStopTs.secondsSince(RunModel.getStartTime());
        insertInterval(MeasureKind.Lap, offset, null, true, true);
    }

    /**
     * Restores the plan position saved by saveIntervalState; columnInt reads columns in order, so
     * the three reads must match the SELECT list. The row with key 1 is expected to exist. The row
     * count and last offset are reloaded only while Running or Stopped, because only then are new
     * rows appended.
     */
    static void loadIntervalState() {
        SQLStatement stmt = SQLStatement.prepare("SELECT cIntervalGroupID, cIntervalGroupTimesRun, cIntervalIndex FROM meter WHERE key=1");
        stmt.step();
        currentGroup = WorkoutPhase.fromCode(stmt.columnInt());
        groupRoundsRun = stmt.columnInt();
        currentInterval = stmt.columnInt();
        stmt.close();

        RecordingState state = RunModel.getState();
        if (state == RecordingState.Running || state == RecordingState.Stopped) {
            loadLastIntervalOffset(RunModel.getRunId());
        }
    }

    /**
     * Number of stored rows for the current run, read from the table rather than from
     * intervalCount; 0 when ActivityStore has no such run.
     */
    private static int queryIntervalCount() {
        int actId = RunModel.getRunId();
        int count = 0;

        if (ActivityStore.hasRun(actId)) {
            SQLStatement stmt = SQLStatement.prepare("SELECT COUNT(*) FROM runInterval WHERE runID=?");
            stmt.bindInt(actId);
            stmt.step();
            count = stmt.columnInt();
            stmt.close();
        }

        return count;
    }

    /**
     * Reads the newest row (highest sequenceID) of the current run into an IntervalInfo, or
     * returns null when there are no rows. The three column reads follow the SELECT order. A row
     * stored without a name but with a known step kind gets that kind's display name.
     */
    private static IntervalInfo loadLastIntervalInfo() {
        IntervalInfo info = null;

        if (queryIntervalCount() > 0) {
            int actId = RunModel.getRunId();
            SQLStatement stmt = SQLStatement.prepare("SELECT intervalTypeID, intervalNameID, intervalNameStr FROM runInterval WHERE runID = ? ORDER BY sequenceID DESC LIMIT 1");
            stmt.bindInt(actId);
            stmt.step();
            MeasureKind lastType = MeasureKind.fromId(stmt.columnInt());
            WorkoutStepType lastIntervalKind = WorkoutStepType.fromCode(stmt.columnInt());
            String name = stmt.columnString();
            stmt.close();

            if ((name == null || name.isEmpty()) && lastIntervalKind != WorkoutStepType.None) {
                name = Interval.getKindName(lastIntervalKind);
            }

            info = new IntervalInfo(lastType, lastIntervalKind, name);
        }

        return info;
    }

    /**
     * Creates the ticker only when none exists, so repeated calls never stack timers; each tick
     * calls tickIntervals and so evaluateAlerts.
     */
    private static void ensureTimer() {
        if (intervalTimer == null) {
            intervalTimer = new PeriodicTimer(1.0, new PeriodicTimer.TimerCallback() {
                @Override
                void onTick(PeriodicTimer timer) {
                    RunState.tickIntervals();
                }
            });
        }
    }

    private static void stopTimer() {
        if (intervalTimer != null) {
            intervalTimer.stop();
            intervalTimer = null;
        }
    }

    /**
     * After a significant clock change, the ticker is replaced by a fresh one. A stopped ticker
     * (null) is left stopped, so this never starts ticking outside a recording.
     */
    private static void restartTimerIfActive() {
        if (intervalTimer != null) {
            stopTimer();
            ensureTimer();
        }
    }

    /**
     * Runs once per tick. The first part checks whether the current step has reached its end; if
     * so, it works out the exact end time, fills remainingDistance and intervalRemaining, and
     * writes the row through insertInterval, which advances the plan. The second part compares
     * live heart rate, speed or pace, step cadence, power and crank cadence with their ranges, and
     * gives voice messages and notifications, each throttled by AppUtils.targetNagTime.
     */
    private static void evaluateAlerts() {
        Interval interval = getCurrentIntervalItem();
        int actId = RunModel.getRunId();
        Double elv;

        if (interval != null) {
            if (interval.getMeasureKind() == MeasureKind.RunTime) {
                StopSeries pauses = StopSeries.forRun(actId);
                // Time steps count running time only, so stopped time is removed at both ends.
                // Example: the last row at total 600 s with 20 s stopped before it gives a
                // run-time start of 580 s; at total 900 s with 50 s stopped, the run time is 850
                // s, so a 240 s step has diff = 850 − 580 − 240 = 30 s of overshoot.
                double stoppedAtLast = pauses.stoppedTimeAt(lastIntervalOffset);
                double saveOffset1 = lastIntervalOffset - stoppedAtLast;
                double tt = RunModel.getTotalTime();
                double diff = tt - pauses.stoppedTimeAt(tt) - saveOffset1 - interval.getRunTime();

                if (diff >= 0.0) {
                    // Moves the end back by the overshoot, so in the example the row is placed at
                    // total time 870 s instead of the tick's 900 s. The distance at that moment
                    // comes from the distance series and is capped at the current total distance.
                    tt -= diff;

                    DistanceSeries ds = ActivityStore.getDistanceSeries(actId);
                    if (ds != null) {
                        elv = RunModel.getElapsedTime();
                        // A null elapsed time becomes -1, and the overshoot is taken off only when
                        // AppUtils.isValidTime accepts the value.
                        remainingDistance = (elv != null) ? elv : -1.0;

                        if (AppUtils.isValidTime(remainingDistance)) {
                            remainingDistance -= diff;
                        }

                        intervalRemaining = ds.distanceAt(tt);
                        double d = RunModel.getDistance();
                        if (intervalRemaining > d) {
                            intervalRemaining = d;
                        }
                    }

                    insertInterval(MeasureKind.RunTime, tt, null, true, false);
                }
            } else if (interval.getMeasureKind() == MeasureKind.Distance) {
                double tot = RunModel.getDistance();
                DistanceSeries ds = ActivityStore.getDistanceSeries(actId);
                double lastSaveDist = (ds != null) ? ds.distanceAt(lastIntervalOffset) : 0.0;
                // Overshoot past the step distance. Example: last row at 2,000, now 3,050, step
                // 1,000 gives diff 50; the end is placed at 3,000, and tt is the total time at
                // which the series reached 3,000. Without a distance series the step still ends,
                // but tt and the run time fall to 0.
                double diff = tot - lastSaveDist - interval.getDistance();

                if (diff >= 0.0) {
                    tot -= diff;
                    double tt = (ds != null) ? ds.timeAtDistance(tot) : 0.0;
                    // Run time at the end point, capped at the current elapsed time so it never
                    // exceeds what has been recorded.
                    remainingDistance = (ds != null) ? ds.runTimeAtDistance(tot) : 0.0;

                    elv = RunModel.getElapsedTime();
                    if (elv != null && remainingDistance > elv) {
                        remainingDistance = elv;
                    }

                    intervalRemaining = tot;

                    insertInterval(MeasureKind.Distance, tt, null, true, false);
                }
            } else if (interval.getMeasureKind() == MeasureKind.Location) {
                CoordinateConverter rl = RunModel.getCurrentLocation();

                if (AppUtils.isValidLocation(rl)) {
                    if (intervalTarget != null) {
                        double tt = RunModel.getTotalTime();
                        double d = rl.distanceTo(intervalTarget);
                        double tmpFing = lastTargetDistance;
                        // Arrival is judged with two radii: being within
                        // targetLocationInnerDistance counts as reached, and
                        // targetLocationOuterDistance must first be passed once (leftTargetArea)
                        // before any arrival counts.
                        boolean inProvBody = d <= AppUtils.targetLocationInnerDistance;

                        if (!leftTargetArea) {
                            if (d > AppUtils.targetLocationOuterDistance) {
                                leftTargetArea = true;
                            }
                        }

                        if (leftTargetArea) {
                            // Moving away again after having come close counts as arrival at the closest point
                            boolean leaving = tmpFing > 0.0 && tmpFing <= AppUtils.targetLocationOuterDistance && d > tmpFing;

                            // Example with an outer radius of 100 and an inner radius of 20:
                            // readings of 150 (leaves the area, stored), 80 and 50 (stored), then
                            // 60. Since 60 > 50 and 50 is within the outer radius, the step ends
                            // at the total time of the 50 reading. The tmpFing > 0 check keeps the
                            // initial 0 from counting as a previous approach.
                            if (inProvBody || leaving) {
                                if (leaving) {
                                    tt = lastTargetTime;
                                }

                                DistanceSeries ds = ActivityStore.getDistanceSeries(actId);

                                if (ds != null) {
                                    remainingDistance = ds.runTimeAt(tt);

                                    elv = RunModel.getElapsedTime();
                                    if (elv != null && remainingDistance > elv) {
                                        remainingDistance = elv;
                                    }

                                    intervalRemaining = ds.distanceAt(tt);

                                    double localIntTot = RunModel.getDistance();
                                    if (intervalRemaining > localIntTot) {
                                        intervalRemaining = localIntTot;
                                    }
                                }

                                insertInterval(MeasureKind.Location, tt, null, true, false);
                            } else {
                                // Not yet arrived: remember this reading so the next tick can tell
                                // whether the runner has started moving away.
                                lastTargetDistance = d;
                                lastTargetTime = tt;
                            }
                        }
                    }
                }
            }
        }

        // Messages are wanted when voice target alerts are on (any mode but Off) or target
        // notifications are enabled. Only the Long mode passes the measured value to the
        // announcer; the others pass 0 for heart rate or -1 for the rest.
        TargetMode voiceAlerts = Announcements.getTarget();
        boolean sendAlerts = voiceAlerts != TargetMode.Off;
        boolean fullRange = voiceAlerts == TargetMode.Long;
        boolean notify = NotificationSettings.isEnabled() && NotificationSettings.isTargetEnabled();

        if (sendAlerts || notify) {
            Timestamp now = RunModel.getCurrentTime();
            double minSpeed = 0.0;
            double maxSpeed = 0.0;
            int minHeartRate = 0;
            int maxHeartRate = 0;
            int minStepCadence = 0;
            int maxStepCadence = 0;
            int minCycleCadence = 0;
            int maxCycleCadence = 0;
            int minPower = 0;
            int maxPower = 0;

            double minPace = 0.0;
            double maxPace = 0.0;

            // Each range below comes from the current step if it sets one, otherwise from the
            // activity-wide target. A range is used only when its maximum is above 0 and not below
            // its minimum, so a step with a maximum of 0 falls back to the activity's range.
            Interval cri = getCurrentIntervalItem();

            boolean checkHR = false;
            if (cri != null && cri.getHeartRateMax() > 0 && cri.getHeartRateMax() - cri.getHeartRateMin() >= 0) {
                minHeartRate = cri.getHeartRateMin();
                maxHeartRate = cri.getHeartRateMax();
                checkHR = true;
            } else if (currentRun != null && currentRun.getHeartRateMaxTarget() > 0 && currentRun.getHeartRateMaxTarget() - currentRun.getHeartRateMinTarget() >= 0) {
                minHeartRate = currentRun.getHeartRateMinTarget();
                maxHeartRate = currentRun.getHeartRateMaxTarget();
                checkHR = true;
            }

            boolean checkSpeed = false;
            if (cri != null && cri.getSpeedMax() > 0.0 && cri.getSpeedMax() - cri.getSpeedMin() >= 0.0) {
                // Limits and readings are both converted to the user's distance unit and rounded
                // to two decimals before comparing, so a reading of 9.996 becomes 10.00 and is not
                // below a 10.00 minimum.
                minSpeed = AppUtils.roundTo(AppUtils.convertUnit(AppUtils.distanceUnit, cri.getSpeedMin()), 2);
                maxSpeed = AppUtils.roundTo(AppUtils.convertUnit(AppUtils.distanceUnit, cri.getSpeedMax()), 2);
                checkSpeed = true;
            } else if (currentRun != null && currentRun.getSpeedMaxTarget() > 0.0 && currentRun.getSpeedMaxTarget() - currentRun.getSpeedMinTarget() >= 0.0) {
                minSpeed = AppUtils.roundTo(AppUtils.convertUnit(AppUtils.distanceUnit, currentRun.getSpeedMinTarget()), 2);
                maxSpeed = AppUtils.roundTo(AppUtils.convertUnit(AppUtils.distanceUnit, currentRun.getSpeedMaxTarget()), 2);
                checkSpeed = true;
            }

            boolean checkPace = false;
            if (cri != null && cri.getPaceMax() > 0.0 && cri.getPaceMax() - cri.getPaceMin() >= 0.0) {
                // Pace limits are rounded to whole numbers after unit conversion, and readings are
                // rounded the same way further down.
                minPace = Math.round(AppUtils.convertUnitValue(AppUtils.distanceUnit, cri.getPaceMin()));
                maxPace = Math.round(AppUtils.convertUnitValue(AppUtils.distanceUnit, cri.getPaceMax()));
                checkPace = true;
            } else if (currentRun != null && currentRun.getPaceMaxTarget() > 0.0 && currentRun.getPaceMaxTarget() - currentRun.getPaceMinTarget() >= 0.0) {
                minPace = Math.round(AppUtils.convertUnitValue(AppUtils.distanceUnit, currentRun.getPaceMinTarget()));
                maxPace = Math.round(AppUtils.convertUnitValue(AppUtils.distanceUnit, currentRun.getPaceMaxTarget()));
                checkPace = true;
            }

            boolean checkStepCadence = false;
            if (cri != null && cri.getStrideCadenceMax() > 0 && cri.getStrideCadenceMax() - cri.getStrideCadenceMin() >= 0) {
                minStepCadence = cri.getStrideCadenceMin();
                maxStepCadence = cri.getStrideCadenceMax();
                checkStepCadence = true;
            } else if (currentRun != null && currentRun.getStrideCadenceMaxTarget() > 0 && currentRun.getStrideCadenceMaxTarget() - currentRun.getStrideCadenceMinTarget() >= 0) {
                minStepCadence = currentRun.getStrideCadenceMinTarget();
                maxStepCadence = currentRun.getStrideCadenceMaxTarget();
                checkStepCadence = true;
            }

            boolean checkCycleCadence = false;
            if (cri != null && cri.getCrankCadenceMax() > 0 && cri.getCrankCadenceMax() - cri.getCrankCadenceMin() >= 0) {
                minCycleCadence = cri.getCrankCadenceMin();
                maxCycleCadence = cri.getCrankCadenceMax();
                checkCycleCadence = true;
            } else if (currentRun != null && currentRun.getCrankCadenceMaxTarget() > 0 && currentRun.getCrankCadenceMaxTarget() - currentRun.getCrankCadenceMinTarget() >= 0) {
                minCycleCadence = currentRun.getCrankCadenceMinTarget();
                maxCycleCadence = currentRun.getCrankCadenceMaxTarget();
                checkCycleCadence = true;
            }

            boolean checkPower = false;
            if (cri != null && cri.getPowerMax() > 0.0 && cri.getPowerMax() - cri.getPowerMin() >= 0.0) {
                minPower = cri.getPowerMin();
                maxPower = cri.getPowerMax();
                checkPower = true;
            } else if (currentRun != null && currentRun.getPowerMaxTarget() > 0.0 && currentRun.getPowerMaxTarget() - currentRun.getPowerMinTarget() >= 0.0) {
                minPower = currentRun.getPowerMinTarget();
                maxPower = currentRun.getPowerMaxTarget();
                checkPower = true;
            }

            // Heart rate, and each reading after it, follows the same pattern. Below range gives a
            // "faster" message and above range a "slower" one, each repeated at most once per
            // targetNagTime while out of range. Back in range gives an "ok" message only if an
            // alert is active and targetNagTime has passed since the last message; otherwise it
            // waits for a later tick that is still in range. Missing or invalid readings change
            // nothing.
            if (checkHR) {
                double d;

                Integer heartRate = RunModel.getHeartRate(false);
                if (heartRate != null) {
                    if (AppUtils.isValidHeartRate(heartRate)) {
                        if (heartRate < minHeartRate) {
                            if (lastAlertTimeA == null || (d = now.secondsSince(lastAlertTimeA)) >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceHeartRateFaster(fullRange ? heartRate.intValue() : 0);
                                }
                                if (notify) {
                                    NotificationSettings.announceHeartRateGoFaster(heartRate);
                                }
                                lastAlertTimeA = now;
                                alertAActive = true;
                            }
                        } else if (heartRate > maxHeartRate) {
                            if (lastAlertTimeA == null || (d = now.secondsSince(lastAlertTimeA)) >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceHeartRateSlower(fullRange ? heartRate.intValue() : 0);
                                }
                                if (notify) {
                                    NotificationSettings.announceHeartRateGoSlower(heartRate);
                                }
                                lastAlertTimeA = now;
                                alertAActive = true;
                            }
                        } else if (alertAActive) {
                            d = now.secondsSince(lastAlertTimeA);
                            if (d >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceHeartRateOk(fullRange ? heartRate.intValue() : 0);
                                }
                                if (notify) {
                                    NotificationSettings.announceHeartRateOk(heartRate);
                                }
                                lastAlertTimeA = now;
                                alertAActive = false;
                            }
                        }
                    }
                }
            }

            boolean hasSpeedSensor;

            // When the activity shows speed, speed is checked; otherwise pace is checked. Both use
            // the B slot, so for a given activity only one of them drives it.
            hasSpeedSensor = currentRun != null && currentRun.showsSpeed();
            if (hasSpeedSensor) {
                double d;
                double gpsSpeed;

                if (checkSpeed) {
                    // Source order: GPS speed if valid; otherwise, with a connected sensor, the
                    // sensor speed when any speed sensor is on, or, with failover enabled, the
                    // sensor speed and the secondary speed together.
                    elv = RunModel.getGpsSpeed();
                    if (elv != null && AppUtils.isValidSpeed(elv)) {
                        gpsSpeed = AppUtils.roundTo(AppUtils.convertUnit(AppUtils.distanceUnit, elv), 2);

                        if (gpsSpeed < minSpeed) {
                            if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceSpeedFaster(fullRange ? elv.doubleValue() : -1.0);
                                }
                                if (notify) {
                                    NotificationSettings.announceSpeedGoFaster(elv);
                                }
                                lastAlertTimeB = now;
                                alertBActive = true;
                            }
                        } else if (gpsSpeed > maxSpeed) {
                            if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceSpeedSlower(fullRange ? elv.doubleValue() : -1.0);
                                }
                                if (notify) {
                                    NotificationSettings.announceSpeedGoSlower(elv);
                                }
                                lastAlertTimeB = now;
                                alertBActive = true;
                            }
                        } else if (alertBActive) {
                            d = now.secondsSince(lastAlertTimeB);
                            if (d >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceSpeedOk(fullRange ? elv.doubleValue() : -1.0);
                                }
                                if (notify) {
                                    NotificationSettings.announceSpeedOk(elv);
                                }
                                lastAlertTimeB = now;
                                alertBActive = false;
                            }
                        }
                    } else if (DeviceManager.hasConnectedSensor()) {
                        if (DeviceManager.isAnySpeedOn()) {
                            elv = RunModel.getSensorSpeed();
                            if (elv != null && AppUtils.isValidSpeed(elv)) {
                                gpsSpeed = AppUtils.roundTo(AppUtils.convertUnit(AppUtils.distanceUnit, elv), 2);

                                if (gpsSpeed < minSpeed) {
                                    if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                                        if (sendAlerts) {
                                            Announcer.announceSpeedFaster(fullRange ? elv.doubleValue() : -1.0);
                                        }
                                        if (notify) {
                                            NotificationSettings.announceSpeedGoFaster(elv);
                                        }
                                        lastAlertTimeB = now;
                                        alertBActive = true;
                                    }
                                } else if (gpsSpeed > maxSpeed) {
                                    if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                                        if (sendAlerts) {
                                            Announcer.announceSpeedSlower(fullRange ? elv.doubleValue() : -1.0);
                                        }
                                        if (notify) {
                                            NotificationSettings.announceSpeedGoSlower(elv);
                                        }
                                        lastAlertTimeB = now;
                                        alertBActive = true;
                                    }
                                } else if (alertBActive) {
                                    d = now.secondsSince(lastAlertTimeB);
                                    if (d >= AppUtils.targetNagTime) {
                                        if (sendAlerts) {
                                            Announcer.announceSpeedOk(fullRange ? elv.doubleValue() : -1.0);
                                        }
                                        if (notify) {
                                            NotificationSettings.announceSpeedOk(elv);
                                        }
                                        lastAlertTimeB = now;
                                        alertBActive = false;
                                    }
                                }
                            }
                        } else if (AppUtils.speedSensorFailover) {
                            elv = RunModel.getSensorSpeed();
                            Double rsps = RunModel.getSecondarySpeed();

                            // Both the sensor reading and the secondary reading must be present
                            // and valid; the value passed on to messages is the secondary one.
                            if (elv != null && AppUtils.isValidSpeed(elv) && rsps != null && AppUtils.isValidSpeed(rsps)) {
                                gpsSpeed = AppUtils.roundTo(AppUtils.convertUnit(AppUtils.distanceUnit, elv), 2);
                                double rspsSpeed = AppUtils.roundTo(AppUtils.convertUnit(AppUtils.distanceUnit, rsps), 2);

                                boolean fgl = gpsSpeed < minSpeed;
                                boolean fgh = gpsSpeed > maxSpeed;
                                boolean fgin = !fgl && !fgh;

                                boolean rspsl = rspsSpeed < minSpeed;
                                boolean rsph = rspsSpeed > maxSpeed;
                                boolean rspsin = !rspsl && !rsph;

                                // Both readings have to agree before an alert is given
                                if (fgl && rspsl) {
                                    if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                                        if (sendAlerts) {
                                            Announcer.announceSpeedFaster(fullRange ? rsps.doubleValue() : -1.0);
                                        }
                                        if (notify) {
                                            NotificationSettings.announceSpeedGoFaster(rsps);
                                        }
                                        lastAlertTimeB = now;
                                        alertBActive = true;
                                    }
                                } else if (fgh && rsph) {
                                    if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                                        if (sendAlerts) {
                                            Announcer.announceSpeedSlower(fullRange ? rsps.doubleValue() : -1.0);
                                        }
                                        if (notify) {
                                            NotificationSettings.announceSpeedGoSlower(rsps);
                                        }
                                        lastAlertTimeB = now;
                                        alertBActive = true;
                                    }
                                } else if (fgin && rspsin) {
                                    if (alertBActive) {
                                        d = now.secondsSince(lastAlertTimeB);
                                        if (d >= AppUtils.targetNagTime) {
                                            if (sendAlerts) {
                                                Announcer.announceSpeedOk(fullRange ? rsps.doubleValue() : -1.0);
                                            }
                                            if (notify) {
                                                NotificationSettings.announceSpeedOk(rsps);
                                            }
                                            lastAlertTimeB = now;
                                            alertBActive = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (checkPace) {
                double pace;

                elv = RunModel.getGpsSpeed();
                if (elv != null && AppUtils.isValidSpeed(elv)) {
                    double d;
                    double lsp;
                    double gpsPace;

                    // Speed is turned into pace, so a higher pace number means slower movement.
                    // Above maxPace calls for "faster" and below minPace for "slower", the
                    // opposite of the speed checks. Example: a range of 300 to 330 and a rounded
                    // pace of 345 gives a "faster" message.
                    pace = AppUtils.speedToPace(elv);
                    gpsPace = Math.round(AppUtils.convertUnitValue(AppUtils.distanceUnit, pace));

                    if (gpsPace > maxPace) {
                        if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                            // Paces above 99:59:59 are reported as unknown
                            lsp = (pace > 359999.0) ? -1.0 : pace;
                            if (sendAlerts) {
                                Announcer.announcePaceFaster(fullRange ? lsp : -1.0);
                            }
                            if (notify) {
                                NotificationSettings.announcePaceGoFaster(lsp);
                            }
                            lastAlertTimeB = now;
                            alertBActive = true;
                        }
                    } else if (gpsPace < minPace) {
                        if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                            lsp = (pace > 359999.0) ? -1.0 : pace;
                            if (sendAlerts) {
                                Announcer.announcePaceSlower(fullRange ? lsp : -1.0);
                            }
                            if (notify) {
                                NotificationSettings.announcePaceGoSlower(lsp);
                            }
                            lastAlertTimeB = now;
                            alertBActive = true;
                        }
                    } else if (alertBActive) {
                        d = now.secondsSince(lastAlertTimeB);
                        if (d >= AppUtils.targetNagTime) {
                            lsp = (pace > 359999.0) ? -1.0 : pace;
                            if (sendAlerts) {
                                Announcer.announcePaceOk(fullRange ? lsp : -1.0);
                            }
                            if (notify) {
                                NotificationSettings.announcePaceOk(lsp);
                            }
                            lastAlertTimeB = now;
                            alertBActive = false;
                        }
                    }
                } else if (DeviceManager.hasConnectedSensor()) {
                    if (DeviceManager.isAnySpeedOn()) {
                        // The sensor branch uses the sensor's pace directly rather than converting
                        // a speed.
                        elv = RunModel.getSensorPace();
                        if (elv != null && AppUtils.isValidPace(elv)) {
                            double d;
                            double gpsPace = Math.round(AppUtils.convertUnitValue(AppUtils.distanceUnit, elv.doubleValue()));
                            double lsp = (elv > 359999.0) ? -1.0 : elv;

                            if (gpsPace > maxPace) {
                                if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                                    if (sendAlerts) {
                                        Announcer.announcePaceFaster(fullRange ? lsp : -1.0);
                                    }
                                    if (notify) {
                                        NotificationSettings.announcePaceGoFaster(lsp);
                                    }
                                    lastAlertTimeB = now;
                                    alertBActive = true;
                                }
                            } else if (gpsPace < minPace) {
                                if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                                    if (sendAlerts) {
                                        Announcer.announcePaceSlower(fullRange ? lsp : -1.0);
                                    }
                                    if (notify) {
                                        NotificationSettings.announcePaceGoSlower(lsp);
                                    }
                                    lastAlertTimeB = now;
                                    alertBActive = true;
                                }
                            } else if (alertBActive) {
                                d = now.secondsSince(lastAlertTimeB);
                                if (d >= AppUtils.targetNagTime) {
                                    if (sendAlerts) {
                                        Announcer.announcePaceOk(fullRange ? lsp : -1.0);
                                    }
                                    if (notify) {
                                        NotificationSettings.announcePaceOk(lsp);
                                    }
                                    lastAlertTimeB = now;
                                    alertBActive = false;
                                }
                            }
                        }
                    } else if (AppUtils.speedSensorFailover) {
                        elv = RunModel.getSensorPace();
                        Double secondaryPace = RunModel.getSecondaryPace();

                        if (elv != null && AppUtils.isValidPace(elv) && secondaryPace != null && AppUtils.isValidPace(secondaryPace)) {
                            double d;
                            double gpsPace = Math.round(AppUtils.convertUnitValue(AppUtils.distanceUnit, elv.doubleValue()));
                            double lapPace = Math.round(AppUtils.convertUnitValue(AppUtils.distanceUnit, secondaryPace.doubleValue()));

                            boolean fpl = gpsPace > maxPace;
                            boolean fph = gpsPace < minPace;
                            boolean fpin = !fpl && !fph;
                            boolean lpl = lapPace > maxPace;
                            boolean lph = lapPace < minPace;
                            boolean lpin = !lpl && !lph;

                            // In failover only the secondary pace is reported, and both paces must
                            // fall on the same side of the range before any message is given.
                            double lsp = (secondaryPace > 359999.0) ? -1.0 : secondaryPace;

                            if (fpl && lpl) {
                                if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                                    if (sendAlerts) {
                                        Announcer.announcePaceFaster(fullRange ? lsp : -1.0);
                                    }
                                    if (notify) {
                                        NotificationSettings.announcePaceGoFaster(lsp);
                                    }
                                    lastAlertTimeB = now;
                                    alertBActive = true;
                                }
                            } else if (fph && lph) {
                                if (lastAlertTimeB == null || (d = now.secondsSince(lastAlertTimeB)) >= AppUtils.targetNagTime) {
                                    if (sendAlerts) {
                                        Announcer.announcePaceSlower(fullRange ? lsp : -1.0);
                                    }
                                    if (notify) {
                                        NotificationSettings.announcePaceGoSlower(lsp);
                                    }
                                    lastAlertTimeB = now;
                                    alertBActive = true;
                                }
                            } else if (fpin && lpin) {
                                if (alertBActive) {
                                    d = now.secondsSince(lastAlertTimeB);
                                    if (d >= AppUtils.targetNagTime) {
                                        if (sendAlerts) {
                                            Announcer.announcePaceOk(fullRange ? lsp : -1.0);
                                        }
                                        if (notify) {
                                            NotificationSettings.announcePaceOk(lsp);
                                        }
                                        lastAlertTimeB = now;
                                        alertBActive = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (checkStepCadence) {
                // Step cadence comes boxed; a null box or a value rejected by isValidStepCadence
                // skips the check for this tick.
                BoxedInteger cd = RunModel.getStepCadence(false);
                if (cd != null) {
                    int elvi = cd.value;

                    if (AppUtils.isValidStepCadence(elvi)) {
                        double d;

                        if (elvi < minStepCadence) {
                            if (lastAlertTimeC == null || (d = now.secondsSince(lastAlertTimeC)) >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceStepCadenceFaster(fullRange ? elvi : -1);
                                }
                                if (notify) {
                                    NotificationSettings.announceStepCadenceGoFaster(elvi);
                                }
                                lastAlertTimeC = now;
                                alertCActive = true;
                            }
                        } else if (elvi > maxStepCadence) {
                            if (lastAlertTimeC == null || (d = now.secondsSince(lastAlertTimeC)) >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceStepCadenceSlower(fullRange ? elvi : -1);
                                }
                                if (notify) {
                                    NotificationSettings.announceStepCadenceGoSlower(elvi);
                                }
                                lastAlertTimeC = now;
                                alertCActive = true;
                            }
                        } else if (alertCActive) {
                            d = now.secondsSince(lastAlertTimeC);
                            if (d >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceStepCadenceOk(fullRange ? elvi : -1);
                                }
                                if (notify) {
                                    NotificationSettings.announceStepCadenceOk(elvi);
                                }
                                lastAlertTimeC = now;
                                alertCActive = false;
                            }
                        }
                    }
                }
            }

            if (checkPower) {
                // Power uses slot D. resetAlertTimes does not clear D or E, so power and crank
                // cadence timing carries over from one step to the next.
                Integer istp = RunModel.getPower();
                if (istp != null) {
                    if (AppUtils.isValidPower(istp)) {
                        double d;

                        if (istp < minPower) {
                            if (lastAlertTimeD == null || (d = now.secondsSince(lastAlertTimeD)) >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announcePowerFaster(fullRange ? istp : -1);
                                }
                                if (notify) {
                                    NotificationSettings.announcePowerGoFaster(istp);
                                }
                                lastAlertTimeD = now;
                                alertDActive = true;
                            }
                        } else if (istp > maxPower) {
                            if (lastAlertTimeD == null || (d = now.secondsSince(lastAlertTimeD)) >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announcePowerSlower(fullRange ? istp : -1);
                                }
                                if (notify) {
                                    NotificationSettings.announcePowerGoSlower(istp);
                                }
                                lastAlertTimeD = now;
                                alertDActive = true;
                            }
                        } else if (alertDActive) {
                            d = now.secondsSince(lastAlertTimeD);
                            if (d >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announcePowerOk(fullRange ? istp : -1);
                                }
                                if (notify) {
                                    NotificationSettings.announcePowerOk(istp);
                                }
                                lastAlertTimeD = now;
                                alertDActive = false;
                            }
                        }
                    }
                }
            }

            if (checkCycleCadence) {
                // Crank cadence uses slot E, with the same below, above and back-in-range pattern.
                BoxedInteger ps = RunModel.getCycleCadence(false);
                if (ps != null) {
                    if (AppUtils.isValidCycleCadence(ps.value)) {
                        int cadence = ps.value;
                        double d;

                        if (cadence < minCycleCadence) {
                            if (lastAlertTimeE == null || (d = now.secondsSince(lastAlertTimeE)) >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceCycleCadenceFaster(fullRange ? cadence : -1);
                                }
                                if (notify) {
                                    NotificationSettings.announceCycleCadenceGoFaster(cadence);
                                }
                                lastAlertTimeE = now;
                                alertEActive = true;
                            }
                        } else if (cadence > maxCycleCadence) {
                            if (lastAlertTimeE == null || (d = now.secondsSince(lastAlertTimeE)) >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceCycleCadenceSlower(fullRange ? cadence : -1);
                                }
                                if (notify) {
                                    NotificationSettings.announceCycleCadenceGoSlower(cadence);
                                }
                                lastAlertTimeE = now;
                                alertEActive = true;
                            }
                        } else if (alertEActive) {
                            d = now.secondsSince(lastAlertTimeE);
                            if (d >= AppUtils.targetNagTime) {
                                if (sendAlerts) {
                                    Announcer.announceCycleCadenceOk(fullRange ? cadence : -1);
                                }
                                if (notify) {
                                    NotificationSettings.announceCycleCadenceOk(cadence);
                                }
                                lastAlertTimeE = now;
                                alertEActive = false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when the selected activity changes. If Running or Stopped and either activity has plan
     * steps, the part since the last row is closed as a Lap (when it lasted at least 1 s and the
     * run is writable), then the plan restarts from the new activity's first phase. The lap is
     * named after the old activity only when that one had no steps; otherwise insertInterval picks
     * the name. currentRun always ends as the new activity, which must not be null once one was
     * set.
     */
    private static void onActivityChanged() {
        UserActivity previousRun = currentRun;
        UserActivity newRun = RunModel.getSelectedActivity();

        if (previousRun != null && newRun.getId() != previousRun.getId()) {
            RecordingState state = RunModel.getState();

            if (state == RecordingState.Running || state == RecordingState.Stopped) {
                boolean oldCopies = !previousRun.getWarmUpIntervals().isEmpty() || !previousRun.getWorkoutIntervals().isEmpty() || !previousRun.getCoolDownIntervals().isEmpty();
                boolean newCopies = !newRun.getWarmUpIntervals().isEmpty() || !newRun.getWorkoutIntervals().isEmpty() || !newRun.getCoolDownIntervals().isEmpty();

                if (oldCopies || newCopies) {
                    if (!RunModel.isReadOnly()) {
                        double tt = RunModel.getTotalTime();
                        double rem = tt - lastIntervalOffset;

                        if (rem >= 1.0) {
                            String name = oldCopies ? null : previousRun.getName();
                            insertInterval(MeasureKind.Lap, tt, name, false, false);
                        }
                    }

                    // currentRun must point at the new activity before resetGroupState, since
                    // advanceGroupState reads its phases. The Lap was inserted before this switch,
                    // so insertInterval still saw the old activity's step.
                    currentRun = newRun;
                    resetGroupState();
                }
            }
        }

        currentRun = newRun;
    }

    /**
     * Returns the step at currentInterval in the current phase of currentRun, or null when no
     * phase has started or the index is outside the list. currentRun is used without a null check,
     * so it must be set whenever a phase has started.
     */
    static Interval getCurrentIntervalItem() {
        if (WorkoutPhase.hasStarted(currentGroup)) {
            ArrayList<Interval> arr = currentRun.getIntervals(currentGroup);
            if (arr != null && currentInterval >= 0 && currentInterval < arr.size()) {
                return arr.get(currentInterval);
            }
        }

        return null;
    }

    /**
     * Reloads intervalCount from the table and, when rows exist, the offset and original step kind
     * of the newest one, found as sequenceID intervalCount − 1. This relies on sequenceIDs running
     * 0, 1, 2 and so on without gaps, as insertInterval writes them. With no rows, both fall back
     * to 0 and None.
     */
    private static void loadLastIntervalOffset(int actId) {
        SQLStatement stmt = SQLStatement.prepare("SELECT COUNT(*) FROM runInterval WHERE runID=?");
        stmt.bindInt(actId);
        stmt.step();
        intervalCount = stmt.columnInt();
        stmt.close();

        if (intervalCount > 0) {
            stmt = SQLStatement.prepare("SELECT timeOffset, origIntervalTypeID FROM runInterval WHERE runID=? AND sequenceID=?");
            stmt.bindInt(actId);
            stmt.bindInt(intervalCount - 1);
            stmt.step();
            lastIntervalOffset = stmt.columnDouble();
            lastIntervalType = MeasureKind.fromId(stmt.columnInt());
            stmt.close();
        } else {
            lastIntervalOffset = 0.0;
            lastIntervalType = MeasureKind.None;
        }
    }

    /**
     * Moves to the next phase in the order WarmUp, Workout, CoolDown, skipping any with a repeat
     * count of 0 or no steps. After CoolDown, or when nothing qualifies, the plan ends with phase
     * None and step -1. From None the search starts at WarmUp, which is how resetGroupState starts
     * a plan. Each phase entry resets rounds to 0 and the step to 0.
     */
    private static void advanceGroupState() {
        if (currentGroup == WorkoutPhase.WarmUp) {
            if (currentRun != null && currentRun.getWorkoutRepeats() != 0 && !currentRun.getWorkoutIntervals().isEmpty()) {
                currentGroup = WorkoutPhase.Workout;
                groupRoundsRun = 0;
                currentInterval = 0;
            } else if (currentRun != null && currentRun.getCoolDownRepeats() != 0 && !currentRun.getCoolDownIntervals().isEmpty()) {
                currentGroup = WorkoutPhase.CoolDown;
                groupRoundsRun = 0;
                currentInterval = 0;
            } else {
                currentGroup = WorkoutPhase.None;
                groupRoundsRun = 0;
                currentInterval = -1;
            }
        } else if (currentGroup == WorkoutPhase.Workout) {
            if (currentRun != null && currentRun.getCoolDownRepeats() != 0 && !currentRun.getCoolDownIntervals().isEmpty()) {
                currentGroup = WorkoutPhase.CoolDown;
                groupRoundsRun = 0;
                currentInterval = 0;
            } else {
                currentGroup = WorkoutPhase.None;
                groupRoundsRun = 0;
                currentInterval = -1;
            }
        } else if (currentGroup == WorkoutPhase.CoolDown) {
            currentGroup = WorkoutPhase.None;
            groupRoundsRun = 0;
            currentInterval = -1;
        } else {
            if (currentRun != null && currentRun.getWarmUpRepeats() != 0 && !currentRun.getWarmUpIntervals().isEmpty()) {
                currentGroup = WorkoutPhase.WarmUp;
                groupRoundsRun = 0;
                currentInterval = 0;
            } else if (currentRun != null && currentRun.getWorkoutRepeats() != 0 && !currentRun.getWorkoutIntervals().isEmpty()) {
                currentGroup = WorkoutPhase.Workout;
                groupRoundsRun = 0;
                currentInterval = 0;
            } else if (currentRun != null && currentRun.getCoolDownRepeats() != 0 && !currentRun.getCoolDownIntervals().isEmpty()) {
                currentGroup = WorkoutPhase.CoolDown;
                groupRoundsRun = 0;
                currentInterval = 0;
            } else {
                currentGroup = WorkoutPhase.None;
                groupRoundsRun = 0;
                currentInterval = -1;
            }
        }
    }

    /**
     * Moves to the next step after a row was written at totalTime; does nothing when no phase is
     * active. Stepping past the end of the phase's list counts one round and returns to step 0;
     * reaching the repeat count moves to the next phase. Example: a Workout of 2 steps and 3
     * repeats. After step 1 the index becomes 2, equal to the list size, so rounds go to 1 and the
     * index to 0. After the third pass rounds equal 3, and the cool-down (or the end of the plan)
     * follows.
     */
    private static void advanceIntervalStep(boolean mFromRemoteControl, double totalTime) {
        if (currentGroup == WorkoutPhase.None) {
            return;
        }

        currentInterval++;

        if (currentGroup == WorkoutPhase.WarmUp) {
            if (currentRun != null && currentInterval == currentRun.getWarmUpIntervals().size()) {
                groupRoundsRun++;
                currentInterval = 0;

                // The phase ends only when the round count equals the repeat count exactly.
                if (groupRoundsRun == currentRun.getWarmUpRepeats()) {
                    advanceGroupState();
                }
            }
        } else if (currentGroup == WorkoutPhase.Workout) {
            if (currentRun != null && currentInterval == currentRun.getWorkoutIntervals().size()) {
                groupRoundsRun++;
                currentInterval = 0;

                if (groupRoundsRun == currentRun.getWorkoutRepeats()) {
                    advanceGroupState();
                }
            }
        } else if (currentGroup == WorkoutPhase.CoolDown) {
            if (currentRun != null && currentInterval == currentRun.getCoolDownIntervals().size()) {
                groupRoundsRun++;
                currentInterval = 0;

                if (groupRoundsRun == currentRun.getCoolDownRepeats()) {
                    advanceGroupState();
                }
            }
        }

        // The new position is saved straight away, so loadIntervalState finds it after a restart.
        saveIntervalState();

        if (RecordingState.Running == RunModel.getState()) {

            // Announcements happen only while Running. A following step gets its begin and
            // end-of-step messages. When the plan is finished, the run is stopped at the step's
            // end time if the activity asks for it, and the completed message and the end figures
            // are given.
            if (getCurrentIntervalItem() != null) {
                announceCurrentInterval();
                announceRemaining();
                publishRemaining(mFromRemoteControl);
                notifyIntervalChanged();
            } else {
                if (currentRun != null && currentRun.autoStopsAtEnd()) {
                    // The stop time is rebuilt from totalTime as an offset from the start, so the
                    // run stops at the computed end of the step rather than at the tick time.
                    Timestamp lap = Timestamp.fromOffset(totalTime, RunModel.getStartTime());
                    RunModel.stopRun(true, Announcements.getStartStop() == RemoteControlMode.Always, lap);
                }

                announceActivityCompleted();
                announceRemaining();
                publishRemaining(mFromRemoteControl);
            }
        }

        // The end-of-step figures describe only the step that just ended, so they go back to -1
        // once announced; alerts and the location target are then reset for the new step.
        remainingDistance = -1.0;
        intervalRemaining = -1.0;

        resetAlertTimes();
        resetLocationTracking();
    }

    /**
     * Clears the heart rate, speed/pace and step cadence alert state, so the new step's first
     * out-of-range reading is announced at once.
     */
    private static void resetAlertTimes() {
        lastAlertTimeA = null;
        lastAlertTimeB = null;
        lastAlertTimeC = null;
        alertAActive = false;
        alertBActive = false;
        alertCActive = false;
    }

    /**
     * Builds the target from the current step's latitude and longitude when it is a Location step,
     * and clears it otherwise; approach tracking restarts from 0 and from outside the area.
     * lastTargetTime is left as it is, since it is read only after lastTargetDistance has been set
     * again.
     */
    private static void resetLocationTracking() {
        Interval interval = getCurrentIntervalItem();
        if (interval != null && interval.getMeasureKind() == MeasureKind.Location) {
            intervalTarget = new CoordinateConverter(interval.getLatitude(), interval.getLongitude());
        } else {
            intervalTarget = null;
        }

        lastTargetDistance = 0.0;

        leftTargetArea = false;
    }

    /**
     * Writes one runInterval row ending at offset (seconds of total time from the start), unless
     * the run is read-only. It then either advances the plan, when a step is active and advance is
     * true, or, while Running, gives the end figures. type is the row kind, intervalName overrides
     * the name, and resume is passed on as the silent flag. Afterwards the new offset and step
     * kind become the start of the next part, and a completion event is published.
     */
    private static void insertInterval(MeasureKind type, double offset, String intervalName, boolean advance, boolean resume) {
        if (RunModel.isReadOnly()) return;

        Interval cri = getCurrentIntervalItem();
        double tt = 0.0;
        double ld = 0.0;
        MeasureKind lastType = MeasureKind.None;
        WorkoutStepType iType = WorkoutStepType.None;
        String name = null;
        String voiceName = null;

        // With a step active, the row takes the step's measure kind as its original kind, its set
        // duration for RunTime rows or its set distance for Distance rows, and its name. Without
        // one, Lap and Extra rows take their kind's display name, and other kinds stay unnamed.
        if (cri != null) {
            lastType = cri.getMeasureKind();

            if (type == MeasureKind.RunTime) {
                tt = cri.getRunTime();
            } else if (type == MeasureKind.Distance) {
                ld = cri.getDistance();
            }

            name = cri.getName().getString();
            iType = WorkoutStepType.fromCode(cri.getName().getIndex());
            voiceName = cri.getName().getCachedString();
        } else if (type == MeasureKind.Lap) {
            iType = WorkoutStepType.Lap;
            name = Interval.getKindName(iType);
        } else if (type == MeasureKind.Extra) {
            iType = WorkoutStepType.Extra;
            name = Interval.getKindName(iType);
        }

        // An explicit name replaces the step's name and kind, so the row is stored with kind None
        // and that name as its text.
        if (intervalName != null) {
            name = intervalName;
            voiceName = name;
            iType = WorkoutStepType.None;
        }

        ApplicationLog.logFormatted("RunInterval insertInterval", "%s,tOff=%.1f,rt=%.1f,d=%.1f,%s",
                Interval.getMeasureName(type), offset, tt, ld, (name == null) ? "noName" : name);

        // Logs an event with the row kind and the step's set run time and distance, which are 0
        // when not set.
        Bundle params = new Bundle();
        params.putInt("interval_type", type.getId());
        params.putDouble("interval_run_time", tt);
        params.putDouble("interval_distance", ld);

        EventLoggerStubs.logEvent("ab_interval", params);

        // A row whose step sets no distance stores its part's own distance, the run model's since
        // the rows before it, as an imported lap stores its own.
        if (ld <= 0.0) {
            SQLStatement before = SQLStatement.prepare("SELECT SUM(distanceDelta) FROM runInterval WHERE runID=?");
            before.bindInt(RunModel.getRunId());
            before.step();
            ld = Math.max(0.0, RunModel.getDistance() - before.columnDouble());
            before.close();
        }

        // Binds are positional: 27 placeholders are filled in column order, and the import columns
        // get -1 except the two heart rate ones, which get 0. intervalNameStr receives voiceName,
        // which is either the step name's cached string or the explicit name.
        SQLStatement stmt = SQLStatement.prepare("INSERT INTO runInterval (runID, sequenceID, intervalTypeID, timeOffset, runTimeDelta, distanceDelta, intervalNameID, intervalNameStr, origIntervalTypeID, importRunTime, importStoppedTime, importDistance, importAscent, importDescent, importCalories, importAvgSpeed, importMaxSpeed, importAvgHeartRate, importMaxHeartRate, importAvgCycleCadence, importMaxCycleCadence, importAvgPower, importAvgPowerBalance, importMaxPower, importAvgStepCadence, importMaxStepCadence, importSteps) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        int actId = RunModel.getRunId();
        stmt.bindInt(actId);
        // Post-increment: this row gets the current count as its sequenceID, and the count then
        // matches the new number of rows, keeping sequenceIDs gapless for loadLastIntervalOffset.
        stmt.bindInt(intervalCount++);
        stmt.bindInt(type.getId());
        stmt.bindDouble(offset);
        stmt.bindDouble(tt);
        stmt.bindDouble(ld);
        stmt.bindInt(iType.getCode());
        stmt.bindString(voiceName);
        stmt.bindInt(lastType.getId());
        stmt.bindDouble(-1.0);
        stmt.bindDouble(-1.0);
        stmt.bindDouble(-1.0);
        stmt.bindDouble(-1.0);
        stmt.bindDouble(-1.0);
        stmt.bindDouble(-1.0);
        stmt.bindDouble(-1.0);
        stmt.bindDouble(-1.0);
        stmt.bindInt(0);
        stmt.bindInt(0);
        stmt.bindInt(-1);
        stmt.bindInt(-1);
        stmt.bindInt(-1);
        stmt.bindInt(-1);
        stmt.bindInt(-1);
        stmt.bindInt(-1);
        stmt.bindInt(-1);
        stmt.bindInt(-1);
        stmt.step();
        stmt.close();

        // The cache for this run is invalidated after the insert, so readers see the new row.
        RunIntervalCache.invalidate(actId);

        // The plan is advanced before lastIntervalOffset is updated, so anything read during the
        // advance still sees the previous row's offset.
        if (cri != null && advance) {
            advanceIntervalStep(resume, offset);
        } else if (RunModel.getState() == RecordingState.Running) {
            announceRemaining();
            publishRemaining(resume);
        }

        lastIntervalOffset = offset;
        lastIntervalType = lastType;

        broadcastIntervalCompleted();
    }

    /**
     * Starts the plan from its first qualifying phase; setting None first makes advanceGroupState
     * search from WarmUp. It saves the position and, while Running with a step active, announces
     * that step. Alert and location state are then reset for it.
     */
    private static void resetGroupState() {
        currentGroup = WorkoutPhase.None;
        advanceGroupState();
        saveIntervalState();

        if (RecordingState.Running == RunModel.getState() && getCurrentIntervalItem() != null) {
            announceCurrentInterval();
            notifyIntervalChanged();
        }

        resetAlertTimes();
        resetLocationTracking();
    }

    // Announcements
    private static void announceActivityCompleted() {
        // Spoken only when begin-interval messages are on and a text-to-speech voice is available.
        if (!Announcements.isBeginInterval())
            return;

        if (TtsSpeaker.isAvailable()) {
            Announcer.announceIntervalName(Interval.getKindName(WorkoutStepType.ActivityCompleted));
        }
    }

    /**
     * Returns at once unless at least one begin-interval option is on. The number and round are
     * included only when their options are on, and are 0 otherwise. Without a voice, VoiceMessage
     * codes are sent instead of text.
     */
    private static void announceCurrentInterval() {
        if (!Announcements.isBeginInterval() && !Announcements.isBeginIntervalNumber() && !Announcements.isBeginIntervalRepetition()) {
            return;
        }

        Interval cri = getCurrentIntervalItem();

        if (cri != null) {
            WorkoutStepType iType = WorkoutStepType.fromCode(cri.getName().getIndex());
            boolean isVoice = TtsSpeaker.isAvailable();
            boolean isV = Announcements.isBeginIntervalNumber();
            int announceInterval = 0;
            int announceRound = 0;

            if (isV) {
                announceInterval = getIntervalNumber();
            }
            if (Announcements.isBeginIntervalRepetition()) {
                announceRound = getRoundNumber();
            }

            // Steps of kind None use their own cached name, falling back to the generic
            // begin-interval name when it is empty; typed steps use their kind's name, with
            // Current spoken as BeginInterval.
            if (iType == WorkoutStepType.None) {
                String intervalName = cri.getName().getCachedString();

                if (intervalName != null && !intervalName.isEmpty()) {
                    if (isVoice) {
                        Announcer.announceIntervalTitle(Announcements.isBeginInterval() ? intervalName : null, announceInterval, announceRound);
                    } else {
                        Announcer.announceIntervalDetails(Announcements.isBeginInterval() ? VoiceMessage.NoVoiceInstalled : VoiceMessage.Invalid, announceInterval, announceRound);
                    }
                } else {
                    if (isVoice) {
                        Announcer.announceIntervalTitle(Announcements.isBeginInterval() ? Interval.getKindName(WorkoutStepType.BeginInterval) : null, announceInterval, announceRound);
                    } else {
                        Announcer.announceIntervalDetails(Announcements.isBeginInterval() ? VoiceMessage.NoVoiceInstalled : VoiceMessage.Invalid, announceInterval, announceRound);
                    }
                }
            } else {
                if (iType == WorkoutStepType.Current) {
                    iType = WorkoutStepType.BeginInterval;
                }
                if (isVoice) {
                    Announcer.announceIntervalTitle(Announcements.isBeginInterval() ? Interval.getKindName(iType) : null, announceInterval, announceRound);
                } else {
                    Announcer.announceIntervalDetails(Announcements.isBeginInterval() ? VoiceMessage.NoVoiceInstalled : VoiceMessage.Invalid, announceInterval, announceRound);
                }
            }
        }
    }

    /**
     * Sends the end-of-step figures to auto messages and notifications; silent is passed only to
     * the notification.
     */
    private static void publishRemaining(boolean silent) {
        AutoMessageSettings.sendEndIntervalUpdate(remainingDistance, intervalRemaining);

        NotificationSettings.announceEndInterval(remainingDistance, intervalRemaining, silent);
    }

    /**
     * Gated by the end-interval announcement setting; the figures may be -1 when they were not
     * computed.
     */
    private static void announceRemaining() {
        if (!Announcements.isEndInterval()) {
            return;
        }

        Announcer.endInterval(remainingDistance, intervalRemaining);
    }

    private static void notifyIntervalChanged() {
        NotificationSettings.announceBeginInterval();
    }

    /**
     * Published after every insert, so listeners and the run model pick up the new row.
     */
    private static void broadcastIntervalCompleted() {
        EventHub.publish("RunIntervalCompletedNotification");

        RunModel.onIntervalsChanged();
    }

    /**
     * Immutable holder for the newest stored row's measure kind, step kind and display name, used
     * by the Review branches of the getters.
     */
    private static final class IntervalInfo {

        private final MeasureKind type;
        private final WorkoutStepType kind;
        private final String name;

        IntervalInfo(MeasureKind intervalType, WorkoutStepType kind, String name) {
            type = intervalType;
            this.kind = kind;
            this.name = name;
        }

        WorkoutStepType getKind() {
            return kind;
        }

        String getName() {
            return name;
        }

        MeasureKind getMeasureKind() {
            return type;
        }
    }
}
