/*
 * Builds and drives a grouped table of support and diagnostic settings. buildSettingsItems fills a
 * MarkerTable with section markers and with rows tagged by integer kinds 0 to 30. getCell and
 * onCellSelected look up a row's kind with indexOfPair and switch on it, either to style the cell
 * or to act on a tap. Most toggles and text inputs write both a static field on AppUtils and the
 * matching column of the support row with key 1, so the kind numbers in all three methods must
 * stay in step. Database compaction and record deletion share the progressDialog field: a tap
 * shows it, and a delayed callback does the work, releases the dialog and rebuilds the table.
 */
package com.lanteza.meter;

import com.lanteza.meter.CheckableSwitch.OnToggleListener;
import com.lanteza.meter.FadingAlertDialog.DialogListener;
import com.lanteza.meter.NumberPickerDialog.NumberPickerListener;
import com.lanteza.meter.TableView.TableStyle;
import com.lanteza.meter.TableViewCell.AccessoryType;
import com.lanteza.meter.TableViewCell.SelectionStyle;
import com.lanteza.meter.TableViewCell.CellStyle;
import com.lanteza.meter.TextInputDialog.TextInputCallback;
import com.lanteza.meter.TimeDurationPickerDialog.Listener;

/**
 * The table callbacks below all read settingsTable without a null check, so updateLaunchState has
 * to build it before the grid view queries them.
 */
public final class SupportActivity extends BaseChartScreen {

    /**
     * Holds the progress dialog shown while a compaction or deletion waits for its delayed worker.
     * onCellSelected kinds 23, 27 and 28 set it, and vacuumDatabase, deleteLocationRecords or
     * deleteMotionRecords release and clear it.
     */
    private CancellableProgressDialog progressDialog;
    /**
     * Holds the rows and section markers of the screen, rebuilt from scratch on each
     * updateLaunchState call. Each value row carries the integer kind that getCellKind, getCell
     * and onCellSelected switch on.
     */
    private MarkerTable settingsTable;

    /**
     * Launch intent for this screen; it only passes SupportActivity.class to the
     * MeterActivity.ActivityIntent constructor.
     */
    static final class SupportActivityRoute extends MeterActivity.ActivityIntent {

        SupportActivityRoute() {
            super(SupportActivity.class);
        }

    }

    /**
     * Runs from the two-second callback posted by the compact-database row (kind 28). It compacts
     * synchronously, releases the progress dialog and schedules a table rebuild one second later.
     * The rebuild re-runs getTitle, which re-reads the version and file size. Finally it calls
     * afterStartup, which pairs with the beforeStartup called when the row was tapped.
     */
    private void vacuumDatabase() {
        SQLStatement.vacuum();

        // The field is read into a local, released, then cleared. When no dialog is stored, only
        // the rebuild and afterStartup run.
        final var progressDialog = this.progressDialog;
        if(progressDialog != null) {
            progressDialog.releaseContext();
            this.progressDialog = null;
        }

        // getGridView is read when the callback fires, not when it is posted.
        postAfter(1.0, new AsyncRunner.DoneCallback() {
            @Override
            void onResult(final Object result) {
                TableView.rebuildIfPresent(getGridView());
            }
        });

        // Runs right away, before the delayed rebuild fires.
        MeterApplication.afterStartup();
    }

    /**
     * Same sequence as vacuumDatabase for the delete-location-records row (kind 23): delete,
     * release the progress dialog, rebuild after one second, then afterStartup to balance the
     * beforeStartup from the tap.
     */
    private void deleteLocationRecords() {
        ActivityStore.deleteLocationRecords();

        final var progressDialog = this.progressDialog;
        if(progressDialog != null) {
            progressDialog.releaseContext();
            this.progressDialog = null;
        }

        postAfter(1.0, new AsyncRunner.DoneCallback() {
            @Override
            void onResult(final Object result) {
                TableView.rebuildIfPresent(getGridView());
            }
        });

        MeterApplication.afterStartup();
    }

    /**
     * Same sequence as vacuumDatabase for the delete-motion-records row (kind 27), ending with
     * afterStartup to balance the beforeStartup from the tap.
     */
    private void deleteMotionRecords() {
        ActivityStore.deleteMotionRecords();

        final var progressDialog = this.progressDialog;
        if(progressDialog != null) {
            progressDialog.releaseContext();
            this.progressDialog = null;
        }

        postAfter(1.0, new AsyncRunner.DoneCallback() {
            @Override
            void onResult(final Object result) {
                TableView.rebuildIfPresent(getGridView());
            }
        });

        MeterApplication.afterStartup();
    }

    /**
     * Prepares the statement, steps once and returns what columnBoolean reads from that first
     * result, then closes the statement. Every caller here passes a SELECT of one column from the
     * support row with key 1. The initial false is always overwritten.
     */
    private boolean queryBoolean(final String statementText) {
        var statement = new SQLStatement(statementText);
        var result = false;
        statement.step();
        result = statement.columnBoolean();
        statement.close();
        return result;
    }

    /**
     * Integer counterpart of queryBoolean: one step, read with columnInt, close. The initial 0 is
     * always overwritten.
     */
    private int queryInt(final String statementText) {
        var statement = new SQLStatement(statementText);
        var result = 0;
        statement.step();
        result = statement.columnInt();
        statement.close();
        return result;
    }

    /**
     * Replaces settingsTable with a fresh MarkerTable, appending markers and value rows in the
     * order shown. The first argument of each addValue is the row's kind, so adding or renumbering
     * a row means changing getCell and onCellSelected to match. Kinds 0 to 6 are always added;
     * kinds 7 to 30 are added only when AppUtils.hasFeature(2) is true.
     */
    private void buildSettingsItems() {
        settingsTable = MarkerTable.create();

        settingsTable.addMarkerWith(AppUtils.getString("SupportLabs"));
        settingsTable.addValue(0, AppUtils.getString("ATVCConstants"));
        settingsTable.addValue(1, AppUtils.getString("SupportInterruptIPodUI"));
        settingsTable.addValue(2, AppUtils.getString("UseBikeSpeedCadenceData"));
        settingsTable.addValue(3, AppUtils.getString("UseStepData"));
        settingsTable.addValue(4, AppUtils.getString("RefreshIntervalActivities"));
        settingsTable.addValue(5, AppUtils.getString("RefreshZoneSets"));
        settingsTable.addValue(6, AppUtils.getString("SupportNetworkTrace"));

        // Without feature 2 the table holds only the first marker and kinds 0 to 6, so the kind 7
        // to 30 branches in getCell and onCellSelected are never reached.
        if(AppUtils.hasFeature(2)) {
            // General
            settingsTable.addMarkerWith(AppUtils.getString("SupportGeneralSection"));
            settingsTable.addValue(7, AppUtils.getString("SupportShowID"));
            settingsTable.addValue(8, AppUtils.getString("SpeakTest"));
            settingsTable.addValue(9, AppUtils.getString("SpeakRate"));
            settingsTable.addValue(10, AppUtils.getString("SupportPlayAnnouncement"));
            settingsTable.addValue(11, AppUtils.getString("SupportUploadKMLFile"));
            settingsTable.addValue(12, AppUtils.getString("Store"));
            settingsTable.addValue(13, AppUtils.getString("SupportApplogSection"));

            // Demo Mode
            settingsTable.addMarkerWith(AppUtils.getString("SupportDemoSection"));
            settingsTable.addValue(14, AppUtils.getString("SupportDemoEnable"));
            settingsTable.addValue(15, AppUtils.getString("SupportDemoRunID"));
            settingsTable.addValue(16, AppUtils.getString("SupportDemoTimeRatio"));

            // The kind 17 label comes from the current activity's format of "%sTime";
            // onCellSelected uses the same text as the picker title. It is fixed when the table is
            // built, so a change of activity shows only after the next updateLaunchState.
            final var currentActivity = RunModel.getCurrentActivity();
            settingsTable.addValue(17, currentActivity.format("%sTime"));
            settingsTable.addValue(18, AppUtils.getString("SupportDemoProgress"));

            settingsTable.addMarkerWith(AppUtils.getString("SupportFauxLocationSection"));
            settingsTable.addValue(19, AppUtils.getString("SupportFauxLocationEnable"));
            settingsTable.addValue(20, AppUtils.getString("SupportFauxLocationRunID"));
            settingsTable.addValue(21, AppUtils.getString("SupportFauxLocationTimeRatio"));
            settingsTable.addMarkerWith(AppUtils.getString("SupportLocationRecordsSection"));
            settingsTable.addValue(22, AppUtils.getString("SupportLocationRecords"));
            settingsTable.addValue(23, AppUtils.getString("SupportDeleteLocationRecords"));

            settingsTable.addMarkerWith(AppUtils.getString("SupportFauxMotionSection"));
            settingsTable.addValue(24, AppUtils.getString("SupportFauxMotionEnable"));
            settingsTable.addValue(25, AppUtils.getString("SupportFauxMotionRunID"));
            settingsTable.addMarkerWith(AppUtils.getString("SupportMotionRecordsSection"));
            settingsTable.addValue(26, AppUtils.getString("SupportMotionRecords"));
            settingsTable.addValue(27, AppUtils.getString("SupportDeleteMotionRecords"));

            // Database
            settingsTable.addMarkerFor(0, AppUtils.getString("SupportDatabase"));
            settingsTable.addValue(28, AppUtils.getString("SupportCompactDatabase"));

            settingsTable.addMarker();
            settingsTable.addValue(29, AppUtils.getString("SupportExceptionAlertTitle"));

            // Test
            settingsTable.addMarker();
            // This is the only row whose label is a literal rather than a looked-up string.
            settingsTable.addValue(30, "Test");
        }
    }

    /**
     * Binds value to the statement's single placeholder, steps once and closes. The callers pass
     * UPDATE statements aimed at the support row with key 1.
     */
    private void updateDouble(final String statementText, final double value) {
        var statement = new SQLStatement(statementText);
        statement.bindDouble(value);
        statement.step();
        statement.close();
    }

    /**
     * Integer form of updateDouble: bind, one step, close.
     */
    private void updateInt(final String statementText, final int value) {
        var statement = new SQLStatement(statementText);
        statement.bindInt(value);
        statement.step();
        statement.close();
    }

    /**
     * Boolean form of updateDouble: bind, one step, close. The toggles call this after setting the
     * matching AppUtils flag.
     */
    private void updateBoolean(final String statementText, final boolean value) {
        var statement = new SQLStatement(statementText);
        statement.bindBoolean(value);
        statement.step();
        statement.close();
    }

    /**
     * Reports to the base screen the same kind number that getCell and onCellSelected compute for
     * the row.
     */
    @Override
    int getCellKind(final int section, final int row) {
        return settingsTable.indexOfPair(section, row);
    }

    /**
     * Only sections whose marker order is 0 get a title; all others return null. For example, a
     * version of 12 and a file size of 2500000 give 2500000 / 1E6 = 2.5, printed to three
     * decimals, so the title is the Version string followed by "12, 2.500 MB".
     */
    @Override
    String getTitle(final int section) {
        if(settingsTable.markerOrder(section) == 0) {
            final var version = SQLStatement.getDbVersion();
            final var size = SQLStatement.getDatabaseFileSize();
            return AppUtils.format("%s %d, %.3f MB", AppUtils.getString("Version"), version, size / 1E6);
        }

        return null;
    }

    /**
     * Returns the value stored with the section's marker by buildSettingsItems, cast to String.
     */
    @Override
    String getSubtitle(final int section) {
        return (String) settingsTable.getMarkerValue(section);
    }

    /**
     * Calls super first, then switches the grid view to grouped style and sets the localized
     * screen title.
     */
    @Override
    void onContentReady() {
        super.onContentReady();

        getGridView().setStyle(TableStyle.Grouped);
        setTitle(AppUtils.getString("TabSupport"));
    }

    /**
     * Rebuilds settingsTable on every call, then calls TableView.rebuildIfPresent with the grid
     * view so the rows reload from the new table. This is how changes to hasFeature(2) or to the
     * current activity's label reach the screen.
     */
    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        buildSettingsItems();
        TableView.rebuildIfPresent(getGridView());
    }

    /**
     * Creates a cell when none is passed in; a passed-in cell is reused and keeps the style and
     * selection style it was created with. Text is then set for every row, and the second switch
     * adds a disclosure indicator, a switch or detail text by kind. Kind 18 matches no case there
     * and gets its text only.
     */
    @Override
    TableViewCell getCell(final int section, final int row, TableViewCell cell) {
        final var kind = settingsTable.indexOfPair(section, row);

        if(cell == null) {
            // The listed kinds use the Value1 style. Every other kind gets the default style with
            // no selection highlight; kinds 4, 5, 8 and 30 override that to blue below.
            switch(kind) {
                case 0:
                case 9:
                case 15:
                case 16:
                case 17:
                case 20:
                case 21:
                case 24:
                case 25:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(CellStyle.Value1);
                    break;
                default:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(CellStyle.Default);
                    cell.setSelectionStyle(SelectionStyle.None);
            }
        }

        cell.setText(settingsTable.findText(section, row));

        switch(kind) {
            case 0:
                cell.setAccessoryType(AccessoryType.DisclosureIndicator);
                break;
            case 1: {
                // The switch starts from Announcements.isInterruptIPodUI and writes back through
                // setInterruptIPodUI. Unlike the other toggles here, it writes nothing to the
                // support table.
                final var toggleListener = new OnToggleListener() {
                    @Override
                    boolean onToggle(final CheckableSwitch control, final boolean value) {
                        Announcements.setInterruptIPodUI(value);
                        return true;
                    }
                };

                cell.createAccessoryControl(Announcements.isInterruptIPodUI(), toggleListener);
                break;
            }
            case 2: {
                // The AppUtils flag changes first, then the same value goes to the support row.
                // The switch's initial state comes from the flag, not from the database.
                final var toggleListener = new OnToggleListener() {
                    @Override
                    boolean onToggle(final CheckableSwitch control, final boolean value) {
                        AppUtils.useBikeSpeedCadenceData = value;
                        updateBoolean("UPDATE support SET useBikeSpeedCadenceData=? WHERE key=1", value);
                        return true;
                    }
                };
                cell.createAccessoryControl(AppUtils.useBikeSpeedCadenceData, toggleListener);
                break;
            }
            case 3: {
                    // The row labelled by UseStepData drives AppUtils.useStrideData and the
                    // useStrideData column, flag first and column second.
                    final var toggleListener = new OnToggleListener() {
                        @Override
                        boolean onToggle(final CheckableSwitch control, final boolean value) {
                            AppUtils.useStrideData = value;
                            updateBoolean("UPDATE support SET useStrideData=? WHERE key=1", value);
                            return true;
                        }
                    };
                    cell.createAccessoryControl(AppUtils.useStrideData, toggleListener);
                    break;
            }
            // These are action rows handled in onCellSelected. Blue selection replaces the None
            // set when the cell was created, so the tap is highlighted.
            case 4:
            case 5:
                cell.setAccessoryType(AccessoryType.DisclosureIndicator);
                cell.setSelectionStyle(SelectionStyle.Blue);
                break;
            // Follows the same order as the other flag toggles: the AppUtils.networkTrace field
            // first, then its support column. The initial state is read from the field.
            case 6: {
                final var toggleListener = new OnToggleListener() {
                    @Override
                    boolean onToggle(final CheckableSwitch control, final boolean value) {
                        AppUtils.networkTrace = value;
                        updateBoolean("UPDATE support SET networkTrace=? WHERE key=1", value);
                        return true;
                    }
                };
                cell.createAccessoryControl(AppUtils.networkTrace, toggleListener);
                break;
            }
            // Follows the same order as the other flag toggles: showRunId in memory, then the
            // showRunID column.
            case 7: {
                final var toggleListener = new OnToggleListener() {
                    @Override
                    boolean onToggle(final CheckableSwitch control, final boolean value) {
                        AppUtils.showRunId = value;
                        updateBoolean("UPDATE support SET showRunID=? WHERE key=1", value);
                        return true;
                    }
                };
                cell.createAccessoryControl(AppUtils.showRunId, toggleListener);
                break;
            }
            case 8:
                cell.setSelectionStyle(SelectionStyle.Blue);
                cell.setAccessoryType(AccessoryType.DisclosureIndicator);
                break;
            // Shows the current speech rate to two decimals, so 0.5 shows as 0.50. onCellSelected
            // refreshes only this cell after the picker stores a new rate.
            case 9: {
                final var rateString = AppUtils.format("%.2f", TtsSpeaker.getRate());
                cell.setSelectionStyle(SelectionStyle.Blue);
                cell.setAccessoryType(AccessoryType.DisclosureIndicator);
                cell.setDetailText(rateString);
                break;
            }
            // These rows act only when tapped. They get a disclosure indicator, and a newly
            // created cell keeps the None selection style.
            case 10:
            case 11:
            case 13:
            case 23:
            case 27:
            case 28:
            case 29:
                cell.setAccessoryType(AccessoryType.DisclosureIndicator);
                break;
            // The switch shows the inverse of storeDisabled. While storeLocked is true, any change
            // is turned back off and nothing is stored. Otherwise, switching on stores
            // storeDisabled as false and switching off stores true.
            case 12: {
                final var toggleListener = new OnToggleListener() {
                    @Override
                    boolean onToggle(final CheckableSwitch control, final boolean value) {
                        if(AppUtils.storeLocked) {
                            control.setOn(false);
                            return true;
                        }

                        AppUtils.storeDisabled = !value;
                        updateBoolean("UPDATE support SET storeDisabled=? WHERE key=1", AppUtils.storeDisabled);
                        return true;
                    }
                };
                cell.createAccessoryControl(!AppUtils.storeDisabled, toggleListener);
                break;
            }
            // The initial state is read from the demo column, not from AppUtils.demo. Turning demo
            // on while the recording state is anything but Ready resets the run model first;
            // turning it off only stores the flag.
            case 14: {
                final var demo = queryBoolean("SELECT demo FROM support WHERE key=1");
                final var toggleListener = new OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch control, boolean value) {
                        AppUtils.demo = value;
                        updateBoolean("UPDATE support SET demo=? WHERE key=1", AppUtils.demo);

                        if(value) {
                            if (RunModel.getState() != RecordingState.Ready) {
                                RunModel.resetModel();
                            }
                        }

                        return true;
                    }
                };
                cell.createAccessoryControl(demo, toggleListener);
                break;
            }
            // Shows the stored demo run id in decimal. Edits go through the integer text input in
            // onCellSelected, which refreshes this cell.
            case 15: {
                final var runId = queryInt("SELECT demoRunID FROM support WHERE key=1");
                cell.setDetailText(AppUtils.format("%d", runId));
                break;
            }
            // Reads the ratio straight from the support row on every call, so the value shown
            // always follows the last stored value, printed with two decimals.
            case 16: {
                final var statement = new SQLStatement("SELECT demoTimeRatio FROM support WHERE key=1");
                statement.step();
                final var timeRatio = statement.columnDouble();
                statement.close();
                cell.setDetailText(AppUtils.format("%.2f", AppUtils.roundTo(timeRatio, 2)));
                break;
            }
            // The value from getDistanceIfRunning is formatted with TimeFormat.formatTime. The
            // TimeDurationPickerDialog that edits this row sets and reads the same value as
            // seconds.
            case 17: {
                final var distance = RunModel.getDistanceIfRunning();
                cell.setDetailText(TimeFormat.formatTime(distance, true));
                cell.setAccessoryType(AccessoryType.DisclosureIndicator);
                break;
            }
            // After storing the flag, the location manager is unloaded and then loaded again, in
            // that order, so the loaded manager is created after the new setting is in place.
            case 19: {
                final var fauxLocation = queryBoolean("SELECT fauxLocation FROM support WHERE key=1");
                final var toggleListener = new OnToggleListener() {
                    @Override
                    boolean onToggle(final CheckableSwitch control, final boolean value) {
                        AppUtils.fauxLocation = value;
                        updateBoolean("UPDATE support SET fauxLocation=? WHERE key=1", AppUtils.fauxLocation);

                        RunModel.unloadLocationManager("SupportActivity fauxLocationChanged");
                        RunModel.loadLocationManager("SupportActivity fauxLocationChanged");
                        return true;
                    }
                };
                cell.createAccessoryControl(fauxLocation, toggleListener);
                break;
            }
            // Shows the stored faux-location run id. Editing it in onCellSelected also reloads the
            // location manager when faux location is on.
            case 20: {
                final var runId = queryInt("SELECT fauxLocationRunID FROM support WHERE key=1");
                cell.setDetailText(AppUtils.format("%d", runId));
                break;
            }
            // Reads and formats the faux-location ratio the same way as the demo ratio in kind 16,
            // from its own column.
            case 21: {
                final var statement = new SQLStatement("SELECT fauxLocationTimeRatio FROM support WHERE key=1");
                statement.step();
                final var timeRatio = statement.columnDouble();
                statement.close();
                cell.setDetailText(AppUtils.format("%.2f", AppUtils.roundTo(timeRatio, 2)));
                break;
            }
            // Stores only the flag and its column; no manager is reloaded.
            case 22: {
                final var locationRecords = queryBoolean("SELECT locationRecords FROM support WHERE key=1");
                final var toggleListener = new OnToggleListener() {
                    @Override
                    boolean onToggle(final CheckableSwitch control, final boolean value) {
                        AppUtils.locationRecords = value;
                        updateBoolean("UPDATE support SET locationRecords=? WHERE key=1", AppUtils.locationRecords);
                        return true;
                    }
                };
                cell.createAccessoryControl(locationRecords, toggleListener);
                break;
            }
            // The faux-motion toggle stores only the flag and its column; unlike faux location, it
            // reloads nothing here.
            case 24: {
                final var fauxMotion = queryBoolean("SELECT fauxMotion FROM support WHERE key=1");
                final var toggleListener = new OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch control, boolean value) {
                        AppUtils.fauxMotion = value;
                        updateBoolean("UPDATE support SET fauxMotion=? WHERE key=1", AppUtils.fauxMotion);
                        return true;
                    }
                };
                cell.createAccessoryControl(fauxMotion, toggleListener);
                break;
            }
            // Shows the stored faux-motion run id in decimal.
            case 25: {
                final var runId = queryInt("SELECT fauxMotionRunID FROM support WHERE key=1");
                cell.setDetailText(AppUtils.format("%d", runId));
                break;
            }
            // Stores only the motionRecords flag and its column.
            case 26: {
                final var motionRecords = queryBoolean("SELECT motionRecords FROM support WHERE key=1");
                final var toggleListener = new OnToggleListener() {
                    @Override
                    boolean onToggle(final CheckableSwitch control, final boolean value) {
                        AppUtils.motionRecords = value;
                        updateBoolean("UPDATE support SET motionRecords=? WHERE key=1", AppUtils.motionRecords);
                        return true;
                    }
                };
                cell.createAccessoryControl(motionRecords, toggleListener);
                break;
            }
            // The test row gets blue selection and a disclosure indicator. Tapping it opens the
            // test screen modally.
            case 30:
                cell.setSelectionStyle(SelectionStyle.Blue);
                cell.setAccessoryType(AccessoryType.DisclosureIndicator);
                break;
        }

        return cell;
    }

    /**
     * Acts on a tap, using the same kind number as getCell. Kinds with no case here, such as the
     * toggles, do nothing on tap and change only through their switches. Dialog callbacks capture
     * section and row so that they refresh just that cell after a change.
     */
    @Override
    void onCellSelected(final int section, final int row, final TableViewCell cell) {
        final var kind = settingsTable.indexOfPair(section, row);
        switch(kind) {
            case 0: {
                // Opens the constants screen without the modal flag that the other launches below
                // set.
                final var route = new ConstantsActivity.ConstantsIntent();
                route.start(getThisContext());
                break;
            }
            // Each rebuild flag is set just before its add call, intervals first and presets
            // second. The alert appears only after both calls return.
            case 4: {
                UserActivity.rebuildIntervalActivities = true;
                UserActivity.addIntervalActivities();
                UserActivity.rebuildPresetActivities = true;
                UserActivity.addPresetActivities();
                final var alert = new FadingAlertDialog(getThisContext());
                alert.setTitle(AppUtils.getString("RefreshIntervalActivities"));
                alert.setPositiveButton(AppUtils.getString("OK"));
                alert.show();
                break;
            }
            // reseedPending is set before addDefaults runs. The confirmation alert shows after it
            // returns.
            case 5: {
                ZoneSet.reseedPending = true;
                ZoneSet.addDefaults();
                final var alert = new FadingAlertDialog(getThisContext());
                alert.setTitle(AppUtils.getString("RefreshZoneSets"));
                alert.setPositiveButton(AppUtils.getString("OK"));
                alert.show();
                break;
            }
            case 8: {
                final var route = new SpeakTestActivity.SpeakTestLauncher();
                route.setModal(true);
                route.start(getThisContext());
                break;
            }
            case 9: {
                // The picker shows one digit before the point and two after, matching the 0 to 1
                // range accepted below.
                final var picker = new NumberPickerDialog(getThisContext());
                picker.setTitle(AppUtils.getString("SpeakRate"));
                picker.setPlacesLeft(1);
                picker.setPlacesRight(2);
                final var pickerListener = new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(final NumberPickerDialog dialog) {
                        final var rate = TtsSpeaker.getRate();
                        dialog.setDoubleValue(rate);
                    }

                    @Override
                    void onValueSelected(final NumberPickerDialog dialog, final boolean accept) {
                        // Clamps to the range 0 to 1 before storing, so an entry of 1.25 is stored
                        // as 1.0 and -0.3 as 0.0. The double is narrowed to float for
                        // TtsSpeaker.setRate.
                        if(accept) {
                            var value = dialog.getDoubleValue();

                            if(value < 0.0) {
                                value = 0.0;
                            }
                            if(value > 1.0) {
                                value = 1.0;
                            }

                            TtsSpeaker.setRate((float) value);
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                };
                picker.setListener(pickerListener);
                picker.show();
                break;
            }
            case 10: {
                // Plays an on-demand announcement, passing false, then shows a confirmation alert
                // without waiting on the announcement.
                Announcements.announce(AnnouncementTrigger.OnDemand, false);
                final var alert = new FadingAlertDialog(getThisContext());
                alert.setTitle(AppUtils.getString("SupportPlayAnnouncement"));
                alert.setPositiveButton(AppUtils.getString("OK"));
                alert.show();
                break;
            }
            case 11: {
                // When RunModel.getRunId returns -1, nothing is assigned and the message comes
                // from the route activity's format of the No key. Otherwise the run is given
                // ActivityContext.Unknown and the OK message is used. Both paths show the same
                // alert title.
                String message;
                if(RunModel.getRunId() == -1) {
                    final var route = RouteStore.getRouteActivity(RunModel.getRouteId());
                    message = route.format("SupportUploadKMLFileMessageNo%s");
                } else {
                    ActivityStore.assignActivityType(RunModel.getRunId(), ActivityContext.Unknown);
                    message = AppUtils.getString("SupportUploadKMLFileMessageOK");
                }

                final var alert = new FadingAlertDialog(getThisContext());
                alert.setTitle(AppUtils.getString("SupportUploadKMLFileTitle"));
                alert.setMessage(message);
                alert.setPositiveButton(AppUtils.getString("OK"));
                alert.show();
                break;
            }
            case 13: {
                final var route = new ApplogActivity.ApplogShortcut();
                route.setModal(true);
                route.start(getThisContext());
                break;
            }
            // isAcceptable accepts any text, so checking happens in onResult: text that
            // parseInteger cannot read gives null, and then nothing is stored or refreshed.
            // getInitialText reads the current value from the database, not from
            // AppUtils.demoRunId.
            case 15: {
                final var input = new TextInputDialog(getThisContext(), InputType.Integer);
                input.setTitle(settingsTable.findText(section, row));
                input.setListener(new TextInputCallback() {
                    @Override
                    boolean isAcceptable(final String text) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        final var runId = queryInt("SELECT demoRunID FROM support WHERE key=1");
                        return AppUtils.format("%d", runId);
                    }

                    @Override
                    void onResult(final String text, final boolean accept) {
                        if(!accept) {
                            return;
                        }

                        final var value = AppUtils.parseInteger(text);
                        if(value != null) {
                            AppUtils.demoRunId = value;
                            updateInt("UPDATE support SET demoRunID=? WHERE key=1", AppUtils.demoRunId);
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                input.show();
                break;
            }
            // Same flow as kind 15 but with parseDouble and a Float input. The initial text is the
            // stored ratio printed with two decimals.
            case 16: {
                final var input = new TextInputDialog(getThisContext(), InputType.Float);
                input.setTitle(settingsTable.findText(section, row));
                input.setListener(new TextInputCallback() {
                    @Override
                    boolean isAcceptable(final String text) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        final var statement = new SQLStatement("SELECT demoTimeRatio FROM support WHERE key=1");
                        statement.step();
                        double value = statement.columnDouble();
                        statement.close();
                        return AppUtils.format("%.2f", AppUtils.roundTo(value, 2));
                    }

                    @Override
                    void onResult(final String text, final boolean accept) {
                        if(!accept) {
                            return;
                        }

                        final var value = AppUtils.parseDouble(text);
                        if(value != null) {
                            AppUtils.demoTimeRatio = value;
                            updateDouble("UPDATE support SET demoTimeRatio=? WHERE key=1", AppUtils.demoTimeRatio);
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                input.show();
                break;
            }
            // onCancel loads the dialog with the current value from getDistanceIfRunning.
            // onConfirm, when accepted, passes the picked seconds to RunModel.adjustDistance, and
            // only then is the cell refreshed.
            case 17: {
                final var currentActivity = RunModel.getCurrentActivity();
                final var picker = new TimeDurationPickerDialog(getThisContext());
                picker.setTitle(currentActivity.format("%sTime"));
                picker.setListener(new Listener() {
                    @Override
                    void onCancel(final TimeDurationPickerDialog dialog) {
                        final var distance = RunModel.getDistanceIfRunning();
                        dialog.setSeconds(distance);
                    }

                    @Override
                    void onConfirm(final TimeDurationPickerDialog dialog, final boolean accept) {
                        if(accept) {
                            final var distance = dialog.getSeconds();
                            RunModel.adjustDistance(distance);
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                picker.show();
                break;
            }
            // Works like kind 15, and after storing the id it reloads the location manager only
            // when faux location is on. While faux location is off, only the value is stored.
            case 20: {
                final var input = new TextInputDialog(getThisContext(), InputType.Integer);
                input.setTitle(settingsTable.findText(section, row));
                input.setListener(new TextInputCallback() {
                    @Override
                    boolean isAcceptable(final String text) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        final var runId = queryInt("SELECT fauxLocationRunID FROM support WHERE key=1");
                        return AppUtils.format("%d", runId);
                    }

                    @Override
                    void onResult(final String text, final boolean accept) {
                        if(!accept) {
                            return;
                        }

                        final var value = AppUtils.parseInteger(text);
                        if(value != null) {
                            AppUtils.fauxLocationRunId = value;
                            updateInt("UPDATE support SET fauxLocationRunID=? WHERE key=1", AppUtils.fauxLocationRunId);

                            if(AppUtils.fauxLocation) {
                                RunModel.unloadLocationManager("SupportActivity fauxLocationRunIDChanged");
                                RunModel.loadLocationManager("SupportActivity fauxLocationRunIDChanged");
                            }
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                input.show();
                break;
            }
            // Stores the parsed ratio and, as with the run id, reloads the location manager only
            // while faux location is on; unreadable text stores nothing.
            case 21: {
                final var input = new TextInputDialog(getThisContext(), InputType.Float);
                input.setTitle(settingsTable.findText(section, row));
                input.setListener(new TextInputCallback() {
                    @Override
                    boolean isAcceptable(final String text) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        final var statement = new SQLStatement("SELECT fauxLocationTimeRatio FROM support WHERE key=1");
                        statement.step();
                        final var value = statement.columnDouble();
                        statement.close();
                        return AppUtils.format("%.2f", AppUtils.roundTo(value, 2));
                    }

                    @Override
                    void onResult(final String text, final boolean accept) {
                        if(!accept) {
                            return;
                        }

                        final var value = AppUtils.parseDouble(text);
                        if(value != null) {
                            AppUtils.fauxLocationTimeRatio = value;
                            updateDouble("UPDATE support SET fauxLocationTimeRatio=? WHERE key=1", AppUtils.fauxLocationTimeRatio);

                            if(AppUtils.fauxLocation) {
                                RunModel.unloadLocationManager("SupportActivity fauxLocationTimeRatioChanged");
                                RunModel.loadLocationManager("SupportActivity fauxLocationTimeRatioChanged");
                            }

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                input.show();
                break;
            }
            // beforeStartup runs now and is balanced by afterStartup inside deleteLocationRecords.
            // The deletion waits two seconds with the progress dialog showing, and the worker then
            // releases whatever dialog progressDialog holds.
            case 23: {
                MeterApplication.beforeStartup();

                progressDialog = new CancellableProgressDialog(getThisContext());
                progressDialog.setTitle(AppUtils.getString("SupportDeletingLocationRecords"));
                progressDialog.show();

                postAfter(2.0, new AsyncRunner.DoneCallback() {
                    @Override
                    void onResult(final Object result) {
                        deleteLocationRecords();
                    }
                });
                break;
            }
            // Works like kind 15 for the faux-motion run id; no manager is reloaded.
            case 25: {
                final var input = new TextInputDialog(getThisContext(), InputType.Integer);
                input.setTitle(settingsTable.findText(section, row));
                input.setListener(new TextInputCallback() {
                    @Override
                    boolean isAcceptable(final String text) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        final var runId = queryInt("SELECT fauxMotionRunID FROM support WHERE key=1");
                        return AppUtils.format("%d", runId);
                    }

                    @Override
                    void onResult(final String text, final boolean accept) {
                        if(!accept) {
                            return;
                        }

                        final var value = AppUtils.parseInteger(text);
                        if(value != null) {
                            AppUtils.fauxMotionRunId = value;
                            updateInt("UPDATE support SET fauxMotionRunID=? WHERE key=1", AppUtils.fauxMotionRunId);

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                input.show();
                break;
            }
            // Same flow as kind 23, but the deferred worker is deleteMotionRecords.
            case 27: {
                MeterApplication.beforeStartup();

                progressDialog = new CancellableProgressDialog(getThisContext());
                progressDialog.setTitle(AppUtils.getString("SupportDeletingMotionRecords"));
                progressDialog.show();

                postAfter(2.0, new AsyncRunner.DoneCallback() {
                    @Override
                    void onResult(final Object result) {
                        deleteMotionRecords();
                    }
                });
                break;
            }
            // Same flow as kind 23, but the deferred worker is vacuumDatabase, which also triggers
            // the rebuild that refreshes the database section title.
            case 28: {
                MeterApplication.beforeStartup();

                progressDialog = new CancellableProgressDialog(getThisContext());
                progressDialog.setTitle(AppUtils.getString("SupportVacuum"));
                progressDialog.show();

                postAfter(2.0, new AsyncRunner.DoneCallback() {
                    @Override
                    void onResult(final Object result) {
                        vacuumDatabase();
                    }
                });
                break;
            }
            // Cancel does nothing; only the positive button calls AppUtils.throwTestException with
            // 10.
            case 29: {
                final var alert = new FadingAlertDialog(getThisContext());
                alert.setTitle(AppUtils.getString("SupportExceptionAlertTitle"));
                alert.setMessage(AppUtils.getString("SupportExceptionAlertMessage"));
                alert.setNegativeButton(AppUtils.getString("Cancel"));
                alert.setPositiveButton(AppUtils.getString("SupportExceptionButtonTitle"));
                alert.setListener(new DialogListener() {
                    @Override
                    void onPositive() {
                        AppUtils.throwTestException(10);
                    }
                });
                alert.show();
                break;
            }
            // Opens the test screen modally.
            case 30: {
                final var activity = new TestActivity.TestActivityRoute();
                activity.setModal(true);
                activity.start(getThisContext());
                break;
            }
        }
    }

    /**
     * The three counts come straight from settingsTable: maxOrder here, countMatching(section) in
     * getRowHeight and size in getColumnCount. Each reflects the table built by the last
     * updateLaunchState.
     */
    @Override
    int getRowCount() {
        return settingsTable.maxOrder();
    }

    @Override
    int getRowHeight(final int section) {
        return settingsTable.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return settingsTable.size();
    }


    /**
     * Passes both arguments unchanged to requestAdLoad. Every delayed step in this screen goes
     * through here: one second before a table rebuild and two before maintenance work.
     */
    private void postAfter(double seconds, AsyncRunner.DoneCallback callback) {
        requestAdLoad(seconds, callback);
    }
}
