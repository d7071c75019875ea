/*
 * Base for table screens that show a meter's pages of label and value pairs, read from
 * ActivityStore for either a stored activity or the run in progress. Subclasses supply getCount
 * and getPageLayout. A delay timer, started in the constructor and on reactivation, applies
 * refreshes that scheduleUpdate deferred. An update timer, started by startUpdates for live runs,
 * refreshes while recording runs. App notifications restart or stop these timers, and onExit stops
 * them and drops every subscription.
 */
package com.lanteza.meter;

import android.content.Context;

abstract class MeterWidget extends TableController {
    ViewFlags model;
    /**
     * Also selects compact rows in cellForRow.
     */
    private final boolean blackBackground;
    private Timestamp startTime;
    private PeriodicTimer delayTimer;
    private PeriodicTimer updateTimer;
    /**
     * Set when a model update arrives too late to refresh at once; the delay timer's next tick
     * applies it.
     */
    private boolean deferred;
    private final NotificationListener notificationListener;
    /**
     * Row count at the previous update tick, used to spot added rows.
     */
    private int lastCount;
    /**
     * Either a stored activity's id, or a value for which getMeterId follows the current run.
     */
    private final int mode;

    MeterWidget(Context context, int mode, boolean blackBackground) {
        super(context);
        this.mode = mode;
        this.blackBackground = blackBackground;
        startDelay();
        this.notificationListener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object value) {
                // ModelUpdateNotification arrives only after startUpdates subscribes to it; the
                // constructor does not.
                switch (name) {
                    case "ModelUpdateNotification":
                        onModelUpdated();
                        break;
                    case "ABApplicationWillTerminateNotification":
                        onTerminate();
                        break;
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        startDelay();
                        break;
                    case "ABApplicationDidEnterBackgroundNotification":
                        cancelDelay();
                        break;
                    case "UIApplicationSignificantTimeChangeNotification":
                        onTimeChanged();
                        break;
                }
            }
        };
        EventHub.subscribe("UIApplicationSignificantTimeChangeNotification",
                this.notificationListener);
        EventHub.subscribe("ABApplicationWillTerminateNotification",
                this.notificationListener);
        EventHub.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification",
                this.notificationListener);
        EventHub.subscribe("ABApplicationDidEnterBackgroundNotification",
                this.notificationListener);
    }

    private void onTerminate() {
        stopTimers();
    }

    /**
     * Its screen drops the widget: the timers stop and the subscriptions go, so nothing keeps it
     * or refreshes it any more.
     */
    @Override
    void onExit() {
        stopTimers();
        EventHub.unsubscribeAll(notificationListener);
    }

    private void stopTimers() {
        cancelDelay();
        stopUpdates();
    }

    private void onModelUpdated() {
        scheduleUpdate();
    }

    private void scrollToLastRow() {
        if (getTable() != null && getCount() > 0) {
            getTable().scrollToRow(0, getCount() - 1, true);
        }
    }

    // Refreshes at once within five seconds of the reference time, otherwise leaves it to the delay timer.
    private void scheduleUpdate() {
        // timeIntervalSinceNow is negative for a past time, so its negation is the seconds
        // elapsed. For example, 3 seconds after the reference time the display refreshes now, and
        // after 8 seconds it waits for the delay timer.
        if (-AppUtils.referenceTime.timeIntervalSinceNow() < 5.0D) {
            refreshDisplay();
        } else {
            deferred = true;
        }
    }

    private void startDelay() {
        // Does nothing when the timer already exists, so repeated activations don't stack timers.
        if (delayTimer == null) {
            startTime = Timestamp.now();
            delayTimer = new PeriodicTimer(0.5D, new PeriodicTimer.TimerCallback() {
                @Override
                void onTick(PeriodicTimer timer) {
                    onDelayFired();
                }
            });
        }
    }

    private void cancelDelay() {
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
        startTime = null;
    }

    /**
     * Restarts the delay timer, and restarts the update timer only if it was running.
     * startUpdates(true) also refreshes at once or marks a deferred refresh.
     */
    private void onTimeChanged() {
        cancelDelay();
        startDelay();
        if (updateTimer != null) {
            stopUpdates();
            startUpdates(true);
        }
    }

    private void refreshDisplay() {
        updateModel();
        if (getTable() != null) {
            TableView.rebuildIfPresent(getTable());
        }
    }

    UserActivity getSettings() {
        return ActivityStore.activityFor(getMeterId());
    }

    void maybeScroll() {
        // Scrolls only for the live run, and only while it is running or stopped.
        if (getTable() != null && getCount() > 0 && !ActivityStore.isStoredActivity(mode)) {
            RecordingState state = RunModel.getState();
            if (state == RecordingState.Running || state == RecordingState.Stopped) {
                scrollToLastRow();
            }
        }
    }

    void updateModel() {
        model = ActivityStore.viewFlagsFor(getMeterId());
    }

    boolean hasValidUnit() {
        return ActivityStore.hasValidUnit(getMeterId());
    }

    boolean showsFirstOption() {
        return getSettings().isFirstOptionEnabled();
    }

    boolean showsHeartRate() {
        // Without the setting, heart rate still shows when the meter has recorded heart-rate data.
        if (getSettings().isHeartRateOptionEnabled()) {
            return true;
        } else {
            return RunHeartRateData.checkHeartRateData(getMeterId());
        }
    }

    boolean showsThirdOption() {
        return getSettings().isThirdOptionEnabled();
    }

    boolean showsFourthOption() {
        return getSettings().isFourthOptionEnabled();
    }

    // The names the stats panels use for the optional blocks above.
    boolean hasStepData() { return showsFirstOption(); }
    boolean hasSteps() { return showsFirstOption(); }
    boolean hasHeartRateData() { return showsHeartRate(); }
    boolean hasHeartRate() { return showsHeartRate(); }
    boolean hasCycleCadenceData() { return showsThirdOption(); }
    boolean hasCycleCadence() { return showsThirdOption(); }
    boolean hasPowerData() { return showsFourthOption(); }
    boolean hasPower() { return showsFourthOption(); }
    /**
     * Energy depends on a valid unit rather than on an option.
     */
    boolean hasEnergy() { return hasValidUnit(); }

    /**
     * With includeTimer, it starts the update timer for a live run if none exists, and subscribes
     * to model updates, for stored activities too. In every case it then runs scheduleUpdate.
     */
    void startUpdates(boolean includeTimer) {
        if (includeTimer) {
            if (!ActivityStore.isStoredActivity(mode) && updateTimer == null) {
                updateTimer = new PeriodicTimer(1.0D, new PeriodicTimer.TimerCallback() {
                    @Override
                    void onTick(PeriodicTimer timer) {
                        onUpdateTick();
                    }
                });
                // Baseline for the change check in onUpdateTick.
                lastCount = getCount();
            }
            EventHub.subscribe("ModelUpdateNotification", notificationListener);
        }
        scheduleUpdate();
    }

    void stopUpdates() {
        EventHub.unsubscribe("ModelUpdateNotification", notificationListener);
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    private void onUpdateTick() {
        // A tick is ignored unless recording runs, the stopwatch is not mid-update and no modal is
        // shown.
        if (RunModel.getState() != RecordingState.Running) {
            return;
        }
        if (StopwatchView.updating) {
            return;
        }
        if (AppUtils.currentModal != null) {
            return;
        }
        refreshDisplay();
        int count = getCount();
        // onChanged fires only when the row count moved since the last refresh.
        if (count != lastCount) {
            onChanged();
            lastCount = count;
        }
    }

    private void onDelayFired() {
        // The timer keeps ticking, but only a pending deferred refresh makes a tick do any work.
        if (deferred) {
            refreshDisplay();
            startTime = Timestamp.now();
            deferred = false;
        }
    }

    /**
     * Hook for subclasses; it does nothing by default.
     */
    void onChanged() {
    }

    int getMeterId() {
        return ActivityStore.isStoredActivity(mode) ? mode : RunModel.getRunId();
    }

    @Override
    boolean canSelectRow(int section, int position) {
        return false;
    }

    @Override
    TableViewCell cellForRow(int section, int position, TableViewCell cell) {
        RowContainer rowContainer = null;
        // A fresh cell gets a new RowContainer, while a reused cell's container is cleared before
        // refilling. With no context, null is returned.
        if (cell == null) {
            Context context = getContext();
            if (context != null) {
                rowContainer = new RowContainer(context);
                cell = new TableViewCell(context);
                cell.setContentView(rowContainer);
            } else {
                cell = null;
            }
        } else {
            rowContainer = (RowContainer) cell.getContentView();
            rowContainer.clearRows();
        }
        if (cell != null) {
            cell.setColorBlack(blackBackground);
            rowContainer.setCompact(blackBackground);
            TextPairList pageLayout = getPageLayout(position);
            rowContainer.addRows(pageLayout.getLabels(), pageLayout.getValues());
        }
        return cell;
    }

    abstract TextPairList getPageLayout(int position);

    @Override
    int getSectionCount() {
        return 1;
    }

    abstract int getCount();

    /**
     * Returns the row count whatever the position.
     */
    @Override
    int getValueAt(int position) {
        return getCount();
    }

    @Override
    int getTotalRowCount() {
        return 1;
    }

    @Override
    int getRowHeight(int section, int position) {
        return 0;
    }
}
