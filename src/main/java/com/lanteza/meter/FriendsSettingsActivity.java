/*
 * Builds and runs the friends settings screen as a grouped table whose rows are identified by an
 * integer kind. buildSettingsRows lays out the rows in a MarkerTable that is replaced on every
 * refresh. The table callbacks (getCell, onCellSelected, the count methods) all read that table,
 * so it must be built first, which updateLaunchState and the two notifications do. Taps open
 * dialogs, the account screen, an upgrade screen or a stats picker. Picker results return through
 * onActivityResult with the row kind as request code. The notification subscriptions and any
 * pending revoke request live until onDestroy.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;

import java.util.ArrayList;

@SuppressWarnings({
        "WeakerAccess", "CollectionAddAllCanBeReplacedWithConstructor",
        "UnnecessaryLocalVariable", "SameParameterValue", "CollectionAddedToSelf",
        "unchecked", "rawtypes", "ConstantConditions"
})
public final class FriendsSettingsActivity extends BaseChartScreen {

    // Route whose only content is this activity's class, passed to MeterActivity.ActivityIntent;
    // it adds no extras.
    static final class FriendsSettingsRoute
            extends MeterActivity.ActivityIntent {

        FriendsSettingsRoute() {
            super(FriendsSettingsActivity.class);
        }
    }

    // Only this key goes through AppUtils.getString, in onContentReady; the three titles below are
    // handed to the stats picker exactly as written.
    private static final String TITLE_FRIENDS_SETTINGS =
            "SettingsFriendsSettings";
    private static final String TITLE_SUMMARY = "Summary";
    private static final String TITLE_WORKOUT = "Workout";
    private static final String TITLE_DETAIL = "Detail";

    // Most recent revoke-invitations request. It is kept so that a second confirmation cancels the
    // earlier request before starting another, and so onDestroy can cancel one still running.
    private FriendsRequest revokeTask;
    // Replaced whole by buildSettingsRows and read by every table callback. It is null until the
    // first refresh and again after onDestroy.
    private MarkerTable settingsTable;
    // Result of the Weather tier check, read once in onContentReady. The weather cell and its
    // switch listener both consult it instead of re-checking the tier.
    private boolean weatherEnabled;
    // Set only just before this screen calls AccountSession.signOut. The SignOutNotification
    // handler then shows the confirmation alert only for a sign-out started here, and clears the
    // flag so the alert appears once.
    private boolean signingOut;
    // Holds the same listener instance that was subscribed, so onDestroy can pass it to
    // NotificationCenter.unsubscribeAll.
    private NotificationListener friendsNotificationListener;

    // Rebuilds the row layout first, then asks the grid view to rebuild, so the view reads the new
    // table rather than the old one.
    private void refreshSettings() {
        buildSettingsRows();
        TableView.rebuildIfPresent(getGridView());
    }

    // Choices for the Summary picker (kind 8): fourteen fields, in the order given, passed through
    // MetricField.validOf and turned into an ArrayList by AppUtils.copyToList.
    private ArrayList summaryStatItems() {
        return AppUtils.copyToList(MetricField.validOf(
                MetricField.Comments, MetricField.RunTime, MetricField.Distance,
                MetricField.Calories, MetricField.Ascent, MetricField.AverageSpeedPace,
                MetricField.AverageHeartRate, MetricField.AverageCycleCadence,
                MetricField.Steps, MetricField.AverageStepCadence, MetricField.AveragePower,
                MetricField.Temperature, MetricField.Humidity, MetricField.PowerOutput));
    }

    // Choices offered by both the Workout (kind 9) and Detail (kind 10) pickers, built the same
    // way as summaryStatItems. Adding a field here makes it selectable in both pickers.
    private ArrayList workoutStatItems() {
        return AppUtils.copyToList(MetricField.validOf(
                MetricField.RunTime, MetricField.Distance, MetricField.RemainingDistance,
                MetricField.SpeedPace, MetricField.AverageSpeedPace,
                MetricField.FromAnyBMWTime, MetricField.FromAnyBMWDistance,
                MetricField.Calories, MetricField.Elevation, MetricField.StoppedTime,
                MetricField.Ascent, MetricField.Descent, MetricField.RemainingTime,
                MetricField.FastestSpeedPace, MetricField.TrailingSplitAverageSpeedPace,
                MetricField.Grade, MetricField.Speed, MetricField.Pace,
                MetricField.AverageSpeed, MetricField.AveragePace,
                MetricField.FastestSpeed, MetricField.FastestPace,
                MetricField.TrailingSplitAverageSpeed, MetricField.TrailingSplitAveragePace,
                MetricField.Direction,
                MetricField.TotalTime, MetricField.ArrivalTime,
                MetricField.HeartRate, MetricField.AverageHeartRate, MetricField.MaximumHeartRate,
                MetricField.CycleCadence, MetricField.AverageCycleCadence, MetricField.MaximumCycleCadence,
                MetricField.CurrentSplitRunTime, MetricField.CurrentSplitStoppedTime,
                MetricField.CurrentSplitDistance, MetricField.CurrentSplitAverageSpeed,
                MetricField.CurrentSplitAveragePace, MetricField.CurrentSplitAverageSpeedPace,
                MetricField.CurrentSplitFastestSpeed, MetricField.CurrentSplitFastestPace,
                MetricField.CurrentSplitFastestSpeedPace,
                MetricField.CurrentSplitAscent, MetricField.CurrentSplitDescent,
                MetricField.CurrentSplitCalories,
                MetricField.CurrentSplitAverageHeartRate, MetricField.CurrentSplitMaximumHeartRate,
                MetricField.CurrentSplitAverageCycleCadence, MetricField.CurrentSplitMaximumCycleCadence,
                MetricField.CurrentIntervalRunTime, MetricField.CurrentIntervalStoppedTime,
                MetricField.CurrentIntervalDistance, MetricField.CurrentIntervalAverageSpeed,
                MetricField.CurrentIntervalAveragePace, MetricField.CurrentIntervalAverageSpeedPace,
                MetricField.CurrentIntervalFastestSpeed, MetricField.CurrentIntervalFastestPace,
                MetricField.CurrentIntervalFastestSpeedPace,
                MetricField.CurrentIntervalAscent, MetricField.CurrentIntervalDescent,
                MetricField.CurrentIntervalCalories,
                MetricField.CurrentIntervalAverageHeartRate, MetricField.CurrentIntervalMaximumHeartRate,
                MetricField.CurrentIntervalAverageCycleCadence, MetricField.CurrentIntervalMaximumCycleCadence,
                MetricField.CurrentIntervalName,
                MetricField.CurrentIntervalNumber, MetricField.CurrentIntervalRepetition,
                MetricField.CurrentSplitRemainingDistance, MetricField.CurrentSplitRemainingTime,
                MetricField.CurrentIntervalRemainingDistance, MetricField.CurrentIntervalRemainingTime,
                MetricField.PreviousSplitRunTime, MetricField.PreviousSplitStoppedTime,
                MetricField.PreviousSplitDistance, MetricField.PreviousSplitAverageSpeed,
                MetricField.PreviousSplitAveragePace, MetricField.PreviousSplitAverageSpeedPace,
                MetricField.PreviousSplitFastestSpeed, MetricField.PreviousSplitFastestPace,
                MetricField.PreviousSplitFastestSpeedPace,
                MetricField.PreviousSplitAscent, MetricField.PreviousSplitDescent,
                MetricField.PreviousSplitCalories,
                MetricField.PreviousSplitAverageHeartRate, MetricField.PreviousSplitMaximumHeartRate,
                MetricField.PreviousSplitAverageCycleCadence, MetricField.PreviousSplitMaximumCycleCadence,
                MetricField.PreviousIntervalRunTime, MetricField.PreviousIntervalStoppedTime,
                MetricField.PreviousIntervalDistance, MetricField.PreviousIntervalAverageSpeed,
                MetricField.PreviousIntervalAveragePace, MetricField.PreviousIntervalAverageSpeedPace,
                MetricField.PreviousIntervalFastestSpeed, MetricField.PreviousIntervalFastestPace,
                MetricField.PreviousIntervalFastestSpeedPace,
                MetricField.PreviousIntervalAscent, MetricField.PreviousIntervalDescent,
                MetricField.PreviousIntervalCalories,
                MetricField.PreviousIntervalAverageHeartRate, MetricField.PreviousIntervalMaximumHeartRate,
                MetricField.PreviousIntervalAverageCycleCadence, MetricField.PreviousIntervalMaximumCycleCadence,
                MetricField.PreviousIntervalName,
                MetricField.PreviousIntervalNumber,
                MetricField.TrailingSplitRunTime, MetricField.TrailingSplitStoppedTime,
                MetricField.TrailingSplitDistance,
                MetricField.TrailingSplitFastestSpeed, MetricField.TrailingSplitFastestPace,
                MetricField.TrailingSplitFastestSpeedPace,
                MetricField.TrailingSplitAscent, MetricField.TrailingSplitDescent,
                MetricField.TrailingSplitCalories,
                MetricField.TrailingSplitAverageHeartRate, MetricField.TrailingSplitMaximumHeartRate,
                MetricField.TrailingSplitAverageCycleCadence, MetricField.TrailingSplitMaximumCycleCadence,
                MetricField.OdometerAll, MetricField.OdometerThisYear,
                MetricField.OdometerThisMonth, MetricField.OdometerThisWeek,
                MetricField.OdometerToday,
                MetricField.ActivityOdometerAll, MetricField.ActivityOdometerThisYear,
                MetricField.ActivityOdometerThisMonth, MetricField.ActivityOdometerThisWeek,
                MetricField.ActivityOdometerToday,
                MetricField.RouteOdometerAll, MetricField.RouteOdometerThisYear,
                MetricField.RouteOdometerThisMonth, MetricField.RouteOdometerThisWeek,
                MetricField.RouteOdometerToday,
                MetricField.OdometerLastYear, MetricField.OdometerLastMonth,
                MetricField.OdometerLastWeek, MetricField.OdometerYesterday,
                MetricField.ActivityOdometerLastYear, MetricField.ActivityOdometerLastMonth,
                MetricField.ActivityOdometerLastWeek, MetricField.ActivityOdometerYesterday,
                MetricField.RouteOdometerLastYear, MetricField.RouteOdometerLastMonth,
                MetricField.RouteOdometerLastWeek, MetricField.RouteOdometerYesterday,
                MetricField.Bike, MetricField.Shoes,
                MetricField.Power, MetricField.AveragePower, MetricField.MaximumPower,
                MetricField.CurrentSplitAveragePower, MetricField.CurrentSplitMaximumPower,
                MetricField.CurrentIntervalAveragePower, MetricField.CurrentIntervalMaximumPower,
                MetricField.PreviousSplitAveragePower, MetricField.PreviousSplitMaximumPower,
                MetricField.PreviousIntervalAveragePower, MetricField.PreviousIntervalMaximumPower,
                MetricField.TrailingSplitAveragePower, MetricField.TrailingSplitMaximumPower,
                MetricField.AdjustedPower, MetricField.PowerVariability,
                MetricField.PowerIntensity, MetricField.PowerScore,
                MetricField.PeakPower20Sec, MetricField.PeakPower1Min,
                MetricField.PeakPower5Min, MetricField.PeakPower10Min,
                MetricField.PeakPower20Min, MetricField.PeakPower1Hr,
                MetricField.AveragePower3Sec, MetricField.AveragePower20Sec,
                MetricField.AveragePower1Min, MetricField.AveragePower5Min,
                MetricField.AveragePower10Min, MetricField.AveragePower20Min,
                MetricField.AveragePower1Hr,
                MetricField.CurrentSplitAdjustedPower, MetricField.CurrentSplitPowerVariability,
                MetricField.CurrentSplitPowerIntensity, MetricField.CurrentSplitPowerScore,
                MetricField.PreviousSplitAdjustedPower, MetricField.PreviousSplitPowerVariability,
                MetricField.PreviousSplitPowerIntensity, MetricField.PreviousSplitPowerScore,
                MetricField.TrailingSplitAdjustedPower, MetricField.TrailingSplitPowerVariability,
                MetricField.TrailingSplitPowerIntensity, MetricField.TrailingSplitPowerScore,
                MetricField.CurrentIntervalAdjustedPower, MetricField.CurrentIntervalPowerVariability,
                MetricField.CurrentIntervalPowerIntensity, MetricField.CurrentIntervalPowerScore,
                MetricField.PreviousIntervalAdjustedPower, MetricField.PreviousIntervalPowerVariability,
                MetricField.PreviousIntervalPowerIntensity, MetricField.PreviousIntervalPowerScore,
                MetricField.Steps, MetricField.StepCadence,
                MetricField.AverageStepCadence, MetricField.MaximumStepCadence,
                MetricField.CurrentSplitSteps, MetricField.CurrentSplitAverageStepCadence,
                MetricField.CurrentSplitMaximumStepCadence,
                MetricField.PreviousSplitSteps, MetricField.PreviousSplitAverageStepCadence,
                MetricField.PreviousSplitMaximumStepCadence,
                MetricField.TrailingSplitSteps, MetricField.TrailingSplitAverageStepCadence,
                MetricField.TrailingSplitMaximumStepCadence,
                MetricField.CurrentIntervalSteps, MetricField.CurrentIntervalAverageStepCadence,
                MetricField.CurrentIntervalMaximumStepCadence,
                MetricField.PreviousIntervalSteps, MetricField.PreviousIntervalAverageStepCadence,
                MetricField.PreviousIntervalMaximumStepCadence,
                MetricField.PowerBalance, MetricField.AveragePowerBalance,
                MetricField.CurrentSplitAveragePowerBalance, MetricField.PreviousSplitAveragePowerBalance,
                MetricField.TrailingSplitAveragePowerBalance,
                MetricField.CurrentIntervalAveragePowerBalance, MetricField.PreviousIntervalAveragePowerBalance,
                MetricField.PowerOutput, MetricField.CurrentSplitPowerOutput,
                MetricField.PreviousSplitPowerOutput, MetricField.TrailingSplitPowerOutput,
                MetricField.CurrentIntervalPowerOutput, MetricField.PreviousIntervalPowerOutput,
                MetricField.BatteryLevel));
    }

    // Lays out every row as marker groups and integer kinds. getCell and onCellSelected switch on
    // these kinds, so a kind number must keep the same meaning in all three methods. Example,
    // signed in with a name and id and no checked runs: [0, 2], [3], [4], [5, 7], [8, 9, 10, 11],
    // [12]. Not ready: [3], [4], [8, 9, 10, 11], [12].
    private void buildSettingsRows() {
        // Read once so that both ready-only blocks below see the same answer even if the store
        // changes midway.
        boolean ready = FriendsStore.isReady();

        // Assigned to the field before any rows are added. The field therefore always points at
        // the table being filled, and the previous layout is dropped at once.
        MarkerTable table = MarkerTable.create();
        settingsTable = table;

        if (ready) {
            table.addMarker();
            // Kind 0 when both name and email are present, kind 1 when only the email is. With no
            // email there is no account row, but Sign Out is still added.
            if (AppUtils.isPresent(FriendsStore.getActiveUserName())
                    && AppUtils.isPresent(FriendsStore.getActiveUserId())) {
                // Kind 0 requires both the user name and the user id. getCell shows the name with
                // the id as detail text.
                table.addValueNoData(0);
            } else if (AppUtils.isPresent(FriendsStore.getActiveUserId())) {
                // Kind 1 is the id-only account row. When neither check passes, only the Sign Out
                // row follows in this group.
                table.addValueNoData(1);
            }
            table.addValue(2, AppUtils.getString("SignOut"));
        }

        table.addMarker();
        table.addValue(3, AppUtils.getString("ShareLiveWorkouts"));
        // Groups opened with addMarkerWith carry this caption, which getSubtitle later reads back
        // through getMarkerValue.
        table.addMarkerWith(AppUtils.getString("FriendsCurrentWorkoutComments"));
        table.addValue(4, AppUtils.getString("FriendsCommentsAnnounce"));

        if (ready) {
            table.addMarker();
            table.addValue(5, AppUtils.getString("AcceptInvitation"));

            // Counts the active user's runs that are checked. For example, runs checked [true,
            // false, true] give 2, so the Stop Sharing row is added. A null user or an empty run
            // list leaves 0, and the row is skipped.
            int sharedCount = 0;
            Friend activeUser = FriendsStore.getActiveUser();
            if (activeUser != null) {
                ArrayList<ActivityEntry> runs = activeUser.getRuns();
                if (AppUtils.isNotEmpty(runs)) {
                    for (ActivityEntry run : runs) {
                        if (run.isChecked()) {
                            sharedCount++;
                        }
                    }
                }
            }

            if (sharedCount > 0) {
                table.addValue(6, AppUtils.getString("StopSharingAllWorkouts"));
            }

            // Revoke Invitations is added whenever the store is ready, regardless of the count
            // above.
            table.addValue(7, AppUtils.getString("RevokeInvitations"));
        }

        table.addMarkerWith(AppUtils.getString("SettingsStatistics"));
        table.addValue(8, AppUtils.getString("Summary"));
        table.addValue(9, AppUtils.getString("Workout"));
        table.addValue(10, AppUtils.getString("Detail"));
        // Kind 11 is the reset row. getCell centres its text, and selecting it restores all three
        // stat lists to their defaults.
        table.addValue(11, AppUtils.getString("ResetButtonRunViewLabel"));

        table.addMarker();
        // Kind 12 is the last row in every layout. Its switch depends on weatherEnabled, which
        // onContentReady sets.
        table.addValue(12, AppUtils.getString("Weather"));
    }

    @Override
    int getCellKind(int section, int row) {
        // Returns the integer kind stored for this position, the same value getCell and
        // onCellSelected compute.
        return settingsTable.indexOfPair(section, row);
    }

    @Override
    String getSubtitle(int section) {
        // Returns the caption stored with the group's marker, cast to String. Groups opened with a
        // bare addMarker give whatever the table stores for them.
        return (String) settingsTable.getMarkerValue(section);
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.getString(TITLE_FRIENDS_SETTINGS));

        // The tier result is cached here and used by the weather cell. This method must run before
        // that cell is built.
        weatherEnabled = FeatureFlags.checkTier(Feature.Weather);

        // One listener serves both notifications, so the single unsubscribeAll in onDestroy
        // removes both subscriptions.
        NotificationListener listener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object sender) {
                switch (name) {
                    case "FriendsListFriendsNotification": {
                        // The friends list can change whether the store is ready and which runs
                        // are checked, so the whole layout is rebuilt.
                        refreshSettings();
                        break;
                    }
                    case "SignOutNotification": {
                        // The alert appears only when this screen set signingOut before calling
                        // signOut. Sign-outs started elsewhere just refresh the rows.
                        if (signingOut) {
                            FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                            dialog.setTitle(AppUtils.getString("SignOut"));
                            dialog.setMessage(AppUtils.getString("SignOutMessage"));
                            dialog.setPositiveButton(AppUtils.getString("OK"));
                            dialog.show();
                            signingOut = false;
                        }

                        // Runs whether or not the alert was shown, so the account and sharing rows
                        // disappear after any sign-out.
                        refreshSettings();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };

        // Stored before subscribing, so the reference onDestroy uses is the instance that was
        // actually registered.
        friendsNotificationListener = listener;
        NotificationCenter.subscribe("FriendsListFriendsNotification", listener);
        NotificationCenter.subscribe("SignOutNotification", listener);
    }

    @Override
    protected void onActivityResult(int where, int reason, Intent data) {
        super.onActivityResult(where, reason, data);

        // Canceled or failed pickers leave the stored lists untouched.
        if (reason == Activity.RESULT_OK) {
            StatsItemListActivity.ResultWriter writer = new StatsItemListActivity.ResultWriter(data);
            ArrayList items = writer.getStatsItems();

            // Request codes are the row kinds of the stats pickers.
            switch (where) {
                // Kind 8 opened the Summary picker. When the returned items differ from the stored
                // list, they are copied into it in place, and then FriendsStore.saveDetailStats is
                // called.
                case 8: {
                    ArrayList stats = FriendsStore.getSummaryStats();
                    // The comparison means an unchanged selection triggers neither a copy nor a
                    // save.
                    if (!MetricField.sameList(items, stats)) {
                        MetricField.copyList(items, stats);
                        FriendsStore.saveDetailStats();
                    }
                    break;
                }
                // Same steps as case 8, applied to the list from FriendsStore.getWorkoutStats.
                case 9: {
                    ArrayList stats = FriendsStore.getWorkoutStats();
                    if (!MetricField.sameList(items, stats)) {
                        MetricField.copyList(items, stats);
                        FriendsStore.saveDetailStats();
                    }
                    break;
                }
                // Same steps as case 8, applied to the list from FriendsStore.getDetailStats.
                case 10: {
                    ArrayList stats = FriendsStore.getDetailStats();
                    if (!MetricField.sameList(items, stats)) {
                        MetricField.copyList(items, stats);
                        FriendsStore.saveDetailStats();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the table is cleared and before super.onDestroy. This
        // stops a late notification from calling refreshSettings on a destroyed screen.
        NotificationListener listener = friendsNotificationListener;
        if (listener != null) {
            NotificationCenter.unsubscribeAll(listener);
            friendsNotificationListener = null;
        }

        settingsTable = null;
        // A revoke request still in flight is cancelled and the reference dropped, so its callback
        // does not outlive the screen.
        FriendsRequest request = revokeTask;
        if (request != null) {
            request.cancel();
            revokeTask = null;
        }

        super.onDestroy();
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // This is where the row table is first built, after the base class has finished its own
        // launch-state update.
        refreshSettings();
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        // The kind decides both how a new cell is configured and which content is applied below.
        int kind = settingsTable.indexOfPair(section, row);

        // A cell that is passed in keeps the style, selection and accessory it was created with.
        // Only new cells are configured in this block.
        if (cell == null) {
            if (kind != 0) {
                // Switch rows (3, 4, 12) cannot be selected and have no disclosure arrow, because
                // their switch is the control. Every other non-zero kind gets a blue selection and
                // a disclosure arrow.
                if (kind == 12 || kind == 3 || kind == 4) {
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                } else {
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                }
            } else {
                // Kind 0 uses the subtitle style so the email can show as detail text under the
                // name.
                cell = new TableViewCell(getThisContext());
                // Only kind 0 is created with the subtitle style. A kind 1 cell comes from the
                // plain branch above.
                cell.setStyle(TableViewCell.CellStyle.Subtitle);
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
            }
        }

        // Uses the text stored in the table for every kind. Kinds 0 and 1 then overwrite it with
        // account details.
        cell.setText(settingsTable.findText(section, row));

        // Selection and accessory are set again here, so account rows look the same even in a
        // passed-in cell created for another kind.
        if (kind == 0 || kind == 1) {
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);

            if (kind == 0) {
                cell.setText(FriendsStore.getActiveUserName());
                cell.setDetailText(FriendsStore.getActiveUserId());
            } else {
                cell.setText(FriendsStore.getActiveUserId());
            }

            // The icon is added only when SignInHelper reports a Google issuer. Otherwise the
            // account row has no image set here.
            if (SignInHelper.hasGoogleIssuer()) {
                cell.setImage(AppUtils.loadImage("google_icon.png"));
            }
        } else if (kind == 11) {
            cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
        } else if (kind == 3) {
            // The switch opens in the stored share-live state. Each toggle writes the new value
            // straight to FriendsStore and returns true.
            boolean checked = FriendsStore.isShareLiveWorkouts();
            cell.createAccessoryControl(checked, new CheckableSwitch.OnToggleListener() {
                @Override
                boolean onToggle(CheckableSwitch sw, boolean isChecked) {
                    FriendsStore.setShareLiveWorkouts(isChecked);
                    return true;
                }
            });
        } else if (kind == 4) {
            boolean checked = FriendsStore.isSpeakComments();
            cell.createAccessoryControl(checked, new CheckableSwitch.OnToggleListener() {
                @Override
                boolean onToggle(CheckableSwitch sw, boolean isChecked) {
                    FriendsStore.setSpeakComments(isChecked);
                    // After the speak-comments setting is saved, a friends-list request is
                    // started. Its completion can post FriendsListFriendsNotification, which
                    // rebuilds these rows.
                    FriendsStore.startFriendsListRequest();
                    return true;
                }
            });
        } else if (kind == 12) {
            // Without the Weather tier, the title colour is reset and the switch is forced to show
            // off, whatever the stored setting is.
            if (!weatherEnabled) {
                cell.resetTitleColor();
            }

            boolean checked = weatherEnabled ? FriendsStore.isWeatherEnabled() : false;
            cell.createAccessoryControl(checked, new CheckableSwitch.OnToggleListener() {
                @Override
                boolean onToggle(CheckableSwitch sw, boolean isChecked) {
                    // With the tier, a toggle saves the weather setting. Without it, the switch is
                    // turned back off and the upgrade screen opens for Feature.Weather,
                    // dismissible and returning "back".
                    if (weatherEnabled) {
                        FriendsStore.setWeather(isChecked);
                    } else {
                        sw.setOn(false);
                        UpgradeActivity.UpgradeBuilder builder = new UpgradeActivity.UpgradeBuilder();
                        builder.setFeature(Feature.Weather);
                        builder.setReturnTo("back");
                        builder.setDismissible(true);
                        builder.start(getThisContext());
                    }
                    return true;
                }
            });
        }

        return cell;
    }

    @Override
    void onCellSelected(int section, int row, TableViewCell cell) {
        // Kinds 0 and 1 open user settings, and kind 2 offers sign-out choices. The switch below
        // handles the remaining kinds, and the switch rows 3, 4 and 12 fall through to its
        // default.
        int kind = settingsTable.indexOfPair(section, row);

        if (kind == 0 || kind == 1) {
            // Both account kinds open the same modal user settings screen.
            MeterActivity.ActivityIntent route = new UserSettingsActivity.SettingsActivityEntry();
            route.setModal(true);
            route.start(getThisContext());
        } else if (kind == 2) {
            ChoiceDialog dialog = new ChoiceDialog(getThisContext());
            // Item 1 is labelled SignOutLocal and item 0 SignOutAll, and item 2 is Cancel.
            // onSelected below maps index 0 to signOut(false) and index 1 to signOut(true). Cancel
            // matches neither branch and does nothing.
            dialog.setItemText(1, AppUtils.getString("SignOutLocal"));
            dialog.setItemText(0, AppUtils.getString("SignOutAll"));
            dialog.addItem(2, AppUtils.getString("Cancel"));
            dialog.setListener(new ChoiceDialog.ItemListener() {
                @Override
                void onSelected(int index) {
                    if (index == 0) {
                        // signingOut is set before signOut is called, so it is already true when
                        // the resulting SignOutNotification arrives.
                        signingOut = true;
                        AccountSession.signOut(false, FriendsSettingsActivity.this);
                        TableView.rebuildIfPresent(getGridView());
                    } else if (index == 1) {
                        signingOut = true;
                        AccountSession.signOut(true, FriendsSettingsActivity.this);
                        TableView.rebuildIfPresent(getGridView());
                    }
                }
            });
            dialog.show();
        } else {
            switch (kind) {
                case 5: {
                    // Accepts any text, with no initial value. On OK, the text goes to
                    // FriendInviteHandler.handleInviteLink. If that leaves a pending invite,
                    // acceptance is posted as an activity action and runs on whichever
                    // MeterActivity receives it.
                    TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.Text);
                    dialog.setTitle(AppUtils.getString("UpgradeEnterCode"));
                    dialog.setListener(new TextInputDialog.TextInputCallback() {
                        @Override
                        boolean isAcceptable(String value) {
                            return true;
                        }

                        @Override
                        String getInitialText() {
                            return null;
                        }

                        @Override
                        void onResult(String value, boolean ok) {
                            if (ok) {
                                FriendInviteHandler.handleInviteLink(value);
                                if (FriendInviteHandler.hasPendingInvite()) {
                                    MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                                        @Override
                                        void runOn(MeterActivity activity) {
                                            new FriendInviteHandler().acceptInvitation(activity);
                                        }
                                    });
                                }
                            }
                        }
                    });
                    dialog.show();
                    break;
                }
                case 6: {
                    // Kinds 6, 7 and 11 each ask for confirmation with the row's own label as
                    // title. Only OK runs the action.
                    FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                    dialog.setTitle(settingsTable.findText(section, row));
                    dialog.setMessage(AppUtils.getString("AreYouSureSentence"));
                    dialog.setNegativeButton(AppUtils.getString("Cancel"));
                    dialog.setPositiveButton(AppUtils.getString("OK"));
                    dialog.setListener(new FadingAlertDialog.DialogListener() {
                        @Override
                        void onPositive() {
                            // Clears the shared state of all runs. The Stop Sharing row is rebuilt
                            // only when the rows are next refreshed.
                            FriendsStore.stopAllSharing(true);
                        }
                    });
                    dialog.show();
                    break;
                }
                case 7: {
                    FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                    dialog.setTitle(settingsTable.findText(section, row));
                    dialog.setMessage(AppUtils.getString("AreYouSureSentence"));
                    dialog.setNegativeButton(AppUtils.getString("Cancel"));
                    dialog.setPositiveButton(AppUtils.getString("OK"));
                    dialog.setListener(new FadingAlertDialog.DialogListener() {
                        @Override
                        void onPositive() {
                            // Any earlier revoke request is cancelled before it is replaced, so at
                            // most one request is held in revokeTask.
                            if (revokeTask != null) {
                                revokeTask.cancel();
                            }

                            revokeTask = new FriendsRequest();
                            revokeTask.setCallback(new FriendsRequest.Callback() {
                                @Override
                                void onResponse(FriendsRequest request, FriendsRequest.Response response) {
                                    // Every response, whatever it contains, is passed to
                                    // response.error with this fixed message.
                                    response.error("FriendsRevokeInvitations friendsApiFailed");
                                }
                            });
                            // The request is set quiet and forced before revokeInvitations starts
                            // it, so the settings are in place when it runs.
                            revokeTask.setQuiet(true);
                            revokeTask.setForced(true);
                            revokeTask.revokeInvitations();
                        }
                    });
                    dialog.show();
                    break;
                }
                case 8:
                case 9:
                case 10: {
                    // The three stats rows share one picker. They differ only in title, current
                    // list, defaults and offered choices. Detail (10) offers the same choices as
                    // Workout.
                    StatsItemListActivity.IntentReader reader = new StatsItemListActivity.IntentReader();
                    String title;
                    ArrayList stats;
                    ArrayList defaults;
                    ArrayList chooseStats;
                    switch (kind) {
                        case 8:
                            title = TITLE_SUMMARY;
                            stats = FriendsStore.getSummaryStats();
                            defaults = FriendsStore.defaultSummaryStats();
                            chooseStats = summaryStatItems();
                            break;
                        case 9:
                            title = TITLE_WORKOUT;
                            stats = FriendsStore.getWorkoutStats();
                            defaults = FriendsStore.defaultWorkoutStats();
                            chooseStats = workoutStatItems();
                            break;
                        default:
                            title = TITLE_DETAIL;
                            stats = FriendsStore.getDetailStats();
                            defaults = FriendsStore.defaultDetailStats();
                            chooseStats = workoutStatItems();
                            break;
                    }
                    reader.setTitle(title);
                    reader.setStatsItems(stats);
                    reader.setChooseStatsItems(chooseStats);
                    reader.setDefaultStatsItems(defaults);
                    reader.setModal(true);
                    // The row kind doubles as the request code, which lets onActivityResult tell
                    // which stored list the returned items belong to.
                    reader.startForResult(this, kind);
                    break;
                }
                case 11: {
                    FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                    dialog.setTitle(settingsTable.findText(section, row));
                    dialog.setMessage(AppUtils.getString("AreYouSureSentence"));
                    dialog.setNegativeButton(AppUtils.getString("Cancel"));
                    dialog.setPositiveButton(AppUtils.getString("OK"));
                    dialog.setListener(new FadingAlertDialog.DialogListener() {
                        @Override
                        void onPositive() {
                            // Each default list is copied into the matching stored list in place.
                            // One call to saveDetailStats follows, after all three copies.
                            MetricField.copyList(FriendsStore.defaultSummaryStats(), FriendsStore.getSummaryStats());
                            MetricField.copyList(FriendsStore.defaultWorkoutStats(), FriendsStore.getWorkoutStats());
                            MetricField.copyList(FriendsStore.defaultDetailStats(), FriendsStore.getDetailStats());
                            FriendsStore.saveDetailStats();
                        }
                    });
                    dialog.show();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    int getRowCount() {
        // Passes settingsTable.maxOrder() to the base screen, so the value follows the layout from
        // the most recent buildSettingsRows.
        return settingsTable.maxOrder();
    }

    @Override
    int getRowHeight(int section) {
        // Returns settingsTable.countMatching for the given section, taken from the current table.
        return settingsTable.countMatching(section);
    }

    @Override
    int getColumnCount() {
        // Returns settingsTable.size() from the current table. Like every table callback, it needs
        // a table that has already been built.
        return settingsTable.size();
    }
}
