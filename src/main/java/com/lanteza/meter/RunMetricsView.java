/*
 * Scrolling pane that shows live run and workout figures as a vertical stack of styled text rows.
 * Metric callbacks from StatsRefresher and notifications from EventHub store formatted strings in
 * fields and call requestRefresh. That method either redraws at once or sets a flag that a
 * repeating timer later consumes. refreshValues reads the current activity and run state, derives
 * layout flags and seeds values, then updateRows hides every row and reveals those of either the
 * interval layout or the summary layout. PaneController start and stop calls record a mode that
 * acts only while attached; onAttachedToWindow builds the rows and replays that mode, and
 * onDetachedFromWindow releases it all.
 */
package com.lanteza.meter;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class RunMetricsView extends ScrollView implements PaneController {
    /**
     * Vertical LinearLayout inside the scroll view that holds every row. It is created in
     * onAttachedToWindow only when the host context is still available, and cleared on detach.
     */
    private LinearLayout container;
    /**
     * There are four style groups (small, large, value, unit), each with a font, a color and a top
     * margin. They are set on attach from the black-background setting; rowSpacing is the small
     * rows' top margin.
     */
    private FontStyle smallTextSize;
    private int smallTextColor;
    private int rowSpacing;
    private FontStyle largeTextSize;
    private int largeTextColor;
    private int largeTopMargin;
    private FontStyle valueTextSize;
    private int valueTextColor;
    private int valueTopMargin;
    private FontStyle unitTextSize;
    private int unitTextColor;
    private int unitTopMargin;
    /**
     * Set when the timer starts and after each timed refresh; cleared when the timer stops and on
     * detach.
     */
    private Timestamp clock;
    /**
     * The timer exists only between startTimer and stopTimer or detach. needsRefresh marks a
     * deferred refresh that the next tick performs.
     */
    private RepeatingTimer refreshTimer;
    private boolean needsRefresh;
    /**
     * Derived in refreshValues from the activity and run state, and read by updateRows to choose
     * the rows to show.
     */
    private MeasureKind metricType;
    private String workoutName;
    private boolean isOtherActivity;
    private boolean isDistanceOnly;
    private boolean isRunTimeOnly;
    private boolean hasIntervals;
    /**
     * Display strings. Labels are localized in initLabels or set by refreshValues and the
     * listener; values are formatted by the listener and by refreshValues. All are blanked on
     * attach and nulled on detach.
     */
    private String activityStatus;
    private String planIntervalLabel;
    private String workoutLabel;
    private String activityButtonLabel;
    private String intervalElapsedLabel;
    private String currentIntervalTotal;
    private String intervalRemainingLabel;
    private String currentIntervalRemaining;
    private String totalIntervalsElapsedLabel;
    private String distanceSumText;
    private String activityDistance;
    private String activityTotalTime;
    private String totalIntervalsRemainingLabel;
    private String remainingSumText;
    private String activityRemainingDistance;
    private String activityRemainingTime;
    private String timeLabel;
    private String elapsedTime;
    private String distanceLabel;
    private String distanceValue;
    private String paceLabel;
    private String paceValueText;
    private String averagePaceLabel;
    private String averagePaceValue;
    /**
     * One field per row. Creation order in onAttachedToWindow, not this field order, sets their
     * vertical order. The first eighteen rows created form the interval layout; the other thirteen
     * form the summary layout.
     */
    private ThemedTextView planPrimaryValue;
    private ThemedTextView intervalElapsedHeader;
    private ThemedTextView intervalRemainingHeader;
    private ThemedTextView distanceHeader;
    private ThemedTextView timeHeader;
    private ThemedTextView totalIntervalsElapsedHeader;
    private ThemedTextView totalIntervalsRemainingHeader;
    private ThemedTextView paceHeader;
    private ThemedTextView averagePaceHeader;
    private ThemedTextView planSecondaryValue;
    private ThemedTextView intervalElapsedValue;
    private ThemedTextView intervalRemainingValue;
    private ThemedTextView distanceValue2;
    private ThemedTextView timeValue;
    private ThemedTextView planIntervalHeader;
    private ThemedTextView workoutHeader;
    private ThemedTextView activityButtonHeader;
    private ThemedTextView elapsedHeader;
    private ThemedTextView distanceHeaderAlt;
    private ThemedTextView paceHeaderAlt;
    private ThemedTextView averagePaceHeaderAlt;
    private ThemedTextView planIntervalValue;
    private ThemedTextView activityButtonValue;
    private ThemedTextView elapsedValue;
    private ThemedTextView distanceValueAlt;
    private ThemedTextView paceValueAlt;
    private ThemedTextView averagePaceValueAlt;
    private ThemedTextView distanceSumValue;
    private ThemedTextView remainingSumValue;
    private ThemedTextView paceValue;
    private ThemedTextView averagePaceValue2;
    /**
     * Every row built by addRowView, in creation order, so updateRows can hide them all before it
     * reveals the ones it picks.
     */
    private ArrayList rowViews;
    /**
     * isAttached gates the PaneController methods. isInitialized lets startOnlyOnce run only once
     * per attachment.
     */
    private boolean isAttached;
    private boolean isInitialized;
    /**
     * Last mode requested through PaneController, which onAttachedToWindow replays. It stays null
     * until the first request, and an attach then starts nothing.
     */
    private RecordingMode updateMode;
    /**
     * Context held through a WeakReference. getHostContext yields null once it has been collected,
     * and addRowView then builds no row.
     */
    private WeakReference contextRef;
    /**
     * Created and subscribed to three EventHub events on each attach, and unsubscribed on detach.
     */
    private NotificationListener notificationListener;
    /**
     * Takes metric updates from StatsRefresher and formats them into the display strings. The time
     * and distance callbacks request a refresh. The speed and pace callbacks only store text,
     * which reaches the rows on the next refreshValues.
     */
    private final RunEventListener metricListener = new RunEventListener() {
        @Override
        void onMin(double totalTime, MetricField varId) {
            if (varId == MetricField.ActivityRemainingTime) {
                // Activity figures stay empty while the value is not positive and nothing has been
                // shown yet; once text exists, even 0 is formatted. Example: 0 with "" stays "",
                // but 0 after "5:00" becomes the formatted zero. NaN also fails the > 0 test.
                if (!(totalTime > 0.0d) && !AppUtils.hasText(RunMetricsView.this.activityRemainingTime)) {
                    RunMetricsView.this.activityRemainingTime = "";
                } else {
                    RunMetricsView.this.activityRemainingTime = TimeFormat.format(totalTime, false);
                }
                RunMetricsView.this.requestRefresh();
                return;
            }
            if (varId == MetricField.CurrentIntervalRemainingTime) {
                // The interval fields are shared by time and distance intervals. Time callbacks
                // write them only when a time goal exists, and distance callbacks only when a
                // distance goal exists.
                if (RunState.timeGoalOrNull() != null) {
                    RunMetricsView.this.currentIntervalRemaining = TimeFormat.format(totalTime, false);
                }
                RunMetricsView.this.requestRefresh();
            }
        }

        @Override
        public void onValue(double distance, DistanceUnit unit, MetricField varId) {
            if (varId == MetricField.ActivityDistance) {
                if (!(distance > 0.0d) && !AppUtils.hasText(RunMetricsView.this.activityDistance)) {
                    RunMetricsView.this.activityDistance = "";
                } else {
                    RunMetricsView.this.activityDistance = AppUtils.formatDistance(unit, distance, false, true, false);
                }
                RunMetricsView.this.requestRefresh();
                return;
            }
            if (varId == MetricField.CurrentIntervalDistance) {
                // This is the same field the time-based total uses. It is written, and a refresh
                // requested, only under a distance goal.
                if (RunState.distanceGoalOrNull() != null) {
                    RunMetricsView.this.currentIntervalTotal = AppUtils.formatDistance(unit, distance, false, true, false);
                    RunMetricsView.this.requestRefresh();
                    return;
                }
                return;
            }
            // Unlike the activity and interval fields, the plain distance is written with no
            // condition.
            if (varId == MetricField.Distance) {
                RunMetricsView.this.distanceValue = AppUtils.formatDistance(unit, distance, false, true, false);
                RunMetricsView.this.requestRefresh();
            }
        }

        @Override
        void onMax(double totalDistance, DistanceUnit unit, MetricField varId) {
            if (varId == MetricField.ActivityRemainingDistance) {
                if (!(totalDistance > 0.0d) && !AppUtils.hasText(RunMetricsView.this.activityRemainingDistance)) {
                    RunMetricsView.this.activityRemainingDistance = "";
                } else {
                    RunMetricsView.this.activityRemainingDistance = AppUtils.formatDistance(unit, totalDistance, false, true, false);
                }
                RunMetricsView.this.requestRefresh();
                return;
            }
            if (varId == MetricField.CurrentIntervalRemainingDistance) {
                if (RunState.distanceGoalOrNull() != null) {
                    RunMetricsView.this.currentIntervalRemaining = AppUtils.formatDistance(unit, totalDistance, false, true, false);
                    RunMetricsView.this.requestRefresh();
                }
            }
        }

        @Override
        public void onAccumulate(double totalTime, MetricField varId) {
            if (varId == MetricField.ActivityTotalTime) {
                if (!(totalTime > 0.0d) && !AppUtils.hasText(RunMetricsView.this.activityTotalTime)) {
                    RunMetricsView.this.activityTotalTime = "";
                } else {
                    RunMetricsView.this.activityTotalTime = TimeFormat.format(totalTime, false);
                }
                RunMetricsView.this.requestRefresh();
                return;
            }
            if (varId == MetricField.CurrentIntervalTotalTime) {
                if (RunState.timeGoalOrNull() != null) {
                    RunMetricsView.this.currentIntervalTotal = TimeFormat.format(totalTime, false);
                    RunMetricsView.this.requestRefresh();
                }
            }
        }

        @Override
        void onTotals(double totalValue, DistanceUnit unit, MetricField labelKind, MetricField kind) {
            // Negative totals are clamped to zero before formatting, so -1.5 shows as a speed of
            // 0.
            if (totalValue < 0.0d) {
                totalValue = 0.0d;
            }
            // labelKind picks which label and value pair to fill; any other labelKind leaves both
            // pairs unchanged.
            if (labelKind == MetricField.Speed) {
                RunMetricsView.this.paceLabel = AppUtils.localizedString("speedRunViewLabel");
                RunMetricsView.this.paceValueText = AppUtils.formatSpeed(unit, totalValue, true);
            } else if (labelKind == MetricField.AverageSpeed) {
                RunMetricsView.this.averagePaceLabel = AppUtils.localizedString("averageSpeedRunViewLabel");
                RunMetricsView.this.averagePaceValue = AppUtils.formatSpeed(unit, totalValue, true);
            }
        }

        @Override
        void onBounds(double startTime, double endTime) {
            // startTime becomes the elapsed-time text, shown in the summary layout and in the
            // single-distance-interval time row.
            RunMetricsView.this.elapsedTime = TimeFormat.format(startTime, false);
            RunMetricsView.this.requestRefresh();
        }

        @Override
        boolean isReady(MetricField varId) {
            // Returns false while the stopwatch is updating or an overlay blocks the screen.
            // Otherwise it returns true only for the twelve fields listed below.
            if (StopwatchView.updating) {
                return false;
            }
            if (AppUtils.blockingOverlay != null) {
                return false;
            }
            switch (varId) {
                case ActivityTotalTime:
                case ActivityDistance:
                case ActivityRemainingTime:
                case ActivityRemainingDistance:
                case CurrentIntervalTotalTime:
                case CurrentIntervalDistance:
                case CurrentIntervalRemainingTime:
                case CurrentIntervalRemainingDistance:
                case Distance:
                case RunTime:
                case SpeedPace:
                case AverageSpeedPace:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        boolean isActive() {
            // Checks the same two conditions as isReady, without the per-field filter.
            if (StopwatchView.updating) {
                return false;
            }
            return AppUtils.blockingOverlay == null;
        }

        @Override
        void onAverage(double totalValue, DistanceUnit unit, MetricField labelKind, MetricField kind) {
            if (totalValue < 0.0d) {
                totalValue = 0.0d;
            }
            // Pace comes from the clamped speed through speedToPace before formatting. This
            // callback writes the same pair of fields as onTotals, so the last callback to arrive
            // decides whether speed or pace is shown.
            if (labelKind == MetricField.Pace) {
                RunMetricsView.this.paceLabel = AppUtils.localizedString("paceRunViewLabel");
                RunMetricsView.this.paceValueText = AppUtils.formatPace(unit, AppUtils.speedToPace(totalValue), true);
            } else if (labelKind == MetricField.AveragePace) {
                RunMetricsView.this.averagePaceLabel = AppUtils.localizedString("averagePaceRunViewLabel");
                RunMetricsView.this.averagePaceValue = AppUtils.formatPace(unit, AppUtils.speedToPace(totalValue), true);
            }
        }

        @Override
        void onSummaryEnd(DistanceUnit unit, MetricField labelKind, MetricField kind) {
            // Zero-value case for speed: sets the speed label and a formatted 0 for Speed or
            // AverageSpeed.
            if (labelKind == MetricField.Speed) {
                RunMetricsView.this.paceLabel = AppUtils.localizedString("speedRunViewLabel");
                RunMetricsView.this.paceValueText = AppUtils.formatSpeed(unit, 0.0d, true);
            } else if (labelKind == MetricField.AverageSpeed) {
                RunMetricsView.this.averagePaceLabel = AppUtils.localizedString("averageSpeedRunViewLabel");
                RunMetricsView.this.averagePaceValue = AppUtils.formatSpeed(unit, 0.0d, true);
            }
        }

        @Override
        void onSummary(DistanceUnit unit, MetricField labelKind, MetricField kind) {
            // Zero-value case for pace: formatPace gets 0 directly, without speedToPace.
            if (labelKind == MetricField.Pace) {
                RunMetricsView.this.paceLabel = AppUtils.localizedString("paceRunViewLabel");
                RunMetricsView.this.paceValueText = AppUtils.formatPace(unit, 0.0d, true);
            } else if (labelKind == MetricField.AveragePace) {
                RunMetricsView.this.averagePaceLabel = AppUtils.localizedString("averagePaceRunViewLabel");
                RunMetricsView.this.averagePaceValue = AppUtils.formatPace(unit, 0.0d, true);
            }
        }
    };

    /**
     * Only the context is stored here. Styles, the container and the rows are built on attach.
     */
    RunMetricsView(Context context) {
        super(context);
        setContext(context);
    }

    /**
     * The four row builders differ only in style group and top margin. Each row fills the width
     * and wraps its height.
     */
    private ThemedTextView createSmallRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, this.rowSpacing, 0, 0);
        return addRowView(this.smallTextSize, this.smallTextColor, params);
    }

    private ThemedTextView createLargeRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, this.largeTopMargin, 0, 0);
        return addRowView(this.largeTextSize, this.largeTextColor, params);
    }

    private ThemedTextView createValueRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, this.valueTopMargin, 0, 0);
        return addRowView(this.valueTextSize, this.valueTextColor, params);
    }

    private ThemedTextView createUnitRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, this.unitTopMargin, 0, 0);
        return addRowView(this.unitTextSize, this.unitTextColor, params);
    }

    /**
     * Precondition: container and rowViews were created by onAttachedToWindow. The row is added to
     * both; when the context is gone, the method returns null and adds nothing.
     */
    private ThemedTextView addRowView(FontStyle style, int color, LinearLayout.LayoutParams params) {
        Context context = getHostContext();
        if (context == null) {
            return null;
        }
        ThemedTextView label = new ThemedTextView(context);
        label.setStyle(style);
        label.setTextColor(color);
        this.container.addView(label, params);
        this.rowViews.add(label);
        return label;
    }

    /**
     * On the terminate notification, stops metric updates and the timer. EventHub subscriptions
     * and rows stay until detach.
     */
    private void onAppTerminating() {
        unregisterListener();
        stopTimer();
    }

    /**
     * Returns null when no context was set or it has been collected.
     */
    private Context getHostContext() {
        Reference reference = this.contextRef;
        if (reference != null) {
            return (Context) reference.get();
        }
        return null;
    }

    private void setContext(Context context) {
        this.contextRef = new WeakReference(context);
    }

    /**
     * Loads the localized labels and blanks the values. timeLabel, the speed and pace labels and
     * all values are filled later by refreshValues and the listener.
     */
    private void initLabels() {
        this.planIntervalLabel = AppUtils.localizedString("PlanPaneInterval");
        this.workoutName = "";
        this.workoutLabel = AppUtils.localizedString("PlanPaneWorkout");
        this.activityButtonLabel = AppUtils.localizedString("ActivityButtonRunViewLabel");
        this.activityStatus = "";
        this.intervalElapsedLabel = AppUtils.localizedString("PlanPaneIntervalElapsed");
        this.currentIntervalTotal = "";
        this.intervalRemainingLabel = AppUtils.localizedString("PlanPaneIntervalRemaining");
        this.currentIntervalRemaining = "";
        this.totalIntervalsElapsedLabel = AppUtils.localizedString("PlanPaneTotalIntervalsElapsed");
        this.distanceSumText = "";
        this.activityDistance = "";
        this.activityTotalTime = "";
        this.totalIntervalsRemainingLabel = AppUtils.localizedString("PlanPaneTotalIntervalsRemaining");
        this.remainingSumText = "";
        this.activityRemainingDistance = "";
        this.activityRemainingTime = "";
        this.distanceLabel = AppUtils.localizedString("distanceRunViewLabel");
        this.distanceValue = "";
        this.timeLabel = "";
        this.elapsedTime = "";
        this.paceLabel = "";
        this.paceValueText = "";
        this.averagePaceLabel = "";
        this.averagePaceValue = "";
    }

    /**
     * Both notifications only ask for a refresh, so they follow the same immediate-or-deferred
     * rule.
     */
    private void onRunStateChanged() {
        requestRefresh();
    }

    private void onActivitySelected() {
        requestRefresh();
    }

    /**
     * The flag goes straight to StatsRefresher.register: startContinuous passes true, and the
     * one-shot modes pass false.
     */
    private void setListening(boolean enabled) {
        StatsRefresher.register(this.metricListener, enabled);
    }

    /**
     * The guard keeps a single timer across repeated starts. A new timer starts with no refresh
     * pending, so a request deferred before it is dropped; each start method therefore calls
     * requestRefresh after this.
     */
    private void startTimer() {
        if (this.refreshTimer == null) {
            this.needsRefresh = false;
            this.clock = Timestamp.now();
            this.refreshTimer = new RepeatingTimer(0.5d, new RepeatingTimer.TimerCallback() {
                @Override
                void onTick(RepeatingTimer timer) {
                    RunMetricsView.this.onRefreshTimer();
                }
            });
        }
    }

    /**
     * Works with or without a running timer; the clock is cleared in both cases.
     */
    private void stopTimer() {
        RepeatingTimer timer = this.refreshTimer;
        if (timer != null) {
            timer.cancel();
            this.refreshTimer = null;
        }
        this.clock = null;
    }

    private void unregisterListener() {
        StatsRefresher.unregister(this.metricListener);
    }

    /**
     * Each tick does nothing unless requestRefresh deferred a refresh. Many deferred requests
     * between two ticks collapse into one redraw.
     */
    private void onRefreshTimer() {
        if (this.needsRefresh) {
            refreshValues();
            this.clock = Timestamp.now();
            this.needsRefresh = false;
        }
    }

    /**
     * Example: an interaction 2 s ago gives 2 < 5 and an immediate redraw; one 12 s ago only sets
     * needsRefresh.
     */
    private void requestRefresh() {
        // Refresh at once within five seconds of the reference date, otherwise leave it to the timer.
        if (-AppUtils.lastInteractionDate.timeIntervalSinceNow() < 5.0d) {
            refreshValues();
        } else {
            this.needsRefresh = true;
        }
    }

    /**
     * Reads the current activity, derives layout flags, seeds values in the Ready state, builds
     * the combined totals text and redraws the rows. With no current activity it returns and the
     * rows stay as they were.
     */
    private void refreshValues() {
        UserActivity activity = RunModel.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Counts intervals across the plan, workout and other groups. firstInterval ends as the
        // first interval of the last non-empty group in that order. Example: one RunTime plan
        // interval with the other groups empty gives 1 and isRunTimeOnly true; adding one workout
        // interval makes 2, and both single-measure flags are false.
        int totalSegments = 0;
        Interval firstInterval = null;
        boolean planIntervals = activity.getPlanIntervalCount() > 0 && !activity.getPlanIntervals().isEmpty();
        if (planIntervals) {
            totalSegments = 0 + activity.getPlanIntervals().size();
            firstInterval = activity.getPlanIntervals().get(0);
        }
        if (activity.getWorkoutIntervalCount() > 0) {
            boolean workoutIntervals = activity.getWorkoutIntervals().isEmpty();
            if (!workoutIntervals) {
                totalSegments += activity.getWorkoutIntervals().size();
                firstInterval = activity.getWorkoutIntervals().get(0);
            }
        }
        if (activity.getOtherIntervalCount() > 0) {
            boolean otherIntervals = activity.getOtherIntervals().isEmpty();
            if (!otherIntervals) {
                totalSegments += activity.getOtherIntervals().size();
                firstInterval = activity.getOtherIntervals().get(0);
            }
        }
        // When totalSegments is 1, firstInterval is non-null, because a group adds to the count
        // only in the same step that sets it.
        this.isRunTimeOnly = totalSegments == 1 && firstInterval.getMeasureKind() == MeasureKind.RunTime;
        this.isDistanceOnly = totalSegments == 1 && firstInterval.getMeasureKind() == MeasureKind.Distance;
        this.hasIntervals = activity.isWorkout();
        this.isOtherActivity = activity.getType() == ActivityKind.Other;
        this.metricType = RunState.getIntervalMeasure();
        this.workoutName = RunState.getIntervalLabel();
        // In the Ready state, the interval and activity fields are seeded from goals and totals,
        // with elapsed 0 and remaining equal to the goal. Example: a time goal of 600 gives total
        // format(0) and remaining format(600).
        if (RunModel.getState() == RecordingState.Ready) {
            MeasureKind metricType = this.metricType;
            if (metricType == MeasureKind.RunTime || metricType == MeasureKind.Distance) {
                if (metricType == MeasureKind.RunTime) {
                    Double timeGoal = RunState.timeGoalOrNull();
                    if (timeGoal != null) {
                        this.currentIntervalTotal = TimeFormat.format(0.0d, false);
                        this.currentIntervalRemaining = TimeFormat.format(timeGoal.doubleValue(), false);
                    }
                } else {
                    Double distanceGoal = RunState.distanceGoalOrNull();
                    if (distanceGoal != null) {
                        this.currentIntervalTotal = AppUtils.formatDistance(activity.getDistanceUnit(), 0.0d, false, true, false);
                        this.currentIntervalRemaining = AppUtils.formatDistance(activity.getDistanceUnit(), distanceGoal.doubleValue(), false, true, false);
                    }
                }
                // Missing totals count as zero, which blanks both activity pairs. A positive total
                // shows 0 done and the full amount remaining.
                UserActivity.ActivityTotals totals = activity.getTotals();
                double timeTotal = totals != null ? totals.getTime() : 0.0d;
                double distanceTotal = totals != null ? totals.getDistance() : 0.0d;
                if (timeTotal > 0.0d) {
                    this.activityTotalTime = TimeFormat.format(0.0d, false);
                    this.activityRemainingTime = TimeFormat.format(timeTotal, false);
                } else {
                    this.activityTotalTime = "";
                    this.activityRemainingTime = "";
                }
                if (distanceTotal > 0.0d) {
                    this.activityDistance = AppUtils.formatDistance(activity.getDistanceUnit(), 0.0d, false, true, false);
                    this.activityRemainingDistance = AppUtils.formatDistance(activity.getDistanceUnit(), distanceTotal, false, true, false);
                } else {
                    this.activityDistance = "";
                    this.activityRemainingDistance = "";
                }
            }
        }
        // The combined texts join distance and time with " + ". In the interval layout they show
        // only when both have text.
        this.activityStatus = activity.getName();
        this.distanceSumText = AppUtils.joinWith(this.activityDistance, " + ", this.activityTotalTime);
        this.remainingSumText = AppUtils.joinWith(this.activityRemainingDistance, " + ", this.activityRemainingTime);
        this.timeLabel = activity.formatLabel("%sTimeUpper");
        updateRows();
    }

    /**
     * 0 is the value of View.VISIBLE; the row is marked with it along with the new text.
     */
    private void setRowText(ThemedTextView label, String text) {
        label.setText(text);
        label.setPendingVisibility(0);
    }

    /**
     * Two phases. Every row is first marked 8 (View.GONE), the rows chosen below are marked 0, and
     * restoreVisibility is called on each row only after all marks are set. Rows are thus chosen
     * afresh on every call.
     */
    private void updateRows() {
        if (this.rowViews != null) {
            for (ThemedTextView row : (ArrayList<ThemedTextView>) this.rowViews) {
                row.setPendingVisibility(8);
            }
        }
        // The summary layout is used in review, or when the interval is measured by neither time
        // nor distance; otherwise the interval layout is used.
        boolean runOrDistance = this.metricType == MeasureKind.RunTime || this.metricType == MeasureKind.Distance;
        if (RunModel.getState() == RecordingState.Review || !runOrDistance) {
            // A Location interval shows the plan interval label and name. Other measures show the
            // workout or activity header above the activity name.
            if (this.metricType == MeasureKind.Location) {
                setRowText(this.planIntervalHeader, this.planIntervalLabel);
                setRowText(this.planIntervalValue, this.workoutName);
            } else {
                if (this.hasIntervals) {
                    setRowText(this.workoutHeader, this.workoutLabel);
                } else {
                    setRowText(this.activityButtonHeader, this.activityButtonLabel);
                }
                setRowText(this.activityButtonValue, this.activityStatus);
            }
            setRowText(this.elapsedHeader, this.timeLabel);
            setRowText(this.elapsedValue, this.elapsedTime);
            // Distance and pace rows stay hidden for activities of type Other.
            if (!this.isOtherActivity) {
                setRowText(this.distanceHeaderAlt, this.distanceLabel);
                setRowText(this.distanceValueAlt, this.distanceValue);
            }
            if (!this.isOtherActivity) {
                setRowText(this.paceHeaderAlt, this.paceLabel);
                setRowText(this.paceValueAlt, this.paceValueText);
                setRowText(this.averagePaceHeaderAlt, this.averagePaceLabel);
                setRowText(this.averagePaceValueAlt, this.averagePaceValue);
            }
        } else {
            setRowText(this.planPrimaryValue, this.planIntervalLabel);
            setRowText(this.planSecondaryValue, this.workoutName);
            // The interval elapsed and remaining rows appear only as a pair, when both strings
            // have text.
            if (AppUtils.hasText(this.currentIntervalTotal) && AppUtils.hasText(this.currentIntervalRemaining) && runOrDistance) {
                setRowText(this.intervalElapsedHeader, this.intervalElapsedLabel);
                setRowText(this.intervalElapsedValue, this.currentIntervalTotal);
            }
            if (AppUtils.hasText(this.currentIntervalRemaining) && AppUtils.hasText(this.currentIntervalTotal) && runOrDistance) {
                setRowText(this.intervalRemainingHeader, this.intervalRemainingLabel);
                setRowText(this.intervalRemainingValue, this.currentIntervalRemaining);
            }
            // Only the first matching branch runs. A single time interval adds the distance rows,
            // a single distance interval adds the time rows, and otherwise the activity-wide
            // elapsed and remaining totals are added.
            if (this.isRunTimeOnly) {
                if (!this.isOtherActivity && AppUtils.hasText(this.currentIntervalTotal) && AppUtils.hasText(this.currentIntervalRemaining)) {
                    setRowText(this.distanceHeader, this.distanceLabel);
                    setRowText(this.distanceValue2, this.distanceValue);
                }
            } else if (this.isDistanceOnly) {
                if (AppUtils.hasText(this.currentIntervalTotal) && AppUtils.hasText(this.currentIntervalRemaining)) {
                    setRowText(this.timeHeader, this.timeLabel);
                    setRowText(this.timeValue, this.elapsedTime);
                }
            } else if (runOrDistance) {
                if (AppUtils.hasText(this.distanceSumText) && AppUtils.hasText(this.remainingSumText)) {
                    setRowText(this.totalIntervalsElapsedHeader, this.totalIntervalsElapsedLabel);
                    setRowText(this.distanceSumValue, this.distanceSumText);
                }
                if (AppUtils.hasText(this.remainingSumText) && AppUtils.hasText(this.distanceSumText)) {
                    setRowText(this.totalIntervalsRemainingHeader, this.totalIntervalsRemainingLabel);
                    setRowText(this.remainingSumValue, this.remainingSumText);
                }
            }
            // In the interval layout, the pace rows also depend on
            // MeterApplication.alwaysEnabled().
            if (MeterApplication.alwaysEnabled() && !this.isOtherActivity) {
                setRowText(this.paceHeader, this.paceLabel);
                setRowText(this.paceValue, this.paceValueText);
                setRowText(this.averagePaceHeader, this.averagePaceLabel);
                setRowText(this.averagePaceValue2, this.averagePaceValue);
            }
        }
        if (this.rowViews != null) {
            for (ThemedTextView row : (ArrayList<ThemedTextView>) this.rowViews) {
                row.restoreVisibility();
            }
        }
    }

    /**
     * Records the mode. If attached, it loads labels, listens with flag true, starts the timer and
     * refreshes; while detached, only the mode is kept for onAttachedToWindow to replay.
     */
    @Override // com.lanteza.meter.PaneController
    public void startContinuous() {
        this.updateMode = RecordingMode.Continuous;
        if (this.isAttached) {
            initLabels();
            setListening(true);
            startTimer();
            requestRefresh();
            this.isInitialized = true;
        }
    }

    @Override // com.lanteza.meter.PaneController
    public void startOnce() {
        this.updateMode = RecordingMode.Once;
        if (this.isAttached) {
            resetAndStart();
            this.isInitialized = true;
        }
    }

    @Override // com.lanteza.meter.PaneController
    public void startOnlyOnce() {
        this.updateMode = RecordingMode.OnlyOnce;
        if (this.isAttached && !this.isInitialized) {
            resetAndStart();
            this.isInitialized = true;
        }
    }

    @Override // com.lanteza.meter.PaneController
    public void stopUpdates() {
        this.updateMode = RecordingMode.Stop;
        if (this.isAttached) {
            unregisterListener();
            stopTimer();
        }
    }

    /**
     * Shared by both one-shot modes; the listener is registered with flag false.
     */
    private void resetAndStart() {
        initLabels();
        setListening(false);
        startTimer();
        requestRefresh();
    }

    @Override // android.view.View
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.isAttached = true;
        // Colors follow the black-background setting as it stands at attach time; a later change
        // shows only after the next attach.
        boolean black = StopwatchSettings.isBlackBackground();
        this.smallTextSize = AppUtils.createFont(12.0f, true);
        this.smallTextColor = black ? ThemeColors.labelOnDark : ThemeColors.labelOnLight;
        this.rowSpacing = AppUtils.dpToPx(4.0f);
        this.largeTextSize = AppUtils.createFont(24.0f, true);
        this.largeTextColor = black ? ThemeColors.titleOnDark : ThemeColors.titleOnLight;
        this.largeTopMargin = 0;
        this.valueTextSize = AppUtils.createFont(24.0f, true);
        this.valueTextColor = black ? ThemeColors.valueOnDark : ThemeColors.valueOnLight;
        this.valueTopMargin = 0;
        this.unitTextSize = AppUtils.createFont(24.0f, true);
        this.unitTextColor = black ? ThemeColors.totalOnDark : ThemeColors.totalOnLight;
        this.unitTopMargin = 0;
        // removeAllViews discards anything left from an earlier attachment. The new container then
        // gets 32 dp side margins and 8 dp top and bottom margins.
        Context context = getHostContext();
        if (context != null) {
            removeAllViews();
            this.container = new LinearLayout(context);
            this.container.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            int horizontal = AppUtils.dpToPx(32.0f);
            int vertical = AppUtils.dpToPx(8.0f);
            params.setMargins(horizontal, vertical, horizontal, vertical);
            addView(this.container, params);
        }
        // rowViews must exist before the rows are created, because addRowView appends to it.
        this.rowViews = new ArrayList();
        this.planPrimaryValue = createSmallRow();
        this.planSecondaryValue = createLargeRow();
        this.intervalElapsedHeader = createSmallRow();
        this.intervalElapsedValue = createValueRow();
        this.intervalRemainingHeader = createSmallRow();
        this.intervalRemainingValue = createValueRow();
        this.distanceHeader = createSmallRow();
        this.distanceValue2 = createValueRow();
        this.timeHeader = createSmallRow();
        this.timeValue = createValueRow();
        this.totalIntervalsElapsedHeader = createSmallRow();
        this.distanceSumValue = createUnitRow();
        this.totalIntervalsRemainingHeader = createSmallRow();
        this.remainingSumValue = createUnitRow();
        this.paceHeader = createSmallRow();
        this.paceValue = createValueRow();
        this.averagePaceHeader = createSmallRow();
        this.averagePaceValue2 = createValueRow();
        this.planIntervalHeader = createSmallRow();
        this.planIntervalValue = createLargeRow();
        this.workoutHeader = createSmallRow();
        this.activityButtonHeader = createSmallRow();
        this.activityButtonValue = createLargeRow();
        this.elapsedHeader = createSmallRow();
        this.elapsedValue = createValueRow();
        this.distanceHeaderAlt = createSmallRow();
        this.distanceValueAlt = createValueRow();
        this.paceHeaderAlt = createSmallRow();
        this.paceValueAlt = createValueRow();
        this.averagePaceHeaderAlt = createSmallRow();
        this.averagePaceValueAlt = createValueRow();
        // Strings are blanked here, not localized; labels come from initLabels when a start method
        // runs.
        this.planIntervalLabel = "";
        this.workoutName = "";
        this.workoutLabel = "";
        this.activityButtonLabel = "";
        this.activityStatus = "";
        this.intervalElapsedLabel = "";
        this.currentIntervalTotal = "";
        this.intervalRemainingLabel = "";
        this.currentIntervalRemaining = "";
        this.totalIntervalsElapsedLabel = "";
        this.distanceSumText = "";
        this.activityDistance = "";
        this.activityTotalTime = "";
        this.totalIntervalsRemainingLabel = "";
        this.remainingSumText = "";
        this.activityRemainingDistance = "";
        this.activityRemainingTime = "";
        this.distanceLabel = "";
        this.distanceValue = "";
        this.timeLabel = "";
        this.elapsedTime = "";
        this.paceLabel = "";
        this.paceValueText = "";
        this.averagePaceLabel = "";
        this.averagePaceValue = "";
        // This refresh runs before any mode is replayed; with no current activity it returns
        // without touching the rows.
        requestRefresh();
        // Cleared after the refresh and before the replay, so startOnlyOnce runs again for this
        // attachment.
        this.isInitialized = false;
        // One listener handles all three events; other event names are ignored.
        this.notificationListener = new NotificationListener() {
            @Override // com.lanteza.meter.NotificationListener
            public void onNotification(String event, Object args) {
                switch (event) {
                    case "ActivitySetSelectedActivityNotification":
                        RunMetricsView.this.onActivitySelected();
                        break;
                    case "RunStateChangedNotification":
                        RunMetricsView.this.onRunStateChanged();
                        break;
                    case "ABApplicationWillTerminateNotification":
                        RunMetricsView.this.onAppTerminating();
                        break;
                    default:
                        break;
                }
            }
        };
        EventHub.subscribe("ActivitySetSelectedActivityNotification", this.notificationListener);
        EventHub.subscribe("RunStateChangedNotification", this.notificationListener);
        EventHub.subscribe("ABApplicationWillTerminateNotification", this.notificationListener);
        // Replays the mode requested while detached or before an earlier detach; a null mode
        // starts nothing.
        RecordingMode mode = this.updateMode;
        if (mode == RecordingMode.Once) {
            startOnce();
        } else if (mode == RecordingMode.OnlyOnce) {
            startOnlyOnce();
        } else if (mode == RecordingMode.Continuous) {
            startContinuous();
        } else if (mode == RecordingMode.Stop) {
            stopUpdates();
        }
    }

    @Override // android.view.View
    protected void onDetachedFromWindow() {
        if (this.container != null) {
            this.container.removeAllViews();
            this.container = null;
        }
        this.smallTextSize = null;
        this.largeTextSize = null;
        this.valueTextSize = null;
        this.unitTextSize = null;
        unregisterListener();
        this.clock = null;
        // Same steps as stopTimer.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        this.planIntervalLabel = null;
        this.workoutName = null;
        this.workoutLabel = null;
        this.activityButtonLabel = null;
        this.activityStatus = null;
        this.intervalElapsedLabel = null;
        this.currentIntervalTotal = null;
        this.intervalRemainingLabel = null;
        this.currentIntervalRemaining = null;
        this.totalIntervalsElapsedLabel = null;
        this.distanceSumText = null;
        this.activityDistance = null;
        this.activityTotalTime = null;
        this.totalIntervalsRemainingLabel = null;
        this.remainingSumText = null;
        this.activityRemainingDistance = null;
        this.activityRemainingTime = null;
        this.distanceLabel = null;
        this.distanceValue = null;
        this.timeLabel = null;
        this.elapsedTime = null;
        this.paceLabel = null;
        this.paceValueText = null;
        this.averagePaceLabel = null;
        this.averagePaceValue = null;
        this.metricType = null;
        this.planPrimaryValue = null;
        this.planSecondaryValue = null;
        this.intervalElapsedHeader = null;
        this.intervalElapsedValue = null;
        this.intervalRemainingHeader = null;
        this.intervalRemainingValue = null;
        this.distanceHeader = null;
        this.distanceValue2 = null;
        this.timeHeader = null;
        this.timeValue = null;
        this.totalIntervalsElapsedHeader = null;
        this.distanceSumValue = null;
        this.totalIntervalsRemainingHeader = null;
        this.remainingSumValue = null;
        this.paceHeader = null;
        this.paceValue = null;
        this.averagePaceHeader = null;
        this.averagePaceValue2 = null;
        this.planIntervalHeader = null;
        this.planIntervalValue = null;
        this.workoutHeader = null;
        this.activityButtonHeader = null;
        this.activityButtonValue = null;
        this.elapsedHeader = null;
        this.elapsedValue = null;
        this.distanceHeaderAlt = null;
        this.distanceValueAlt = null;
        this.paceHeaderAlt = null;
        this.paceValueAlt = null;
        this.averagePaceHeaderAlt = null;
        this.averagePaceValueAlt = null;
        this.rowViews = null;
        if (this.notificationListener != null) {
            EventHub.unsubscribeAll(this.notificationListener);
            this.notificationListener = null;
        }
        removeAllViews();
        this.isAttached = false;
        super.onDetachedFromWindow();
    }
}
