/*
 * Builds and runs the app's main settings list. buildSettingsRows fills a MarkerTable with section
 * markers and integer row kinds, and the base screen's callbacks (getCellKind, getSubtitle,
 * getCell, canSelect, onCellSelected) each map a (section, row) pair back to a kind through
 * indexOfPair. Most rows do one of three things: open another screen, open the upgrade screen when
 * a tier flag captured in onContentReady is false, or show a picker that writes an AppUtils global
 * and the settings row with key=1. Toggle rows defer to the selected UserActivity, saving the app
 * value only when that activity follows the app setting. While a run is Running or Stopped, the
 * notify helpers also push the changed field into that run through ActivityStore.
 */
package com.lanteza.meter;

import android.content.Context;

// SettingsActivity.java — settings home

public final class SettingsActivity
        extends BaseChartScreen {

    /**
     * Row kinds stored as values in settingsTable and returned by indexOfPair. getCellKind,
     * getCell, canSelect and onCellSelected all switch on them, so each value must stay distinct.
     * Their numeric order does not decide where a row appears; buildSettingsRows alone sets the
     * display order and which rows exist at all.
     */
    private static final int SETTINGS_BIKE = 0;
    private static final int SETTINGS_SHOES = 1;
    private static final int SETTINGS_STOP_DETECTION = 2;
    private static final int SETTINGS_USE_INDOORS = 3;
    private static final int SETTINGS_INTERNET_ACCESS = 4;
    private static final int SETTINGS_USE_STEPS = 5;
    private static final int SETTINGS_USE_STEP_DISTANCE = 6;
    private static final int SETTINGS_RUN_STEP_MEASURE = 7;
    private static final int SETTINGS_RUN_STEP_LENGTH = 8;
    private static final int SETTINGS_WALK_STEP_MEASURE = 9;
    private static final int SETTINGS_WALK_STEP_LENGTH = 10;
    private static final int SETTINGS_ANNOUNCEMENTS = 11;
    private static final int SETTINGS_REMOTE_CONTROL = 12;
    private static final int SETTINGS_APP_DISTANCE_MEASURE = 13;
    private static final int SETTINGS_APP_WEIGHT_MEASURE = 14;
    private static final int SETTINGS_APP_AGE = 15;
    private static final int SETTINGS_APP_SEX = 16;
    private static final int SETTINGS_APP_ENERGY_BURN = 17;
    private static final int SETTINGS_APP_TEMPERATURE = 18;
    private static final int SETTINGS_STOPWATCH = 19;
    private static final int SETTINGS_MAP = 20;
    private static final int SETTINGS_GRAPHS = 21;
    private static final int SETTINGS_CALENDAR_SYNC = 22;
    private static final int SETTINGS_NOTIFY = 23;
    private static final int SETTINGS_HEALTH = 24;
    private static final int SETTINGS_COMPETITOR = 25;
    private static final int SETTINGS_STRAVA = 26;
    private static final int SETTINGS_MY_FITNESS_PAL = 27;
    private static final int SETTINGS_EMAIL_UPDATES = 28;
    private static final int SETTINGS_TWITTER = 29;
    private static final int SETTINGS_FRIENDS = 31;
    private static final int SETTINGS_BAROMETRIC_ALTIMETER = 32;
    private static final int SETTINGS_NEW_ROUTE_OFFICIAL_DISTANCE = 33;
    private static final int SETTINGS_NEW_ROUTE_OFFICIAL_TIME = 34;
    private static final int SETTINGS_ADVANCED = 35;
    /**
     * Picker options for the distance unit, keyed by DistanceUnit codes. getCell uses them to turn
     * AppUtils.distanceUnit into detail text, and the distance picker lists them.
     */
    private OptionList distanceUnits;
    private OptionList sexOptions;
    /**
     * Tier flags are captured once in onContentReady. When a flag is false, getCell dims that
     * row's title with resetTitleColor and onCellSelected opens the upgrade screen instead of the
     * feature. Neither refreshNavigation nor updateLaunchState recomputes them.
     */
    private boolean hasBikes;
    private boolean hasShoes;
    private boolean hasAnnouncements;
    private boolean hasRemoteControl;
    private boolean hasVoices;
    private boolean hasCalendarSync;
    private boolean hasTwitter;
    private boolean hasEmailUpdates;
    private boolean hasStrava;
    private boolean hasMyFitnessPal;
    private boolean hasStopDetection;
    private boolean hasPedometer;
    private boolean hasNotify;
    private boolean hasHealth;
    private boolean hasCompetitors;
    private boolean hasBarometricAltimeter;
    /**
     * Two entries keyed 1 for calories and 0 for kilojoules. getCell and the energy picker map
     * AppUtils.useCalories onto these same codes.
     */
    private OptionList energyUnits;
    /**
     * Two entries keyed 1 for Celsius and 0 for Fahrenheit, matching how AppUtils.useCelsius is
     * turned into a code for display and selection.
     */
    private OptionList temperatureUnits;
    /**
     * Layout of the list: markers start sections and values carry row kinds. The field holds null
     * until buildSettingsRows first runs from refreshNavigation or updateLaunchState. It is
     * replaced by a new table on every rebuild.
     */
    private MarkerTable settingsTable;
    /**
     * Automatic and Manual entries keyed by LocationMode codes. They give the detail text of the
     * measure row and the choices of its picker.
     */
    private OptionList runStrideMeasureOptions;
    /**
     * Same two entries as the run list, kept as a separate object for the walk measure row and its
     * picker.
     */
    private OptionList walkStrideMeasureOptions;
    /**
     * Kept so that onDestroy can unsubscribe exactly this listener from EventHub.
     */
    private NotificationListener settingsListener;

    /**
     * Static and package-visible, so it can be called without an instance. Each call creates a new
     * OptionList with four entries keyed by UserProfile codes and labelled with localized text.
     * sexOptions gets its copy from here.
     */
    static OptionList buildSexOptions() {
        OptionList list = OptionList.create();
        list.addText(UserProfile.NotSet.getCode(), AppUtils.localize("SexNotSet"));
        list.addText(UserProfile.Male.getCode(), AppUtils.localize("SexMale"));
        list.addText(UserProfile.Female.getCode(), AppUtils.localize("SexFemale"));
        list.addText(UserProfile.Other.getCode(), AppUtils.localize("SexOther"));
        return list;
    }

    /**
     * Recreates all six option lists, replacing the previous instances, so their labels are looked
     * up again through AppUtils.localize each time refreshNavigation or updateLaunchState runs. It
     * must run before getCell, because getCell reads these lists for detail text.
     */
    private void buildOptionLists() {
        distanceUnits = OptionList.create();
        distanceUnits.addText(DistanceUnit.Miles.getCode(), AppUtils.localize("SettingsMiles"));
        distanceUnits.addText(DistanceUnit.Kilometers.getCode(), AppUtils.localize("SettingsKilometers"));
        distanceUnits.addText(DistanceUnit.NauticalMiles.getCode(), AppUtils.localize("SettingsNauticalMiles"));
        sexOptions = buildSexOptions();
        energyUnits = OptionList.create();
        // Calories take code 1 and kilojoules code 0. The energy picker turns any nonzero code
        // into useCalories true, so these two codes decide the stored value.
        energyUnits.addText(1, AppUtils.localize("SettingsCalories"));
        energyUnits.addText(0, AppUtils.localize("SettingsKilojoules"));
        temperatureUnits = OptionList.create();
        temperatureUnits.addText(1, AppUtils.localize("Celsius"));
        temperatureUnits.addText(0, AppUtils.localize("Fahrenheit"));
        runStrideMeasureOptions = OptionList.create();
        // Both stride lists offer only Automatic and Manual. LocationMode.AppSetting is never
        // offered, because it is a per-activity choice and not an app value.
        runStrideMeasureOptions.addText(LocationMode.Automatic.getCode(), AppUtils.localize("ActivityZoneSetAutomatic"));
        runStrideMeasureOptions.addText(LocationMode.Manual.getCode(), AppUtils.localize("ActivityZoneSetManual"));
        walkStrideMeasureOptions = OptionList.create();
        walkStrideMeasureOptions.addText(LocationMode.Automatic.getCode(), AppUtils.localize("ActivityZoneSetAutomatic"));
        walkStrideMeasureOptions.addText(LocationMode.Manual.getCode(), AppUtils.localize("ActivityZoneSetManual"));
    }

    /**
     * Replaces settingsTable with a fresh table. Each addMarker or addMarkerWith begins a section,
     * and addMarkerWith also stores the subtitle that getSubtitle reads back. Each addValue
     * appends a row carrying its kind. Rows are added in exactly this order, and some only when a
     * gate passes, so a row's (section, row) position shifts with those gates and with the current
     * activity type. Every caller here redraws the grid afterwards, because the cells shown must
     * match the new table.
     */
    private void buildSettingsRows() {
        settingsTable = MarkerTable.create();
        settingsTable.addMarker();
        settingsTable.addValue(SETTINGS_ANNOUNCEMENTS, AppUtils.localize("TabAnnouncements"));
        // The remote control row is added only when the gate allows the feature at all. Even then,
        // getCell dims it and selection opens the upgrade screen if hasRemoteControl is false.
        if (FeatureGate.isAllowed(Feature.RemoteControl)) {
            settingsTable.addValue(SETTINGS_REMOTE_CONTROL, AppUtils.localize("TabRemoteControl"));
        }
        settingsTable.addMarker();
        settingsTable.addValue(SETTINGS_STOP_DETECTION, AppUtils.localize("SettingsStopDetection"));
        settingsTable.addMarker();
        // Cyclists see the bike row first, and every other activity type sees shoes first. Both
        // rows are added in either case.
        if (AppUtils.currentActivityType() == ActivityType.Cycle) {
            settingsTable.addValue(SETTINGS_BIKE, AppUtils.localize("BikeSng"));
            settingsTable.addValue(SETTINGS_SHOES, AppUtils.localize("ShoesSng"));
        } else {
            settingsTable.addValue(SETTINGS_SHOES, AppUtils.localize("ShoesSng"));
            settingsTable.addValue(SETTINGS_BIKE, AppUtils.localize("BikeSng"));
        }
        settingsTable.addMarker();
        settingsTable.addValue(SETTINGS_APP_DISTANCE_MEASURE, AppUtils.localize("SettingsAppDistanceMeasure"));
        settingsTable.addValue(SETTINGS_APP_WEIGHT_MEASURE, AppUtils.localize("SettingsAppWeightMeasure"));
        settingsTable.addValue(SETTINGS_APP_AGE, AppUtils.localize("ZonesAge"));
        settingsTable.addValue(SETTINGS_APP_SEX, AppUtils.localize("Sex"));
        settingsTable.addValue(SETTINGS_APP_ENERGY_BURN, AppUtils.localize("SettingsAppEnergyBurn"));
        settingsTable.addValue(SETTINGS_APP_TEMPERATURE, AppUtils.localize("Temperature"));
        settingsTable.addMarker();
        settingsTable.addValue(SETTINGS_STOPWATCH, AppUtils.localize("TabRun"));
        settingsTable.addValue(SETTINGS_MAP, AppUtils.localize("TabMap"));
        settingsTable.addValue(SETTINGS_GRAPHS, AppUtils.localize("TabGraphs"));
        settingsTable.addValue(SETTINGS_CALENDAR_SYNC, AppUtils.localize("TabCalendar"));
        settingsTable.addValue(SETTINGS_NOTIFY, AppUtils.localize("Notifications"));
        // The health row exists only for premium users. Its title is still dimmed when hasHealth
        // is false.
        if (FeatureFlags.isPremium()) {
            settingsTable.addValue(SETTINGS_HEALTH, AppUtils.localize("SettingsHealth"));
        }
        settingsTable.addValue(SETTINGS_COMPETITOR, AppUtils.localize("TabCompetitors"));
        // Share section. The friends row depends on FriendsStore.isEnabled(), which is why the
        // friend notifications subscribed in onContentReady rebuild the rows and not just the
        // grid.
        settingsTable.addMarkerWith(AppUtils.localize("Share"));
        if (FriendsStore.isEnabled()) {
            settingsTable.addValue(SETTINGS_FRIENDS, AppUtils.localize("Friends"));
        }
        settingsTable.addValue(SETTINGS_EMAIL_UPDATES, AppUtils.localize("TabEmailUpdates"));
        // Walkers see MyFitnessPal before Strava, everyone else the other way round.
        if (AppUtils.currentActivityType() == ActivityType.Walk) {
            // The SETTINGS_MY_FITNESS_PAL row needs both the visibility gate and firmware support.
            // When either check fails, only the SETTINGS_STRAVA row is added here, in either
            // branch.
            if (FeatureGate.isVisible(Feature.MyFitnessPal) && BaseFirmwareHelper.isSupported()) {
                settingsTable.addValue(SETTINGS_MY_FITNESS_PAL, AppUtils.localize("TabMyFitnessPal"));
            }
            settingsTable.addValue(SETTINGS_STRAVA, AppUtils.localize("TabStrava"));
        } else {
            settingsTable.addValue(SETTINGS_STRAVA, AppUtils.localize("TabStrava"));
            if (FeatureGate.isVisible(Feature.MyFitnessPal) && BaseFirmwareHelper.isSupported()) {
                settingsTable.addValue(SETTINGS_MY_FITNESS_PAL, AppUtils.localize("TabMyFitnessPal"));
            }
        }
        settingsTable.addMarker();
        settingsTable.addValue(SETTINGS_BAROMETRIC_ALTIMETER, AppUtils.localize("SettingsBarometricAltimeter"));
        // Steps section: two toggles followed by measure and length rows for running and for
        // walking. canSelect and getCell treat the length rows differently depending on the
        // effective measure.
        settingsTable.addMarkerWith(AppUtils.localize("StatsItemSteps"));
        settingsTable.addValue(SETTINGS_USE_STEPS, AppUtils.localize("SettingsUseSteps"));
        settingsTable.addValue(SETTINGS_USE_STEP_DISTANCE, AppUtils.localize("SettingsUseStepDistance"));
        settingsTable.addValue(SETTINGS_RUN_STEP_MEASURE, AppUtils.localize("SettingsRunStepMeasure"));
        settingsTable.addValue(SETTINGS_RUN_STEP_LENGTH, AppUtils.localize("SettingsRunStepLength"));
        settingsTable.addValue(SETTINGS_WALK_STEP_MEASURE, AppUtils.localize("SettingsWalkStepMeasure"));
        settingsTable.addValue(SETTINGS_WALK_STEP_LENGTH, AppUtils.localize("SettingsWalkStepLength"));
        // Defaults for new routes: an official distance and an official time, both edited by
        // pickers in onCellSelected.
        settingsTable.addMarkerWith(AppUtils.localize("RouteNewRoute"));
        settingsTable.addValue(SETTINGS_NEW_ROUTE_OFFICIAL_DISTANCE, AppUtils.localize("RouteOfficialDistance"));
        settingsTable.addValue(SETTINGS_NEW_ROUTE_OFFICIAL_TIME, AppUtils.localize("RouteOfficialRunTime"));
        settingsTable.addMarker();
        settingsTable.addValue(SETTINGS_USE_INDOORS, AppUtils.localize("SettingsUseIndoors"));
        settingsTable.addValue(SETTINGS_INTERNET_ACCESS, AppUtils.localize("InternetAccessSwitch"));
        settingsTable.addMarker();
        settingsTable.addValue(SETTINGS_ADVANCED, AppUtils.localize("SettingsAdvanced"));
    }

    // Effective run stride length: the selected activity's override if it has one, else the app setting.
    private double getRunStrideLength() {
        // With no selected activity it returns -1.0. The length pickers' onPrepare replaces any
        // length that fails isValidLength with 0.0. Without an override, Automatic mode asks
        // StepCounter.runStepLength for an estimate, passing the current distanceUnit; otherwise
        // the stored app length is returned without a validity check. Example: measure Manual and
        // runStrideLength 1.1 returns 1.1.
        UserActivity activity = UserActivity.getSelected();
        if (activity == null) {
            return -1.0;
        }
        if (!activity.hasRunStrideOverride()) {
            double runStrideLength = AppUtils.runStrideLength;
            if (AppUtils.runStrideMeasure == LocationMode.Automatic) {
                return StepCounter.runStepLength(AppUtils.distanceUnit);
            }
            return runStrideLength;
        }
        // An override set to AppSetting still uses the app value, but unlike the no-override path
        // it falls back to the StepCounter estimate when the stored length fails isValidLength. An
        // Automatic override uses the estimate, a Manual override uses the activity's own length,
        // and any other setting gives -1.0.
        if (activity.getStrideSetting() == LocationMode.AppSetting) {
            double appRunStrideLength = AppUtils.runStrideLength;
            return (AppUtils.runStrideMeasure == LocationMode.Automatic || !AppUtils.isValidLength(appRunStrideLength))
                    ? StepCounter.runStepLength(AppUtils.distanceUnit)
                    : appRunStrideLength;
        } else if (activity.getStrideSetting() == LocationMode.Automatic) {
            return StepCounter.runStepLength(AppUtils.distanceUnit);
        } else if (activity.getStrideSetting() == LocationMode.Manual) {
            return activity.getStrideLength();
        } else {
            return -1.0;
        }
    }

    /**
     * Chooses the same source as getRunStrideLength. It returns the app's runStrideMeasure unless
     * the selected activity has an override whose setting is not AppSetting, in which case it
     * returns that setting. getCell, canSelect and the picker's getSelectedIndex all rely on it.
     * So a Manual override keeps the length row selectable even when the app measure is Automatic.
     */
    private LocationMode getRunStrideMeasure() {
        UserActivity activity = UserActivity.getSelected();
        if (activity == null) {
            return AppUtils.runStrideMeasure;
        }
        if (!activity.hasRunStrideOverride() || activity.getStrideSetting() == LocationMode.AppSetting) {
            return AppUtils.runStrideMeasure;
        } else {
            return activity.getStrideSetting();
        }
    }

    /**
     * True exactly when getRunStrideMeasure returns the activity's own setting. onCellSelected
     * then refuses to edit the app-level stride values and shows the override message, because an
     * edit would not change the effective value.
     */
    private boolean isRunStrideOverridden() {
        UserActivity activity = UserActivity.getSelected();
        return activity != null
                && activity.hasRunStrideOverride()
                && activity.getStrideSetting() != LocationMode.AppSetting;
    }

    /**
     * Handles the internet access switch. The switch shows online, so its state is negated into
     * appOffline. With no selected activity nothing happens, and the switch keeps whatever state
     * it was moved to. When the activity follows the app setting, the flag is saved to the
     * settings row and then published. Otherwise the switch is put back quietly to the activity's
     * value, and an alert explains that the activity overrides it.
     */
    static void applyOfflineSwitch(CheckableSwitch toggle, Context ctx) {
        UserActivity activity = UserActivity.getSelected();
        if (activity == null) {
            return;
        }
        if (activity.getOfflineSetting() == SettingOption.AppSetting) {
            AppUtils.appOffline = !toggle.isOn();
            // Every settings write here targets the single row whose key is 1. The statement is
            // bound, stepped once and closed.
            SQLStatement statement = new SQLStatement("UPDATE settings SET appOffline=? WHERE key=1");
            statement.bindBoolean(AppUtils.appOffline);
            statement.step();
            statement.close();
            EventHub.publish("SettingsOfflineChangedNotification");
            return;
        }
        // Shows the activity's effective online state again, undoing the user's flip without
        // saving anything.
        toggle.setOnQuiet(!activity.isOffline(), true);
        FadingAlertDialog alert = new FadingAlertDialog(ctx);
        alert.setTitle(AppUtils.localize("InternetAccessSwitch"));
        alert.setMessage(AppUtils.localize("SettingsOverrideMessage"));
        alert.setPositiveButton(AppUtils.localize("OK"));
        alert.show();
    }

    /**
     * Callers pass meters; the number pickers convert from the display measure before calling. The
     * value goes to both AppUtils and the settings row. notifyStepLengthChanged then updates any
     * active run and publishes the steps notification.
     */
    private static void saveRunStrideLength(double meters) {
        AppUtils.runStrideLength = meters;
        SQLStatement statement = new SQLStatement("UPDATE settings SET runStrideLength=? WHERE key=1");
        statement.bindDouble(meters);
        statement.step();
        statement.close();
        notifyStepLengthChanged();
    }

    /**
     * Persists the mode by its integer code, the same code the picker options are keyed by. It
     * follows the same notify path as a length change, because switching modes changes which
     * length getRunStrideLength reports.
     */
    private static void saveRunStrideMeasure(LocationMode measure) {
        AppUtils.runStrideMeasure = measure;
        SQLStatement statement = new SQLStatement("UPDATE settings SET runStrideMeasure=? WHERE key=1");
        statement.bindInt(measure.getCode());
        statement.step();
        statement.close();
        notifyStepLengthChanged();
    }

    /**
     * Acts only when the selected activity follows the app setting and returns silently otherwise.
     * onStopDetectionToggle already shows the override alert in that case before calling here.
     * Order of work: the app flag is set, logged, saved and published, and then an active run is
     * updated.
     */
    private static void applyStopDetectionSwitch(boolean enabled) {
        UserActivity activity = UserActivity.getSelected();
        if (activity == null) {
            return;
        }
        if (activity.getStopDetectionSetting() == SettingChoice.AppSetting) {
            AppUtils.stopDetection = enabled;
            Object[] logArgs = new Object[1];
            logArgs[0] = activity.isStopDetectionOn() ? "ON" : "OFF";
            ApplicationLog.logFormatted("SettingsActivity switchChanged", "Stop Detection turned %s", logArgs);

            // Saved before publishing, so listeners of the stop detection notification read the
            // stored and global values together.
            SQLStatement statement = new SQLStatement("UPDATE settings SET stopDetection=? WHERE key=1");
            statement.bindBoolean(AppUtils.stopDetection);
            statement.step();
            statement.close();
            EventHub.publish("SettingsStopDetectionChangedNotification");
            // A run in progress picks up the new setting and has its times rewritten.
            int runId = RunModel.getRunId();
            // A run is updated only if the store knows its id and recording is Running or Stopped.
            // The store's stop-detection flag for that run is changed first, and then the run and
            // stopped times re-read from the store are written back to the run row. A null
            // RunTimes skips that write, but the flag change has already been made.
            if (ActivityStore.hasRunWithId(runId)) {
                RecordingState state = RunModel.getState();
                if (state == RecordingState.Running || state == RecordingState.Stopped) {
                    ActivityStore.setStopDetectionEnabled(activity.isStopDetectionOn(), runId);
                    ActivityStore.RunTimes times = ActivityStore.getRunTimes(runId);
                    if (times != null) {
                        SQLStatement runStatement = new SQLStatement("UPDATE run SET runTime=?, stoppedTime=? WHERE runID=?");
                        runStatement.bindDouble(times.getRunTime());
                        runStatement.bindDouble(times.getStoppedTime());
                        runStatement.bindInt(runId);
                        runStatement.step();
                        runStatement.close();
                    }
                }
            }
        }
    }

    /**
     * Entry point for the stop detection switch. The tier check runs first, so a user without the
     * feature always sees the switch snap back and the upgrade screen, even when the activity
     * overrides the setting. Past that check, AppSetting activities hand the switch's new state to
     * applyStopDetectionSwitch. Overriding activities get the switch reset to their own value and
     * the override alert.
     */
    static void onStopDetectionToggle(CheckableSwitch toggle, Context ctx) {
        UserActivity activity = UserActivity.getSelected();
        if (activity == null) {
            return;
        }
        if (!FeatureGate.checkTier(Feature.StopDetection)) {
            toggle.setOnQuiet(activity.isStopDetectionOn(), true);
            openUpgrade(Feature.StopDetection, ctx);
            return;
        }
        if (activity.getStopDetectionSetting() == SettingChoice.AppSetting) {
            applyStopDetectionSwitch(toggle.isOn());
        } else {
            toggle.setOnQuiet(activity.isStopDetectionOn(), true);
            FadingAlertDialog alert = new FadingAlertDialog(ctx);
            alert.setTitle(AppUtils.localize("SettingsStopDetection"));
            alert.setMessage(AppUtils.localize("SettingsOverrideMessage"));
            alert.setPositiveButton(AppUtils.localize("OK"));
            alert.show();
        }
    }

    /**
     * The name argument is not read. When the activity follows the app setting, the indoors
     * warning is shown if that warning is enabled and UserActivity.isIndoorsActive() is false;
     * this is checked before useIndoors changes, so it reflects the previous state. The save and
     * notifyIndoorsChanged follow the show call directly; this code does not wait for the OK
     * button.
     */
    static void onUseIndoorsToggle(CheckableSwitch toggle, String ignoredName, Context ctx) {
        UserActivity activity = UserActivity.getSelected();
        if (activity == null) {
            return;
        }
        if (activity.getIndoorsSetting() == SettingChoice.AppSetting) {
            if (AppUtils.indoorsWarningEnabled && !UserActivity.isIndoorsActive()) {
                FadingAlertDialog alert = new FadingAlertDialog(ctx);
                alert.setTitle(AppUtils.localize("SettingsUseIndoors"));
                alert.setMessage(AppUtils.localize("SettingsUseIndoorsWarningMessage"));
                alert.setPositiveButton(AppUtils.localize("OK"));
                alert.show();
            }
            AppUtils.useIndoors = toggle.isOn();
            SQLStatement statement = new SQLStatement("UPDATE settings SET useIndoors=? WHERE key=1");
            statement.bindBoolean(AppUtils.useIndoors);
            statement.step();
            statement.close();
            notifyIndoorsChanged();
            return;
        }
        {
            // Override path: the switch returns to the activity's own indoors value and the
            // override alert is shown. Nothing is saved.
            toggle.setOnQuiet(activity.isIndoorsOn(), true);
            FadingAlertDialog alert = new FadingAlertDialog(ctx);
            alert.setTitle(AppUtils.localize("SettingsUseIndoors"));
            alert.setMessage(AppUtils.localize("SettingsOverrideMessage"));
            alert.setPositiveButton(AppUtils.localize("OK"));
            alert.show();
        }
    }

    /**
     * Three checks in order: tier, pedometer hardware, and whether the activity follows the app
     * setting. Each failure resets the switch to activity.isStepDistanceOn() before returning, so
     * the switch never shows a value that was not applied. On success the flag is saved and
     * notifyStepDistanceChanged runs. Turning the flag on also shows the distance-from-steps
     * warning, and only after the save.
     */
    static void onUseStepDistanceToggle(CheckableSwitch toggle, Context ctx) {
        UserActivity activity = UserActivity.getSelected();
        if (activity == null) {
            return;
        }
        if (!FeatureGate.checkTier(Feature.Pedometer)) {
            toggle.setOnQuiet(activity.isStepDistanceOn(), true);
            openUpgrade(Feature.Pedometer, ctx);
            return;
        }
        if (!StepCounter.isPedometerAvailable()) {
            toggle.setOnQuiet(activity.isStepDistanceOn(), true);
            FadingAlertDialog alert = new FadingAlertDialog(ctx);
            alert.setTitle(AppUtils.localize("SettingsUseSteps"));
            alert.setMessage(AppUtils.localize("RequirementPedometerStepCounting"));
            alert.setPositiveButton(AppUtils.localize("OK"));
            alert.show();
            return;
        } else if (activity.getStepDistanceSetting() == SettingChoice.AppSetting) {
            AppUtils.useStepDistance = toggle.isOn();
            SQLStatement statement = new SQLStatement("UPDATE settings SET useStepDistance=? WHERE key=1");
            statement.bindBoolean(AppUtils.useStepDistance);
            statement.step();
            statement.close();
            notifyStepDistanceChanged();
            if (toggle.isOn()) {
                FadingAlertDialog alert = new FadingAlertDialog(ctx);
                alert.setTitle(AppUtils.localize("SettingsUseStepDistance"));
                alert.setMessage(AppUtils.localize("SettingsDistanceFromStepsWarningMessage"));
                alert.setPositiveButton(AppUtils.localize("OK"));
                alert.show();
            }
            return;
        } else {
            toggle.setOnQuiet(activity.isStepDistanceOn(), true);
            FadingAlertDialog alert = new FadingAlertDialog(ctx);
            alert.setTitle(AppUtils.localize("SettingsUseStepDistance"));
            alert.setMessage(AppUtils.localize("SettingsOverrideMessage"));
            alert.setPositiveButton(AppUtils.localize("OK"));
            alert.show();
        }
    }

    /**
     * Same check order as onUseStepDistanceToggle, applied to the step counting flag: tier,
     * hardware, then app setting versus override. No warning is shown when it is turned on;
     * notifyStepsChanged runs after the save.
     */
    static void onUseStepsToggle(CheckableSwitch toggle, Context ctx) {
        UserActivity activity = UserActivity.getSelected();
        if (activity == null) {
            return;
        }
        if (!FeatureGate.checkTier(Feature.Pedometer)) {
            toggle.setOnQuiet(activity.isStepsOn(), true);
            openUpgrade(Feature.Pedometer, ctx);
            return;
        }
        if (!StepCounter.isPedometerAvailable()) {
            toggle.setOnQuiet(activity.isStepsOn(), true);
            FadingAlertDialog alert = new FadingAlertDialog(ctx);
            alert.setTitle(AppUtils.localize("SettingsUseSteps"));
            alert.setMessage(AppUtils.localize("RequirementPedometerStepCounting"));
            alert.setPositiveButton(AppUtils.localize("OK"));
            alert.show();
            return;
        }
        if (activity.getStepsSetting() == SettingChoice.AppSetting) {
            AppUtils.useSteps = toggle.isOn();
            SQLStatement statement = new SQLStatement("UPDATE settings SET useSteps=? WHERE key=1");
            statement.bindBoolean(AppUtils.useSteps);
            statement.step();
            statement.close();
            notifyStepsChanged();
        } else {
            toggle.setOnQuiet(activity.isStepsOn(), true);
            FadingAlertDialog alert = new FadingAlertDialog(ctx);
            alert.setTitle(AppUtils.localize("SettingsUseSteps"));
            alert.setMessage(AppUtils.localize("SettingsOverrideMessage"));
            alert.setPositiveButton(AppUtils.localize("OK"));
            alert.show();
        }
    }

    /**
     * Walk counterpart of saveRunStrideLength. It uses the same notifyStepLengthChanged, so a
     * change to either stride refreshes an active run's step length from StepCounter.stepLength().
     */
    private static void saveWalkStrideLength(double meters) {
        AppUtils.walkStrideLength = meters;
        SQLStatement statement = new SQLStatement("UPDATE settings SET walkStrideLength=? WHERE key=1");
        statement.bindDouble(meters);
        statement.step();
        statement.close();
        notifyStepLengthChanged();
    }

    /**
     * Stores the walk mode by code in AppUtils and the settings row, then runs the shared step
     * length notify path.
     */
    private static void saveWalkStrideMeasure(LocationMode measure) {
        AppUtils.walkStrideMeasure = measure;
        SQLStatement statement = new SQLStatement("UPDATE settings SET walkStrideMeasure=? WHERE key=1");
        statement.bindInt(measure.getCode());
        statement.step();
        statement.close();
        notifyStepLengthChanged();
    }

    /**
     * Every locked row or switch in this class ends up here. The upgrade screen opens modally for
     * the given feature with return target "back". Static callers must pass a context because
     * there is no instance to supply one.
     */
    private static void openUpgrade(Feature feature, Context ctx) {
        UpgradeActivity.UpgradeBuilder builder = new UpgradeActivity.UpgradeBuilder();
        builder.setFeature(feature);
        builder.setReturnTo("back");
        builder.setModal(true);
        builder.start(ctx);
    }

    /**
     * Shared by all four stride setters. When a run is active, a new ActivityStore carries only
     * the StepLength field named in the one-key ItemSet, and applyChange writes it to the current
     * run before the run's change is announced. The published name is the same one
     * notifyStepsChanged sends, so a listener receives the same event for a stride change and a
     * step counting change.
     */
    static void notifyStepLengthChanged() {
        RecordingState state = RunModel.getState();
        // Running and Stopped are the two states this class treats as an active run whose stored
        // fields should follow the settings.
        if (state == RecordingState.Running || state == RecordingState.Stopped) {
            int runId = RunModel.getRunId();
            ItemSet change = ItemSet.of(FieldKey.StepLength);
            ActivityStore store = new ActivityStore();
            store.setStepLength(StepCounter.stepLength());
            store.applyChange(runId, change);
            ActivityStore.notifyRunChanged(runId);
        }
        EventHub.publish("SettingsUseStepsChangedNotification");
    }

    /**
     * Writes through ActivityStore.setIndoors using the activity's effective value, not the raw
     * app flag. It calls UserActivity.getSelected() without a null check; its only caller here has
     * already returned when the selected activity is null.
     */
    private static void notifyIndoorsChanged() {
        RecordingState state = RunModel.getState();
        if (state == RecordingState.Running || state == RecordingState.Stopped) {
            UserActivity activity = UserActivity.getSelected();
            int runId = RunModel.getRunId();
            ActivityStore.setIndoors(activity.isIndoorsOn(), runId);
            ActivityStore.notifyRunChanged(runId);
        }
        EventHub.publish("SettingsUseIndoorsChangedNotification");
    }

    /**
     * The run receives activity.isStepDistanceOn(), which is the effective value after any
     * override. Like notifyIndoorsChanged, it expects a selected activity whenever a run is
     * active, because the result is not null-checked.
     */
    static void notifyStepDistanceChanged() {
        RecordingState state = RunModel.getState();
        if (state == RecordingState.Running || state == RecordingState.Stopped) {
            UserActivity activity = UserActivity.getSelected();
            int runId = RunModel.getRunId();
            ItemSet change = ItemSet.of(FieldKey.UseStepDistance);
            ActivityStore store = new ActivityStore();
            store.setUseStepDistance(activity.isStepDistanceOn());
            store.applyChange(runId, change);
            ActivityStore.notifyRunChanged(runId);
        }
        EventHub.publish("SettingsUseStepDistanceChangedNotification");
    }

    /**
     * Same pattern for the step counting flag: one-field ItemSet, applyChange on the current run,
     * run change announced, then the steps notification published whether or not a run is active.
     */
    static void notifyStepsChanged() {
        RecordingState state = RunModel.getState();
        if (state == RecordingState.Running || state == RecordingState.Stopped) {
            UserActivity activity = UserActivity.getSelected();
            int runId = RunModel.getRunId();
            ItemSet change = ItemSet.of(FieldKey.UseSteps);
            ActivityStore store = new ActivityStore();
            store.setUseSteps(activity.isStepsOn());
            store.applyChange(runId, change);
            ActivityStore.notifyRunChanged(runId);
        }
        EventHub.publish("SettingsUseStepsChangedNotification");
    }

    // Effective walk stride length: the selected activity's override if it has one, else the app setting.
    private double getWalkStrideLength() {
        // Resolves the walk stride the same way getRunStrideLength resolves the run stride, using
        // the walk fields of AppUtils and StepCounter.walkStepLength. Example: no override,
        // walkStrideMeasure Manual and a stored 0.7 returns 0.7. With the measure set to
        // Automatic, the stored value is ignored and the estimate is returned.
        UserActivity activity = UserActivity.getSelected();
        if (activity == null) {
            return -1.0;
        }
        if (!activity.hasWalkStrideOverride()) {
            double walkStrideLength = AppUtils.walkStrideLength;
            if (AppUtils.walkStrideMeasure == LocationMode.Automatic) {
                return StepCounter.walkStepLength(AppUtils.distanceUnit);
            }
            return walkStrideLength;
        }
        if (activity.getStrideSetting() == LocationMode.AppSetting) {
            double appWalkStrideLength = AppUtils.walkStrideLength;
            return (AppUtils.walkStrideMeasure == LocationMode.Automatic || !AppUtils.isValidLength(appWalkStrideLength))
                    ? StepCounter.walkStepLength(AppUtils.distanceUnit)
                    : appWalkStrideLength;
        } else if (activity.getStrideSetting() == LocationMode.Automatic) {
            return StepCounter.walkStepLength(AppUtils.distanceUnit);
        } else if (activity.getStrideSetting() == LocationMode.Manual) {
            return activity.getStrideLength();
        } else {
            return -1.0;
        }
    }

    /**
     * Returns the app's walkStrideMeasure unless the selected activity has a walk override whose
     * setting is not AppSetting. It decides whether the walk length row is editable in canSelect
     * and getCell.
     */
    private LocationMode getWalkStrideMeasure() {
        UserActivity activity = UserActivity.getSelected();
        if (activity == null) {
            return AppUtils.walkStrideMeasure;
        }
        if (!activity.hasWalkStrideOverride() || activity.getStrideSetting() == LocationMode.AppSetting) {
            return AppUtils.walkStrideMeasure;
        } else {
            return activity.getStrideSetting();
        }
    }

    /**
     * True exactly when getWalkStrideMeasure returns the activity's own setting. It blocks editing
     * of both walk rows behind the override alert.
     */
    private boolean isWalkStrideOverridden() {
        UserActivity activity = UserActivity.getSelected();
        return activity != null
                && activity.hasWalkStrideOverride()
                && activity.getStrideSetting() != LocationMode.AppSetting;
    }

    /**
     * Redraws from the existing settingsTable without rebuilding rows. That is enough for weight
     * changes, where only the weight row's detail text differs.
     */
    private void refreshSettingsList() {
        TableView.rebuildIfPresent(getGridView());
    }

    /**
     * Maps a position to the row kind stored by buildSettingsRows. The other callbacks repeat this
     * same indexOfPair lookup.
     */
    @Override
    int getCellKind(int section, int row) {
        return settingsTable.indexOfPair(section, row);
    }

    /**
     * Returns the marker value stored for the section as a String. Sections started with
     * addMarkerWith carry localized text here.
     */
    @Override
    String getSubtitle(int section) {
        return (String) settingsTable.getMarkerValue(section);
    }

    /**
     * Runs the base refresh first, then rebuilds the option lists before the rows and redraws
     * last, so cells are never built against stale lists. The tier flags are left as they are.
     */
    @Override
    void refreshNavigation() {
        super.refreshNavigation();
        buildOptionLists();
        buildSettingsRows();
        TableView.rebuildIfPresent(getGridView());
    }

    /**
     * Sets the grouped style and the title, captures every tier flag once, and subscribes one
     * listener to three notifications. The flags are snapshots: nothing in this class recomputes
     * them later, so row dimming and upgrade routing follow the tier as it was at this point.
     */
    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("TabSettings"));
        hasBikes = FeatureGate.checkTier(Feature.Bikes);
        hasShoes = FeatureGate.checkTier(Feature.Shoes);
        hasAnnouncements = FeatureGate.checkTier(Feature.Announcements);
        hasRemoteControl = FeatureGate.checkTier(Feature.RemoteControl);
        hasVoices = FeatureGate.checkTier(Feature.Voices);
        hasCalendarSync = FeatureGate.checkTier(Feature.CalendarSync);
        hasTwitter = FeatureGate.checkTier(Feature.Twitter);
        hasEmailUpdates = FeatureGate.checkTier(Feature.EmailUpdates);
        hasStrava = FeatureGate.checkTier(Feature.Strava);
        hasMyFitnessPal = FeatureGate.checkTier(Feature.MyFitnessPal);
        hasStopDetection = FeatureGate.checkTier(Feature.StopDetection);
        hasPedometer = FeatureGate.checkTier(Feature.Pedometer);
        // Notification settings also unlock for grandfathered users, whatever their tier.
        hasNotify = NotificationSettings.isGrandfather() || FeatureGate.checkTier(Feature.Notify);
        hasHealth = FeatureGate.checkTier(Feature.Health);
        hasCompetitors = FeatureGate.checkTier(Feature.Competitors);
        hasBarometricAltimeter = FeatureGate.checkTier(Feature.BarometricAltimeter);
        // Refresh the list when the weight or the friends data change.
        settingsListener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object object) {
                // Weight changes only redraw, because the row set stays the same. Friend events
                // rebuild the rows, because whether the friends row exists depends on
                // FriendsStore.isEnabled(). Any other name is ignored.
                switch (name) {
                    case "SettingsWeightChangedNotification":
                        refreshSettingsList();
                        break;
                    case "FriendsListFriendsNotification":
                    case "FriendsUpdateUserNotification":
                        buildSettingsRows();
                        TableView.rebuildIfPresent(getGridView());
                        break;
                    default:
                        break;
                }
            }
        };
        // One listener object is registered under all three names, so the single unsubscribeAll
        // call in onDestroy removes every registration.
        EventHub.subscribe("SettingsWeightChangedNotification", settingsListener);
        EventHub.subscribe("FriendsListFriendsNotification", settingsListener);
        EventHub.subscribe("FriendsUpdateUserNotification", settingsListener);
    }

    /**
     * Publishes an appearance event each time the screen resumes, after the base class's resume
     * work has run.
     */
    @Override
    void onResumeState() {
        super.onResumeState();
        EventHub.publish("SettingsViewDidAppear");
    }

    /**
     * Unsubscribes before the base teardown. The null check also covers a destroy that happens
     * before onContentReady created the listener, and clearing the field makes a repeated call do
     * nothing.
     */
    @Override
    protected void onDestroy() {
        if (settingsListener != null) {
            EventHub.unsubscribeAll(settingsListener);
            settingsListener = null;
        }
        super.onDestroy();
    }

    /**
     * Same rebuild sequence as refreshNavigation: base work, option lists, rows, then redraw.
     */
    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        buildOptionLists();
        buildSettingsRows();
        TableView.rebuildIfPresent(getGridView());
    }

    /**
     * Toggle rows are never selectable, because their switch handles input. Length rows are not
     * selectable while the effective measure is Automatic. In that mode the shown value comes from
     * StepCounter, so editing the stored length would change nothing, and getCell hides their
     * indicator to match. Locked rows stay selectable so that onCellSelected can open the upgrade
     * screen.
     */
    @Override
    boolean canSelect(int section, int row) {
        int kind = settingsTable.indexOfPair(section, row);
        switch (kind) {
            case SETTINGS_USE_STEPS:
            case SETTINGS_USE_STEP_DISTANCE:
            case SETTINGS_STOP_DETECTION:
            case SETTINGS_BAROMETRIC_ALTIMETER:
            case SETTINGS_USE_INDOORS:
            case SETTINGS_INTERNET_ACCESS:
                return false;
            default:
                if (kind == SETTINGS_RUN_STEP_LENGTH) {
                    if (getRunStrideMeasure() == LocationMode.Automatic) {
                        return false;
                    }
                } else if (kind == SETTINGS_WALK_STEP_LENGTH) {
                    if (getWalkStrideMeasure() == LocationMode.Automatic) {
                        return false;
                    }
                }
                return true;
        }
    }

    /**
     * Creates a cell only when no template is passed. Rows that show a detail value get Value1,
     * the altimeter row gets Subtitle, and the rest get Default; a reused template keeps its
     * earlier style. Selection style starts as None, and only rows that navigate or open a picker
     * set it to Blue. Every path then sets the title and its colour before filling the
     * kind-specific parts.
     */
    @Override
    TableViewCell getCell(int section, int row, TableViewCell template) {
        TableViewCell cell;
        int kind = settingsTable.indexOfPair(section, row);
        if (template == null) {
            TableViewCell.CellStyle style;
            switch (kind) {
                case SETTINGS_BIKE:
                case SETTINGS_SHOES:
                case SETTINGS_RUN_STEP_MEASURE:
                case SETTINGS_RUN_STEP_LENGTH:
                case SETTINGS_WALK_STEP_MEASURE:
                case SETTINGS_WALK_STEP_LENGTH:
                case SETTINGS_APP_DISTANCE_MEASURE:
                case SETTINGS_APP_WEIGHT_MEASURE:
                case SETTINGS_APP_AGE:
                case SETTINGS_APP_SEX:
                case SETTINGS_APP_ENERGY_BURN:
                case SETTINGS_APP_TEMPERATURE:
                case SETTINGS_NEW_ROUTE_OFFICIAL_DISTANCE:
                case SETTINGS_NEW_ROUTE_OFFICIAL_TIME:
                    style = TableViewCell.CellStyle.Value1;
                    break;
                case SETTINGS_BAROMETRIC_ALTIMETER:
                    style = TableViewCell.CellStyle.Subtitle;
                    break;
                default:
                    style = TableViewCell.CellStyle.Default;
                    break;
            }
            cell = new TableViewCell(getThisContext());
            cell.setStyle(style);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
        } else {
            cell = template;
        }
        // Title text and colour are set on every path, before the per-kind code may dim the title
        // with resetTitleColor for a locked feature.
        cell.setText(settingsTable.findText(section, row));
        cell.updateTitleColor();
        switch (kind) {
            case SETTINGS_BIKE:
                // Shows the active bike's name. The row stays navigable when locked, so a tap can
                // lead to the upgrade screen.
                cell.setDetailText(Bike.getBikeName(Bike.getActiveBikeId()));
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                if (!hasBikes) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_SHOES:
                cell.setDetailText(Shoes.getDisplayName(Shoes.getSelectedId()));
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                if (!hasShoes) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_STOP_DETECTION:
                if (!hasStopDetection) {
                    cell.resetTitleColor();
                }
                // The switch starts from UserActivity.isStopDetectionActive(). The handler resets
                // the switch itself whenever it refuses the change, so the listener simply
                // delegates and returns true.
                cell.createAccessoryControl(UserActivity.isStopDetectionActive(), new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch toggle, boolean visuallyChecked) {
                        onStopDetectionToggle(toggle, getThisContext());
                        return true;
                    }
                });
                break;
            case SETTINGS_USE_STEPS:
                if (!hasPedometer) {
                    cell.resetTitleColor();
                }
                cell.createAccessoryControl(UserActivity.isStepsActive(), new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch toggle, boolean visuallyChecked) {
                        onUseStepsToggle(toggle, getThisContext());
                        return true;
                    }
                });
                break;
            case SETTINGS_USE_STEP_DISTANCE:
                if (!hasPedometer) {
                    cell.resetTitleColor();
                }
                cell.createAccessoryControl(UserActivity.isStepDistanceActive(), new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch toggle, boolean visuallyChecked) {
                        onUseStepDistanceToggle(toggle, getThisContext());
                        return true;
                    }
                });
                break;
            case SETTINGS_BAROMETRIC_ALTIMETER: {
                // The altimeter needs both the tier flag and
                // CalendarSettings.canUseCalendar(false); only a failed calendar check adds detail
                // text. The switch shows on only when the feature is usable and the stored flag is
                // set, so a stored true still appears off while the feature is unavailable.
                boolean hasCalendar = CalendarSettings.canUseCalendar(false);
                final boolean altimeterAvailable = hasBarometricAltimeter && hasCalendar;
                boolean checked = false;
                if (!altimeterAvailable) {
                    cell.resetTitleColor();
                }
                if (!hasCalendar) {
                    cell.setDetailText(AppUtils.localize("CalendarSettingsAvailabilityUnavailable"));
                }
                if (!altimeterAvailable || !AppUtils.barometricAltimeter) {
                    checked = false;
                } else {
                    checked = true;
                }
                final CheckableSwitch.OnToggleListener toggleListener = new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch toggle, boolean newValue) {
                        // The setting can only be on while the altimeter is usable; snap the switch back otherwise.
                        boolean wantOn = altimeterAvailable && newValue;
                        // The stored flag is written only when it differs. The write uses a cached
                        // statement that is deactivated rather than closed, unlike the other
                        // writes here. Example: with the feature unavailable and newValue true,
                        // wantOn is false, and if the flag is already false nothing is written.
                        if (wantOn != AppUtils.barometricAltimeter) {
                            AppUtils.barometricAltimeter = wantOn;
                            SQLStatement statement = SQLStatement.getCachedStatement("UPDATE settings SET barometricAltimeter=? WHERE key=1");
                            statement.bindBoolean(AppUtils.barometricAltimeter);
                            statement.step();
                            statement.deactivate();
                        }
                        // When the request could not be honoured, the switch is put back quietly
                        // to the stored flag. A refused attempt to turn it on then explains why;
                        // the calendar reason takes precedence over the upgrade screen.
                        if (AppUtils.barometricAltimeter != newValue) {
                            toggle.setOnQuiet(AppUtils.barometricAltimeter, true);
                            if (newValue) {
                                if (!hasCalendar) {
                                    FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
                                    alert.setTitle(AppUtils.localize("SettingsBarometricAltimeter"));
                                    alert.setMessage(AppUtils.localize("CalendarSettingsAvailabilityUnavailable"));
                                    alert.setPositiveButton(AppUtils.localize("OK"));
                                    alert.show();
                                } else if (!hasBarometricAltimeter) {
                                    openUpgrade(Feature.BarometricAltimeter, getThisContext());
                                }
                            }
                        }
                        return true;
                    }
                };
                cell.createAccessoryControl(checked, toggleListener);
                break;
            }
            case SETTINGS_USE_INDOORS:
                // The switch starts from UserActivity.isIndoorsActive(), and the literal passed as
                // the name argument is not read by the handler.
                cell.createAccessoryControl(UserActivity.isIndoorsActive(), new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch toggle, boolean visuallyChecked) {
                        onUseIndoorsToggle(toggle, "SettingsActivity", getThisContext());
                        return true;
                    }
                });
                break;
            case SETTINGS_INTERNET_ACCESS:
                // The switch shows online, so it starts from the negation of isOfflineMode().
                cell.createAccessoryControl(!UserActivity.isOfflineMode(), new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch toggle, boolean visuallyChecked) {
                        applyOfflineSwitch(toggle, getThisContext());
                        return true;
                    }
                });
                break;
            case SETTINGS_RUN_STEP_MEASURE:
                if (!hasPedometer) {
                    cell.resetTitleColor();
                }
                // Shows the effective mode's label. Its code is looked up among the Automatic and
                // Manual entries built in buildOptionLists.
                cell.setDetailText(runStrideMeasureOptions.textById(getRunStrideMeasure().getCode()));
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case SETTINGS_RUN_STEP_LENGTH:
                if (!hasPedometer) {
                    cell.resetTitleColor();
                }
                // Shows the effective length, formatted for the current distance unit; with no
                // selected activity the value passed is the -1.0 sentinel. Indicator and highlight
                // follow canSelect: neither is shown under Automatic, because the row cannot be
                // edited then.
                cell.setDetailText(AppUtils.formatStepLength(AppUtils.distanceUnit, getRunStrideLength(), true));
                if (getRunStrideMeasure() == LocationMode.Automatic) {
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                } else {
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                }
                break;
            case SETTINGS_WALK_STEP_MEASURE:
                if (!hasPedometer) {
                    cell.resetTitleColor();
                }
                // Same as the run measure row, but resolved through getWalkStrideMeasure.
                cell.setDetailText(walkStrideMeasureOptions.textById(getWalkStrideMeasure().getCode()));
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case SETTINGS_WALK_STEP_LENGTH:
                if (!hasPedometer) {
                    cell.resetTitleColor();
                }
                // Walk length display with the same Automatic rule as the run length row.
                cell.setDetailText(AppUtils.formatStepLength(AppUtils.distanceUnit, getWalkStrideLength(), true));
                if (getWalkStrideMeasure() == LocationMode.Automatic) {
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                } else {
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                }
                break;
            case SETTINGS_ANNOUNCEMENTS:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                if (!hasAnnouncements) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_REMOTE_CONTROL:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                if (!hasRemoteControl) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_APP_DISTANCE_MEASURE:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Looks up the label for the current DistanceUnit code in distanceUnits.
                cell.setDetailText(distanceUnits.textById(AppUtils.distanceUnit.getCode()));
                break;
            case SETTINGS_APP_WEIGHT_MEASURE: {
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Shows the formatted number, a space, and the localized pounds or kilograms
                // abbreviation, chosen by AppUtils.weightUnit.
                double weight = AppUtils.getWeight();
                String weightUnit = AppUtils.localize(
                        AppUtils.weightUnit == WeightUnit.Pounds ? "SettingsPoundsAbbrev" : "SettingsKilogramsAbbrev");
                cell.setDetailText(AppUtils.formatPattern("%s %s", AppUtils.formatNumber(weight), weightUnit));
                break;
            }
            case SETTINGS_APP_AGE:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Shows the age computed from the stored birthday; the row opens a date picker,
                // not a number picker.
                cell.setDetailText(AppUtils.formatNumber(AppUtils.getAge()));
                break;
            case SETTINGS_APP_SEX:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cell.setDetailText(sexOptions.textById(AppUtils.sex.getCode()));
                break;
            case SETTINGS_APP_ENERGY_BURN:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Maps the boolean onto the option codes, 1 for true and 0 for false, to find the
                // label.
                cell.setDetailText(energyUnits.textById(AppUtils.useCalories ? 1 : 0));
                break;
            case SETTINGS_APP_TEMPERATURE:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Same boolean-to-code mapping as the energy row, looked up in temperatureUnits.
                cell.setDetailText(temperatureUnits.textById(AppUtils.useCelsius ? 1 : 0));
                break;
            case SETTINGS_STOPWATCH:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case SETTINGS_MAP:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case SETTINGS_GRAPHS:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case SETTINGS_CALENDAR_SYNC:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Calendar sync row; it is dimmed when the tier does not allow it.
                if (!hasCalendarSync) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_NOTIFY:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // hasNotify already includes the grandfather exception, so grandfathered users
                // never see this row dimmed.
                if (!hasNotify) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_HEALTH:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                if (!hasHealth) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_COMPETITOR:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                if (!hasCompetitors) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_FRIENDS:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case SETTINGS_EMAIL_UPDATES:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                if (!hasEmailUpdates) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_TWITTER:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                if (!hasTwitter) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_STRAVA:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                if (!hasStrava) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_MY_FITNESS_PAL:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                if (!hasMyFitnessPal) {
                    cell.resetTitleColor();
                }
                break;
            case SETTINGS_NEW_ROUTE_OFFICIAL_DISTANCE:
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Route defaults keep the None selection style set when the cell was created, but
                // canSelect still allows them, so a tap opens their pickers.
                cell.setDetailText(AppUtils.formatRouteDistance(AppUtils.distanceUnit, AppUtils.routeDistance, false, true, true));
                break;
            case SETTINGS_NEW_ROUTE_OFFICIAL_TIME:
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Shows the stored official time, held in seconds, as a formatted duration.
                cell.setDetailText(TimeFormat.formatDuration(AppUtils.routeTime, true));
                break;
            case SETTINGS_ADVANCED:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
        }
        return cell;
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        // Dispatches on the row kind. section and row are final because the picker callbacks use
        // them later to refresh just this cell. Locked features open the upgrade screen, while
        // pickers save their choice to AppUtils and the settings row and then redraw.
        int kind = settingsTable.indexOfPair(section, row);
        switch (kind) {
            case SETTINGS_BIKE:
                if (hasBikes) {
                    // Unlocked bikes open the bikes screen, which is not started modally.
                    new BikesTabActivity.BikesTabExtras().start(getThisContext());
                } else {
                    openUpgrade(Feature.Bikes, getThisContext());
                }
                break;
            case SETTINGS_SHOES:
                if (hasShoes) {
                    new ShoesTabActivity.TabsActivityLauncher().start(getThisContext());
                } else {
                    openUpgrade(Feature.Shoes, getThisContext());
                }
                break;
            case SETTINGS_RUN_STEP_MEASURE:
                if (hasPedometer) {
                    // An overriding activity owns this value, so editing the app setting would not
                    // change what is shown. The override alert is shown instead and the picker
                    // never opens.
                    if (isRunStrideOverridden()) {
                        FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
                        alert.setTitle(AppUtils.localize("SettingsRunStepMeasure"));
                        alert.setMessage(AppUtils.localize("SettingsOverrideMessage"));
                        alert.setPositiveButton(AppUtils.localize("OK"));
                        alert.show();
                        return;
                    }
                    // The picker lists both modes; getSelectedIndex supplies the current mode's
                    // code so the matching option is shown.
                    OptionPicker picker = new OptionPicker(getThisContext());
                    picker.setTitle(AppUtils.localize("SettingsRunStepMeasure"));
                    picker.addItems(runStrideMeasureOptions);
                    picker.setListener(new OptionPicker.ItemListener() {
                        @Override
                        void onItemSelected(int code) {
                            // After the mode is saved, rows are rebuilt and redrawn so that the
                            // length row's selectability, indicator and detail follow the new
                            // mode.
                            saveRunStrideMeasure(LocationMode.fromCode(code));
                            buildSettingsRows();
                            TableView.rebuildIfPresent(getGridView());
                        }

                        @Override
                        Integer getSelectedIndex() {
                            return getRunStrideMeasure().getCode();
                        }
                    });
                    picker.show();
                } else {
                    openUpgrade(Feature.Pedometer, getThisContext());
                }
                break;
            case SETTINGS_RUN_STEP_LENGTH:
                if (hasPedometer) {
                    if (isRunStrideOverridden()) {
                        FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
                        alert.setTitle(AppUtils.localize("SettingsRunStepLength"));
                        alert.setMessage(AppUtils.localize("SettingsOverrideMessage"));
                        alert.setPositiveButton(AppUtils.localize("OK"));
                        alert.show();
                        return;
                    }
                    // The stride is edited as a decimal in the display measure, and the places
                    // settings fix the digits offered.
                    NumberPickerDialog picker = new NumberPickerDialog(getThisContext());
                    picker.setTitle(AppUtils.localize("SettingsRunStepLength"));
                    // One digit before the point and three after allow at most 9.999 in the
                    // display unit's short measure, meters or feet.
                    picker.setPlacesLeft(1);
                    picker.setPlacesRight(3);
                    picker.setListener(new NumberPickerDialog.NumberPickerListener() {
                        @Override
                        void onPrepare(NumberPickerDialog dialog) {
                            // Seeds the dialog in the display measure. A length failing
                            // isValidLength, such as the -1.0 sentinel, starts the picker at 0.0.
                            double length = getRunStrideLength();
                            if (!AppUtils.isValidLength(length)) {
                                length = 0.0;
                            }
                            dialog.setDoubleValue(AppUtils.convertElevation(AppUtils.distanceUnit, length));
                        }

                        @Override
                        void onValueSelected(NumberPickerDialog dialog, boolean confirmed) {
                            if (confirmed) {
                                // The picker works in meters or feet, so the value is converted
                                // back by dividing by one meter in that measure: a picked 2.500
                                // feet is saved as 0.762.
                                double meters = dialog.getDoubleValue()
                                        / AppUtils.convertElevation(AppUtils.distanceUnit, 1.0);
                                saveRunStrideLength(meters);
                                // Only the edited cell is refreshed, because a length change
                                // leaves the row set unchanged.
                                TableView.refreshCellIn(getGridView(), section, row);
                            }
                        }
                    });
                    picker.show();
                } else {
                    openUpgrade(Feature.Pedometer, getThisContext());
                }
                break;
            case SETTINGS_WALK_STEP_MEASURE:
                if (hasPedometer) {
                    // Same override refusal as the run measure row, checked against the walk
                    // override.
                    if (isWalkStrideOverridden()) {
                        FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
                        alert.setTitle(AppUtils.localize("SettingsWalkStepMeasure"));
                        alert.setMessage(AppUtils.localize("SettingsOverrideMessage"));
                        alert.setPositiveButton(AppUtils.localize("OK"));
                        alert.show();
                        return;
                    }
                    OptionPicker picker = new OptionPicker(getThisContext());
                    picker.setTitle(AppUtils.localize("SettingsWalkStepMeasure"));
                    picker.addItems(walkStrideMeasureOptions);
                    picker.setListener(new OptionPicker.ItemListener() {
                        @Override
                        void onItemSelected(int code) {
                            // Saves the walk mode, then rebuilds so the walk length row updates
                            // its selectability.
                            saveWalkStrideMeasure(LocationMode.fromCode(code));
                            buildSettingsRows();
                            TableView.rebuildIfPresent(getGridView());
                        }

                        @Override
                        Integer getSelectedIndex() {
                            return getWalkStrideMeasure().getCode();
                        }
                    });
                    picker.show();
                } else {
                    openUpgrade(Feature.Pedometer, getThisContext());
                }
                break;
            case SETTINGS_WALK_STEP_LENGTH:
                if (hasPedometer) {
                    if (isWalkStrideOverridden()) {
                        FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
                        alert.setTitle(AppUtils.localize("SettingsWalkStepLength"));
                        alert.setMessage(AppUtils.localize("SettingsOverrideMessage"));
                        alert.setPositiveButton(AppUtils.localize("OK"));
                        alert.show();
                        return;
                    }
                    NumberPickerDialog picker = new NumberPickerDialog(getThisContext());
                    picker.setTitle(AppUtils.localize("SettingsWalkStepLength"));
                    // Same one-before-three-after digit layout as the run length picker.
                    picker.setPlacesLeft(1);
                    picker.setPlacesRight(3);
                    picker.setListener(new NumberPickerDialog.NumberPickerListener() {
                        @Override
                        void onPrepare(NumberPickerDialog dialog) {
                            // Same seeding as the run picker: invalid lengths start at 0.0, and
                            // valid ones are converted from meters to the display measure.
                            double length = getWalkStrideLength();
                            if (!AppUtils.isValidLength(length)) {
                                length = 0.0;
                            }
                            dialog.setDoubleValue(AppUtils.convertElevation(AppUtils.distanceUnit, length));
                        }

                        @Override
                        void onValueSelected(NumberPickerDialog dialog, boolean confirmed) {
                            if (confirmed) {
                                // Converted back to meters exactly as in the run length picker,
                                // then saved through saveWalkStrideLength.
                                double meters = dialog.getDoubleValue()
                                        / AppUtils.convertElevation(AppUtils.distanceUnit, 1.0);
                                saveWalkStrideLength(meters);
                                TableView.refreshCellIn(getGridView(), section, row);
                            }
                        }
                    });
                    picker.show();
                } else {
                    openUpgrade(Feature.Pedometer, getThisContext());
                }
                break;
            case SETTINGS_ANNOUNCEMENTS:
                if (hasAnnouncements) {
                    // Unlocked announcements open that screen without the modal flag.
                    new AnnouncementsActivity.AnnouncementsActivityKey().start(getThisContext());
                } else {
                    openUpgrade(Feature.Announcements, getThisContext());
                }
                break;
            case SETTINGS_REMOTE_CONTROL:
                // The remote control row reacts only while locked, by opening the upgrade screen;
                // when unlocked, a tap does nothing.
                if (!hasRemoteControl) {
                    openUpgrade(Feature.RemoteControl, getThisContext());
                }
                break;
            case SETTINGS_APP_DISTANCE_MEASURE:
                OptionPicker picker = new OptionPicker(getThisContext());
                picker.setTitle(AppUtils.localize("SettingsAppDistanceMeasure"));
                picker.addItems(distanceUnits);
                picker.setListener(new OptionPicker.ItemListener() {
                    @Override
                    void onItemSelected(int code) {
                        // Any code from the distance options is accepted. The rows are rebuilt
                        // because several detail texts, such as stride lengths and route distance,
                        // are formatted in this unit.
                        AppUtils.distanceUnit = DistanceUnit.fromCode(code);
                        SQLStatement statement = new SQLStatement("UPDATE settings SET appDistanceMeasure=? WHERE key=1");
                        statement.bindInt(code);
                        statement.step();
                        statement.close();
                        EventHub.publish("SettingsAppDistanceMeasureChangedNotification");
                        buildSettingsRows();
                        TableView.rebuildIfPresent(getGridView());
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return AppUtils.distanceUnit.getCode();
                    }
                });
                picker.show();
                break;
            case SETTINGS_APP_WEIGHT_MEASURE:
                // Opens the weight screen modally and logs a screen event. When the weight is
                // later saved, the weight notification refreshes this list.
                MeterActivity.ActivityIntent logRoute = new SettingsWeightActivity.SettingsWeightRoute();
                logRoute.setModal(true);
                logRoute.start(getThisContext());
                EventLoggerStubs.logScreen("ab_weight_settings");
                break;
            case SETTINGS_APP_AGE:
                DateTimePickerDialog datePicker = new DateTimePickerDialog(getThisContext());
                datePicker.setHideTime(true);
                datePicker.setTitle(AppUtils.localize("SettingsBirthday"));
                datePicker.setListener(new DateTimePickerDialog.DialogCallback() {
                    @Override
                    void onShow(DateTimePickerDialog dialog) {
                        // Without a stored birthday the picker starts at the current time.
                        Timestamp birthday = AppUtils.birthday;
                        if (birthday == null) {
                            birthday = Timestamp.now();
                        }
                        dialog.setDate(birthday);
                    }

                    @Override
                    void onConfirmed(DateTimePickerDialog dialog, boolean confirmed) {
                        if (confirmed) {
                            if (AppUtils.birthday == null || confirmed) {
                                // A new birthday changes the age, so zone sets are refreshed and
                                // an active run receives the new age before the age notification
                                // is published. The cell is refreshed only after a confirmed
                                // choice.
                                AppUtils.setBirthday(dialog.getDate());
                                ZoneSet.refreshAll();
                                RecordingState state = RunModel.getState();
                                if (state == RecordingState.Running || state == RecordingState.Stopped) {
                                    ItemSet change = ItemSet.of(FieldKey.Age);
                                    ActivityStore store = new ActivityStore();
                                    store.setAge(AppUtils.getAge());
                                    store.applyChange(RunModel.getRunId(), change);
                                    ActivityStore.notifyRunChanged(RunModel.getRunId());
                                }
                                EventHub.publish("SettingsAgeChangedNotification");
                            }
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                datePicker.show();
                break;
            case SETTINGS_APP_SEX:
                OptionPicker sexPicker = new OptionPicker(getThisContext());
                sexPicker.setTitle(AppUtils.localize("Sex"));
                sexPicker.addItems(sexOptions);
                sexPicker.setListener(new OptionPicker.ItemListener() {
                    @Override
                    void onItemSelected(int code) {
                        // A new sex is stored through AppUtils.setSex, zones are refreshed, and an
                        // active run receives the value before the rows are rebuilt.
                        AppUtils.setSex(UserProfile.fromCode(code));
                        ZoneSet.refreshAll();
                        RecordingState state = RunModel.getState();
                        if (state == RecordingState.Running || state == RecordingState.Stopped) {
                            ItemSet change = ItemSet.of(FieldKey.Sex);
                            ActivityStore store = new ActivityStore();
                            store.setSex(AppUtils.sex);
                            store.applyChange(RunModel.getRunId(), change);
                            ActivityStore.notifyRunChanged(RunModel.getRunId());
                        }
                        buildSettingsRows();
                        TableView.rebuildIfPresent(getGridView());
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return AppUtils.sex.getCode();
                    }
                });
                sexPicker.show();
                break;
            case SETTINGS_APP_ENERGY_BURN:
                OptionPicker energyPicker = new OptionPicker(getThisContext());
                energyPicker.setTitle(AppUtils.localize("SettingsAppEnergyBurn"));
                energyPicker.addItems(energyUnits);
                energyPicker.setListener(new OptionPicker.ItemListener() {
                    @Override
                    void onItemSelected(int code) {
                        // Any nonzero code means calories; with the option codes 1 and 0, this
                        // matches the energy list.
                        AppUtils.useCalories = code != 0;
                        SQLStatement statement = new SQLStatement("UPDATE settings SET appUseCalories=? WHERE key=1");
                        statement.bindBoolean(AppUtils.useCalories);
                        statement.step();
                        statement.close();
                        EventHub.publish("SettingsAppUseCaloriesChangedNotification");
                        buildSettingsRows();
                        TableView.rebuildIfPresent(getGridView());
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return AppUtils.useCalories ? 1 : 0;
                    }
                });
                energyPicker.show();
                break;
            case SETTINGS_APP_TEMPERATURE:
                OptionPicker temperaturePicker = new OptionPicker(getThisContext());
                temperaturePicker.setTitle(AppUtils.localize("Temperature"));
                temperaturePicker.addItems(temperatureUnits);
                temperaturePicker.setListener(new OptionPicker.ItemListener() {
                    @Override
                    void onItemSelected(int code) {
                        // Any nonzero code means Celsius, following the 1 and 0 keys of
                        // temperatureUnits.
                        AppUtils.useCelsius = code != 0;
                        SQLStatement statement = new SQLStatement("UPDATE settings SET appUseCelsius=? WHERE key=1");
                        statement.bindBoolean(AppUtils.useCelsius);
                        statement.step();
                        statement.close();
                        EventHub.publish("SettingsTemperatureChangedNotification");
                        buildSettingsRows();
                        TableView.rebuildIfPresent(getGridView());
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return AppUtils.useCelsius ? 1 : 0;
                    }
                });
                temperaturePicker.show();
                break;
            case SETTINGS_STOPWATCH:
                // The stopwatch screen is started without setModal, unlike most sub-screens here.
                new StopwatchSettingsActivity.StopwatchShowPagesIntent().start(getThisContext());
                break;
            case SETTINGS_MAP:
                MeterActivity.ActivityIntent mapLaunch = new MapSettingsActivity.MapSettingsRoute();
                mapLaunch.setModal(true);
                mapLaunch.start(getThisContext());
                break;
            case SETTINGS_GRAPHS:
                MeterActivity.ActivityIntent graphsLaunch = new GraphsSettingsActivity.GraphsSettingsIntent();
                graphsLaunch.setModal(true);
                graphsLaunch.start(getThisContext());
                break;
            case SETTINGS_CALENDAR_SYNC:
                if (hasCalendarSync) {
                    MeterActivity.ActivityIntent calendarLaunch = new CalendarSettingsActivity.CalendarSettingsDescriptor();
                    calendarLaunch.setModal(true);
                    calendarLaunch.start(getThisContext());
                } else {
                    openUpgrade(Feature.CalendarSync, getThisContext());
                }
                break;
            case SETTINGS_NOTIFY:
                if (hasNotify) {
                    MeterActivity.ActivityIntent notifyLaunch = new NotifySettingsActivity.SettingsActivityDescriptor();
                    notifyLaunch.setModal(true);
                    notifyLaunch.start(getThisContext());
                } else {
                    openUpgrade(Feature.Notify, getThisContext());
                }
                break;
            case SETTINGS_HEALTH:
                // The health row reacts only while locked, by opening the upgrade screen; when
                // unlocked, a tap does nothing.
                if (!hasHealth) {
                    openUpgrade(Feature.Health, getThisContext());
                }
                break;
            case SETTINGS_COMPETITOR:
                if (hasCompetitors) {
                    MeterActivity.ActivityIntent competitorLaunch = new CompetitorsTabActivity.CompetitorsTabRoute();
                    competitorLaunch.setModal(true);
                    competitorLaunch.start(getThisContext());
                } else {
                    openUpgrade(Feature.Competitors, getThisContext());
                }
                break;
            case SETTINGS_FRIENDS:
                // Friends settings open modally with no tier check; the row exists only when
                // FriendsStore is enabled.
                MeterActivity.ActivityIntent friendsLaunch = new FriendsSettingsActivity.FriendsSettingsRoute();
                friendsLaunch.setModal(true);
                friendsLaunch.start(getThisContext());
                break;
            case SETTINGS_EMAIL_UPDATES:
                if (hasEmailUpdates) {
                    MeterActivity.ActivityIntent emailLaunch = new EmailUpdatesSettingsActivity.SettingsLauncher();
                    emailLaunch.setModal(true);
                    emailLaunch.start(getThisContext());
                } else {
                    openUpgrade(Feature.EmailUpdates, getThisContext());
                }
                break;
            case SETTINGS_STRAVA:
                if (hasStrava) {
                    MeterActivity.ActivityIntent stravaLaunch = new StravaActivity.StravaActivityRef();
                    stravaLaunch.setModal(true);
                    stravaLaunch.start(getThisContext());
                } else {
                    openUpgrade(Feature.Strava, getThisContext());
                }
                break;
            case SETTINGS_MY_FITNESS_PAL:
                if (hasMyFitnessPal) {
                    MeterActivity.ActivityIntent fitnessLaunch = new MyFitnessPalActivity.MyFitnessPalIntent();
                    fitnessLaunch.setModal(true);
                    fitnessLaunch.start(getThisContext());
                } else {
                    openUpgrade(Feature.MyFitnessPal, getThisContext());
                }
                break;
            // Toggle rows and unknown kinds do nothing here, and canSelect already returns false
            // for the toggles.
            case SETTINGS_USE_INDOORS:
            case SETTINGS_USE_STEPS:
            case SETTINGS_USE_STEP_DISTANCE:
            case SETTINGS_STOP_DETECTION:
            case SETTINGS_INTERNET_ACCESS:
            case SETTINGS_BAROMETRIC_ALTIMETER:
            default:
                break;
            case SETTINGS_NEW_ROUTE_OFFICIAL_DISTANCE:
                // Unlike stride lengths, the route distance has no tier check and no per-activity
                // override.
                NumberPickerDialog distancePicker = new NumberPickerDialog(getThisContext());
                distancePicker.setTitle(AppUtils.localize("RouteOfficialDistance"));
                // Three integer digits and two decimals allow at most 999.99 in the display unit.
                distancePicker.setPlacesLeft(3);
                distancePicker.setPlacesRight(2);
                distancePicker.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        // Shows the stored distance converted into the current display unit.
                        dialog.setDoubleValue(AppUtils.convertRouteDistance(AppUtils.distanceUnit, AppUtils.routeDistance));
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean confirmed) {
                        if (confirmed) {
                            // Converted back by dividing by the display value of one stored unit.
                            // Example: if convertRouteDistance maps 1.0 to 0.5, a picked 10.00 is
                            // stored as 20.0.
                            AppUtils.routeDistance = dialog.getDoubleValue()
                                    / AppUtils.convertRouteDistance(AppUtils.distanceUnit, 1.0);
                            SQLStatement statement = new SQLStatement("UPDATE settings SET newRouteOfficialDistance=? WHERE key=1");
                            statement.bindDouble(AppUtils.routeDistance);
                            statement.step();
                            statement.close();
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                distancePicker.show();
                break;
            case SETTINGS_NEW_ROUTE_OFFICIAL_TIME:
                // The duration picker works in seconds, the same unit as AppUtils.routeTime.
                TimeDurationPickerDialog timePicker = new TimeDurationPickerDialog(getThisContext());
                timePicker.setTitle(AppUtils.localize("RouteOfficialRunTime"));
                timePicker.setListener(new TimeDurationPickerDialog.Listener() {
                    @Override
                    void onCancel(TimeDurationPickerDialog dialog) {
                        // The onCancel hook loads the stored routeTime into the dialog.
                        dialog.setSeconds(AppUtils.routeTime);
                    }

                    @Override
                    void onConfirm(TimeDurationPickerDialog dialog, boolean confirmed) {
                        if (confirmed) {
                            // Example: a stored 3600.0 and a picked 3600.4 differ by 0.4, so
                            // nothing is saved and the cell is not refreshed; a picked 3601.0 is
                            // saved.
                            double officialTime = dialog.getSeconds();
                            double diff = officialTime - AppUtils.routeTime;
                            // Only save changes of at least one second.
                            if (Math.abs(diff) >= 1.0) {
                                AppUtils.routeTime = officialTime;
                                SQLStatement statement = new SQLStatement("UPDATE settings SET newRouteOfficialTime=? WHERE key=1");
                                statement.bindDouble(AppUtils.routeTime);
                                statement.step();
                                statement.close();
                                TableView.refreshCellIn(getGridView(), section, row);
                            }
                        }
                    }
                });
                timePicker.show();
                break;
            case SETTINGS_ADVANCED:
                // Opens the advanced settings screen modally, with no tier check.
                MeterActivity.ActivityIntent advancedLaunch = new SettingsAdvancedActivity.SettingsAdvancedLauncher();
                advancedLaunch.setModal(true);
                advancedLaunch.start(getThisContext());
                break;
        }
    }

    /**
     * Size callbacks for the base screen. All three are answered from settingsTable, so they
     * follow the layout from the latest buildSettingsRows call.
     */
    @Override
    int getRowCount() {
        return settingsTable.maxOrder();
    }

    @Override
    int getRowHeight(int section) {
        // Returns the table's count for the given section index.
        return settingsTable.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return settingsTable.size();
    }

    /**
     * Launch descriptor bound to this activity class, with no extras of its own.
     */
    static final class SettingsRoute extends MeterActivity.ActivityIntent { SettingsRoute() { super(SettingsActivity.class); } }


    /**
     * Opens the settings screen (the Settings tab's root).
     */
    static final class SettingsIntent extends MeterActivity.ActivityIntent {
        /**
         * Descriptor for this activity class; the second constructor wraps an existing Android
         * Intent instead.
         */
        SettingsIntent() {
            super(SettingsActivity.class);
        }

        SettingsIntent(android.content.Intent intent) {
            super(intent);
        }
    }
}
