/*
 * Keeps a static registry of metric listeners and pushes current values into them. register adds a
 * listener and refreshes it at once; the listeners flagged as continuous keep a one-second
 * PeriodicTimer alive, and each tick refreshes every registered listener, not only the continuous
 * ones. One pass builds a single cache of per-part sums that all listeners share. send maps a
 * field to a listener callback in three ways: fields read straight from RunModel or the stores,
 * odometer fields picked by name, and the rest split into a part prefix and a base name that
 * sendSum answers from cached Sums. Battery usage keeps state across passes, keyed by run id.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Hands the live values of the recording, of its splits and of its intervals to the registered
 * views, once on each refresh and, while a view listens continuously, every second. Each field
 * that a view shows (its isReady) goes through the handler that the view reads for that field.
 */
abstract class StatsRefresher {
    /**
     * Every registered listener, at most once each, refreshed in registration order; continuous is
     * always a subset of it.
     */
    private static final ArrayList<MetricListener> listeners = new ArrayList<>();
    /**
     * Listeners that want per-second updates; while this is non-empty the timer exists, and it is
     * stopped once the list empties.
     */
    private static final ArrayList<MetricListener> continuous = new ArrayList<>();
    /**
     * Non-null only while continuous has members; updateTimer is the only place that creates or
     * stops it.
     */
    private static PeriodicTimer timer;
    /**
     * The run whose battery level at its first refresh batteryAtStart holds.
     */
    private static int batteryRunId = -1;
    /**
     * Battery level captured at the first BatteryUsage refresh of batteryRunId; -1 until a level
     * is read.
     */
    private static double batteryAtStart = -1.0;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private StatsRefresher() {
    }

    /**
     * Calling again with the same listener adds no duplicate and can switch the continuous flag
     * either way.
     */
    static void register(MetricListener listener, boolean listenContinuously) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Removing before the conditional add keeps continuous free of duplicates and lets a later
        // call with false drop per-second updates.
        continuous.remove(listener);
        if (listenContinuously) {
            continuous.add(listener);
        }
        // Called before the first refresh, so the timer is already running when the listener gets
        // its first values.
        updateTimer();
        // A fresh, empty cache, so this one listener gets sums read now rather than sums left over
        // from an earlier pass.
        refresh(listener, new EnumMap<StopwatchPageType, Sums>(StopwatchPageType.class));
    }

    /**
     * Removing an unknown listener changes nothing, and the timer stops if this was the last
     * continuous one.
     */
    static void unregister(MetricListener listener) {
        listeners.remove(listener);
        continuous.remove(listener);
        updateTimer();
    }

    private static void updateTimer() {
        if (!continuous.isEmpty() && timer == null) {
            // The timer's tick calls the full refresh, so every registered listener is updated
            // each second, not only the continuous ones.
            timer = new PeriodicTimer(1.0, new PeriodicTimer.TimerCallback() {
                @Override
                void onTick(PeriodicTimer periodicTimer) {
                    refresh();
                }
            });
        } else if (continuous.isEmpty() && timer != null) {
            // The timer is stopped before its reference is dropped; otherwise it would keep
            // calling refresh with nobody left to stop it.
            timer.stop();
            timer = null;
        }
    }

    /**
     * All listeners in this pass share one map, so a part's sums are built at most once a second
     * even when many views show it.
     */
    static void refresh() {
        // The sums of the run and of its parts are read once for all the views.
        EnumMap<StopwatchPageType, Sums> parts = new EnumMap<>(StopwatchPageType.class);
        // A copy is iterated, so a callback that registers or unregisters a listener cannot
        // disturb the loop.
        for (MetricListener listener : new ArrayList<>(listeners)) {
            refresh(listener, parts);
        }
    }

    /**
     * Inactive listeners get nothing. Otherwise every field except None that the listener reports
     * as ready is sent, in MetricField order.
     */
    private static void refresh(MetricListener listener, EnumMap<StopwatchPageType, Sums> parts) {
        if (!listener.isActive()) {
            return;
        }
        UserActivity activity = RunModel.getCurrentActivity();
        // Values use the current activity's distance unit, or the app-wide unit when no activity
        // is loaded.
        DistanceUnit unit = activity != null ? activity.getDistanceMeasure() : AppUtils.distanceUnit;
        for (MetricField field : MetricField.values()) {
            if (field != MetricField.None && listener.isReady(field)) {
                send(listener, field, activity, unit, parts);
            }
        }
    }

    /**
     * Fields of the whole recording, and those of a split or interval that are not sums of its part.
     */
    private static void send(MetricListener listener, MetricField field, UserActivity activity, DistanceUnit unit,
                             EnumMap<StopwatchPageType, Sums> parts) {
        // Run and route ids are read once here and used by the several cases that look up stored
        // data.
        int runId = RunModel.getRunId();
        int routeId = RunModel.getRouteId();
        switch (field) {
            // The whole run's RunTime is handled here, so sendSum's "RunTime" case only serves
            // part fields such as a split's run time.
            case RunTime:
                listener.onBounds(RunModel.getElapsedTime(), RunModel.getStoppedTime());
                return;
            case ActivityTotalTime:
                listener.onAccumulate(RunModel.getElapsedTime(), field);
                return;
            case TotalTime:
                listener.onAccumulate(RunModel.getTotalTime(), field);
                return;
            case CurrentIntervalTotalTime:
                time(listener, RunModel.getCurrentLapTime(), field);
                return;
            // Remaining time is counted against the summed time of a fully timed workout and
            // clamped at zero: a 1800 s target at 1950 s elapsed shows 0. With no target, the
            // no-value form is shown.
            case RemainingTime:
            case ActivityRemainingTime: {
                Double target = targetTime(activity);
                left(listener, target != null ? Math.max(0.0, target - RunModel.getElapsedTime()) : null, field);
                return;
            }
            case CurrentIntervalRemainingTime:
                left(listener, RunModel.getLapTimeLeft(), field);
                return;
            // Metres left in the split divided by the average speed: 400 m at 4 m/s gives 100 s.
            // There is no value without splits or without a positive speed.
            case CurrentSplitRemainingTime: {
                Double meters = splitLeft(activity);
                Double speed = RunModel.getAverageSpeed();
                left(listener, meters != null && speed != null && speed > 0.0 ? meters / speed : null, field);
                return;
            }
            case ActivityDistance:
                listener.onValue(RunModel.getDistance(), unit, field);
                return;
            case RemainingDistance:
            case ActivityRemainingDistance:
                remaining(listener, RunModel.getRemainingDistance(), unit, field);
                return;
            case CurrentIntervalRemainingDistance:
                remaining(listener, RunModel.getLapDistanceLeft(), unit, field);
                return;
            case CurrentSplitRemainingDistance:
                remaining(listener, splitLeft(activity), unit, field);
                return;
            case Speed:
            case Pace:
            case SpeedPace:
                speed(listener, RunModel.getCurrentSpeed(), unit, field, "", activity);
                return;
            case BadGPSTime:
                listener.onBadGpsTime(RunModel.getBadGpsState().badGpsTime);
                return;
            case Elevation: {
                Double elevation = RunModel.getElevation();
                if (elevation != null) {
                    listener.onDistanceUnits(elevation, unit, field);
                } else {
                    listener.onStart(field);
                }
                return;
            }
            // The model value is taken as a percentage and sent as a fraction: 5 becomes 0.05.
            case Grade: {
                Double percent = RunModel.getPaceIfRunning();
                if (percent != null) {
                    listener.onScale(percent / 100.0);
                } else {
                    listener.onFinish();
                }
                return;
            }
            // Climb speed is that fraction times the current speed: 5 at 3 m/s gives 0.15 in speed
            // units.
            case ClimbSpeed: {
                Double percent = RunModel.getPaceIfRunning();
                Double speed = RunModel.getCurrentSpeed();
                if (percent != null && speed != null) {
                    listener.onSpeedChanged(percent / 100.0 * speed, unit);
                } else {
                    listener.onResume();
                }
                return;
            }
            case ClimbSpeedQuantum:
                // The model keeps no climb speed quantum: the field shows its no-value form.
                listener.onHalt();
                return;
            case Direction:
                listener.onSettings(RunModel.getCompassDirection());
                return;
            case ClockTime:
                listener.onLocation(RunModel.getCurrentTime(), field);
                return;
            case ArrivalTime:
                listener.onLocation(RunModel.getEndTime(), field);
                return;
            // orInvalid turns a missing sensor reading into -1, which these callbacks receive as
            // no value.
            case HeartRate:
                listener.onHeartRate(orInvalid(RunModel.getHeartRate(false)), field);
                return;
            case CycleCadence:
                listener.onLevel(orInvalid(RunModel.getCadenceAverage(true)), field);
                return;
            case StepCadence:
                listener.onLapEnd(orInvalid(RunModel.getCadenceValue()), field);
                return;
            case Power:
                listener.onOffset(orInvalid(RunModel.getPower()), field);
                return;
            // Without a summary the balance is sent as -1.
            case PowerBalance: {
                GridPoint power = RunModel.getLapSummary(false);
                listener.onBalance(power != null ? power.endIndex : -1, field);
                return;
            }
            case PeakPower20Sec:
            case PeakPower1Min:
            case PeakPower5Min:
            case PeakPower10Min:
            case PeakPower20Min:
            case PeakPower1Hr:
                listener.onCount(orInvalid(RunModel.getPeakPower(field)), field);
                return;
            case AveragePower3Sec:
            case AveragePower20Sec:
            case AveragePower1Min:
            case AveragePower5Min:
            case AveragePower10Min:
            case AveragePower20Min:
            case AveragePower1Hr:
                listener.onLap(orInvalid(RunModel.getAveragePower(field)), field);
                return;
            // Both wheel fields read the same model call; a missing reading sends -1, or -1L for
            // revolutions.
            case WheelRPM: {
                IndexedTimestamp wheel = RunModel.getWeatherReport(true);
                listener.onWheelRpm(wheel != null ? wheel.index : -1, field);
                return;
            }
            case WheelRevs: {
                IndexedTimestamp wheel = RunModel.getWeatherReport(true);
                listener.onWheelRevs(wheel != null ? wheel.timeMillis : -1L, field);
                return;
            }
            case CrankRevs: {
                IndexTimePair crank = RunModel.getTimedInteger(true);
                listener.onStop(crank != null ? crank.timestamp : -1L, field);
                return;
            }
            case Temperature: {
                WeatherSnapshot weather = ActivityStore.isValidRunId(runId) ? ActivityStore.findWeather(runId) : null;
                // -1000 marks a missing or invalid temperature and passes through unconverted,
                // because conversion to Fahrenheit only happens for a valid value.
                double celsius = weather != null && AppUtils.isValidTemp(weather.getTempC()) ? weather.getTempC() : -1000.0;
                listener.onDuration(AppUtils.useCelsius || !AppUtils.isValidTemperature(celsius) ? celsius : AppUtils.toFahrenheit(celsius), field);
                return;
            }
            case Humidity: {
                WeatherSnapshot weather = ActivityStore.isValidRunId(runId) ? ActivityStore.findWeather(runId) : null;
                listener.onPercent(weather != null ? weather.getHumidity() : -1, field);
                return;
            }
            // With a negative level this field gets no call at all, so the view keeps whatever it
            // last showed.
            case BatteryLevel: {
                double level = RunModel.getBatteryLevel();
                if (level >= 0.0) {
                    listener.onAltitude(level);
                }
                return;
            }
            // The level at the first refresh of a new run id becomes the baseline, and usage is
            // that baseline minus the current level, floored at 0: 0.80 then 0.65 gives 0.15. If
            // either value is negative the usage is 0, and the baseline is only captured again
            // when the run id changes.
            case BatteryUsage: {
                double level = RunModel.getBatteryLevel();
                if (runId != batteryRunId) {
                    batteryRunId = runId;
                    batteryAtStart = level;
                }
                listener.onBatteryUsage(level >= 0.0 && batteryAtStart >= 0.0 ? Math.max(0.0, batteryAtStart - level) : 0.0);
                return;
            }
            // The bike's name is always sent; its total distance is -1 unless the id belongs to a
            // real saved bike. Shoes below follow the same rule.
            case Bike: {
                int bikeId = Bike.getActiveBikeId();
                Bike bike = Bike.isRealBike(bikeId) ? Bike.getBikeById(bikeId) : null;
                listener.onNamedValue(Bike.getBikeName(bikeId), bike != null ? bike.getTotalDistance() : -1.0, unit, field);
                return;
            }
            case Shoes: {
                int shoesId = Shoes.getSelectedId();
                Shoes shoes = Shoes.isSavedId(shoesId) ? Shoes.findById(shoesId) : null;
                listener.onNamedValue(Shoes.getDisplayName(shoesId), shoes != null ? shoes.getTotalDistance() : -1.0, unit, field);
                return;
            }
            case CurrentIntervalName:
                named(listener, RunState.getIntervalLabel(), field);
                return;
            // The previous interval is the last item of the run's lap list; a null item or an
            // empty name gives the no-value form.
            case PreviousIntervalName: {
                IntervalList laps = IntervalList.load(runId);
                IntervalItem last = laps.getItem(laps.size() - 1);
                named(listener, last != null ? last.getName() : null, field);
                return;
            }
            case CurrentIntervalNumber:
                named(listener, AppUtils.formatInteger(RunState.getIntervalNumber()), field);
                return;
            case PreviousIntervalNumber: {
                Integer number = ActivityStore.getIntervalNumber(runId, PeriodType.Previous);
                named(listener, number != null ? AppUtils.formatInteger(number) : null, field);
                return;
            }
            case CurrentIntervalRepetition:
                named(listener, AppUtils.formatInteger(RunState.getRoundNumber()), field);
                return;
            // The ranking follows from the field. The delta is the reference time minus the
            // elapsed time: 600 s against 580 s elapsed sends 20. With no reference the field gets
            // the no-value form for that ranking.
            case FromBestTime:
            case FromMedianTime:
            case FromWorstTime: {
                Ranking rank = field == MetricField.FromBestTime ? Ranking.Best : field == MetricField.FromMedianTime ? Ranking.Median : Ranking.Worst;
                Double reference = RunModel.getReferenceTime(runId, rank);
                if (reference != null) {
                    listener.onSegmentEnd(reference - RunModel.getElapsedTime(), rank, field);
                } else {
                    listener.onRecord(rank, field);
                }
                return;
            }
            // For distance the order is reversed, current distance minus reference: 2100 m against
            // 2000 m sends 100.
            case FromBestDistance:
            case FromMedianDistance:
            case FromWorstDistance: {
                Ranking rank = field == MetricField.FromBestDistance ? Ranking.Best : field == MetricField.FromMedianDistance ? Ranking.Median : Ranking.Worst;
                Double reference = RunModel.getReferenceDistance(runId, rank);
                if (reference != null) {
                    listener.onSegment(RunModel.getDistance() - reference, rank, unit, field);
                } else {
                    listener.onPoint(rank, unit, field);
                }
                return;
            }
            // The nearest reference on the route decides both the delta and its ranking; with
            // none, the no-value form is sent, labelled Best.
            case FromAnyBMWTime: {
                RouteStore.NearestDeltaUp nearest = RouteStore.getNearestDeltaUp(RunModel.getElapsedTime(), routeId);
                if (nearest.getLevel() != Ranking.None) {
                    listener.onSegmentEnd(nearest.getDelta(), nearest.getLevel(), field);
                } else {
                    listener.onRecord(Ranking.Best, field);
                }
                return;
            }
            case FromAnyBMWDistance: {
                RouteStore.NearestDelta nearest = RouteStore.getNearestDelta(RunModel.getDistance(), routeId);
                if (nearest.getLevel() != Ranking.None) {
                    listener.onSegment(nearest.getDelta(), nearest.getLevel(), unit, field);
                } else {
                    listener.onPoint(Ranking.Best, unit, field);
                }
                return;
            }
            // Only the first competitor of the route is used. Both its time and its distance are
            // read, and the field picks which one to send, as a delta computed like the ranking
            // fields above.
            case FromCompetitorsTime:
            case FromCompetitorsDistance: {
                ArrayList<Integer> competitors = RouteStore.isRouteId(routeId) ? RouteStore.getCompetitorRunIds(routeId) : null;
                int competitor = competitors != null ? competitors.get(0) : -1;
                Double time = competitor >= 0 ? RunModel.getRunMetricValue(runId, competitor) : null;
                Double meters = competitor >= 0 ? RunModel.getMetricValue(runId, competitor) : null;
                if (field == MetricField.FromCompetitorsTime) {
                    if (time != null) {
                        listener.onRange(competitor, time - RunModel.getElapsedTime());
                    } else {
                        listener.onReset();
                    }
                } else if (meters != null) {
                    listener.onRangeUnits(competitor, RunModel.getDistance() - meters, unit);
                } else {
                    listener.onUnitsChanged(unit);
                }
                return;
            }
            // Fields not listed above go on to the odometer and part handling below.
            default:
                break;
        }
        // Odometer fields are told apart by name prefix; any other odometer name is sent with the
        // unit alone.
        String name = field.name();
        if (name.contains("Odometer")) {
            if (name.startsWith("ActivityTypeOdometer")) {
                listener.onTypedUpdate(activity != null ? activity.getType() : ActivityTypeInfo.getDefaultType(), unit, field);
            } else if (name.startsWith("ActivityOdometer")) {
                listener.onMetric(activity != null ? activity.getId() : -1, unit, field);
            } else if (name.startsWith("RouteOdometer")) {
                listener.onRouteMetric(routeId, unit, field);
            } else {
                listener.onMetric(unit, field);
            }
            return;
        }
        // Only the five split and interval parts get their own sums; every other field, including
        // ones AppUtils maps to another page type, is read from the whole run.
        StopwatchPageType part = AppUtils.pageTypeFor(field);
        switch (part) {
            case CurrentSplit:
            case PreviousSplit:
            case TrailingSplit:
            case CurrentInterval:
            case PreviousInterval:
                break;
            default:
                part = StopwatchPageType.None;
                break;
        }
        // containsKey rather than a null check, so a part that has no sums is cached as null and
        // not rebuilt for the next listener in the same pass.
        if (!parts.containsKey(part)) {
            parts.put(part, part == StopwatchPageType.None ? Sums.ofRun() : partSums(part, activity));
        }
        Sums sums = parts.get(part);
        // The part's enum name is taken as the field's name prefix: CurrentSplitDistance, with
        // prefix CurrentSplit, leaves the base Distance.
        String prefix = part == StopwatchPageType.None ? "" : part.name();
        // Speed and pace fields, including SpeedPace, which ends in Pace, go on with empty sums,
        // so they still get their label in the no-value form.
        if (sums == null && !name.endsWith("Speed") && !name.endsWith("Pace")) {
            // No such part yet, as a previous split before the first one ends; a speed shows zero.
            listener.onStart(field);
            return;
        }
        sendSum(listener, field, name.substring(prefix.length()), prefix, sums != null ? sums : new Sums(), unit, activity);
    }

    /**
     * A sum of the recording or of a part of it; base is the field's name without its part.
     */
    private static void sendSum(MetricListener listener, MetricField field, String base, String prefix, Sums sums, DistanceUnit unit,
                                UserActivity activity) {
        // A base name with no case here sends nothing.
        switch (base) {
            case "RunTime":
                time(listener, sums.runTime, field);
                break;
            case "StoppedTime":
                // The whole run's stopped time and a part's stopped time reach the listener
                // through different callbacks.
                if (prefix.isEmpty()) {
                    listener.onAccumulate(sums.stoppedTime, field);
                } else {
                    listener.onYield(sums.stoppedTime, field);
                }
                break;
            case "Distance":
                listener.onValue(sums.distance, unit, field);
                break;
            case "AverageSpeed":
            case "AveragePace":
            case "AverageSpeedPace":
                // The stem names the label fields: prefix CurrentSplit gives
                // CurrentSplitAverageSpeed and CurrentSplitAveragePace, and the whole run gives
                // AverageSpeed and AveragePace.
                speed(listener, sums.averageSpeed, unit, field, prefix + "Average", activity);
                break;
            case "FastestSpeed":
            case "FastestPace":
            case "FastestSpeedPace":
                speed(listener, sums.fastestSpeed, unit, field, prefix + "Fastest", activity);
                break;
            case "Ascent":
            case "Descent": {
                // A missing ascent or descent, as in empty sums, gives the no-value form.
                Double meters = base.equals("Ascent") ? sums.ascent : sums.descent;
                if (meters != null) {
                    listener.onDistanceUnits(meters, unit, field);
                } else {
                    listener.onStart(field);
                }
                break;
            }
            // Missing calories go to a separate no-value callback, not onStart.
            case "Calories":
                if (sums.calories != null) {
                    listener.onTick(sums.calories, field);
                } else {
                    listener.onSplit(field);
                }
                break;
            case "AverageHeartRate":
                listener.onHeartRate(sums.averageHeartRate, field);
                break;
            case "MaximumHeartRate":
                listener.onHeartRate(sums.maximumHeartRate, field);
                break;
            case "AverageCycleCadence":
                listener.onLevel(sums.averageCycleCadence, field);
                break;
            case "MaximumCycleCadence":
                listener.onLevel(sums.maximumCycleCadence, field);
                break;
            case "Steps":
                listener.onBlock(sums.steps, field);
                break;
            case "AverageStepCadence":
                listener.onLapEnd(sums.averageStepCadence, field);
                break;
            case "MaximumStepCadence":
                listener.onLapEnd(sums.maximumStepCadence, field);
                break;
            case "AveragePower":
                listener.onOffset(sums.averagePower, field);
                break;
            case "MaximumPower":
                listener.onOffset(sums.maximumPower, field);
                break;
            case "AdjustedPower":
                listener.onOffset(sums.adjustedPower, field);
                break;
            case "AveragePowerBalance":
                listener.onBalance(sums.powerBalance, field);
                break;
            case "PowerOutput":
                listener.onEnergy(sums.powerOutput, field);
                break;
            case "PowerIntensity":
                listener.onTotal(sums.powerIntensity, field);
                break;
            case "PowerVariability":
                listener.onDistance(sums.powerVariability, field);
                break;
            case "PowerScore":
                listener.onIntegerValue(sums.powerScore, field);
                break;
            default:
                break;
        }
    }

    /**
     * A null time gives the no-value form. CurrentIntervalTotalTime is sent like the run's total
     * time; every other field is sent as elapsed time.
     */
    private static void time(MetricListener listener, Double seconds, MetricField field) {
        if (seconds == null) {
            listener.onStart(field);
        } else if (field == MetricField.CurrentIntervalTotalTime) {
            listener.onAccumulate(seconds, field);
        } else {
            listener.onElapsed(seconds, field);
        }
    }

    /**
     * A null or empty name gives the no-value form.
     */
    private static void named(MetricListener listener, String name, MetricField field) {
        if (name != null && !name.isEmpty()) {
            listener.onNamed(name, field);
        } else {
            listener.onStart(field);
        }
    }

    /**
     * Used for the remaining-time fields, so a remaining time of 0 is still a value; only null
     * gives the no-value form.
     */
    private static void left(MetricListener listener, Double seconds, MetricField field) {
        if (seconds != null) {
            listener.onMin(seconds, field);
        } else {
            listener.onStart(field);
        }
    }

    /**
     * The distance counterpart of left: only null gives the no-value form.
     */
    private static void remaining(MetricListener listener, Double meters, DistanceUnit unit, MetricField field) {
        if (meters != null) {
            listener.onMax(meters, unit, field);
        } else {
            listener.onStart(field);
        }
    }

    /**
     * A speed or pace field: the speed of a Speed field, the pace of a Pace field, and for a
     * SpeedPace field the speed of a speed-based activity and the pace of any other. stem names
     * the label fields, such as CurrentSplitAverage for CurrentSplitAverageSpeed and ...Pace.
     */
    private static void speed(MetricListener listener, Double speed, DistanceUnit unit, MetricField field, String stem, UserActivity activity) {
        // Example: CurrentSplitAverageSpeedPace during an activity that is not speed-based shows
        // pace, and with no activity it shows speed.
        String name = field.name();
        boolean asSpeed = name.endsWith("SpeedPace") ? activity == null || activity.isSpeedBased() : name.endsWith("Speed");
        // Both label constants are looked up by name, so MetricField must have a Speed and a Pace
        // field for every stem, or valueOf throws IllegalArgumentException.
        MetricField speedLabel = MetricField.valueOf(stem + "Speed");
        MetricField paceLabel = MetricField.valueOf(stem + "Pace");
        // A missing, zero or negative speed sends only the label and unit, since a pace cannot be
        // derived from it.
        if (speed == null || speed <= 0.0) {
            if (asSpeed) {
                listener.onSummaryEnd(unit, speedLabel, field);
            } else {
                listener.onSummary(unit, paceLabel, field);
            }
        } else if (asSpeed) {
            listener.onTotals(speed, unit, speedLabel, field);
        } else {
            listener.onAverage(speed, unit, paceLabel, field);
        }
    }

    /**
     * Maps a missing reading to -1, the no-value marker of the integer fields.
     */
    private static int orInvalid(Integer value) {
        return value != null ? value : -1;
    }

    /**
     * Metres left in the split under way; null without splits.
     */
    private static Double splitLeft(UserActivity activity) {
        // Distance to the next multiple of the split length: a 1000 m split at 2350 m leaves 650
        // m. Exactly on a boundary, as at 2000 m, a whole 1000 m is left.
        double length = activity != null ? activity.getSplitDistance() : 0.0;
        if (length <= 0.0) {
            return null;
        }
        double distance = RunModel.getDistance();
        return (Math.floor(distance / length) + 1.0) * length - distance;
    }

    /**
     * The sums of a part of the recording or the reviewed run: the split under way, the last
     * whole split, the last split distance up to now, the interval under way since the last lap,
     * or the last lap. Null when there is no such part.
     */
    private static Sums partSums(StopwatchPageType part, UserActivity activity) {
        // Parts exist only for a valid run that is being recorded or reviewed; otherwise every
        // part field gets the no-value form.
        int runId = RunModel.getRunId();
        if (!ActivityStore.isValidRunId(runId) || !(RunModel.isActive() || RunModel.isViewingRun())) {
            return null;
        }
        double now = RunModel.getTotalTime();
        double distance = RunModel.getDistance();
        // The previous interval is the last saved lap. The current one is a window from that lap's
        // time offset and total distance up to now, or from 0 when there are no laps, numbered as
        // the next lap.
        if (part == StopwatchPageType.CurrentInterval || part == StopwatchPageType.PreviousInterval) {
            IntervalList laps = IntervalList.load(runId);
            IntervalItem last = laps.getItem(laps.size() - 1);
            if (part == StopwatchPageType.PreviousInterval) {
                return last != null ? Sums.of(last) : null;
            }
            return Sums.of(IntervalItem.forWindow(runId, laps.size(), last != null ? last.getTimeOffset() : 0.0, now,
                    last != null ? last.getTotalDistance() : 0.0));
        }
        double length = activity != null ? activity.getSplitDistance() : 0.0;
        DistanceSeries series = ActivityStore.getDistanceSeries(runId);
        if (length <= 0.0 || series == null) {
            return null;
        }
        // Example with a 1000 m split at 2350 m: completed splits reach 2000 m. The current split
        // runs from 2000 m to now, the previous split from 1000 m to the time at 2000 m, and the
        // trailing split from 1350 m to now.
        double done = Math.floor(distance / length) * length;
        double from = part == StopwatchPageType.CurrentSplit ? done
                : part == StopwatchPageType.PreviousSplit ? done - length : Math.max(0.0, distance - length);
        // Before the first split ends, the previous split would start at -1000 m, so there is no
        // such part; the trailing split is clamped at 0 instead.
        if (from < 0.0) {
            return null;
        }
        double to = part == StopwatchPageType.PreviousSplit ? series.timeAtDistance(done) : now;
        // The start of the run is time 0, so no series lookup is needed for a window that starts
        // at 0 m.
        double start = from > 0.0 ? series.timeAtDistance(from) : 0.0;
        // The window is numbered by whole split lengths before its start: 1000 m and 1350 m both
        // give 1.
        return Sums.of(IntervalItem.forWindow(runId, (int) (from / length), start, to, from));
    }

    /**
     * The activity's running time when every step of it is timed; null otherwise.
     */
    private static Double targetTime(UserActivity activity) {
        // Each interval's run time is multiplied by its phase's repeat count, taken as at least 1.
        // Warm-up 300 s once and workout intervals of 60 s and 90 s repeated 4 times total 900 s.
        // A single interval measured by anything else, or a total of 0, gives null.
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

    /**
     * What a cell sums over the recording or over one of its parts; -1 or null where there is none.
     */
    private static final class Sums {
        /**
         * The integer fields hold -1 for no data. powerScore and the three double power fields
         * hold 0 instead.
         */
        double runTime;
        double stoppedTime;
        double distance;
        Double averageSpeed;
        Double fastestSpeed;
        Double ascent;
        Double descent;
        Double calories;
        int averageHeartRate = -1;
        int maximumHeartRate = -1;
        int averageCycleCadence = -1;
        int maximumCycleCadence = -1;
        int steps = -1;
        int averageStepCadence = -1;
        int maximumStepCadence = -1;
        int averagePower = -1;
        int maximumPower = -1;
        int adjustedPower = -1;
        int powerBalance = -1;
        int powerScore;
        double powerOutput;
        double powerIntensity;
        double powerVariability;

        /**
         * Reads the whole recording from RunModel. Average step cadence is derived: 3000 steps
         * over 1200 s gives 150 a minute. Power variability is adjusted over average power, 220
         * over 200 giving 1.1, and 0 unless both are positive.
         */
        static Sums ofRun() {
            Sums sums = new Sums();
            sums.runTime = RunModel.getElapsedTime();
            sums.stoppedTime = RunModel.getStoppedTime();
            sums.distance = RunModel.getDistance();
            sums.averageSpeed = RunModel.getAverageSpeed();
            sums.fastestSpeed = RunModel.getPeakSpeed();
            sums.ascent = RunModel.getAscentValue();
            sums.descent = RunModel.getDescentValue();
            sums.calories = RunModel.getPowerEstimate();
            sums.averageHeartRate = orInvalid(RunModel.getAvgHeartRate());
            sums.maximumHeartRate = orInvalid(RunModel.getMaxHeartRate());
            sums.averageCycleCadence = orInvalid(RunModel.getAvgCrankRPM());
            sums.maximumCycleCadence = orInvalid(RunModel.getMaxCrankRPM());
            sums.steps = orInvalid(RunModel.getStepCount());
            sums.averageStepCadence = sums.steps >= 0 && sums.runTime > 0.0 ? (int) Math.round(sums.steps * 60.0 / sums.runTime) : -1;
            sums.maximumStepCadence = orInvalid(RunModel.getMaxStepsPerMinute());
            sums.averagePower = orInvalid(RunModel.getAvgPower());
            sums.maximumPower = orInvalid(RunModel.getMaxPower());
            sums.adjustedPower = orInvalid(RunModel.getAdjustedPower());
            sums.powerBalance = orInvalid(RunModel.getAvgPowerBalance());
            Integer score = RunModel.getPowerScore();
            sums.powerScore = score != null ? score : 0;
            Double output = RunModel.getPowerOutput();
            sums.powerOutput = output != null ? output : 0.0;
            Double intensity = RunModel.getPowerIntensity();
            sums.powerIntensity = intensity != null ? intensity : 0.0;
            sums.powerVariability = sums.averagePower > 0 && sums.adjustedPower > 0 ? sums.adjustedPower / (double) sums.averagePower : 0.0;
            return sums;
        }

        /**
         * Copies a lap or window as it reports itself; only heart rates of 0 or less are turned
         * into -1 here.
         */
        static Sums of(IntervalItem item) {
            Sums sums = new Sums();
            sums.runTime = item.getRunTime();
            sums.stoppedTime = item.getStoppedTime();
            sums.distance = item.getDistance();
            sums.averageSpeed = item.getAverageSpeed();
            sums.fastestSpeed = item.getFastestSpeed();
            sums.ascent = item.getAscent();
            sums.descent = item.getDescent();
            sums.calories = item.getCalories();
            sums.averageHeartRate = item.getAvgHeartRate() > 0 ? item.getAvgHeartRate() : -1;
            sums.maximumHeartRate = item.getMaxHeartRate() > 0 ? item.getMaxHeartRate() : -1;
            sums.averageCycleCadence = item.getAvgCadence();
            sums.maximumCycleCadence = item.getMaxCadence();
            sums.steps = item.getSteps();
            sums.averageStepCadence = item.getAvgStepCadence();
            sums.maximumStepCadence = item.getMaxStepCadence();
            sums.averagePower = item.getAvgPower();
            sums.maximumPower = item.getMaxPower();
            sums.adjustedPower = item.getAdjustedPower();
            sums.powerBalance = item.getPowerBalance();
            sums.powerScore = item.getPowerScore();
            sums.powerOutput = item.getPowerOutput();
            sums.powerIntensity = item.getPowerIntensity();
            sums.powerVariability = item.getPowerVariability();
            return sums;
        }
    }
}
