/*
 * Builds and drives the stopwatch screen: a header with route and activity buttons, a paged lap
 * view with page dots, a row of run-control buttons, and a status row with GPS state on the left
 * and a time label or stats strip on the right. Button handlers move RunModel between states, and
 * the buttons and labels are recomputed from RunModel state and the "stopLap" flag. Three periodic
 * timers (0.5, 1 and 5 seconds) share lastTick and refreshPending, so a full refresh can be
 * deferred and the cheaper time and GPS updates are skipped right after one. Timers and model
 * subscriptions start in updateLaunchState and stop in onStopState, on backgrounding and in
 * finishActivity. releaseViews drops every view reference on destroy.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

public final class StopwatchActivity extends MeterActivity {
    /**
     * Intent builder that targets this activity through the parent's ActivityIntent.
     */
    static final class StopwatchIntent extends MeterActivity.ActivityIntent {
        StopwatchIntent() {
            super(StopwatchActivity.class);
        }
    }

    private static final int           buttonHeight    = AppUtils.dpToPx(50.0f);
    private static final FontStyle     buttonFont      = AppUtils.fontStyle(18.0f, true);
    /**
     * gapSmall is the 8 dp margin used between buttons and at the screen edges; gapTiny pads the
     * button row above and below.
     */
    private static final int           gapSmall        = AppUtils.dpToPx(8.0f);
    private static final int           gapTiny         = AppUtils.dpToPx(2.0f);
    /**
     * Static, so it is shared by every instance. While it is non-null a lap dialog is on screen,
     * and onLapRecorded will not open another.
     */
    private static FadingAlertDialog   runViewDialog;
    private static DelayedTaskQueue    countdownTimer;
    /**
     * Static index of the lap page last selected in the lap view; -1 means none has been selected
     * yet. getSelectedLapText reads it.
     */
    private static int                 selectedLapIndex = -1;
    /**
     * Keeps the page dots in step with the lap pager. The null checks matter because the pager can
     * still report after releaseViews has cleared backgroundView.
     */
    private final StopwatchView.PageListener lapListener = new StopwatchView.PageListener() {
        @Override
        void onPageSelected(int index) {
            selectedLapIndex = index;
            if (backgroundView != null) {
                backgroundView.setSelected(index);
            }
        }

        @Override
        void onPageCountChanged(int count) {
            if (backgroundView != null) {
                backgroundView.setCount(count);
            }
        }
    };
    private NotificationListener     notificationListener;
    private LinearLayout             rootColumn;
    private LinearLayout             topRow;
    private StyledTextView           routeButton;
    private StyledTextView           activityButton;
    private StopwatchView            lapListView;
    private RelativeLayout           statusRow;
    private PageDots                 backgroundView;
    private LinearLayout             buttonRow;
    private StyledTextView           startButton;
    private StyledTextView           stopButton;
    private StyledTextView           lapButton;
    private StyledTextView           continueButton;
    private StyledTextView           doneButton;
    private StyledTextView           resetButton;
    private ThemedTextView           timestampText;
    private MetricStripView          statsPanel;
    /**
     * Six drawables loaded in createContentView, where list index N holds the icon for GPS status
     * N.
     */
    private ArrayList                gpsIcons;
    private ImageView                gpsImage;
    private ProgressBar              gpsProgress;
    private ThemedTextView           gpsLabel;
    private ThemedTextView           gpsStatusText;
    /**
     * Medium date, short time. It is null until onContentReady and after releaseViews, and
     * updateTimeLabel checks for null before using it. Its time zone is changed on each use.
     */
    private DateFormat               dateFormat;
    /**
     * Time captured when a control button is pressed. It is then passed to RunModel so the state
     * change and the start or stop use the same instant.
     */
    private Timestamp                currentTime;
    /**
     * 0.5 s timer that applies deferred refreshes. A null value means it is stopped, and
     * onTimeChanged uses that to decide whether to restart it.
     */
    private PeriodicTimer            refreshTimer;
    /**
     * Time of the last full refresh made by the refresh timer. The 1 s and 5 s timers compare
     * against it to skip work a refresh just did.
     */
    private Timestamp                lastTick;
    /**
     * Set by refreshIfNeeded when it defers a refresh; cleared once the 0.5 s tick performs it.
     */
    private boolean                  refreshPending;
    /**
     * 1 s timer that updates the time label; gpsTimer below runs every 5 s for GPS status.
     */
    private PeriodicTimer            lapTimer;
    private PeriodicTimer            gpsTimer;

    /**
     * Called on every 0.5 s tick and does nothing unless a refresh was deferred. Stamping lastTick
     * after the refresh makes onSecondTick and onGpsTick skip their partial updates for the next 1
     * s and 5 s.
     */
    private void applyPendingRefresh() {
        if (refreshPending) {
            refreshAllViews();
            lastTick     = Timestamp.now();
            refreshPending = false;
        }
    }

    private void onTimeChanged() {
        // Restarting the refresh timer resets lastTick and clears any pending refresh. It is
        // restarted only if it is running, so a time change while in the background does not
        // start it.
        if (refreshTimer != null) {
            cancelRefreshTimer();
            startRefreshTimer();
        }
        if (lapTimer != null) {
            cancelSecondTimers();
            startSecondTimers();
        }
    }

    /**
     * Recomputes the header, the buttons, the time label and the GPS status from RunModel, then
     * calls the three static helpers. The time and GPS steps return early while the lap view is
     * updating or another view is active, but the header and buttons are updated regardless.
     */
    private void refreshAllViews() {
        updateHeaderLabels();
        updateButtonVisibility(RunModel.getState());
        updateTimeLabel();
        refreshGpsStatus();
        StatsRefresher.refresh();
        SessionReset.reset();
        WorkoutSync.sync();
    }

    private void updateTimeLabel() {
        // While the lap view is mid-update or AppUtils.activeView is set, the label keeps its old
        // text until the next tick or refresh.
        if (StopwatchView.updating) {
            return;
        }
        if (AppUtils.activeView != null) {
            return;
        }
        String text;
        RecordingState state   = RunModel.getState();
        Boolean  stopLapFlag   = FlagStore.getFlag("stopLap");
        // A missing flag counts as unset. A set flag shows the Running text in any state, matching
        // the button layout chosen in updateButtonVisibility.
        int      stopLapState  = (stopLapFlag != null && stopLapFlag.booleanValue()) ? 1 : 0;
        if (state == RecordingState.Ready) {
            int gpsStatus = RunModel.getGpsStatus();
            // Negative GPS status means there is no fix yet, so the warming-up text is shown. The
            // icon is left to refreshGpsStatus, which shows the spinner.
            if (gpsStatus < 0) {
                text = AppUtils.localize("WarmingUpGPSRunVCLabel");
            } else {
                updateGpsIcon(gpsStatus);
                // Status values below AppUtils.poorGpsLevel get the poor-reception text; values at
                // or above it get the ready text.
                text = AppUtils.localize(gpsStatus < AppUtils.poorGpsLevel ? "PoorGPSReceptionRunVCLabel" : "ReadyToStart");
            }
        } else if (state == RecordingState.Running || stopLapState != 0) {
            ActivityStore.StoredActivity activity = ActivityStore.getStoredActivity(RunModel.getRunId());
            // The text becomes null, which clears the label, when there is no stored activity, no
            // start time yet, or no date format.
            Timestamp startTime = (activity != null && dateFormat != null) ? activity.getStartTime() : null;
            if (startTime == null) {
                text = null;
            } else {
                // The shared format is switched to the zone stored with the activity, so the start
                // time is shown as recorded and not in the device's current zone.
                dateFormat.setTimeZone(activity.getTimeZone());
                text = AppUtils.format(AppUtils.localize("StartedAt"), dateFormat.format(startTime));
            }
        } else {
            int runId = RunModel.getRunId();
            if (!ActivityStore.hasActivity(runId)) {
                // Stopped, Review and any other state end up here. No stored activity for the run
                // id leaves an empty label.
                text = "";
            } else {
                ActivityStore.StoredActivity activity = ActivityStore.getStoredActivity(runId);
                Timestamp  startTime = activity != null ? activity.getStartTime() : null;
                if (startTime == null) {
                    text = "";
                } else {
                    Double distance = RunModel.getCurrentDistance();
                    // The finish time is the start time plus the running seconds and the
                    // stopped seconds stored with the run. Missing running seconds count as 0.
                    double totalSeconds = (distance != null ? distance.doubleValue() : 0.0d) + activity.getPauseSeconds();
                    // For example, a start of 10:00:00, 1800 running seconds and 300 stopped
                    // seconds give 2100 seconds, so the finish time is 10:35:00.
                    Timestamp finishTime = AppUtils.addSeconds(startTime, totalSeconds);
                    if (dateFormat != null) {
                        dateFormat.setTimeZone(activity.getTimeZone());
                        // Stopped shows the "StoppedAt" text; every other state in this branch
                        // shows "FinishedAt".
                        String key = AppUtils.localize(state == RecordingState.Stopped ? "StoppedAt" : "FinishedAt");
                        text = AppUtils.format(key, dateFormat.format(finishTime));
                    } else {
                        text = "";
                    }
                }
            }
        }
        // timestampText is null after releaseViews, so the text is dropped rather than set.
        TextView textView = timestampText;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Uses the same guards as updateTimeLabel, then redraws the GPS icon and bad-GPS status from
     * the model's current GPS status.
     */
    private void refreshGpsStatus() {
        if (StopwatchView.updating) {
            return;
        }
        if (AppUtils.activeView != null) {
            return;
        }
        updateGpsIcon(RunModel.getGpsStatus());
    }

    /**
     * Draws the GPS indicator for one status value, then picks between the bad-GPS status text and
     * the normal time/stats display through setStatsMode.
     */
    private void updateGpsIcon(int status) {
        // Negative status: the icon is cleared and the spinner is shown.
        if (status < 0) {
            gpsImage.setImageDrawable(null);
            View progressView = gpsProgress;
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        } else {
            View progressView = gpsProgress;
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // Statuses 0 to 5 index the six icons. A larger value is only logged, and the previous
            // icon stays on screen.
            if (status <= 5) {
                ArrayList icons = gpsIcons;
                if (icons != null) {
                    Drawable icon = (Drawable)icons.get(status);
                    gpsImage.setImageDrawable(icon);
                }
            } else {
                ApplicationLog.logPair("StopwatchView updateGPSStatus", "GPS status out of range");
            }
        }
        // Bad-GPS mode applies only on devices with GPS and only while the model reports bad GPS.
        // Otherwise the normal mode is restored on every call.
        if (AppUtils.hasGps()) {
            RunModel.GpsQuality gpsQuality = RunModel.getBadGpsState();
            if (gpsQuality.isBadGps()) {
                ThemedTextView statusView = gpsStatusText;
                if (statusView != null) {
                    // Writes the bad-GPS duration with no sign and no font change, then appends
                    // the localized caption, giving text such as "<duration> <caption>".
                    setStatText(gpsQuality.badGpsTime, statusView, false, false, false);
                    ThemedTextView statusView2 = gpsStatusText;
                    statusView2.setText(
                            AppUtils.format(
                                    "%s %s",
                                    statusView2.getText(),
                                    AppUtils.localize("StatsItemBadGPSTime")
                            )
                    );
                }
                // setStatsMode is called on every path, so the status row is re-laid out even when
                // the text is unchanged.
                setStatsMode(true);
                return;
            }
            setStatsMode(false);
            return;
        }
        setStatsMode(false);
    }

    /**
     * Route text comes from the model's route label. The activity button shows the training plan's
     * name when the activity belongs to a plan, otherwise the activity's own name. If there is no
     * current activity, the old text stays.
     */
    private void updateHeaderLabels() {
        if (routeButton != null) {
            RunModel.RouteLabel routeLabel = RunModel.getRouteName();
            routeButton.setText(routeLabel.getName());
        }
        if (activityButton != null) {
            UserActivity activity = RunModel.getCurrentActivity();
            if (activity != null) {
                TrainingPlans.PlanActivityLocation planActivity = TrainingPlans.findPlanActivity(activity.getId());
                String label = activity.isInPlan()
                        ? planActivity.getPlan().getName().getString()
                        : activity.getName();
                activityButton.setText(label);
            }
        }
    }

    /**
     * Goes through refreshIfNeeded, so a selection made long after the last refresh is deferred to
     * the next 0.5 s tick.
     */
    private void onActivitySelected() {
        refreshIfNeeded();
    }

    /**
     * Drops every view reference on destroy. After this the null checks in the update methods turn
     * them into no-ops.
     */
    private void releaseViews() {
        // Unsubscribes first, so that no notification handler runs against views that are being
        // torn down.
        if (notificationListener != null) {
            EventHub.unsubscribeAll(notificationListener);
            notificationListener = null;
        }
        if (rootColumn != null) {
            rootColumn.removeAllViews();
            rootColumn = null;
        }
        if (topRow != null) {
            topRow.removeAllViews();
            topRow = null;
        }
        if (routeButton != null) {
            routeButton.setOnClickListener(null);
            routeButton = null;
        }
        if (activityButton != null) {
            activityButton.setOnClickListener(null);
            activityButton = null;
        }
        if (lapListView != null) {
            lapListView.release();
            lapListView = null;
        }
        if (statusRow != null) {
            statusRow.removeAllViews();
            statusRow = null;
        }
        if (backgroundView != null) {
            backgroundView.removeAllViews();
            backgroundView = null;
        }
        if (buttonRow != null) {
            buttonRow.removeAllViews();
            buttonRow = null;
        }
        // The six buttons, the timestamp and the GPS views were children of rows already emptied
        // above, so the references only need clearing.
        startButton         = null;
        stopButton          = null;
        lapButton           = null;
        continueButton      = null;
        doneButton          = null;
        resetButton         = null;
        timestampText       = null;
        if (statsPanel != null) {
            statsPanel.removeAllViews();
            statsPanel = null;
        }
        if (gpsIcons != null) {
            gpsIcons.clear();
            gpsIcons = null;
        }
        gpsImage    = null;
        gpsProgress = null;
        gpsLabel    = null;
        gpsStatusText  = null;
        dateFormat     = null;
        currentTime    = null;
        lastTick       = null;
    }

    /**
     * Only startButton is checked: all six buttons are created together in createContentView and
     * cleared together in releaseViews.
     */
    private void updateButtonVisibility(RecordingState state) {
        if (startButton == null) {
            return;
        }
        Boolean stopLapFlag = FlagStore.getFlag("stopLap");
        int     stopLapState = (stopLapFlag != null && stopLapFlag.booleanValue()) ? 1 : 0;
        // Ready shows only Start. Running, or a set stopLap flag, shows Stop and Lap. Stopped
        // shows Continue and Done. Every other state shows only Reset.
        if (state == RecordingState.Ready) {
            // Only the buttons set VISIBLE share the row, since each has width 0 and weight 1;
            // Start alone fills it.
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            lapButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
        } else if (state == RecordingState.Running || stopLapState != 0) {
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            lapButton.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
        } else if (state == RecordingState.Stopped) {
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            lapButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.GONE);
        } else {
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            lapButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Continue handler. It resets the run data, takes the model's current time, and switches the
     * buttons to the Running layout before the model has started. It then announces the start when
     * enabled and starts the run.
     */
    private void resumeRun() {
        RunModel.resetRun();
        currentTime = RunModel.getCurrentTime();
        // The transitional state and the button change happen only when the model allows a start.
        // The start itself is still requested in persistRunAndSync.
        if (RunModel.canStartRun()) {
            RunModel.setRunState(StopwatchState.ChangingToRunning, currentTime);
            updateButtonVisibility(RecordingState.Running);
        }
        persistRunAndSync();
    }

    /**
     * Announces the start only when a run can start and start/stop announcements are set to
     * Always, then starts the run with the time captured by the caller.
     */
    private void persistRunAndSync() {
        if (RunModel.canStartRun() && Announcements.getStartStop() == RemoteControlMode.Always) {
            Announcer.announceStart();
        }
        applyRunState();
    }

    private void applyRunState() {
        RunModel.startRun(true, false, false, currentTime);
    }

    /**
     * Static lookup of the selected lap's text. Returns null when no lap was selected or the
     * stored index is no longer within the page list, for example after pages were removed.
     */
    static String getSelectedLapText() {
        if (selectedLapIndex >= 0) {
            StopwatchPageList pageList = StopwatchPageList.getInstance();
            if (selectedLapIndex < pageList.getPages().size()) {
                return pageList.getPages().get(selectedLapIndex).toString();
            }
        }
        return null;
    }

    /**
     * Finishes the run through RunModel.finishRun. Done uses it, and so does Lap while the
     * "stopLap" flag is set.
     */
    private void recordLap() {
        RunModel.finishRun(true, false, true);
    }

    /**
     * Jumps the lap pager to page 0, with animation, when the drawer item for this screen is
     * chosen again.
     */
    private void scrollLapsToTop() {
        StopwatchView lapView = lapListView;
        if (lapView != null) {
            lapView.setCurrentPage(0, true);
        }
    }

    /**
     * Formats a duration in seconds into textView. Negative values become 0 unless allowNegative
     * is set; forceSign adds "+" to positive values; allowLargeFont picks the font size by text
     * length.
     */
    private void setStatText(double value, ThemedTextView textView, boolean allowNegative, boolean forceSign, boolean allowLargeFont) {
        if (textView != null) {
            double metricValue = allowNegative ? value : (value < 0.0d ? 0.0d : value);
            // Values beyond 99:59:59 are shown as zero.
            if (metricValue > 359999.0d || metricValue < -359999.0d) {
                metricValue = 0.0d;
            }
            // Only the magnitude is formatted, and the sign is prepended separately below, so -90
            // and 90 share the same digits.
            double magnitude = metricValue < 0.0d ? -metricValue : metricValue;
            String formatted = TimeFormat.formatDuration(magnitude, false);
            // If the formatted text fails the number check, the value counts as zero. The sign is
            // then dropped, but the formatted text is still shown.
            if (!AppUtils.isValidNumber(formatted)) {
                metricValue = 0.0d;
            }
            // For example, with allowNegative and forceSign set, 90 gives "+" plus the digits and
            // -90 gives "-" plus the digits. 0, or any value without forceSign, has no "+".
            String prefixed = (metricValue <= 0.0d || !forceSign)
                    ? (metricValue < 0.0d ? "-".concat(formatted) : formatted)
                    : "+".concat(formatted);
            textView.setText(prefixed);
            if (allowLargeFont) {
                // Text shorter than 6 characters gets the 45 pt bold style; longer text gets 40 pt
                // so it still fits.
                textView.setStyle(AppUtils.fontStyle(prefixed.length() < 6 ? 45.0f : 40.0f, true));
            }
        }
    }

    /**
     * If the Lap feature is allowed for the user's tier, this announces the lap and records a lap
     * interval. Otherwise it opens the upgrade screen for Lap as a modal.
     */
    private void onLapPressed() {
        if (FeatureGate.checkTier(Feature.Lap)) {
            Announcer.announceLap();
            RunState.recordLapInterval(null, true);
            return;
        }

        UpgradeActivity.UpgradeBuilder builder = new UpgradeActivity.UpgradeBuilder();
        builder.setFeature(Feature.Lap);
        builder.setBackTarget("back");
        builder.setModal(true);
        builder.start(getThisContext());
    }

    private void onModelUpdated() {
        refreshIfNeeded();
    }

    /**
     * Reset handler. It resets the whole model, and the screen updates through the resulting model
     * notifications.
     */
    private void onResetPressed() {
        RunModel.resetModel();
    }

    /**
     * Opens the activity picker in selection mode. The state is read before the launch, and a run
     * in Review is reset as the picker opens.
     */
    private void onActivityPressed() {
        RecordingState state = RunModel.getState();
        ActivitiesActivity.ActivitiesIntent builder = new ActivitiesActivity.ActivitiesIntent();
        builder.setSelection(true);
        builder.setModal(true);
        builder.start(getThisContext());
        if (state == RecordingState.Review) {
            onResetPressed();
        }
    }

    /**
     * Opens a route picker, or a route-and-path picker when any paths exist. A run in Review is
     * reset afterwards, just as in onActivityPressed.
     */
    private void onRoutePressed() {
        RecordingState state = RunModel.getState();
        int runId   = RunModel.getRunId();
        // A run that has a stored activity preselects that activity's route; otherwise the
        // currently selected route is preselected.
        int routeId = ActivityStore.hasActivity(runId)
                ? ActivityStore.getRouteIdForActivity(runId)
                : RouteStore.getSelectedRouteId();
        // The run id is handed to the picker only while running or stopped, so the choice can
        // apply to that run; -1 is passed in every other state.
        int contextRunId = (state == RecordingState.Running || state == RecordingState.Stopped) ? runId : -1;
        if (PathStore.getPathCount() > 0) {
            SelectRoutePathActivity.SelectRoutePathArgs builder = new SelectRoutePathActivity.SelectRoutePathArgs();
            int pathId = PathStore.getSelectedPathId();
            // With no path selected (-1), the route is preselected instead of a path.
            if (pathId == -1) {
                builder.setSelectedRouteId(routeId);
            } else {
                builder.setSelectedPathId(pathId);
            }
            builder.setSelectedRoute(true);
            builder.setSelectedPath(true);
            builder.setRouteForRunId(contextRunId);
            builder.setModal(true);
            builder.start(getThisContext());
        } else {
            SelectRouteActivity.SelectRouteArgs builder = new SelectRouteActivity.SelectRouteArgs();
            builder.setSelectedRouteId(routeId);
            builder.setSelectedRoute(true);
            builder.setRouteForRunId(contextRunId);
            builder.setModal(true);
            builder.start(getThisContext());
        }
        if (state == RecordingState.Review) {
            onResetPressed();
        }
    }

    private void refreshIfNeeded() {
        // Refresh right away if the last refresh was under five seconds ago; otherwise leave it to the refresh timer.
        if (-AppUtils.lastRefresh.secondsFromNow() < 5.0d) {
            refreshAllViews();
        } else {
            refreshPending = true;
        }
    }

    /**
     * Opens the stopwatch settings screen as a modal from the options menu.
     */
    private void openSettings() {
        MeterActivity.ActivityIntent builder = new StopwatchMenuActivity.ActivityLauncher();
        builder.setModal(true);
        builder.start(getThisContext());
    }

    /**
     * Chooses what the status row shows. In bad-GPS mode the bad-GPS text replaces the GPS label.
     * The right side shows either the timestamp or the stats strip, never both.
     */
    private void setStatsMode(boolean badGps) {
        RecordingState state = RunModel.getState();
        boolean noStats = true;
        // layoutItems runs before hasChildren so the check sees the current items. In Review the
        // strip counts as empty whatever it holds.
        if (statsPanel != null) {
            statsPanel.layoutItems();
            if (state != RecordingState.Review && statsPanel.hasChildren()) {
                noStats = false;
            }
        }
        // Bad-GPS mode hides the timestamp even when the stats strip is empty, leaving the right
        // side blank.
        if (badGps) {
            View dateView = gpsLabel;
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
            View gpsStatView = gpsStatusText;
            if (gpsStatView != null) {
                gpsStatView.setVisibility(View.VISIBLE);
            }
            View timeView = timestampText;
            if (timeView != null) {
                timeView.setVisibility(View.GONE);
            }
            View metricView = statsPanel;
            if (metricView != null) {
                // 8 and 0 are View.GONE and View.VISIBLE.
                metricView.setVisibility(noStats ? 8 : 0);
            }
        } else {
            View dateView = gpsLabel;
            if (dateView != null) {
                dateView.setVisibility(View.VISIBLE);
            }
            View gpsStatView = gpsStatusText;
            if (gpsStatView != null) {
                gpsStatView.setVisibility(View.GONE);
            }
            // With no stats to show, the timestamp takes the right side; otherwise the stats strip
            // replaces it.
            if (noStats) {
                View timeView = timestampText;
                if (timeView != null) {
                    timeView.setVisibility(View.VISIBLE);
                }
                View metricView = statsPanel;
                if (metricView != null) {
                    metricView.setVisibility(View.GONE);
                }
            } else {
                View timeView = timestampText;
                if (timeView != null) {
                    timeView.setVisibility(View.GONE);
                }
                View metricView = statsPanel;
                if (metricView != null) {
                    metricView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Static, so it can be called without an instance. When no other view is active, it posts an
     * action that shows a lap confirmation dialog on the current host activity for 2 seconds.
     */
    static void onLapRecorded() {
        if (AppUtils.activeView == null) {
            MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                @Override
                void runOn(MeterActivity host) {
                    // A lap recorded while the dialog is still up does not open a second dialog or
                    // restart the 2 s countdown.
                    if (runViewDialog == null) {
                        StopwatchActivity.runViewDialog = new FadingAlertDialog(host);
                        ContentLayout container = new ContentLayout(host);
                        ThemedTextView label = new ThemedTextView(host);
                        label.setText(AppUtils.localize("LapButtonRunViewLabel"));
                        label.setStyle(AppUtils.fontStyle(36.0f, true));
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        int topGap = AppUtils.dpToPx(12.0f);
                        // Top margin 12 dp, bottom margin 4 + 12 = 16 dp.
                        layoutParams.setMargins(0, topGap, 0, AppUtils.dpToPx(4.0f) + topGap);
                        container.addView(label, layoutParams);
                        runViewDialog.setView(container);
                        runViewDialog.show();
                        // The countdown queue is static and is created only if missing; it is
                        // cleared again once it fires.
                        if (countdownTimer == null) {
                            countdownTimer = new DelayedTaskQueue();
                        }
                        // After 2.0 seconds the dialog is dismissed and both static fields are
                        // cleared, so the next lap can show a new dialog.
                        countdownTimer.postAfter(2.0d, new DelayedTaskQueue.Callback() {
                            @Override
                            void onResult(Object result) {
                                if (runViewDialog != null) {
                                    // Any exception from dismiss is swallowed, and the finally
                                    // block still clears the field, so a failed dismiss cannot
                                    // block later dialogs.
                                    try {
                                        runViewDialog.dismiss();
                                    } catch (Exception ignored) {
                                    } finally {
                                        runViewDialog = null;
                                    }
                                }
                                countdownTimer = null;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same announce-then-start sequence as persistRunAndSync, used by the Start path.
     */
    private void startRunAndRecord() {
        if (RunModel.canStartRun() && Announcements.getStartStop() == RemoteControlMode.Always) {
            Announcer.announceStart();
        }
        startRun();
    }

    private void startRun() {
        RunModel.startRun(true, false, false, currentTime);
    }

    /**
     * Start handler. It starts immediately, passing 0 seconds.
     */
    private void onStartPressed() {
        startRunAt(0.0d);
    }

    /**
     * Takes the device clock for currentTime, while resumeRun and onStopPressed take
     * RunModel.getCurrentTime(). It shows the Running buttons when a start is allowed, then
     * announces and starts.
     */
    private void startRunAt(double delaySeconds) {
        currentTime = Timestamp.now();
        if (RunModel.canStartRun()) {
            RunModel.setRunState(StopwatchState.ChangingToRunning, currentTime);
            updateButtonVisibility(RecordingState.Running);
        }
        startRunAndRecord();
    }

    /**
     * Does nothing if the timer already exists, so repeated calls from updateLaunchState and the
     * become-active notification do not create extra timers. A fresh start clears any deferred
     * refresh and restamps lastTick.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshPending = false;
            lastTick = Timestamp.now();
            refreshTimer = new PeriodicTimer(0.5d, new PeriodicTimer.TimerCallback() {
                @Override
                void onTick(PeriodicTimer timer) {
                    applyPendingRefresh();
                }
            });
        }
    }

    /**
     * Each timer is created only if its field is null. A refresh is then requested, which runs now
     * or is deferred, depending on how long ago the last refresh was.
     */
    private void startSecondTimers() {
        if (lapTimer == null) {
            lapTimer = new PeriodicTimer(1.0d, new PeriodicTimer.TimerCallback() {
                @Override
                void onTick(PeriodicTimer timer) {
                    onSecondTick();
                }
            });
        }
        if (gpsTimer == null) {
            gpsTimer = new PeriodicTimer(5.0d, new PeriodicTimer.TimerCallback() {
                @Override
                void onTick(PeriodicTimer timer) {
                    onGpsTick();
                }
            });
        }
        refreshIfNeeded();
    }

    /**
     * Stop handler. It captures the model's time and shows the Stopped buttons before the model
     * has stopped. It then announces the stop when enabled and stops the run at that same time.
     * The three log lines mark the three steps.
     */
    private void onStopPressed() {
        ApplicationLog.logLine("StopwatchActivity stopPressed");
        Timestamp now = RunModel.getCurrentTime();
        currentTime = now;
        RunModel.setRunState(StopwatchState.ChangingToStopped, now);
        updateButtonVisibility(RecordingState.Stopped);
        stopAndSync();
    }

    private void stopAndSync() {
        ApplicationLog.logLine("StopwatchActivity stopPressed2");
        // Unlike the start announcement, this one does not check whether the model allows the
        // action.
        if (Announcements.getStartStop() == RemoteControlMode.Always) {
            Announcer.announceStop();
        }
        stopRun();
    }

    private void stopRun() {
        ApplicationLog.logLine("StopwatchActivity stopPressed3");
        RunModel.stopRun(true, false, currentTime);
    }

    /**
     * Stops the timer and clears the field, which lets startRefreshTimer create a new one and
     * tells onTimeChanged that it is not running.
     */
    private void cancelRefreshTimer() {
        PeriodicTimer timer = refreshTimer;
        if (timer != null) {
            timer.stop();
            refreshTimer = null;
        }
    }

    /**
     * Stops both the 1 s and 5 s timers independently; either may already be null.
     */
    private void cancelSecondTimers() {
        PeriodicTimer timer = lapTimer;
        if (timer != null) {
            timer.stop();
            lapTimer = null;
        }
        timer = gpsTimer;
        if (timer != null) {
            timer.stop();
            gpsTimer = null;
        }
    }

    /**
     * Paints the four container rows black or white according to the stopwatch setting, and tells
     * the page dots which background is used. It assumes the views exist, as it is called from
     * updateLaunchState and the background-changed notification.
     */
    private void applyBackground() {
        boolean blackBackground = StopwatchSettings.isBlackBackground();
        int backgroundColor = blackBackground ? ThemeColors.blackBackground : ThemeColors.whiteBackground;
        rootColumn.setBackgroundColor(backgroundColor);
        topRow.setBackgroundColor(backgroundColor);
        buttonRow.setBackgroundColor(backgroundColor);
        statusRow.setBackgroundColor(backgroundColor);
        backgroundView.setHighlighted(blackBackground);
    }

    /**
     * Updates only the time label, and only when the last refresh-timer refresh is at least 1 s
     * old. A full refresh already includes the time label.
     */
    private void onSecondTick() {
        Timestamp lastPoll = lastTick;
        if (lastPoll != null && -lastPoll.secondsFromNow() >= 1.0d) {
            updateTimeLabel();
        }
    }

    /**
     * Updates the GPS indicator only when the last refresh-timer refresh is at least 5 s old.
     * lastTick is null after releaseViews, which disables both checks.
     */
    private void onGpsTick() {
        Timestamp lastPoll = lastTick;
        if (lastPoll != null && -lastPoll.secondsFromNow() >= 5.0d) {
            refreshGpsStatus();
        }
    }

    /**
     * Builds the whole view tree top to bottom: the header row, the lap pager that takes the
     * remaining height, the page dots, the button row, and the 28 dp status row. Every view field
     * the other methods use is assigned here.
     */
    @Override
    View createContentView() {
        rootColumn = new LinearLayout(getThisContext());
        rootColumn.setOrientation(LinearLayout.VERTICAL);

        topRow = new LinearLayout(getThisContext());
        topRow.setOrientation(LinearLayout.HORIZONTAL);

        routeButton = new StyledTextView(getThisContext());
        routeButton.applyStyle(buttonFont);
        routeButton.setTextColor(ThemeColors.textPrimary);
        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRoutePressed();
            }
        });

        // Width 0 with weight 1 on both header buttons splits the row evenly between route and
        // activity.
        LinearLayout.LayoutParams routeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        routeButton.setMaxLines(2);
        routeButton.setEllipsize(TextUtils.TruncateAt.END);
        routeButton.setAllCaps(false);
        // Route has only a left margin and activity has both, giving 8 dp at each edge and 8 dp
        // between the two.
        routeParams.setMargins(gapSmall, 0, 0, 0);
        androidx.core.view.ViewCompat.setBackgroundTintList(
                routeButton,
                ColorStates.createColorStateList(routeButton.getContext(), ThemeColors.neutralTint)
        );
        topRow.addView(routeButton, routeParams);

        activityButton = new StyledTextView(getThisContext());
        activityButton.applyStyle(buttonFont);
        activityButton.setTextColor(ThemeColors.textPrimary);
        activityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActivityPressed();
            }
        });

        activityButton.setMaxLines(2);
        activityButton.setEllipsize(TextUtils.TruncateAt.END);
        activityButton.setAllCaps(false);

        LinearLayout.LayoutParams activityParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        activityParams.setMargins(gapSmall, 0, gapSmall, 0);
        topRow.addView(activityButton, activityParams);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        androidx.core.view.ViewCompat.setBackgroundTintList(
                activityButton,
                ColorStates.createColorStateList(activityButton.getContext(), ThemeColors.neutralTint)
        );
        rootColumn.addView(topRow, headerParams);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        lapListView = new StopwatchView(getThisContext());
        lapListView.setFragmentManager(getSupportFragmentManager());
        lapListView.setListener(lapListener);
        // Height 0 with weight 1 lets the lap pager take whatever height the other rows leave.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        rootColumn.addView(lapListView, listParams);

        backgroundView = new PageDots(getThisContext());
        LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootColumn.addView(backgroundView, dotsParams);

        buttonRow = new LinearLayout(getThisContext());
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        startButton = new StyledTextView(getThisContext());
        startButton.setText(AppUtils.localize("StartButtonRunViewLabel"));
        startButton.setTextColor(ThemeColors.textPrimary);
        startButton.applyStyle(buttonFont);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartPressed();
            }
        });

        // Start begins INVISIBLE, keeping its space in the row, while the other buttons start
        // GONE. updateButtonVisibility sets the real state.
        startButton.setVisibility(View.INVISIBLE);
        startButton.setAllCaps(false);
        // Every control button has width 0, weight 1 and the same height, so the buttons made
        // visible share the row equally.
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(0, buttonHeight, 1.0f);
        startParams.setMargins(gapSmall, 0, gapSmall, 0);
        androidx.core.view.ViewCompat.setBackgroundTintList(
                startButton,
                ColorStates.createColorStateList(startButton.getContext(), ThemeColors.primaryTint)
        );
        buttonRow.addView(startButton, startParams);

        stopButton = new StyledTextView(getThisContext());
        stopButton.setText(AppUtils.localize("StopButtonRunViewLabel"));
        stopButton.setTextColor(ThemeColors.textPrimary);
        stopButton.applyStyle(buttonFont);
        stopButton.setVisibility(View.GONE);
        stopButton.setAllCaps(false);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStopPressed();
            }
        });

        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(0, buttonHeight, 1.0f);
        // Stop has no right margin and Lap has both, so in the Running layout there is 8 dp at
        // each edge and 8 dp between them. Continue and Done below pair the same way.
        stopParams.setMargins(gapSmall, 0, 0, 0);
        androidx.core.view.ViewCompat.setBackgroundTintList(
                stopButton,
                ColorStates.createColorStateList(stopButton.getContext(), ThemeColors.stopTint)
        );
        buttonRow.addView(stopButton, stopParams);

        lapButton = new StyledTextView(getThisContext());
        lapButton.setText(AppUtils.localize("LapButtonRunViewLabel"));
        lapButton.setTextColor(ThemeColors.textPrimary);
        lapButton.applyStyle(buttonFont);
        lapButton.setVisibility(View.GONE);
        lapButton.setAllCaps(false);
        lapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean stopLap = FlagStore.getFlag("stopLap");
                if (stopLap != null && stopLap.booleanValue()) {
                    recordLap();
                } else {
                    onLapPressed();
                }
            }
        });

        LinearLayout.LayoutParams lapParams = new LinearLayout.LayoutParams(0, buttonHeight, 1.0f);
        lapParams.setMargins(gapSmall, 0, gapSmall, 0);
        androidx.core.view.ViewCompat.setBackgroundTintList(
                lapButton,
                ColorStates.createColorStateList(lapButton.getContext(), ThemeColors.lapTint)
        );
        buttonRow.addView(lapButton, lapParams);

        continueButton = new StyledTextView(getThisContext());
        continueButton.setText(AppUtils.localize("ContinueButtonRunViewLabel"));
        continueButton.setTextColor(ThemeColors.textPrimary);
        continueButton.applyStyle(buttonFont);
        continueButton.setVisibility(View.GONE);
        continueButton.setAllCaps(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeRun();
            }
        });

        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(0, buttonHeight, 1.0f);
        continueParams.setMargins(gapSmall, 0, 0, 0);
        androidx.core.view.ViewCompat.setBackgroundTintList(
                continueButton,
                ColorStates.createColorStateList(continueButton.getContext(), ThemeColors.primaryTint)
        );
        buttonRow.addView(continueButton, continueParams);

        doneButton = new StyledTextView(getThisContext());
        doneButton.setText(AppUtils.localize("DoneButtonRunViewLabel"));
        doneButton.setTextColor(ThemeColors.textPrimary);
        doneButton.applyStyle(buttonFont);
        doneButton.setVisibility(View.GONE);
        doneButton.setAllCaps(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordLap();
            }
        });

        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(0, buttonHeight, 1.0f);
        doneParams.setMargins(gapSmall, 0, gapSmall, 0);
        androidx.core.view.ViewCompat.setBackgroundTintList(
                doneButton,
                ColorStates.createColorStateList(doneButton.getContext(), ThemeColors.neutralTint)
        );
        buttonRow.addView(doneButton, doneParams);

        resetButton = new StyledTextView(getThisContext());
        resetButton.setText(AppUtils.localize("ResetButtonRunViewLabel"));
        resetButton.setTextColor(ThemeColors.textPrimary);
        resetButton.applyStyle(buttonFont);
        resetButton.setVisibility(View.GONE);
        resetButton.setAllCaps(false);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetPressed();
            }
        });

        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(0, buttonHeight, 1.0f);
        resetParams.setMargins(gapSmall, 0, gapSmall, 0);
        buttonRow.addView(resetButton, resetParams);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 2 dp top and bottom margins separate the button row from the dots above and the
        // status row below.
        rowParams.setMargins(0, gapTiny, 0, gapTiny);
        androidx.core.view.ViewCompat.setBackgroundTintList(
                resetButton,
                ColorStates.createColorStateList(resetButton.getContext(), ThemeColors.neutralTint)
        );
        rootColumn.addView(buttonRow, rowParams);

        statusRow = new RelativeLayout(getThisContext());
        // -1 is MATCH_PARENT; the row is a fixed 28 dp tall, with one group pinned to each side.
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(28.0f));
        rootColumn.addView(statusRow, statusParams);

        LinearLayout topLeftStats = new LinearLayout(getThisContext());
        RelativeLayout.LayoutParams leftStatsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftStatsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftStatsParams.addRule(RelativeLayout.CENTER_VERTICAL);
        statusRow.addView(topLeftStats, leftStatsParams);

        gpsIcons = new ArrayList();
        // Loads gps0.png to gps5.png, so list index N holds the icon for GPS status N, as
        // updateGpsIcon expects.
        for (int i = 0; i < 6; i++) {
            Drawable icon = AppUtils.loadDrawable(AppUtils.format("gps%d.png", i));
            gpsIcons.add(icon);
        }

        gpsImage = new ImageView(getThisContext());
        LinearLayout.LayoutParams gpsImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gpsImageParams.gravity = Gravity.CENTER_VERTICAL;
        gpsImageParams.setMargins(gapSmall, 0, 0, 0);
        topLeftStats.addView(gpsImage, gpsImageParams);

        gpsProgress = new ProgressBar(getThisContext());
        // The spinner starts hidden; updateGpsIcon shows it while the GPS status is negative.
        gpsProgress.setVisibility(View.GONE);
        LinearLayout.LayoutParams gpsProgressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gpsProgressParams.gravity = Gravity.CENTER_VERTICAL;
        gpsProgressParams.setMargins(gapSmall, 0, 0, 0);
        topLeftStats.addView(gpsProgress, gpsProgressParams);

        gpsLabel = new ThemedTextView(getThisContext());
        gpsLabel.setStyle(AppUtils.fontStyle(15.0f, true));
        gpsLabel.setTextColor(ThemeColors.secondaryText);
        gpsLabel.setText(AppUtils.localize("GPSRunViewLabel"));
        LinearLayout.LayoutParams gpsLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gpsLabelParams.gravity = Gravity.CENTER_VERTICAL;
        gpsLabelParams.setMargins(gapSmall, 0, 0, 0);
        topLeftStats.addView(gpsLabel, gpsLabelParams);

        // Holds the bad-GPS duration text. setStatsMode shows it in place of gpsLabel.
        gpsStatusText = new ThemedTextView(getThisContext());
        gpsStatusText.setStyle(AppUtils.fontStyle(15.0f, false));
        gpsStatusText.setTextColor(ThemeColors.statusText);
        LinearLayout.LayoutParams gpsStatusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gpsStatusParams.gravity = Gravity.CENTER_VERTICAL;
        gpsStatusParams.setMargins(gapSmall, 0, 0, 0);
        topLeftStats.addView(gpsStatusText, gpsStatusParams);

        LinearLayout topRightStats = new LinearLayout(getThisContext());
        RelativeLayout.LayoutParams rightStatsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightStatsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightStatsParams.addRule(RelativeLayout.CENTER_VERTICAL);
        statusRow.addView(topRightStats, rightStatsParams);

        // The timestamp and the stats strip share the right-hand group; setStatsMode keeps only
        // one of them visible.
        timestampText = new ThemedTextView(getThisContext());
        timestampText.setTextColor(ThemeColors.secondaryText);
        timestampText.setStyle(AppUtils.fontStyle(15.0f, true));
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeParams.gravity = Gravity.CENTER_VERTICAL;
        timeParams.setMargins(0, 0, gapSmall, 0);
        topRightStats.addView(timestampText, timeParams);

        statsPanel = new MetricStripView(getThisContext());
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statsParams.gravity = Gravity.CENTER_VERTICAL;
        statsParams.setMargins(0, 0, gapSmall, 0);
        topRightStats.addView(statsPanel, statsParams);

        return rootColumn;
    }

    /**
     * Creates the date format, subscribes one listener to the app-wide notifications, and sets the
     * title. The model-update and activity-selection notifications are subscribed separately in
     * updateLaunchState.
     */
    @Override
    void onContentReady() {
        super.onContentReady();
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // The same listener handles every notification by name, so releaseViews can drop all
        // subscriptions with a single unsubscribeAll.
        EventHub.subscribe("UIApplicationSignificantTimeChangeNotification", notificationListener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object payload) {
                switch (name) {
                    case "UIApplicationSignificantTimeChangeNotification":
                        onTimeChanged();
                        return;
                    // This case and the activity-selection case are reached only while subscribed,
                    // between updateLaunchState and onStopState.
                    case "ModelUpdateNotification":
                        onModelUpdated();
                        return;
                    case "StopwatchSettingsStopwatchBackgroundChangedNotification":
                        applyBackground();
                        return;
                    case "ActivitySetSelectedActivityNotification":
                        onActivitySelected();
                        return;
                    // Becoming active restarts the timers that backgrounding cancelled; the start
                    // methods ignore timers that already exist.
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        startSecondTimers();
                        startRefreshTimer();
                        return;
                    case "ABApplicationWillTerminateNotification":
                        finishActivity();
                        return;
                    case "ABApplicationDidEnterBackgroundNotification":
                        cancelRefreshTimer();
                        cancelSecondTimers();
                        return;
                    default:
                }
            }
        });
        EventHub.subscribe("ABApplicationWillTerminateNotification", notificationListener);
        EventHub.subscribe("StopwatchSettingsStopwatchBackgroundChangedNotification", notificationListener);
        EventHub.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationListener);
        EventHub.subscribe("ABApplicationDidEnterBackgroundNotification", notificationListener);
        setTitle(AppUtils.localize("TabRun"));
    }

    @Override
    void onDrawerItemReselected() {
        super.onDrawerItemReselected();
        scrollLapsToTop();
    }

    @Override
    void onResumeState() {
        super.onResumeState();
        StopwatchView lapView = lapListView;
        if (lapView != null) {
            lapView.onPageAppear();
        }
    }

    /**
     * Stops all timers and pauses the lap pager, and unsubscribes from model and activity
     * notifications, so a hidden screen does no refresh work. The app-wide subscriptions stay
     * until releaseViews.
     */
    @Override
    void onStopState() {
        super.onStopState();
        cancelRefreshTimer();
        if (lapListView != null) {
            lapListView.onPageDisappear();
        }
        cancelSecondTimers();
        EventHub.unsubscribe("ModelUpdateNotification", notificationListener);
        EventHub.unsubscribe("ActivitySetSelectedActivityNotification", notificationListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem settingsItem = menu.add(AppUtils.localize("SettingsWorkoutSettings"));
        settingsItem.setIcon(AppUtils.loadIcon("icon_settings.png", -1));
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openSettings();
                return true;
            }
        });
        return true;
    }

    /**
     * Views are released before the superclass is destroyed.
     */
    @Override
    protected void onDestroy() {
        releaseViews();
        super.onDestroy();
    }

    /**
     * Runs when the screen is shown. It starts the timers, prepares the lap pager, applies the
     * background and draws the GPS icon at once rather than waiting for the first 5 s tick. It
     * then resubscribes to the notifications that onStopState dropped.
     */
    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        startRefreshTimer();
        if (lapListView != null) {
            lapListView.onWillAppear();
        }
        startSecondTimers();
        applyBackground();
        updateGpsIcon(RunModel.getGpsStatus());
        EventHub.subscribe("ModelUpdateNotification", notificationListener);
        EventHub.subscribe("ActivitySetSelectedActivityNotification", notificationListener);
    }

    @Override
    void onPauseHook() {
        super.onPauseHook();
        if (lapListView != null) {
            lapListView.onWillDisappear();
        }
    }

    /**
     * Cancels all timers before finishing, so no tick reaches the screen after it closes; the
     * terminate notification also goes through here.
     */
    @Override
    void finishActivity() {
        cancelRefreshTimer();
        cancelSecondTimers();
        super.finishActivity();
    }
}
