package com.lanteza.meter;

import java.util.ArrayList;

/**
 * Hands the live values of the recording and of its current interval to the registered views,
 * once on each refresh and, while a view listens continuously, every second.
 */
abstract class StatsRefresher {
    private static final ArrayList<MetricListener> listeners = new ArrayList<>();
    private static final ArrayList<MetricListener> continuous = new ArrayList<>();
    private static PeriodicTimer timer;

    private StatsRefresher() {
    }

    static void register(MetricListener listener, boolean listenContinuously) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        continuous.remove(listener);
        if (listenContinuously) {
            continuous.add(listener);
        }
        updateTimer();
        refresh(listener);
    }

    static void unregister(MetricListener listener) {
        listeners.remove(listener);
        continuous.remove(listener);
        updateTimer();
    }

    private static void updateTimer() {
        if (!continuous.isEmpty() && timer == null) {
            timer = new PeriodicTimer(1.0, new PeriodicTimer.TimerCallback() {
                @Override
                void onTick(PeriodicTimer periodicTimer) {
                    refresh();
                }
            });
        } else if (continuous.isEmpty() && timer != null) {
            timer.stop();
            timer = null;
        }
    }

    static void refresh() {
        for (MetricListener listener : new ArrayList<>(listeners)) {
            refresh(listener);
        }
    }

    private static void refresh(MetricListener listener) {
        if (!listener.isActive()) {
            return;
        }
        Activity2 activity = RunModel.getCurrentActivity();
        DistanceUnit unit = activity != null ? activity.getDistanceMeasure() : AppUtils.distanceUnit;

        time(listener, RunModel.getElapsedTime(), MetricField.ActivityTotalTime, false);
        Double activityTime = targetTime(activity);
        time(listener, activityTime != null ? Math.max(0.0, activityTime - RunModel.getElapsedTime()) : null, MetricField.ActivityRemainingTime, true);
        double lapStart = RunModel.getTotalTime() - (RunModel.getCurrentLapTime() != null ? RunModel.getCurrentLapTime() : 0.0);
        time(listener, RunModel.getCurrentLapTime(), MetricField.CurrentIntervalTotalTime, false);
        time(listener, RunModel.getLapTimeLeft(), MetricField.CurrentIntervalRemainingTime, true);

        distance(listener, RunModel.getDistance(), unit, MetricField.Distance, false);
        distance(listener, RunModel.getDistance(), unit, MetricField.ActivityDistance, false);
        distance(listener, RunModel.getRemainingDistance(), unit, MetricField.ActivityRemainingDistance, true);
        distance(listener, RunModel.getCurrentLapDistance(), unit, MetricField.CurrentIntervalDistance, false);
        distance(listener, RunModel.getLapDistanceLeft(), unit, MetricField.CurrentIntervalRemainingDistance, true);

        speed(listener, RunModel.getCurrentSpeed(), unit, MetricField.Speed, MetricField.Pace);
        speed(listener, RunModel.getAverageSpeed(), unit, MetricField.AverageSpeed, MetricField.AveragePace);

        Double intervalGoal = RunState.timeGoalOrNull();
        if (intervalGoal != null) {
            listener.onBounds(lapStart, lapStart + intervalGoal);
        }
    }

    private static void time(MetricListener listener, Double seconds, MetricField field, boolean left) {
        if (seconds == null || !listener.isReady(field)) {
            return;
        }
        if (left) {
            listener.onMin(seconds, field);
        } else {
            listener.onAccumulate(seconds, field);
        }
    }

    private static void distance(MetricListener listener, Double meters, DistanceUnit unit, MetricField field, boolean left) {
        if (meters == null || !listener.isReady(field)) {
            return;
        }
        if (left) {
            listener.onMax(meters, unit, field);
        } else {
            listener.onValue(meters, unit, field);
        }
    }

    /**
     * A speed-based activity gets the speed, any other the pace.
     */
    private static void speed(MetricListener listener, Double speed, DistanceUnit unit, MetricField speedField, MetricField paceField) {
        Activity2 activity = RunModel.getCurrentActivity();
        boolean speedBased = activity == null || activity.isSpeedBased();
        if (speed == null || speed <= 0.0) {
            if (speedBased) {
                listener.onSummaryEnd(unit, speedField, paceField);
            } else {
                listener.onSummary(unit, paceField, speedField);
            }
        } else if (speedBased) {
            if (listener.isReady(speedField)) {
                listener.onTotals(speed, unit, speedField, paceField);
            }
        } else if (listener.isReady(paceField)) {
            listener.onAverage(1.0 / speed, unit, paceField, speedField);
        }
    }

    /**
     * The activity's running time when every step of it is timed; null otherwise.
     */
    private static Double targetTime(Activity2 activity) {
        if (activity == null) {
            return null;
        }
        double total = 0.0;
        java.util.ArrayList[] phases = {activity.getWarmUpIntervals(), activity.getWorkoutIntervals(), activity.getCoolDownIntervals()};
        int[] repeats = {activity.getWarmUpTimesCount(), activity.getWorkoutTimesCount(), activity.getCoolDownTimesCount()};
        for (int phase = 0; phase < phases.length; phase++) {
            for (Object item : phases[phase]) {
                Interval interval = (Interval) item;
                if (interval.getMeasureKind() != MeasureKind.RunTime) {
                    return null;
                }
                total += interval.getRunTime() * Math.max(1, repeats[phase]);
            }
        }
        return total > 0.0 ? total : null;
    }
}
