/*
 * Drives the app's process-wide startup, its foreground and background lifecycle, its teardown and
 * its tab navigation, keeping almost all state in static fields shared by every method. onCreate
 * sets up globals and logging, then onLaunchFinished runs initialisation in ordered stages: stage
 * 1 waits for the splash screen, stage 2 checks the database version, stages 3 to 5 load settings
 * and start subsystems, and finishStartup leads into stage 7. The nested ActivityTracker turns
 * activity resume and pause events into Active, Inactive and Background states and calls the
 * private lifecycle hooks. While a run is in progress and the app leaves the foreground,
 * keep-alive timers keep checking the run and the battery. appRelease and finishRestart reset the
 * stage flags so the same sequence can run again after a restart.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class MeterApplication extends Application {

    /**
     * Holds the one Application instance, the lifecycle tracker and the start-up ad manager.
     * onCreate creates it and registers the tracker, and initStage5 fills in startTask, so any
     * code reaching these fields needs those steps to have run first.
     */
    private static final class AppGlobals {
        private MeterApplication meterApp;
        private ActivityTracker activityCallbacks;
        /**
         * Created in initStage5. isSetupTaskDone, checkStartTasks and finishStartup all
         * dereference it, so they rely on stage 5 having already run.
         */
        private InterstitialAdManager startTask;
    }
    /**
     * Static, so it outlives any one Application object. onCreate reuses an existing holder rather
     * than replacing it, and getMeterAppInstance throws AppException when it is missing.
     */
    private static AppGlobals gMeterAppGlobals;

    /**
     * Turns per-activity resume and pause events into a single app-wide LifecycleState and calls
     * the outer class's lifecycle hooks on each change. Only resume and pause are handled; the
     * other callbacks are required by the interface and left empty.
     */
    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private LifecycleState state;
        /**
         * Counts resumed activities that have not paused yet. A pause lowers it only while it is
         * positive, so it never drops below zero.
         */
        private int resumedCount;
        private final DelayedTaskQueue timers;
        /**
         * A single callback object reused for every delayed re-check posted after a pause, so
         * repeated pauses don't allocate new callbacks.
         */
        private final DelayedTaskQueue.Callback stateUpdater;

        ActivityTracker() {
            state = LifecycleState.Inactive;
            timers = new DelayedTaskQueue();
            stateUpdater = new DelayedTaskQueue.Callback() {
                @Override
                void onResult(Object data) {
                    updateState();
                }
            };
        }

        /**
         * Resolves the state from resumedCount. With at least one resumed activity, Background
         * calls onEnterForeground and then onBecomeActive, while Inactive calls only
         * onBecomeActive; either way the state ends as Active. With none, Active calls
         * onResignActive and then becomes Inactive when keep-alive is running, or Background
         * (calling onEnterBackground) when it is not. keepAliveStarted is read after
         * onResignActive returns, because that call is what may start keep-alive for an ongoing
         * run.
         */
        private void updateState() {
            if (resumedCount > 0) {
                if (state == LifecycleState.Background) {
                    onEnterForeground();
                    onBecomeActive();
                    state = LifecycleState.Active;
                } else if (state == LifecycleState.Inactive) {
                    onBecomeActive();
                    state = LifecycleState.Active;
                }
            } else {
                if (state == LifecycleState.Active) {
                    onResignActive();
                    if (keepAliveStarted) {
                        state = LifecycleState.Inactive;
                    } else {
                        state = LifecycleState.Background;
                        onEnterBackground();
                    }
                } else if (state == LifecycleState.Inactive) {
                    if (!keepAliveStarted) {
                        state = LifecycleState.Background;
                        onEnterBackground();
                    }
                }
            }
        }

        /**
         * Read by isActive, which startKeepAlive uses to decide whether the app has left the
         * foreground.
         */
        LifecycleState getState() {
            return state;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // A resume is applied at once, unlike a pause, so returning to the app makes it Active
            // without waiting.
            resumedCount++;
            updateState();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Example: switching from activity A to B pauses A (count 1 to 0) and resumes B (0 to
            // 1) before the delayed check runs. The check then sees count 1 and state Active and
            // does nothing, so no resign or background hook fires.
            if (resumedCount > 0) {
                resumedCount--;
                // re-evaluate a second later so quick activity switches do not count as backgrounding
                timers.postAfter(1.0, stateUpdater);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Last tab opened through openTabWithExtras. The getter returns this cached value, not the
     * value stored in the database.
     */
    private static MainSection selectedTab;
    private static Uri launchUri;
    private static Intent launchIntent;
    /**
     * When true, most lifecycle hooks return early, and initStage2 takes a short path that skips
     * the database and jumps to finishStartup. appRelease and finishRestart reset it to false.
     */
    static boolean supportMode;
    /**
     * stage2Started makes initStage2 run its body only once per launch. stage4Started gates the
     * lifecycle hooks so they do nothing until the core subsystems have been created.
     */
    private static boolean stage2Started, stage4Started;
    /**
     * Set at the start of initStage7. checkStartTasks publishes the splash dismissal only once
     * this is true, so a start task that finishes earlier leaves the dismissal to finishStartup.
     */
    private static boolean stage7Started;
    /**
     * Set in initStage7 and required by checkStable. registerNotifications clears it at the start
     * of each launch.
     */
    private static boolean uiReady;
    /**
     * Set as the last step of initStage7, cleared by restart and release. onLowMemory queries
     * settings only while it is true.
     */
    private static boolean appReady;
    /**
     * Shared one-shot delay queue created in onCreate. It carries the post-activation callbacks,
     * the stage 7 follow-ups, the pseudo-launch upload step and the restart continuation.
     */
    private static DelayedTaskQueue timers;
    private static FileImporter.ImportItem adHost;

    /**
     * Refreshed by each keep-alive tick while a run is still going.
     */
    private static Timestamp keepAliveStart;
    /**
     * keepAliveTimer and backgroundTimer exist only between startKeepAlive and stopKeepAlive.
     * activeTimer is stopped and cleared whenever the app becomes active. splashWaitTimer exists
     * only while stage 1 polls the splash screen.
     */
    private static RepeatingTimer keepAliveTimer,
            backgroundTimer,
            activeTimer,
            splashWaitTimer;
    /**
     * Read by ActivityTracker to decide whether losing the last activity leaves the app Inactive
     * (keep-alive running) or sends it to Background.
     */
    private static boolean keepAliveStarted;
    /**
     * Set when the app becomes active before stage 4 has started. initStage5 then replays the
     * active notification and both delayed handlers directly.
     */
    private static boolean resumePending;
    private static boolean released;
    /**
     * Becomes true once, in checkStable, when setup, the start task and the UI are all ready.
     * registerNotifications resets it for the next launch.
     */
    private static boolean stable;
    private static boolean appLaunchedFlag;
    /**
     * Instance field that lives only while a database conversion runs. initStage3 releases its
     * context and clears it once stage 3 is reached.
     */
    private CancellableProgressDialog convertDialog;
    private static NotificationListener notificationListener;
    /**
     * Reset to zero at the start of stage 3.
     */
    private static int launchStep;

    static void setLaunchIntent(Intent value) {
        launchIntent = value;
    }

    static void setLaunchUri(Uri value) {
        launchUri = value;
    }

    /**
     * Android lifecycle "did enter background" callback.
     */
    private static void onEnterBackground() {
        // Before stage 4 there is nothing to announce or trim, so entering the background then
        // only changes the tracker's state.
        if (supportMode) { return; }
        if (!stage4Started) { return; }
        ApplicationLog.logLine("MeterApplication applicationDidEnterBackground");
        NotificationCenter.publish("ABApplicationDidEnterBackgroundNotification");
        // With no earlier background time recorded, the first background is compared against the
        // app's start time.
        if (AppUtils.lastBackgroundDay == null) { AppUtils.lastBackgroundDay = AppUtils.appStartTime; }
        Timestamp nowTime = Timestamp.now();
        Calendar lastBackgroundCalendar = AppUtils.newCalendar(), currentCalendar = AppUtils.newCalendar();
        lastBackgroundCalendar.setTime(AppUtils.lastBackgroundDay);
        currentCalendar.setTime(nowTime);
        // Compares calendar year, month and day, not elapsed hours. Going to the background
        // shortly before midnight and again shortly after counts as a new day, even though only
        // minutes passed, so onPseudoQuit runs and the stored day moves to now.
        if (lastBackgroundCalendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR) ||
                lastBackgroundCalendar.get(Calendar.MONTH) != currentCalendar.get(Calendar.MONTH) ||
                lastBackgroundCalendar.get(Calendar.DAY_OF_MONTH) != currentCalendar.get(Calendar.DAY_OF_MONTH)) {
            onPseudoQuit();
            AppUtils.lastBackgroundDay = nowTime;
        }
        // Caches are trimmed first and timers flushed afterwards, on every background entry, not
        // only on a day change.
        trimCaches();
        RepeatingTimer.flushAll();
    }

    /**
     * Shared by onEnterBackground and onLowMemory, so adding a cache here covers both
     * memory-pressure paths.
     */
    private static void trimCaches() {
        RunHeartRateData.trimCache();
        RunSensorData.trimCache();
        CadenceSensorCheck.flushCaches();
        RunStepData.flush();
        RunIntervalCache.flush();
        QuaternarySource.trimCache();
        TertiarySource.trimCache();
        TemperatureData.trimCache();
        SQLStatement.trimCache();
    }

    /**
     * Android lifecycle "did become active" callback.
     */
    private static void onBecomeActive() {
        // Support mode skips everything, including the locale refresh and the clearing of
        // backgroundedAt.
        if (supportMode) { return; }
        LanguageUtil.refreshLocale();
        // The one- and two-second follow-ups return early while backgroundedAt is set. Clearing it
        // here lets them run, and a resign within those seconds sets it again so they skip their
        // work.
        AppUtils.backgroundedAt = null;
        ApplicationLog.logLine("MeterApplication applicationDidBecomeActive");
        if (stage4Started) {
            // Activation work is split into two delayed steps, so a brief visit to the foreground
            // does not reload the location manager or repeat analytics and news checks.
            timers.postAfter(1.0, new DelayedTaskQueue.Callback() {
                @Override
                void onResult(Object data) {
                    onActiveOneSecondLater();
                }
            });
            timers.postAfter(2.0, new DelayedTaskQueue.Callback() {
                @Override
                void onResult(Object data) {
                    onActiveTwoSecondsLater();
                }
            });
            NotificationCenter.publish("ABApplicationDidBecomeActiveNotification");
            if (stable) {
                NotificationCenter.publish("ABApplicationDidBecomeActiveWhileStableNotification");
            }
        } else {
            // Stage 4 has not started, so the activation is recorded and replayed at the end of
            // initStage5 instead.
            resumePending = true;
        }
        // Any pending activeTimer is stopped on every activation, whether or not stage 4 has
        // started.
        if (activeTimer != null) {
            activeTimer.stop();
            activeTimer = null;
        }
    }

    /**
     * Runs on each keep-alive tick. While a run is active it only refreshes keepAliveStart. Once
     * the run has ended it stops keep-alive, stops scanning when the device subsystem is disabled,
     * and unloads the location manager, so the background app stops using sensors.
     */
    private static void onKeepAliveTimer() {
        RunModel.getState();
        Timestamp nowTime = Timestamp.now();
        if (RunModel.isRunning()) {
            keepAliveStart = nowTime;
        } else {
            ApplicationLog.logPair("MeterApplication timerFireKeepAlive", "keep-alive terminated");
            stopKeepAlive();
            // BleManager is used only when DeviceSubsystem is disabled, matching the branch that
            // creates it in initStage5.
            if (!DeviceSubsystem.isEnabled()) {
                BleManager.stopAll();
            }
            RunModel.unloadLocationManager("MeterApplication timerFireKeepAlive, keep-alive terminated");
        }
    }

    private static void startKeepAlive(boolean checkNow, String dscr) {
        // Runs only when the app has been backgrounded or is not Active; from an Active,
        // never-backgrounded app the call does nothing and keepAliveStarted stays false.
        if (AppUtils.backgroundedAt != null || !isActive()) {
            ApplicationLog.logFormatted("MeterApplication startKeepAlive", "%s", dscr);
            // Build.VERSION_CODES.R is API level 30, so the service is started only on earlier
            // platform versions. stopKeepAlive applies the same check when stopping it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                MeterService.start();
            }
            // Any existing timer is stopped before a new one is created, so repeated calls never
            // leave two keep-alive timers ticking.
            if (keepAliveTimer != null) {
                keepAliveTimer.stop();
                keepAliveTimer = null;
            }
            keepAliveTimer = new RepeatingTimer(20.0, new RepeatingTimer.TimerCallback() {
                @Override
                void onTick(RepeatingTimer sender) {
                    onKeepAliveTimer();
                }
            });
            if (backgroundTimer != null) {
                backgroundTimer.stop();
                backgroundTimer = null;
            }
            // A second, slower timer with a 300.0 period runs the low-battery check for as long as
            // keep-alive lasts.
            backgroundTimer = new RepeatingTimer(300.0, new RepeatingTimer.TimerCallback() {
                @Override
                void onTick(RepeatingTimer sender) {
                    checkLowBattery();
                }
            });
            // checkNow runs the first keep-alive check at once instead of waiting a full period;
            // onResignActive passes true.
            if (checkNow) { onKeepAliveTimer(); }
            keepAliveStarted = true;
        }
    }

    /**
     * Clears the flag before stopping anything. Every timer is null-checked, so calling this when
     * keep-alive never started only clears the flag and, below API 30, stops the service.
     */
    private static void stopKeepAlive() {
        keepAliveStarted = false;
        if (keepAliveTimer != null) {
            keepAliveTimer.stop();
            keepAliveTimer = null;
        }
        if (backgroundTimer != null) {
            backgroundTimer.stop();
            backgroundTimer = null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            MeterService.stop();
        }
    }

    /**
     * Runs one second after activation and returns early if stage 4 has not started or the app
     * resigned again in between. Being in the foreground makes keep-alive unnecessary, so it is
     * stopped, and the location manager is reloaded unless location comes from an external source.
     */
    private static void onActiveOneSecondLater() {
        if (!stage4Started) {
            return;
        }
        if (AppUtils.backgroundedAt != null) {
            return;
        }
        stopKeepAlive();
        if (!RunModel.isExternalLocation()) {
            RunModel.loadLocationManager("MeterAppDelegate applicationDidBecomeActiveOneSecondLater");
        }
        onLaunchComplete();
        NotificationCenter.publish("ABApplicationDidBecomeActiveOneSecondLaterNotification");
        if (stable) {
            NotificationCenter.publish("ABApplicationDidBecomeActiveWhileStableOneSecondLaterNotification");
        }
    }

    /**
     * Runs two seconds after activation under the same early-return rules. It logs the activation,
     * refreshes the run model, may present news, and triggers onPseudoLaunch when the calendar day
     * has changed since the last recorded day.
     */
    private static void onActiveTwoSecondsLater() {
        if (!stage4Started) { return; }
        if (AppUtils.backgroundedAt != null) { return; }
        Analytics.logActiveChange(false);
        RunModel.notifyUpdate();
        // News is shown only after setup is complete and the start-up ad task is ready, and it is
        // presented modally through whichever MeterActivity receives the posted action.
        if ((isSetupComplete() && isSetupTaskDone())) {
            if ((new NewsActivity.Checker()).isNewsAvailable()) {
                MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                    @Override
                    void runOn(MeterActivity act) {
                        MeterActivity.ActivityIntent newsIntent = new NewsActivity.IntentBuilder();
                        newsIntent.setModal(true);
                        newsIntent.start(act);
                    }
                });
            }
        }
        // The stored day falls back to the app start time. It is overwritten on each day change,
        // so it holds the day of the latest pseudo-launch rather than the first launch.
        if (AppUtils.firstLaunchDay == null) {
            AppUtils.firstLaunchDay = AppUtils.appStartTime;
        }
        Timestamp nowTime = Timestamp.now();
        Calendar firstLaunchCalendar = AppUtils.newCalendar(), currentCalendar = AppUtils.newCalendar();
        firstLaunchCalendar.setTime(AppUtils.firstLaunchDay);
        currentCalendar.setTime(nowTime);
        if (firstLaunchCalendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR) ||
                firstLaunchCalendar.get(Calendar.MONTH) != currentCalendar.get(Calendar.MONTH) ||
                firstLaunchCalendar.get(Calendar.DAY_OF_MONTH) != currentCalendar.get(Calendar.DAY_OF_MONTH)) {
            onPseudoLaunch(); AppUtils.firstLaunchDay = nowTime;
        }
        NotificationCenter.publish("ABApplicationDidBecomeActiveTwoSecondsLaterNotification");
        if (stable) {
            NotificationCenter.publish("ABApplicationDidBecomeActiveWhileStableTwoSecondsLaterNotification");
        }
    }

    /**
     * Sends pending uploads at once and schedules the upload queue to be processed 7.0 seconds
     * later through onSeventhTimer.
     */
    private static void onPseudoLaunch() {
        ApplicationLog.logLine("MeterApplication applicationDidPseudoLaunch");
        UploadFile.sendPendingUploads();
        timers.postAfter(7.0, new DelayedTaskQueue.Callback() {
            @Override
            void onResult(Object data) {
                onSeventhTimer();
            }
        });
    }

    /**
     * Only logs. Its single caller runs it when the app enters the background on a new calendar
     * day.
     */
    private static void onPseudoQuit() {
        ApplicationLog.logLine("MeterApplication applicationDidPseudoQuit");
    }

    /**
     * Called by backgroundTimer while keep-alive runs.
     */
    private static void checkLowBattery() {
        double batteryLevel = AppUtils.getBatteryLevel();
        // The range is inclusive at both ends, and a negative level fails the first test, so an
        // unknown reading never stops a run.
        if (batteryLevel >= 0.0 && batteryLevel <= 0.05) {
            ApplicationLog.logFormatted("MeterApplication timerFireWarnings", "low battery warning, capacity=%d, level=%f", AppUtils.getBatteryCapacity(), batteryLevel);
            // Keep-alive is stopped before the run, so no further keep-alive or battery ticks fire
            // during shutdown. The alert is posted as an action for a MeterActivity, because this
            // timer callback has no activity of its own.
            stopKeepAlive();
            RunModel.stopRun(false, false, null);
            MeterActivity.postActivityAction(
                new MeterActivity.ActivityAction() {
                    @Override
                    void runOn(MeterActivity act) {
                        ActivityTypeInfo activityType = RunModel.getActivityType();
                        String notification = activityType.localize("%sStoppedLowBatteryMessage");
                        FadingAlertDialog alert = new FadingAlertDialog(act);
                        alert.setTitle(activityType.localize("%sStopped"));
                        alert.setMessage(notification);
                        alert.setPositiveButton(AppUtils.getString("OK"));
                        alert.show();
                    }
                }
            );
        }
    }

    @Override
    public void onLowMemory() {
        // Memory usage is logged before and after trimming, so the log shows how much the trim
        // freed.
        super.onLowMemory();
        ApplicationLog.logFormatted("MeterApplication onLowMemory", "memory usage, %s", AppUtils.getMemoryUsage());
        if (supportMode) {
            return;
        }
        trimCaches();
        // The settings row is queried only after stage 7 has set appReady. The message includes
        // the database name from AppUtils.getDbName().
        if (isAppReady()) {
            SQLStatement s = new SQLStatement("SELECT lowMemoryWarningEnabled FROM settings WHERE key=1");
            s.step();
            boolean lowMemoryEnabled = s.columnBoolean();
            s.close();
            if (lowMemoryEnabled) {
                String message = AppUtils.formatString(AppUtils.getString("LowMemoryNotification"), AppUtils.getDbName());
                NotificationSettings.presentNotification(message, NotificationType.LowMemory, null, null);
            }
        }
        ApplicationLog.logFormatted("MeterApplication onLowMemory", "memory usage, %s", AppUtils.getMemoryUsage());
    }

    /**
     * Android lifecycle "will resign active" callback.
     */
    private static void onResignActive() {
        // Analytics and backgroundedAt are updated before the support-mode check, so the delayed
        // activation callbacks see the resign even in support mode.
        if (stage4Started) {
            Analytics.logActiveChange(true);
        }
        // RunModel.audioActive is cleared on every resign, before any early return.
        AppUtils.backgroundedAt = Timestamp.now();
        RunModel.audioActive = false;
        if (supportMode) {
            return;
        }
        if (!stage4Started) {
            return;
        }
        NotificationCenter.publish("ABApplicationWillResignActiveNotification");
        // With a run in progress, keep-alive starts and its first check runs at once. Otherwise
        // the scan stops (when the device subsystem is disabled) and the location manager is
        // unloaded immediately.
        if (RunModel.isRunning()) {
            ApplicationLog.logPair("MeterApplication applicationWillResignActive", "keep-alive started");
            startKeepAlive(true, "MeterApplication applicationWillResignActive");
        } else {
            ApplicationLog.logPair("MeterApplication applicationWillResignActive", "keep-alive not started");
            if (!DeviceSubsystem.isEnabled()) {
                BleManager.stopAll();
            }
            RunModel.unloadLocationManager("MeterApplication applicationWillResignActive, keep-alive not started");
        }
        // Quit statistics are collected only when Analytics reports an upload as due, after
        // keep-alive has been handled.
        if (Analytics.isStatsUploadDue()) {
            ApplicationLog.logPair("MeterApplication applicationWillResignActive", "upload stats");
            Analytics.collectQuitStats(true);
        }
    }

    static boolean isSupported() {
        return true;
    }

    /**
     * Like every accessor that goes through getAppInstance, this throws AppException if onCreate
     * has not stored the Application instance yet.
     */
    static Context getAppContext() {
        return getAppInstance().getApplicationContext();
    }

    static boolean isUiReady() {
        return uiReady;
    }

    static MainSection getSelectedTab() {
        return selectedTab;
    }

    static boolean isAppReady() {
        return appReady;
    }

    static Intent getLaunchIntent() {
        return launchIntent;
    }

    static Uri getLaunchUri() {
        return launchUri;
    }

    static PackageManager getAppPackageManager() {
        return getAppInstance().getPackageManager();
    }

    static String getAppPackageName() {
        return getAppContext().getPackageName();
    }

    static Resources getAppResources() {
        return getAppContext().getResources();
    }

    /**
     * The two checks throw separate messages, so a log shows whether the holder or only its
     * instance was missing.
     */
    private static MeterApplication getMeterAppInstance() {
        if (gMeterAppGlobals == null) {
            throw new AppException("gMeterAppGlobals is null");
        }
        if (gMeterAppGlobals.meterApp == null) {
            throw new AppException("gMeterAppGlobals.meterApp is null");
        }
        return gMeterAppGlobals.meterApp;
    }

    private static Application getAppInstance() {
        return getMeterAppInstance();
    }

    /**
     * Android lifecycle "will terminate" callback.
     */
    private static void onWillTerminate(String source) {
        // Logs even in support mode but publishes the notification and releases subsystems only
        // outside it.
        ApplicationLog.logLine("MeterApplication applicationWillTerminate");
        if (supportMode) { return; }
        NotificationCenter.publish("ABApplicationWillTerminateNotification");
        releaseOnTerminate(source);
    }

    /**
     * Persists PaidUserDefaults before teardown, because appRelease later releases
     * PaidUserDefaults.
     */
    static void terminate(String source) {
        PaidUserDefaults.save();
        onWillTerminate(source);
    }

    /**
     * appRelease does not touch the keep-alive timers, so they are stopped here after it. Unlike
     * stopKeepAlive, this neither clears keepAliveStarted nor stops the service.
     */
    private static void releaseOnTerminate(String source) {
        if (!supportMode) {
            appRelease(false, source);
            if (keepAliveTimer != null) {
                keepAliveTimer.stop();
                keepAliveTimer = null;
            }
            if (backgroundTimer != null) {
                backgroundTimer.stop();
                backgroundTimer = null;
            }
        }
    }

    /**
     * Tears down every subsystem, roughly mirroring the order of stages 4 and 5. RunModel and
     * SQLStatement are released near the end, after the code that may still use them, and each is
     * guarded by isReleased so a repeated call does not release it twice. It closes the
     * application log and resets the startup flags, so onLaunchFinished can run all stages again.
     */
    static void appRelease(boolean verbose, String source) {
        TraceLog.log(AppUtils.formatString("MeterApplication.appRelease(\"%s\")", source));
        RunModel.shutdown();
        Analytics.stop();
        NewsFeed.release();
        CalendarSettings.clearSettings();
        TapstreamStubs.release();
        WeatherManager.release();
        ReviewPrompt.release();
        CrashReporting.removeObserver();
        EventLoggerStubs.stopSession();
        PurchaseManager.shutdown();
        ProductLoader.release();
        ProductCatalog.release();
        Shoes.finish();
        NotificationSettings.reset();
        AutoMessageSettings.clearSettings();
        Bike.release();
        TertiarySource.release();
        QuaternarySource.release();
        StepCadenceTracker.release();
        TemperatureData.release();
        StopwatchPageList.unregisterNotifications();
        RunHeartRateData.release();
        RunSensorData.release();
        SensorDataRecorder.release();
        // The same DeviceSubsystem check chooses the device classes here as in initStage5, so only
        // the set that was created gets released.
        if (DeviceSubsystem.isEnabled()) {
            WahooDevice.disconnectAll();
            WahooDevice.release();
            WahooDeviceConnection.release();
            WahooConnector.release();
        } else {
            DeviceManager.release();
            BleManager.release();
        }
        DeviceSubsystem.release();
        UpgradeFragment.deinit();
        ShareActivity.release();
        FileImporter.release();
        ImportManager.release();
        ExportManager.release();
        UploadFile.stopObserving();
        StepCounter.release();
        BarometricAltimeter.release();
        Analytics.release();
        MapViewBase.resetStatics();
        Announcements.clear();
        AudioListPlayer.reset();
        AudioFocusHelper.release();
        AppTab.clearTabs();
        StopwatchView.doNothing();
        FriendsStore.release();
        FriendsService.shutdown();
        TrainingPlans.releasePlans();
        UserActivity.release();
        ZoneSet.release();
        ActivityTypeInfo.release();
        Competitor.clearCache();
        AudioList.shutdown();
        RunIntervalCache.reset();
        PathStore.clear();
        CadenceSensorCheck.clearCaches();
        RunStepData.clearCache();
        RunAltitude.release();
        RouteStore.resetRoutes();
        FlagStore.release();
        RunCache.release();
        TapstreamStubs.release();
        MapIcons.release();
        AppConfigLoader.reset();
        PaidUserDefaults.release();
        SignInHelper.reset();
        if (!RunModel.isReleased()) {
            // verbose only adds log lines; the release happens either way.
            if (verbose) {
                ApplicationLog.logPair("MeterApplication appRelease", "releasing Model");
            }
            RunModel.release();
        }
        AppPropertiesStore.clear();
        if (!SQLStatement.isReleased()) {
            if (verbose) {
                ApplicationLog.logPair("MeterApplication appRelease", "releasing SQLStatement");
            }
            SQLStatement.release();
        }
        ApplicationLog.logPair("MeterApplication appRelease", "application terminated");
        // The log is closed here, so finishRestart reopens it before running startup again.
        ApplicationLog.close();
        // stage2Started and stage4Started are cleared, so the next onLaunchFinished repeats the
        // database checks and the lifecycle hooks stay inactive until stage 4 has run again.
        released = false;
        supportMode = false;
        stage2Started = false;
        stage4Started = false;
        stage7Started = false;
        appReady = false;
        resumePending = false;
        appLaunchedFlag = false;
    }

    /**
     * Android lifecycle "will enter foreground" callback.
     */
    private static void onEnterForeground() {
        // Only announces the transition; all activation work happens in onBecomeActive, which
        // updateState calls right after this.
        if (supportMode) { return; }
        ApplicationLog.logLine("MeterApplication applicationWillEnterForeground");
        NotificationCenter.publish("ABApplicationWillEnterForegroundNotification");
    }

    /**
     * Android lifecycle "system clock jumped" callback.
     */
    private static void onSignificantTimeChange() {
    }

    /**
     * PaidUserDefaults is initialised before the support-mode check, so it is ready on both paths.
     * When the splash screen is already ready to skip, stage 2 starts at once; otherwise a timer
     * with a 1.0 period polls until it is ready.
     */
    private void initStage1() {
        PaidUserDefaults.init();
        if (supportMode) {
            TraceLog.log("MeterApplication.appInitStage1(supportMode)");
            return;
        }
        SplashActivity splashActivity = SplashActivity.getCurrentInstance();
        if (splashActivity != null && splashActivity.isReadyToSkip()) {
            initStage2();
            return;
        }
        TraceLog.log("MeterApplication.appInitStage1(splashWait)");
        // On each tick the timer stops itself before calling initStage2, so stage 2 is started
        // from here only once. It also stops itself if support mode turns on while it is waiting.
        splashWaitTimer = new RepeatingTimer(1.0, new RepeatingTimer.TimerCallback() {
            @Override
            void onTick(RepeatingTimer sender) {
                if (supportMode) {
                    if (splashWaitTimer != null) {
                        splashWaitTimer.stop();
                        splashWaitTimer = null;
                    }
                    return;
                }
                SplashActivity splashActivity = SplashActivity.getCurrentInstance();
                if (splashActivity != null && splashActivity.isReadyToSkip()) {
                    splashWaitTimer.stop();
                    splashWaitTimer = null;
                    initStage2();
                }
            }
        });
    }

    private void initStage2() {
        // The log line is the same on both paths, so a repeated call shows up as a second trace
        // with no further effect.
        if (stage2Started) {
            TraceLog.log("MeterApplication.appInitStage2");
            return;
        }
        TraceLog.log("MeterApplication.appInitStage2");
        stage2Started = true;
        AppUtils.debugEnabled = AppUtils.isDebugBuild();
        appLaunchedFlag = false;
        // Support mode skips the database entirely, uses a separate instance id, and goes straight
        // to finishStartup, which only dismisses the splash screen.
        if (supportMode) {
            TraceLog.log("MeterApplication.appInitStage2.(supportMode)");
            AppUtils.appInstanceId = AppUtils.getSupportInstanceId();
            UploadFile.startObserving();
            UploadFile.cleanupFiles();
            finishStartup();
        } else {
            UploadFile.resetRestartFlags();
            UploadFile.sendPendingUploads();
            SQLStatement.initializeStatics();
            // NoMeterTable, TooNew and TooOld each show an alert whose OK button exits the app, so
            // startup stops there. Convert shows a progress dialog whose completion continues to
            // stage 3, and any other state continues at once. If no splash activity exists, the
            // first four cases show nothing and startup does not continue.
            DbErrorCode dbUpgradeState = SQLStatement.checkDatabaseVersion();
            switch (dbUpgradeState) {
                case NoMeterTable: {
                    SplashActivity splashActivity = SplashActivity.getCurrentInstance();
                    if (splashActivity != null) {
                        FadingAlertDialog alert = new FadingAlertDialog(splashActivity);
                        alert.setTitle(AppUtils.getString("DBNoMeterTableTitle"));
                        alert.setMessage(AppUtils.formatString(AppUtils.getString("DBNoMeterTableMessageFmt"), AppUtils.getDbName()));
                        alert.setPositiveButton(AppUtils.getString("OK"));
                        alert.setListener(new FadingAlertDialog.DialogListener() {
                            @Override
                            void onPositive() {
                                AppUtils.exitApp();
                            }
                        });
                        alert.show();
                    }
                    break;
                }
                case Convert: {
                    SplashActivity splashActivityC = SplashActivity.getCurrentInstance();
                    if (splashActivityC != null) {
                        // Kept in a field so initStage3 can release its context once the
                        // conversion has finished.
                        convertDialog = new CancellableProgressDialog(splashActivityC);
                        convertDialog.setTitle(AppUtils.getString("DBConvertTitle"));
                        convertDialog.setMessage(AppUtils.getString("DBConvertMessage"));
                        convertDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
                            @Override
                            void onComplete() {
                                initStage3();
                            }
                        });
                        convertDialog.show();
                    }
                    break;
                }
                case TooNew: {
                    SplashActivity splashActivityN = SplashActivity.getCurrentInstance();
                    if (splashActivityN != null) {
                        FadingAlertDialog alert = new FadingAlertDialog(splashActivityN);
                        alert.setTitle(AppUtils.getString("DBTooNewTitle"));
                        alert.setMessage(AppUtils.getString("DBTooNewMessage"));
                        alert.setPositiveButton(AppUtils.getString("OK"));
                        alert.setListener(new FadingAlertDialog.DialogListener() {
                            @Override
                            void onPositive() {
                                AppUtils.exitApp();
                            }
                        });
                        alert.show();
                    }
                    break;
                }
                case TooOld: {
                    SplashActivity splashActivityO = SplashActivity.getCurrentInstance();
                    if (splashActivityO != null) {
                        FadingAlertDialog alert = new FadingAlertDialog(splashActivityO);
                        alert.setTitle(AppUtils.getString("DBTooOldTitle"));
                        alert.setMessage(AppUtils.getString("DBTooOldMessage"));
                        alert.setPositiveButton(AppUtils.getString("OK"));
                        alert.setListener(new FadingAlertDialog.DialogListener() {
                            @Override
                            void onPositive() {
                                AppUtils.exitApp();
                            }
                        });
                        alert.show();
                    }
                    break;
                }
                default: {
                    initStage3();
                    break;
                }
            }
        }
    }

    /**
     * Upgrades and checks the database, then compares the stored app version and build number with
     * the running ones. When either differs, the new values are written, and versionChanged is set
     * unless the install is new.
     */
    private void initStage3() {
        TraceLog.log("MeterApplication.appInitStage3");
        String vCurrent, bnCurrent, vRecent, bnRecent;
        launchStep = 0;
        SQLStatement.upgradeDatabaseIfNeeded();
        SQLStatement.checkRequiredTables();
        vCurrent = AppUtils.getAppVersion();
        bnCurrent = AppUtils.getAppBuildNumber();
        SQLStatement s = new SQLStatement("SELECT appVersion, appBuildNumber FROM meter WHERE key=1");
        s.step();
        vRecent = s.columnString();
        bnRecent = s.columnString();
        s.close();
        // A string differing in either field is enough. A stored row with the same version string
        // but a different build number is rewritten and counts as a version change.
        if (!vRecent.equals(vCurrent) || !bnRecent.equals(bnCurrent)) {
            s = new SQLStatement("UPDATE meter SET appVersion=?, appBuildNumber=? WHERE key=1");
            s.bindString(vCurrent);
            s.bindString(bnCurrent);
            s.step();
            s.close();
            if (!AppUtils.installNew) {
                AppUtils.versionChanged = true;
            }
        }
        // AppPropertiesStore is loaded before loadSettings because loadSettings reads
        // caloriesScalingFactor from it.
        AppPropertiesStore.load();
        loadSettings();
        GraphsManager.init();
        AppConfigLoader.init();
        // When a conversion dialog led here, its context is released and the field cleared before
        // startup continues.
        if (convertDialog != null) {
            convertDialog.releaseContext();
            convertDialog = null;
        }
        initStage4();
    }

    /**
     * Completing setup may let the start-up ad load and the app become stable, so both checks run
     * again. onAdInterstitialDone does the same when the ad finishes.
     */
    private void onSetupDone() {
        checkStartTasks();
        checkStable();
    }

    private void onAdInterstitialShow() {
    }

    private void onAdInterstitialDone() {
        checkStartTasks();
        checkStable();
    }

    /**
     * stage4Started is set before any subsystem starts, so lifecycle hooks fired from here on take
     * their full paths. initDefaultSettings runs before RunModel.init so that, on first use, the
     * settings it writes are in place before the model starts.
     */
    private void initStage4() {
        stage4Started = true;
        TraceLog.log("MeterApplication.appInitStage4");
        MapIcons.init();
        TapstreamStubs.init();
        RunCache.init();
        FlagStore.init();
        DoneFlagStore.init();
        initDefaultSettings();
        RunModel.init();
        RouteStore.loadSelectedRoute();
        CadenceSensorCheck.init();
        RunStepData.initCache();
        RunAltitude.init();
        PathStore.init();
        RunIntervalCache.init();
        Competitor.initTable();
        ActivityTypeInfo.init();
        // UserActivity.init reports whether default activities are needed, but they are added only
        // after the audio and announcement subsystems are ready.
        boolean needsDefaults = UserActivity.init();
        TrainingPlans.initPlans();
        AppTab.initTabs();
        TtsSpeaker.initSpeech();
        AudioFocusHelper.init();
        AudioList.initLog();
        AudioListPlayer.init();
        Announcements.init();
        if (needsDefaults) {
            UserActivity.addIntervalActivities();
            UserActivity.addPresetActivities();
        }
        ZoneSet.init();
        MapViewBase.initMapSettings();
        BarometricAltimeter.init();
        StepCounter.init();
        UploadFile.startObserving();
        ExportManager.init();
        ImportManager.init();
        FriendsService.init();
        FileImporter.init();
        ShareActivity.init();
        initStage5();
    }

    /**
     * Finishes subsystem setup, creates the start-up ad task, counts launches, and replays any
     * activation that arrived before stage 4.
     */
    private void initStage5() {
        TraceLog.log("MeterApplication.appInitStage5");
        boolean phone = AppUtils.isPhone(), tablet = AppUtils.isTablet();
        StatusItemStore.initialize();
        EventLoggerStubs.startSession();
        CrashReporting.postInit();
        PaidUserDefaults.save();
        TapstreamStubs.init();
        FriendsStore.init();
        StravaIntegration.init();
        AutoMessageSettings.loadSettings();
        EmailUpdatesMailbox.loadMessages();
        SetupActivity.initializeSetup();
        // The ad task is bound to the current splash activity and must exist before
        // checkStartTasks on the next line, which reads it.
        gMeterAppGlobals.startTask = new InterstitialAdManager(SplashActivity.getCurrentInstance(), LaunchState.Launch);
        checkStartTasks();
        StopwatchView.initStatics();
        DeviceSubsystem.init();

        // Exactly one of the two device stacks is started, chosen by DeviceSubsystem.isEnabled();
        // appRelease uses the same test to release the matching stack.
        if (DeviceSubsystem.isEnabled()) {
            WahooConnector.init();
            WahooDeviceConnection.init();
            WahooDevice.init();
        } else {
            BleManager.init();
            DeviceManager.init();
        }
        SensorDataRecorder.resetState();

        RunSensorData.init();
        RunHeartRateData.init();
        StopwatchPageList.registerNotifications();
        TemperatureData.init();
        StepCadenceTracker.init();
        QuaternarySource.init();
        TertiarySource.init();

        Bike.init();
        NotificationSettings.load();

        Shoes.initialize();

        ProductCatalog.init();
        ProductLoader.init();
        UpgradeFragment.init();
        ReviewPrompt.init();
        WeatherManager.initWeather();
        CalendarSettings.loadSettings();
        NewsFeed.init();
        Analytics.init();
        RunModel.start();

        // Each counter is read, incremented in Java and written back. A stored launch count of 4
        // becomes 5, and launch_count is logged as 5.
        Bundle analyticsParams = new Bundle();
        SQLStatement s = new SQLStatement("SELECT appLaunchCount FROM meter WHERE key=1");
        s.step();
        int launchCount = s.columnInt();
        s.close();
        s = new SQLStatement("UPDATE meter SET appLaunchCount=? WHERE key=1");
        launchCount++;
        s.bindInt(launchCount);
        s.stepWithRetry(false);
        s.close();
        analyticsParams.putInt("launch_count", launchCount);
        // Phones and tablets each keep their own counter and log launch_tablet as 0 or 1. A device
        // that is neither gets no launch_tablet value and no per-device count.
        if (phone) {
            analyticsParams.putInt("launch_tablet", 0);
            s = new SQLStatement("SELECT iPhoneAppLaunchCount FROM meter WHERE key=1");
            s.step();
            int iPhoneLaunchCount = s.columnInt();
            s.close();
            s = new SQLStatement("UPDATE meter SET iPhoneAppLaunchCount=? WHERE key=1");
            iPhoneLaunchCount++;
            s.bindInt(iPhoneLaunchCount);
            s.stepWithRetry(false);
            s.close();
        } else if (tablet) {
            analyticsParams.putInt("launch_tablet", 1);
            // A launch count of 1 after the increment means this is the first launch ever, so the
            // tablet first-use flag is set.
            if (launchCount == 1) {
                SQLStatement.executeSql("UPDATE meter SET iPadFirstUse=1 WHERE key=1");
            }
            s = new SQLStatement("SELECT iPadAppLaunchCount FROM meter WHERE key=1");
            s.step();
            int iPadLaunchCount = s.columnInt();
            s.close();
            s = new SQLStatement("UPDATE meter SET iPadAppLaunchCount=? WHERE key=1");
            iPadLaunchCount++;
            s.bindInt(iPadLaunchCount);
            s.stepWithRetry(false);
            s.close();
        }
        EventLoggerStubs.logEvent("ab_app_launch", analyticsParams);
        onLaunchComplete();
        // An activation that came before stage 4 is replayed here without the one- and two-second
        // delays, running both follow-up handlers at once.
        if (resumePending) {
            NotificationCenter.publish("ABApplicationDidBecomeActiveNotification");
            onActiveOneSecondLater();
            onActiveTwoSecondsLater();
        }
        initStage6();
    }

    /**
     * Stage 6 only hands over to finishStartup.
     */
    private void initStage6() {
        TraceLog.log("MeterApplication.appInitStage6");
        finishStartup();
    }

    private static void onFirstTimerFired() {
    }

    /**
     * Runs 2.5 seconds into stage 7 to check for pending imports; the first timer at 1.0 seconds
     * does nothing.
     */
    private static void onSecondTimer() {
        ImportManager.checkPending();
    }

    /**
     * Runs 5.0 seconds into stage 7 to flush analytics.
     */
    private static void onThirdTimer() {
        Analytics.flush();
    }

    /**
     * Scheduled by onPseudoLaunch, 7.0 seconds after pending uploads are sent, to process the
     * upload queue.
     */
    private static void onSeventhTimer() {
        UploadFile.processQueue();
    }

    /**
     * The app becomes stable only once, when setup is complete, the start-up ad task is ready and
     * stage 7 has marked the UI ready. Later calls do nothing until registerNotifications clears
     * the flag.
     */
    private static void checkStable() {
        if (!stable) {
            if (isSetupComplete() && isSetupTaskDone() &&
                uiReady) {
                stable = true;
                NotificationCenter.publish("ABApplicationDidBecomeStableNotification");
            }
        }
    }

    /**
     * First requests an ad if setup is complete and none is ready. If one is ready, it dismisses
     * the splash screen (only after stage 7 has begun) and tells RunModel the start task is done.
     * Because notifications call this again, that report can be made more than once.
     */
    private void checkStartTasks() {
        if (supportMode) { return; }
        if (isSetupComplete() && !gMeterAppGlobals.startTask.isAdReady()) {
            gMeterAppGlobals.startTask.onAdRequest();
        }
        if (isSetupComplete() && gMeterAppGlobals.startTask.isAdReady()) {
            if (stage7Started) {
                animateCaseAway();
            }
            RunModel.startTaskDone("MeterApplication startTaskDone");
        }
    }

    /**
     * Clears stable and uiReady for the new launch and prepares RunModel. It also registers one
     * listener for four notification names, which dispatches by name to the setup, ad and
     * time-change handlers.
     */
    private void registerNotifications() {
        TraceLog.log("MeterApplication.meterApplicationInit");
        stable = false;
        uiReady = false;
        RunModel.prepare("MeterApplication meterApplicationInit");
        NotificationCenter.init();
        NotificationCenter.subscribe(
            "UIApplicationSignificantTimeChangeNotification",
            notificationListener = new NotificationListener() {
                @Override
                public void onNotification(String name, Object info) {
                    switch (name) {
                        case "SetupDoneNotification": {
                            onSetupDone();
                            break;
                        }
                        case "AdInterstitialShowNotification": {
                            onAdInterstitialShow();
                            break;
                        }
                        case "AdInterstitialDoneNotification": {
                            onAdInterstitialDone();
                            break;
                        }
                        case "UIApplicationSignificantTimeChangeNotification": {
                            onSignificantTimeChange();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        );
        NotificationCenter.subscribe("SetupDoneNotification", notificationListener);
        NotificationCenter.subscribe("AdInterstitialShowNotification", notificationListener);
        NotificationCenter.subscribe("AdInterstitialDoneNotification", notificationListener);
    }

    /**
     * Sign-in, purchasing, event logging and crash reporting are set up before stage 1, so every
     * later stage can use them. finishRestart calls this again to rerun startup.
     */
    private void onLaunchFinished() {
        ApplicationLog.logLine("MeterApplication didFinishLaunchingWithOptions");
        SignInHelper.initSignIn();
        PurchaseManager.init();
        EventLoggerStubs.init();
        CrashReporting.init();
        initStage1();
    }

    /**
     * Reads the ad task created in initStage5, so it relies on stage 5 having run.
     */
    static boolean isSetupTaskDone() {
        return gMeterAppGlobals.startTask.isAdReady();
    }

    static boolean isSetupComplete() {
        return SetupActivity.isSetupComplete();
    }

    /**
     * Support mode only dismisses the splash screen. Otherwise the splash screen is dismissed
     * immediately when setup and the ad are both ready; if not, stage 7 runs anyway and
     * checkStartTasks dismisses it later, since stage7Started is then set.
     */
    private void finishStartup() {
        if (supportMode) {
            animateCaseAway();
        } else {
            if (isSetupComplete() && gMeterAppGlobals.startTask.isAdReady()) {
                animateCaseAway();
                initStage7();
            } else {
                initStage7();
            }
        }
    }

    private static void initStage7() {
        stage7Started = true;
        TraceLog.log("MeterApplication.appInitStage7");
        FileImporter.start();
        // Follow-up work is staggered at 1.0, 2.5 and 5.0 seconds, so imports and analytics do not
        // compete with the first screen.
        timers.postAfter(1.0, new DelayedTaskQueue.Callback() {
            @Override
            void onResult(Object data) {
                onFirstTimerFired();
            }
        });
        timers.postAfter(2.5, new DelayedTaskQueue.Callback() {
            @Override
            void onResult(Object data) {
                onSecondTimer();
            }
        });
        timers.postAfter(5.0, new DelayedTaskQueue.Callback() {
            @Override
            void onResult(Object data) {
                onThirdTimer();
            }
        });
        UserActivity.setSelectedActivity(UserActivity.getSelectedId(), false);
        ApplicationLog.logFormatted("MeterApplication deviceSubsystem", "%s", DeviceSubsystem.isEnabled() ? "old" : "new");
        // uiReady is set before the finish notification and checkStable, so stability can be
        // reached within this stage.
        uiReady = true;
        NotificationCenter.publish("ABApplicationDidFinishLaunchingNotification");
        checkStable();
        AppUtils.loadAppInfo();
        SQLStatement.enableChangeTracking();
        // A stored lang or region value overrides the locale when AppUtils.isValidLocale accepts
        // it and clears the override when it does not. A missing value leaves the current override
        // untouched.
        String testLanguage;
        testLanguage = FlagStore.getValue("lang");
        if (testLanguage != null) {
            if (AppUtils.isValidLocale(testLanguage)) {
                LanguageUtil.setOverrideLanguage(testLanguage);
            } else {
                LanguageUtil.setOverrideLanguage(null);
            }
        }
        testLanguage = FlagStore.getValue("region");
        if (testLanguage != null) {
            if (AppUtils.isValidLocale(testLanguage)) {
                LanguageUtil.setOverrideLocaleString(testLanguage);
            } else {
                LanguageUtil.setOverrideLocaleString(null);
            }
        }
        // A demo run starts only when the flag parses to a positive time; zero, a negative value
        // or a missing flag start nothing.
        if (RunModel.isDemoRun()) {
            testLanguage = FlagStore.getValue("demoRunTime");
            if (testLanguage != null) {
                double demoRunTime = TimeFormat.parse(testLanguage);
                if (demoRunTime > 0) {
                    RunModel.startDemoRun(demoRunTime);
                }
            }
        }
        // With setup unfinished, a live splash activity opens the setup route. Without one, the
        // stored tab is opened, falling back to Stopwatch when it is unknown or unavailable. When
        // setup is complete, nothing is opened from here.
        if (!SetupActivity.isSetupComplete()) {
            SplashActivity splashActivity = SplashActivity.getCurrentInstance();
            if (splashActivity != null) {
                (new SetupActivity.SetupRoute()).start(splashActivity);
            } else {
                MainSection selectedTab = loadSelectedTabFromDb();
                if (selectedTab == null || !AppTab.isTabAvailable(selectedTab)) {
                    selectedTab = MainSection.Stopwatch;
                }
                openTab(selectedTab, null, true);
            }
        }
        CrashReporter.reportPendingCrash();
        // appReady is set last, after any pending crash has been reported.
        appReady = true;
    }

    private void animateCaseAway() {
        TraceLog.log("MeterApplication.animateCaseAway");
        // Only publishes a notification; whoever subscribes to it performs the splash dismissal.
        NotificationCenter.publish("AnimateCaseAwayNotification");
    }

    /**
     * Runs only when the activity table is empty, i.e. on a fresh database. The locale string is
     * compared whole, ignoring case: en_US gets miles, pounds and Fahrenheit, every other locale
     * gets kilometres, 65.0 kg and Celsius, and en_AU and en_NZ also turn calories off. For
     * example, en_GB gets kilometres, kilograms, Celsius and calories.
     */
    private static void initDefaultSettings() {
        SQLStatement s = new SQLStatement("SELECT COUNT(*) FROM activity");
        s.step();
        int activityCount = s.columnInt();
        s.close();
        if (activityCount <= 0) {
            final String LANGUAGE_LOCALE = LanguageUtil.getLocaleString();
            if (LANGUAGE_LOCALE.compareToIgnoreCase("en_US") == 0) {
                AppUtils.distanceUnit = DistanceUnit.Miles;
                AppUtils.weightUnit = WeightUnit.Pounds;
                AppUtils.weight = 63.502931800000006; // 140 lb in kilograms
                AppUtils.useCelsius = false;
            } else {
                AppUtils.distanceUnit = DistanceUnit.Kilometers;
                AppUtils.weightUnit = WeightUnit.Kilograms;
                AppUtils.weight = 65.0;
                AppUtils.useCelsius = true;
            }
            if (LANGUAGE_LOCALE.compareToIgnoreCase("en_AU") == 0 || LANGUAGE_LOCALE.compareToIgnoreCase("en_NZ") == 0) {
                AppUtils.useCalories = false;
            } else {
                AppUtils.useCalories = true;
            }
            // Cycling as the default activity type picks IntervalsOrRun for lap export; any other
            // type picks IntervalsOrSplits.
            AppUtils.tcxLaps = (AppUtils.getDefaultActivityType() == ActivityType.Cycle ? RunMode.IntervalsOrRun : RunMode.IntervalsOrSplits);
            AppUtils.stopwatchBackground = ThemeMode.System;
            AppUtils.gpsErrorReduction = AutoMode.Auto;
            s = new SQLStatement("UPDATE settings SET " +
                                 "appDistanceMeasure=?, appWeightMeasure=?, weight=?, " +
                                 "appUseCalories=?, appUseCelsius=?, " +
                                 "tcxLaps=?, stopwatchBackground=?, gpsErrorReduction=? " +
                                 "WHERE key=1");
            // The binds follow the column order of the UPDATE above; reordering one list without
            // the other would write values into the wrong columns.
            s.bindInt(AppUtils.distanceUnit.getCode());
            s.bindInt(AppUtils.weightUnit.getValue());
            s.bindDouble(AppUtils.weight);
            s.bindBoolean(AppUtils.useCalories);
            s.bindBoolean(AppUtils.useCelsius);
            s.bindInt(AppUtils.tcxLaps.getCode());
            s.bindInt(AppUtils.stopwatchBackground.getCode());
            s.bindInt(AppUtils.gpsErrorReduction.getCode());
            s.step();
            s.close();

            RunSensorData.updateBikeSpeedThreshold();

            // Records the first-use time and version. The stats upload time is set to now through
            // a cached statement, which is deactivated for reuse rather than closed.
            s = new SQLStatement("UPDATE meter SET firstUseTime=?, firstUseVersion=? WHERE key=1");
            s.bindUtcDate(Timestamp.now());
            s.bindString(AppUtils.getAppVersion());
            s.step();
            s.close();
            s = SQLStatement.getCachedStatement("UPDATE meter SET statsUploadTime=? WHERE key=1");
            s.bindUtcDate(Timestamp.now());
            s.step();
            s.deactivate();

            RunCache.reset();
        }
    }

    /**
     * When the settings table lacks appDistanceMeasure, built-in defaults are used instead of
     * reading the database. Each column getter takes the next column in turn, so the assignments
     * must stay in exactly the same order as the SELECT list; adding a column means adding it at
     * the matching spot in both.
     */
    private static void loadSettings() {
        if (SQLStatement.columnExists("appDistanceMeasure", "settings")) {
            SQLStatement s = new SQLStatement("SELECT appDistanceMeasure, appWeightMeasure, appUseCalories, appUseCelsius, bestRunHas, weight, birthday, sex, vo2Max, wheelSize, wheelSizeUnits, wheelSizeShowCircumference, remoteControl, distanceMarkersEnabled, intervalMarkersEnabled, badGPSTimeEnabled, badGPSTimeTimeLimit, badGPSTimePercentTime, appOffline, batterySaverTime, stopDetection, periodicMapUpload, useLocationServices, screenOn, screenOrientation, gpxImportUseLocalTimeZone, newRouteOfficialDistance, newRouteOfficialTime, defaultRouteID, defaultPathID, importCompetitorMe, caloriesUseElevation, bluetooth, maxWheelRPM, maxCrankRPM, autoSelectLastActivity, stopDetectionInExports, compressUploads, maxLocationAccuracy, useIndoors, useSteps, useStepDistance, runStrideMeasure, runStrideLength, walkStrideMeasure, walkStrideLength, newsEnabled, indoorsWarningEnabled, dampenAscentDescent, thresholdPower, shareMap, stopwatchBackground, stopwatchStatsTextStyle, tcxLaps, stopDetectionUsesDuplicateLocations, chinaGPSOffset, barometricAltimeter, speedSensorFailover, caloriesFromHeartRate, lapOnStop, gpsErrorReduction, mapSmoothPaths FROM settings WHERE key=1");
            s.step();
            AppUtils.distanceUnit = DistanceUnit.fromCode(s.columnInt());
            AppUtils.weightUnit = WeightUnit.fromValue(s.columnInt());
            AppUtils.useCalories = s.columnBoolean();
            AppUtils.useCelsius = s.columnBoolean();
            AppUtils.bestRunHas = RunModel.RankMode.fromCode(s.columnInt());
            AppUtils.weight = s.columnDouble();
            AppUtils.birthday = s.columnDate();
            AppUtils.sex = UserProfile.fromCode(s.columnInt());
            AppUtils.vo2Max = s.columnDouble();
            AppUtils.wheelSize = s.columnDouble();
            AppUtils.wheelSizeUnits = LengthUnit.fromCode(s.columnInt());
            AppUtils.wheelSizeShowCircumference = s.columnBoolean();
            AppUtils.remoteControl = s.columnBoolean();
            AppUtils.distanceMarkersEnabled = s.columnBoolean();
            AppUtils.intervalMarkersEnabled = s.columnBoolean();
            AppUtils.badGPSTimeEnabled = s.columnBoolean();
            AppUtils.badGPSTimeTimeLimit = s.columnDouble();
            AppUtils.badGPSTimePercentTime = s.columnInt();
            AppUtils.appOffline = s.columnBoolean();
            AppUtils.batterySaverTime = s.columnDouble();
            AppUtils.stopDetection = s.columnBoolean();
            AppUtils.periodicMapUpload = s.columnBoolean();
            AppUtils.useLocationServices = s.columnBoolean();
            AppUtils.screenOn = s.columnInt();
            AppUtils.screenOrientation = s.columnInt();
            AppUtils.gpxImportUseLocalTimeZone = s.columnBoolean();
            AppUtils.routeDistance = s.columnDouble();
            AppUtils.routeTime = s.columnDouble();
            AppUtils.defaultRouteId = s.columnInt();
            AppUtils.defaultPathId = s.columnInt();
            AppUtils.importCompetitorMe = s.columnBoolean();
            AppUtils.caloriesUseElevation = s.columnBoolean();
            AppUtils.bluetooth = s.columnBoolean();
            AppUtils.maxWheelRPM = s.columnInt();
            // Stored crank limits below 100 are raised to 100; a stored 80 becomes 100, while 120
            // is kept.
            if ((AppUtils.maxCrankRPM = s.columnInt()) < 100) {
                AppUtils.maxCrankRPM = 100;
            }
            AppUtils.autoSelectLastActivity = s.columnBoolean();
            AppUtils.stopDetectionInExports = s.columnBoolean();
            // the stored values of these three settings are read but always overridden
            AppUtils.compressUploads = s.columnBoolean();
            AppUtils.compressUploads = true;
            AppUtils.maxLocationAccuracy = s.columnBoolean();
            AppUtils.maxLocationAccuracy = true;
            AppUtils.useIndoors = s.columnBoolean();
            AppUtils.useSteps = s.columnBoolean();
            AppUtils.useStepDistance = s.columnBoolean();
            AppUtils.runStrideMeasure = LocationMode.fromCode(s.columnInt());
            AppUtils.runStrideLength = s.columnDouble();
            AppUtils.walkStrideMeasure = LocationMode.fromCode(s.columnInt());
            AppUtils.walkStrideLength = s.columnDouble();
            AppUtils.newsEnabled = s.columnBoolean();
            AppUtils.indoorsWarningEnabled = s.columnBoolean();
            AppUtils.dampenAscentDescent = s.columnBoolean();
            AppUtils.thresholdPower = s.columnInt();
            AppUtils.shareMap = s.columnBoolean();
            AppUtils.stopwatchBackground = ThemeMode.fromCode(s.columnInt());
            AppUtils.stopwatchStatsTextStyle = LineWeight.fromValue(s.columnInt());
            AppUtils.tcxLaps = RunMode.fromCode(s.columnInt());
            AppUtils.stopDetectionUsesDuplicateLocations = s.columnBoolean();
            // The column is still read before being overridden, because skipping the read would
            // shift every later value onto the wrong column.
            AppUtils.stopDetectionUsesDuplicateLocations = true;
            AppUtils.chinaGPSOffset = s.columnBoolean();
            AppUtils.barometricAltimeter = s.columnBoolean();
            AppUtils.speedSensorFailover = s.columnBoolean();
            AppUtils.caloriesFromHeartRate = s.columnBoolean();
            AppUtils.lapOnStop = s.columnBoolean();
            AppUtils.gpsErrorReduction = AutoMode.fromCode(s.columnInt());
            AppUtils.mapSmoothPaths = AutoMode.fromCode(s.columnInt());
            s.close();
            // The support table holds diagnostic and demo switches, read in its own column order.
            // The stored speakDisabled is read and then forced to false.
            s = new SQLStatement("SELECT showRunID, demo, demoRunID, demoTimeRatio, fauxLocation, fauxLocationRunID, fauxLocationTimeRatio, fauxMotion, fauxMotionRunID, locationRecords, motionRecords, storeDisabled, speakDisabled, useBikeSpeedCadenceData, useStrideData, networkTrace FROM support WHERE key=1");
            s.step();
            AppUtils.showRunId = s.columnBoolean();
            AppUtils.demo = s.columnBoolean();
            AppUtils.demoRunId = s.columnInt();
            AppUtils.demoTimeRatio = s.columnDouble();
            AppUtils.fauxLocation = s.columnBoolean();
            AppUtils.fauxLocationRunId = s.columnInt();
            AppUtils.fauxLocationTimeRatio = s.columnDouble();
            AppUtils.fauxMotion = s.columnBoolean();
            AppUtils.fauxMotionRunId = s.columnInt();
            AppUtils.locationRecords = s.columnBoolean();
            AppUtils.motionRecords = s.columnBoolean();
            AppUtils.storeDisabled = s.columnBoolean();
            AppUtils.speakDisabled = s.columnBoolean();
            AppUtils.speakDisabled = false;
            AppUtils.useBikeSpeedCadenceData = s.columnBoolean();
            AppUtils.useStrideData = s.columnBoolean();
            AppUtils.networkTrace = s.columnBoolean();
            s.close();
            // Tracking thresholds and display options come from the meter row and follow the same
            // positional read order.
            s = new SQLStatement("SELECT minGPSStatusForStart, minCoordMove, minAltitudeMove, coordMaxBToACDistance, minHBarsForOutliers, minOutlierDistance, targetNagTime, targetLocationOuterDistance, targetLocationInnerDistance, runSIZVCDisplay, runSIZVCZoneSetID, bikeSpeedStoppedThreshold, maxSensorAge, sensorsInterval FROM meter WHERE key=1");
            s.step();
            AppUtils.minGPSStatusForStart = s.columnDouble();
            AppUtils.minCoordMove = s.columnDouble();
            AppUtils.minAltitudeMove = s.columnDouble();
            AppUtils.coordMaxBToACDistance = s.columnDouble();
            AppUtils.minHBarsForOutliers = s.columnDouble();
            AppUtils.minOutlierDistance = s.columnDouble();
            AppUtils.targetNagTime = s.columnDouble();
            AppUtils.targetLocationOuterDistance = s.columnDouble();
            AppUtils.targetLocationInnerDistance = s.columnDouble();
            AppUtils.displayMode = s.columnInt();
            AppUtils.zoneSetId = s.columnInt();
            AppUtils.bikeSpeedStoppedThreshold = s.columnDouble();
            AppUtils.maxSensorAge = s.columnDouble();
            AppUtils.sensorsInterval = s.columnDouble();
            s.close();
        } else {
            // Defaults for a settings table without the expected columns. This branch also covers
            // support and meter values that the other branch reads from separate tables.
            AppUtils.distanceUnit = DistanceUnit.Miles;
            AppUtils.weightUnit = WeightUnit.Pounds;
            AppUtils.useCalories = true;
            AppUtils.useCelsius = false;
            AppUtils.bestRunHas = RunModel.RankMode.FastestAverage;
            AppUtils.weight = 0.0;
            AppUtils.birthday = null;
            AppUtils.sex = UserProfile.NotSet;
            AppUtils.vo2Max = 0.0;
            AppUtils.wheelSize = 0.0;
            AppUtils.wheelSizeUnits = LengthUnit.Millimeters;
            AppUtils.wheelSizeShowCircumference = false;
            AppUtils.showRunId = false;
            AppUtils.demo = false;
            AppUtils.demoRunId = 0;
            AppUtils.demoTimeRatio = 1.0;
            AppUtils.fauxLocation = false;
            AppUtils.fauxLocationRunId = 0;
            AppUtils.fauxLocationTimeRatio = 1.0;
            AppUtils.fauxMotion = false;
            AppUtils.fauxMotionRunId = 0;
            AppUtils.locationRecords = true;
            AppUtils.motionRecords = false;
            AppUtils.storeDisabled = false;
            AppUtils.speakDisabled = false;
            AppUtils.useBikeSpeedCadenceData = true;
            AppUtils.useStrideData = true;
            AppUtils.networkTrace = false;
            AppUtils.remoteControl = true;
            AppUtils.distanceMarkersEnabled = true;
            AppUtils.intervalMarkersEnabled = true;
            AppUtils.badGPSTimeEnabled = true;
            AppUtils.badGPSTimeTimeLimit = 300.0;
            AppUtils.badGPSTimePercentTime = 50;
            AppUtils.appOffline = false;
            AppUtils.batterySaverTime = 300.0;
            AppUtils.stopDetection = false;
            AppUtils.periodicMapUpload = true;
            AppUtils.useLocationServices = true;
            AppUtils.screenOn = 0;
            AppUtils.screenOrientation = 0;
            AppUtils.gpxImportUseLocalTimeZone = false;
            AppUtils.routeDistance = 0.0;
            AppUtils.routeTime = 0.0;
            AppUtils.defaultRouteId = 0;
            AppUtils.defaultPathId = -1;
            AppUtils.importCompetitorMe = false;
            AppUtils.caloriesUseElevation = true;
            AppUtils.bluetooth = false;
            AppUtils.maxWheelRPM = 1000;
            AppUtils.maxCrankRPM = 150;
            AppUtils.autoSelectLastActivity = true;
            AppUtils.stopDetectionInExports = true;
            AppUtils.compressUploads = true;
            AppUtils.maxLocationAccuracy = true;
            AppUtils.useIndoors = false;
            AppUtils.useSteps = false;
            AppUtils.useStepDistance = false;
            AppUtils.runStrideMeasure = LocationMode.Automatic;
            AppUtils.runStrideLength = -1.0;
            AppUtils.walkStrideMeasure = LocationMode.Automatic;
            AppUtils.walkStrideLength = -1.0;
            AppUtils.newsEnabled = true;
            AppUtils.indoorsWarningEnabled = true;
            AppUtils.dampenAscentDescent = false;
            AppUtils.thresholdPower = 0;
            AppUtils.shareMap = true;
            AppUtils.stopwatchBackground = ThemeMode.System;
            AppUtils.stopwatchStatsTextStyle = LineWeight.Medium;
            AppUtils.tcxLaps = RunMode.None;
            AppUtils.stopDetectionUsesDuplicateLocations = true;
            AppUtils.chinaGPSOffset = true;
            AppUtils.barometricAltimeter = true;
            AppUtils.speedSensorFailover = true;
            AppUtils.caloriesFromHeartRate = true;
            AppUtils.lapOnStop = false;
            AppUtils.gpsErrorReduction = AutoMode.Auto;
            AppUtils.mapSmoothPaths = AutoMode.Auto;
            AppUtils.minGPSStatusForStart = 3.0;
            AppUtils.minCoordMove = 1.0;
            AppUtils.minAltitudeMove = 10.0;
            AppUtils.coordMaxBToACDistance = 1.5;
            AppUtils.minHBarsForOutliers = 3.0;
            AppUtils.minOutlierDistance = 40.0;
            AppUtils.targetNagTime = 60.0;
            AppUtils.targetLocationOuterDistance = 50.0;
            AppUtils.targetLocationInnerDistance = 10.0;
            AppUtils.maxSensorAge = 5.0;
            AppUtils.sensorsInterval = 2.0;
            AppUtils.displayMode = 0;
            AppUtils.zoneSetId = 0;
            AppUtils.bikeSpeedStoppedThreshold = 0.0;
        }
        // Defaults to 1.0 when no stored scaling factor exists, which leaves calorie values
        // unscaled.
        AppUtils.caloriesScalingFactor = AppPropertiesStore.has("caloriesScalingFactor") ? AppPropertiesStore.getDouble("caloriesScalingFactor") : 1.0;
        // format 13:00 and see whether the locale's short time format shows a 24-hour clock
        Calendar calendar = AppUtils.newCalendar();
        calendar.set(Calendar.YEAR, 2000);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Timestamp sampleTime = new Timestamp(calendar.getTime());
        // A 24-hour format renders the sample as 13:00, which contains "13", while a 12-hour
        // format renders it as 1:00 PM, which does not. Only the hour matters here.
        AppUtils.uses24HourTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(sampleTime).contains("13");
        SQLStatement s = new SQLStatement("SELECT dbIdentifier FROM meter WHERE key=1");
        s.step();
        String dbIdentifier = s.columnString();
        s.close();
        // The database identifier is generated once, lowercased, and written only while the stored
        // value is empty; later launches keep it.
        if (dbIdentifier.isEmpty()) {
            s = new SQLStatement("UPDATE meter SET dbIdentifier=? WHERE key=1");
            s.bindString(AppUtils.newDbIdentifier().toLowerCase());
            s.step();
            s.close();
        }
        s = new SQLStatement("SELECT appInstanceID FROM meter WHERE key=1");
        s.step();
        AppUtils.appInstanceId = s.columnString();
        s.close();
        // The instance id is generated and stored only when none is saved, then applied and
        // attached to crash reports on every launch.
        if (AppUtils.appInstanceId.isEmpty()) {
            AppUtils.appInstanceId = AppUtils.newAppInstanceId();
            s = new SQLStatement("UPDATE meter SET appInstanceID=? WHERE key=1");
            s.bindString(AppUtils.appInstanceId);
            s.step();
            s.close();
        }
        AppUtils.applyAppInstanceId(AppUtils.appInstanceId);
        ApplicationLog.logFormatted("MeterAppDelegate appInstanceID", "%s", AppUtils.appInstanceId);
        if (AppUtils.debugEnabled) {
            AppUtils.debugLog("appInstanceID, %s", AppUtils.appInstanceId);
            AppUtils.debugLog("externalDocumentsDir, %s", AppUtils.getExternalDocumentsDir(true));
        }
        CrashReporting.setUserId(AppUtils.appInstanceId);
        CrashReporting.setKey("appInstanceID", AppUtils.appInstanceId);
        // The separator comes from the default locale's number format. When the decimal separator
        // is a comma, lists use a semicolon so that values such as 1,5 stay unambiguous.
        AppUtils.decimalSeparator = Character.toString(new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator());
        AppUtils.listSeparator = AppUtils.decimalSeparator.equals(",") ? ";" : ",";
    }

    static boolean alwaysEnabled() {
        return true;
    }

    /**
     * Order matters here: crash collection is enabled first, the globals and timer queue must
     * exist before the tracker and later stages use them, and the directories and log are set up
     * before the notification setup writes to them. Startup then begins with onLaunchFinished, and
     * super.onCreate is called last.
     */
    @Override
    public void onCreate() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        TraceLog.log("MeterApplication.onCreate");
        // An existing holder is kept, and only its Application reference is replaced by this
        // instance.
        if (gMeterAppGlobals == null) {
            gMeterAppGlobals = new AppGlobals();
        }
        gMeterAppGlobals.meterApp = this;
        AppUtils.appContext = getApplicationContext();
        timers = new DelayedTaskQueue();
        gMeterAppGlobals.activityCallbacks = new ActivityTracker();
        registerActivityLifecycleCallbacks(gMeterAppGlobals.activityCallbacks);
        initDirectories();
        registerNotifications();
        LanguageUtil.refreshLocale();
        try {
            // disable the finalizer watchdog timeout
            Class<?> clazz = Class.forName("java.lang.Daemons");
            Field field = clazz.getDeclaredField("MAX_FINALIZE_NANOS");
            field.setAccessible(true);
            field.set(null, Long.MAX_VALUE);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException ex) {
            ApplicationLog.logFormatted("MeterApplication.onCreate", "cannot set MAX_FINALIZE_NANOS, exception, %s", ex.toString());
        }
        onLaunchFinished();
        super.onCreate();
    }

    static void beforeStartup() {
    }

    static void afterStartup() {}

    /**
     * Called after stage 5 and one second after each activation, but does nothing.
     */
    static void onLaunchComplete() {
    }

    /**
     * Reads the tracker registered in onCreate, so it needs the holder to exist.
     */
    static boolean isActive() {
        return gMeterAppGlobals.activityCallbacks.getState() == LifecycleState.Active;
    }

    /**
     * Records the app start time first, since later day comparisons fall back to it. It creates
     * both app directories (for false and true) only when they are missing, then opens the log.
     * The database size is divided by 1,000,000 for the MB figure, so 2,500,000 logs as 2.500.
     */
    public static void initDirectories() {
        if (AppUtils.isDebuggable()) {
            AppUtils.enableDebugLog();
        }
        AppUtils.initTimeBase(AppUtils.appStartTime = new Timestamp());
        AppUtils.defaultLocale = Locale.US;
        AppUtils.utcTimeZone = TimeZone.getTimeZone("UTC");
        String dir = AppUtils.getAppDirectory(false);
        if (dir != null) {
            File directory = new File(dir);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
        dir = AppUtils.getAppDirectory(true);
        if (dir != null) {
            File directory = new File(dir);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
        ApplicationLog.open();
        ApplicationLog.logFormatted("MeterApplication onCreate", "%s, %s, %s, %.3f MB", AppUtils.getAppInfoString(), AppUtils.getDeviceInfoString(), AppUtils.getStorageInfo(true), SQLStatement.getDatabaseFileSize() / 1000000.0);
    }

    /**
     * Only logs; subsystem teardown happens through terminate or a restart instead.
     */
    @Override
    public void onTerminate() {
        TraceLog.log("MeterApplication.onTerminate");
        super.onTerminate();
    }

    /**
     * Saves PaidUserDefaults before the restart tears down and rebuilds state.
     */
    static void restartApp(Activity act, String source) {
        PaidUserDefaults.save();
        restartInternal(act, source);
    }

    /**
     * Clears the stored splash instance, starts the splash entry activity in a fresh task that
     * replaces the old back stack, and finishes the restart 3.0 seconds later so the new activity
     * can start first.
     */
    private static void restartInternal(Activity act, String source) {
        TraceLog.log("MeterApplication.restart2");
        SplashActivity.clearCurrentInstance();
        appReady = false;
        Context context = (act != null) ? act : getAppContext();
        Intent intent = new Intent(context, SplashMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppUtils.startActivity(context, intent, "SplashMainActivity");
        timers.postAfter(3.0, new DelayedTaskQueue.Callback() {
            @Override
            void onResult(Object data) {
                finishRestart(source);
            }
        });
    }

    /**
     * Runs the full terminate path (which closes the log), reopens the log, resets the startup
     * flags, then reruns startup and calls onBecomeActive directly, since the tracker may see no
     * new resume event to trigger it.
     */
    private static void finishRestart(String source) {
        TraceLog.log("MeterApplication.restart3");
        onWillTerminate(source);
        ApplicationLog.open();
        released = false;
        supportMode = false;
        stage2Started = false;
        stage4Started = false;
        appReady = false;
        resumePending = false;
        appLaunchedFlag = false;
        MeterApplication meterApp = getMeterAppInstance();
        meterApp.onLaunchFinished();
        onBecomeActive();
    }

    /**
     * Opens the Help tab with a single anchor string extra, clearing the back stack.
     */
    static void openHelp(String anchor, Activity act) {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        keys.add("anchor");
        values.add(anchor);
        openTabWithExtras(MainSection.Help, act, true, keys, values);
    }

    static boolean openTab(
        MainSection tabNumber,
        Activity activity,
        boolean blockBack
    ) {
        // Opening a tab without extras; see openTabWithExtras for the return value and flags.
        return openTabWithExtras(
            tabNumber,
            activity,
            blockBack,
            null, // keys
            null // values
        );
    }

    /**
     * Returns false without navigating in support mode, for an unknown tab, or when the tab
     * supplies no intent. Extras are paired by index up to the shorter list, so 3 keys and 2
     * values give 2 extras. blockBack starts a fresh task that clears the back stack; otherwise
     * the switch is unanimated. A passed activity is finished after launch, and the tab is saved
     * only after a launch.
     */
    private static boolean openTabWithExtras(
        MainSection mainSection,
        Activity activity,
        boolean blockBack,
        ArrayList<String> keys,
        ArrayList<String> values
    ) {
        if (supportMode) {
            return false;
        }
        AppTab appTab = AppTab.getTab(mainSection);
        if (appTab == null) {
            return false;
        }
        MeterActivity.ActivityIntent intent = appTab.createViewController();
        if (intent == null) {
            return false;
        }
        intent.setActivityIndex(0);
        intent.setTab(appTab.getTabType());
        if (keys != null && values != null) {
            int count = Math.min(keys.size(), values.size());
            for (int i = 0; i < count; i++) {
                String key = keys.get(i), value = values.get(i);
                intent.putStringExtra(key, value);
            }
        }
        Intent rawIntent = intent.getIntent();
        if (blockBack) {
            rawIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rawIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            rawIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        Context context = (activity != null) ? activity : getAppContext();
        AppUtils.startActivity(context, rawIntent, intent.getActivityClass().getSimpleName());
        if (activity != null) {
            activity.finish();
            if (!blockBack) {
                activity.overridePendingTransition(0, 0);
            }
        }
        saveSelectedTab(mainSection);
        return true;
    }

    /**
     * Logs the buy request with the feature value to both event trackers.
     */
    private static void onBuyRequest(Feature feature) {
        Bundle bundle = new Bundle();
        bundle.putInt("buy_request_feature", feature.getValue());
        EventLoggerStubs.logEvent("ab_buy_request", bundle);
        TapstreamStubs.trackTapstreamEvent("setupDidBuyElite");
    }

    /**
     * Tests the query by substring in a fixed order and acts on the first match, so a query naming
     * two commands runs only the earlier one in this chain. The result is false only when nothing
     * matched; an unavailable purchase or comp still counts as handled and shows an alert instead.
     */
    static boolean processLaunchQuery(String query, Feature feature, Activity activity, ProductLoader billingManager) {
        boolean handled = true;
        boolean showUnavailable = false;
        if (query.contains("appTabStopwatch")) {
            openTab(MainSection.Stopwatch, activity, true);
        } else if (query.contains("appTabMap")) {
            openTab(MainSection.Map, activity, true);
        } else if (query.contains("appTabCalendar")) {
            openTab(MainSection.Calendar, activity, true);
        } else if (query.contains("appTabRoutes")) {
            openTab(MainSection.Routes, activity, true);
        } else if (query.contains("appTabGraphs")) {
            openTab(MainSection.Graphs, activity, true);
        } else if (query.contains("appTabSettings")) {
            openTab(MainSection.Settings, activity, true);
        } else if (query.contains("appTabRegister")) {
            openTab(MainSection.Register, activity, true);
        } else if (query.contains("appTabHelp")) {
            openTab(MainSection.Help, activity, true);
        } else if (query.contains("appTabSupport")) {
            openTab(MainSection.Support, activity, true);
        } else if (query.contains("appTabAbout")) {
            openTab(MainSection.About, activity, true);
        } else if (query.contains("appTabMore")) {
            openTab(MainSection.More, activity, true);
        } else if (query.contains("appTabTwitter")) {
            openTab(MainSection.Twitter, activity, true);
        } else if (query.contains("appTabEmailUpdates")) {
            openTab(MainSection.EmailUpdates, activity, true);
        } else if (query.contains("appTabCompetitors")) {
            openTab(MainSection.Competitors, activity, true);
        } else if (query.contains("appTabActivities")) {
            openTab(MainSection.Activities, activity, true);
        } else if (query.contains("appTabZones")) {
            openTab(MainSection.ZoneSets, activity, true);
        } else if (query.contains("appTabPlans")) {
            openTab(MainSection.Plans, activity, true);
        } else if (query.contains("appTabHistory")) {
            openTab(MainSection.History, activity, true);
        } else if (query.contains("appTabSensors")) {
            openTab(MainSection.Sensors, activity, true);
        } else if (query.contains("appTabBackup")) {
            openTab(MainSection.Backup, activity, true);
        } else if (query.contains("appTabUpgrade")) {
            openTab(MainSection.Upgrade, activity, true);
        } else if (query.contains("appTabStore")) {
            openTab(MainSection.Store, activity, true);
        } else if (query.contains("appTabPedometer")) {
            openTab(MainSection.Pedometer, activity, true);
        } else if (query.contains("appTabStrava")) {
            openTab(MainSection.Strava, activity, true);
        } else if (query.contains("appTabMyFitnessPal")) {
            openTab(MainSection.MyFitnessPal, activity, true);
        } else if (query.contains("appTabAppleWatch")) {
            openTab(MainSection.AppleWatch, activity, true);
        } else if (query.contains("appCmdRate")) {
            MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                @Override
                void runOn(MeterActivity act) {
                    AppUtils.rateApp(act);
                }
            });
        } else if (query.contains("appCmdPrevious")) {
            NotificationCenter.publish("AppCmdPreviousNotification");
        } else if (query.contains("appCmdNext")) {
            NotificationCenter.publish("AppCmdNextNotification");
        } else if (query.contains("appCmdDone")) {
            NotificationCenter.publish("AppCmdDoneNotification");
        } else if (query.contains("appCmdPurchasePro")) {
            ProductCatalog product = ProductCatalog.findBySuffix("ticket.pro");
            if (product != null && product.isCanPurchase()) {
                StoreManager.purchase(product.getProductId());
            } else {
                showUnavailable = true;
            }
        } else if (query.contains("appCmdPurchaseRflkt")) {
            ProductCatalog product = ProductCatalog.findBySuffix("ticket.rflkt");
            if (product != null && product.isCanPurchase()) {
                StoreManager.purchase(product.getProductId());
            } else {
                showUnavailable = true;
            }
        } else if (query.contains("appCmdPurchase=")) {
            // The product suffix comes from the query's appCmdPurchase parameter. A purchase
            // starts only with a purchasable product and a billing manager, and the buy request is
            // logged only when it does.
            ProductCatalog product = ProductCatalog.findBySuffix((String) AppUtils.parseQuery(AppUtils.extractQuery(query), false).get("appCmdPurchase"));
            if (product != null && product.isCanPurchase() && billingManager != null) {
                billingManager.purchase(product, activity, new ProductLoader.PurchaseCallback() {
                    @Override
                    void onResult(com.android.billingclient.api.BillingResult result) {
                        ProductLoader.showResult(activity, result);
                    }
                });
                onBuyRequest(feature);
            } else {
                showUnavailable = true;
            }
        } else if (query.contains("appCmdComp=")) {
            Map<?, ?> params = AppUtils.parseQuery(AppUtils.extractQuery(query), false);
            String productId = (String) params.get("appCmdComp");
            // the comp link carries a hash that must match the product id
            if (HashUtils.verifyHash((String) params.get("appCmdCompHash"), productId, "COMP_HASH_KEY_PLACEHOLDER")
                    && ProductCatalog.findBySuffix(productId) != null) {
                StoreManager.redeemComp(productId, activity);
            } else {
                showUnavailable = true;
            }
        } else {
            handled = false;
        }
        // One alert covers every unavailable product or comp case and is posted for a
        // MeterActivity, because the activity passed in may be null.
        if (showUnavailable) {
            MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                @Override
                void runOn(MeterActivity act) {
                    FadingAlertDialog alert = new FadingAlertDialog(act);
                    alert.setTitle(AppUtils.getString("UpgradePurchase"));
                    alert.setMessage(AppUtils.getString("UpgradePurchaseNotAvailable"));
                    alert.setPositiveButton(AppUtils.getString("OK"));
                    alert.show();
                }
            });
        }
        return handled;
    }

    /**
     * The notification carries the tab stored in the database before it is overwritten, so
     * subscribers get the previous tab. The cached field is updated first, and the new code is
     * then written through a cached statement.
     */
    private static void saveSelectedTab(MainSection tab) {
        selectedTab = tab;
        NotificationCenter.publish("ABApplicationWillSaveSelectedTabNotification", loadSelectedTabFromDb());
        SQLStatement macro = SQLStatement.getCachedStatement("UPDATE meter SET selectedTabNumber=? WHERE key=1");
        macro.bindInt(tab.getCode());
        macro.stepWithRetry(false);
        macro.deactivate();
    }

    /**
     * MainSection.fromCode maps the stored number to a section. initStage7 treats a null or
     * unavailable result as unknown and falls back to Stopwatch.
     */
    static MainSection loadSelectedTabFromDb() {
        SQLStatement s = new SQLStatement("SELECT selectedTabNumber FROM meter WHERE key=1");
        s.step();
        MainSection mainSection = MainSection.fromCode(s.columnInt());
        s.close();
        return mainSection;
    }

    /**
     * Plain static accessor pair for the ad host item; nothing shown here sets or reads it
     * otherwise.
     */
    static FileImporter.ImportItem getAdHost() {
        return adHost;
    }

    static void setAdHost(FileImporter.ImportItem value) { adHost = value; }

}
