/*
 * Edits one interval of a stored activity, found through the activity ID, phase group and list
 * index carried in the intent. onBeforeCreate resolves the activity, the phase's interval list and
 * the interval, and prepares the tab titles. createContentView stacks a tab strip above the grid,
 * and updateLaunchState fills the name options and the row table. Each tab change or cell edit
 * writes into the interval, saves through saveChanges and refreshes the grid. Target rows open
 * TargetActivity with the same identifiers, and Duplicate inserts a copy after the interval and
 * closes the screen.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

// Screen for editing a single interval of an activity.
public final class IntervalActivity extends BaseChartScreen {
    /**
     * Reads and writes this screen's three extras under keys built by prefixKey.
     */
    static final class IntervalRoute extends MeterActivity.ActivityIntent {
        IntervalRoute() {
            super(IntervalActivity.class);
        }

        /**
         * Returns 0 when the extra is absent.
         */
        int getActivityId() {
            return getIntent().getIntExtra(prefixKey("activityID"), 0);
        }

        /**
         * Decodes the stored code with WorkoutPhase.fromCode; an absent extra yields None.
         */
        WorkoutPhase getIntervalGroup() {
            int b = getIntent().getIntExtra(prefixKey("intervalGroupID"),
                    WorkoutPhase.None.getCode());
            return WorkoutPhase.fromCode(b);
        }

        int getIntervalIndex() {
            // Returns -1 when the extra is absent.
            return getIntent().getIntExtra(prefixKey("intervalIndex"), -1);
        }

        void setActivityId(int value) {
            getIntent().putExtra(prefixKey("activityID"), value);
        }

        /**
         * Stores the phase as its integer code, the form getIntervalGroup decodes.
         */
        void setIntervalGroup(WorkoutPhase value) {
            getIntent().putExtra(prefixKey("intervalGroupID"),
                    value.getCode());
        }

        void setIntervalIndex(int value) {
            getIntent().putExtra(prefixKey("intervalIndex"), value);
        }

        /**
         * Wraps an existing intent; this is how the screen reads its own extras.
         */
        IntervalRoute(Intent intent) {
            super(intent);
        }
    }

    private MarkerTable table;
    private UserActivity activity;
    private Interval interval;
    /**
     * The warm-up, workout or cool-down list that holds interval; Duplicate inserts into it.
     */
    private ArrayList intervals;
    /**
     * Name choices keyed by step-type code.
     */
    private OptionList nameOptions;
    /**
     * Titles for the four tabs, keyed 0 to 3 in the positions tabModeAt interprets.
     */
    private OptionList tabTitles;

    private void addNameOption(WorkoutStepType type) {
        // The option key is the type code, which the name picker later passes to setIndex.
        nameOptions.addText(type.getCode(), Interval.getKindName(type));
    }

    // Standard interval names offered in the name picker.
    private void populateNameOptions() {
        // Creates a fresh list on every call, so repeated calls never stack up duplicate options.
        nameOptions = OptionList.create();

        addNameOption(WorkoutStepType.WarmUp);
        addNameOption(WorkoutStepType.WarmUpRide);
        addNameOption(WorkoutStepType.WarmUpRun);
        addNameOption(WorkoutStepType.WarmUpWalk);
        addNameOption(WorkoutStepType.CoolDown);
        addNameOption(WorkoutStepType.CoolDownRide);
        addNameOption(WorkoutStepType.CoolDownRun);
        addNameOption(WorkoutStepType.CoolDownWalk);

        addNameOption(WorkoutStepType.Slow);
        addNameOption(WorkoutStepType.Steady);
        addNameOption(WorkoutStepType.Fast);

        addNameOption(WorkoutStepType.Run);
        addNameOption(WorkoutStepType.RunSlow);
        addNameOption(WorkoutStepType.RunSteady);
        addNameOption(WorkoutStepType.RunFast);

        addNameOption(WorkoutStepType.Ride);
        addNameOption(WorkoutStepType.RideSlow);
        addNameOption(WorkoutStepType.RideSteady);
        addNameOption(WorkoutStepType.RideFast);

        addNameOption(WorkoutStepType.Walk);
        addNameOption(WorkoutStepType.WalkSlow);
        addNameOption(WorkoutStepType.WalkSteady);
        addNameOption(WorkoutStepType.WalkFast);

        nameOptions.refresh();
    }

    private void loadRows() {
        // Rebuilt from scratch because the visible rows depend on the measure kind and on which
        // metrics the activity uses. Each addValueNoData value is a row kind shared with getCell
        // and onCellSelected: 0 name, 1 time, 2 distance, 3 units, 4 latitude, 5 longitude, 6 to
        // 11 targets, 12 duplicate.
        table = MarkerTable.create();
        table.addMarker();

        // Running Mode
        switch (interval.getMeasureKind()) {
            // For example, a time-based interval shows the name and time rows.
            case RunTime:
                table.addValueNoData(0);
                table.addValueNoData(1);
                break;

            case Distance:
                table.addValueNoData(0);
                table.addValueNoData(2);
                table.addValueNoData(3);
                break;

            case Location:
                table.addValueNoData(0);
                table.addValueNoData(4);
                table.addValueNoData(5);
                break;

            // Lap intervals offer only the name row; None leaves the first section empty.
            case Lap:
                table.addValueNoData(0);
                break;

            case None:
            default:
                break;
        }

        // The targets section appears only when the Targets feature passes checkTier, and each
        // metric row only when the activity uses that metric.
        if (FeatureGate.checkTier(Feature.Targets)) {
            // Targets
            table.addMarkerWith(AppUtils.getString("IntervalTargets"));

            if (activity.usesHeartRate()) {
                table.addValueNoData(6);
            }

            // Exactly one of speed (7) or pace (8) is shown: speed for speed-based activities,
            // pace for all others.
            if (activity.isSpeedBased()) {
                table.addValueNoData(7);
            } else {
                table.addValueNoData(8);
            }

            if (activity.usesCycleCadence()) {
                table.addValueNoData(9);
            }

            if (activity.usesPower()) {
                table.addValueNoData(10);
            }

            if (activity.usesStepCadence()) {
                table.addValueNoData(11);
            }
        }

        // Functions
        table.addMarker();
        // The Duplicate row is added whatever the mode or tier.
        table.addValueNoData(12);
    }

    // Save any changes to the current Activity that this interval is a part
    // of, if the activity has a valid ID.
    private void saveChanges() {
        // Edits to an activity without a valid ID stay in memory only; Duplicate skips this check
        // and saves directly.
        if (UserActivity.isValidId(activity.getId())) {
            activity.saveToDatabase();
            activity.notifyChanged();
        }
    }

    /**
     * Maps a measure kind to its tab: Distance 0, RunTime 1, Location 2, and None, Lap or any
     * other kind 3.
     */
    private static int tabIndexOf(MeasureKind kind) {
        if (kind == MeasureKind.RunTime) {
            return 1;
        } else if (kind == MeasureKind.Distance) {
            return 0;
        } else if (kind == MeasureKind.Location) {
            return 2;
        } else if (kind == MeasureKind.None) {
            return 3;
        }
        return 3;
    }

    // Called when the tab interface for this interval is selected.
    private void onTabSelected(int index) {
        // For example, tapping tab 0 sets Distance; if the interval has no length unit yet, it
        // gets Miles when the activity measures in miles and Kilometers otherwise.
        MeasureKind mode = tabModeAt(index);
        interval.setMeasureKind(mode);

        if (mode == MeasureKind.Distance && interval.getLengthMeasure() == LengthUnit.None) {
            if (activity.getDistanceUnit() == DistanceUnit.Miles) {
                interval.setLengthMeasure(LengthUnit.Miles);
            } else {
                interval.setLengthMeasure(LengthUnit.Kilometers);
            }
        }

        // Save changes to the current Activity when tabs are changed.
        saveChanges();

        // Rows are reloaded because the row set depends on the measure kind just set.
        loadRows();
        TableView.rebuildIfPresent(getGridView());
    }

    // Run when the user taps a target option.  Opens TargetActivity for
    // adjusting the current target for the selected metric.
    private void openTargetEditor(MeterType selectedTarget) {
        // Passes this screen's own extras, so TargetActivity finds the same interval by activity
        // ID, group and index.
        IntervalRoute route = new IntervalRoute(getIntent());

        TargetActivity.TargetExtras extras = new TargetActivity.TargetExtras();
        extras.setTargetType(selectedTarget);
        extras.setActivityId(route.getActivityId());
        extras.setIntervalGroup(route.getIntervalGroup());
        extras.setIntervalIndex(route.getIntervalIndex());
        extras.setModal(true);
        extras.start(this);
    }

    /**
     * Reverses tabIndexOf for tabs 0 to 2. Tab 3 gives Lap, so an interval with kind None becomes
     * Lap once tab 3 is chosen; an out-of-range index falls back to RunTime.
     */
    private static MeasureKind tabModeAt(int index) {
        return index == 1 ? MeasureKind.RunTime :
                index == 0 ? MeasureKind.Distance :
                index == 2 ? MeasureKind.Location :
                index == 3 ? MeasureKind.Lap :
                MeasureKind.RunTime;
    }

    /**
     * Reports kind 0 for every position; getCell and onCellSelected get the row kind from
     * table.indexOfPair instead.
     */
    @Override
    int getCellKind(int section, int row) {
        return 0;
    }

    /**
     * The section header is the value stored with that section's marker, such as the targets
     * title, cast to String.
     */
    @Override
    String getSubtitle(int section) {
        return (String)table.getMarkerValue(section);
    }

    @Override
    View createContentView() {
        // Needs tabTitles and interval, which onBeforeCreate prepares.
        super.createContentView();

        LinearLayout root = new LinearLayout(getThisContext());
        root.setOrientation(LinearLayout.VERTICAL);

        TabLayout scopes = new TabLayout(getThisContext());
        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab tab = scopes.newTab();
            CharSequence value = (CharSequence)tabTitles.valueAt(i);
            tab.setText(value);
            scopes.addTab(tab);
            // The matching tab is selected while tabs are added, before the listener is attached,
            // so this first selection does not run onTabSelected or save anything.
            if (i == tabIndexOf(interval.getMeasureKind())) {
                tab.select();
            }
        }
        scopes.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Forwards the new tab's position; reselecting the current tab does nothing.
                IntervalActivity.this.onTabSelected(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        root.addView(scopes);

        getGridView().setStyle(TableView.TableStyle.Grouped);
        root.addView(getGridView());

        return root;
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();

        IntervalRoute route = new IntervalRoute(getIntent());
        activity = UserActivity.getById(route.getActivityId());

        // Only WarmUp, Workout and CoolDown map to a list; for any other group, intervals and
        // interval stay null.
        WorkoutPhase group = route.getIntervalGroup();
        if (group == WorkoutPhase.WarmUp) {
            intervals = activity.getWarmUpIntervals();
        } else if (group == WorkoutPhase.Workout) {
            intervals = activity.getWorkoutIntervals();
        } else if (group == WorkoutPhase.CoolDown) {
            intervals = activity.getCoolDownIntervals();
        }

        if (intervals != null) {
            interval = (Interval)intervals.get(route.getIntervalIndex());
            // An interval with no measure kind is switched to RunTime in memory; nothing is saved
            // here.
            if (interval.getMeasureKind() == MeasureKind.None) {
                interval.setMeasureKind(MeasureKind.RunTime);
            }
        }

        // Keys 0 to 3 match the tab positions used by tabIndexOf and tabModeAt.
        tabTitles = OptionList.create();
        tabTitles.addWithValue(0, AppUtils.getString("IntervalDistance"));
        tabTitles.addWithValue(1, AppUtils.getString("IntervalTime"));
        tabTitles.addWithValue(2, AppUtils.getString("IntervalLocation"));
        tabTitles.addWithValue(3, AppUtils.getString("IntervalUnlimited"));

        setTitle(AppUtils.getString("IntervalEditInterval"));
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();

        // Rebuilds the name options and rows from the current interval and activity, then the grid
        // if it exists.
        populateNameOptions();
        loadRows();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cachedCell) {
        TableViewCell c = cachedCell;
        int kind = table.indexOfPair(section, row);
        if (c == null) {
            c = new TableViewCell(getThisContext());
            c.setStyle(TableViewCell.CellStyle.Value1);
        }

        // Cells are reused, so these three are reset on every call; otherwise a recycled cell
        // could keep another row's detail text or bold font.
        c.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        c.setDetailText(null);
        c.resetDetailFont();

        switch (kind) {
            case 0:
                // Name
                c.setText(AppUtils.getString("IntervalName"));
                // An empty name shows a bold placeholder instead.
                if (interval.getName().getString().isEmpty()) {
                    c.setDetailText(AppUtils.getString("IntervalNewIntervalName"));
                    c.applyBoldDetailFont();
                } else {
                    c.setDetailText(interval.getName().getString());
                }
                break;

            case 1:
                // Duration
                c.setText(AppUtils.getString("IntervalTime"));
                c.setDetailText(TimeFormat.formatDuration(interval.getRunTime(), false));
                break;

            case 2: {
                // Distance
                c.setText(AppUtils.getString("IntervalDistance"));

                // Miles and kilometres are shown with two decimals, all other units with none.
                int decimals = 0;

                if (interval.getLengthMeasure() == LengthUnit.Miles ||
                        interval.getLengthMeasure() == LengthUnit.Kilometers) {
                    decimals = 2;
                }

                c.setDetailText(AppUtils.formatNumber(
                        AppUtils.toDisplayDistance(interval.getDistance(), interval.getLengthMeasure()),
                        interval.getLengthMeasure(),
                        decimals,
                        false));
                break;
            }

            case 3:
                // Unit
                c.setText(AppUtils.getString("IntervalUnits"));
                c.setDetailText(AppUtils.getUnitName(interval.getLengthMeasure()));
                break;

            case 4:
                // Latitude
                c.setText(AppUtils.getString("Latitude"));
                c.setDetailText(AppUtils.formatCoordinate(interval.getLatitude(), false));
                break;

            case 5:
                // Longitude
                c.setText(AppUtils.getString("Longitude"));
                c.setDetailText(AppUtils.formatCoordinate(interval.getLongitude(), false));
                break;

            case 6:
                // Heart Rate
                c.setText(AppUtils.getString("IntervalHeartRate"));
                // A target is unset only when both bounds are zero or less. One positive bound,
                // for example min 0 and max 160, still shows a range; the target rows below follow
                // the same rule.
                if (interval.getHeartRateMin() <= 0 && interval.getHeartRateMax() <= 0) {
                    c.setDetailText(AppUtils.getString("IntervalNone"));
                } else {
                    c.setDetailText(AppUtils.formatHeartRateRange(
                            interval.getHeartRateMin(),
                            interval.getHeartRateMax(),
                            true));
                }
                break;

            case 7:
                // Speed
                c.setText(AppUtils.getString("IntervalSpeed"));
                if (interval.getSpeedMin() <= 0 && interval.getSpeedMax() <= 0) {
                    c.setDetailText(AppUtils.getString("IntervalNone"));
                } else {
                    c.setDetailText(AppUtils.formatSpeedRange(activity.getDistanceUnit(), interval.getSpeedMin(),
                            interval.getSpeedMax(), true));
                }
                break;

            case 8:
                // Pace
                c.setText(AppUtils.getString("IntervalPace"));
                if (interval.getPaceMin() <= 0 && interval.getPaceMax() <= 0) {
                    c.setDetailText(AppUtils.getString("IntervalNone"));
                } else {
                    c.setDetailText(AppUtils.formatPaceRange(activity.getDistanceUnit(),
                            interval.getPaceMax(), interval.getPaceMin(),
                            true));
                }
                break;

            case 9:
                // Cycle Cadence
                c.setText(AppUtils.getString("IntervalCycleCadence"));
                if (interval.getCrankCadenceMin() <= 0 && interval.getCrankCadenceMax() <= 0) {
                    c.setDetailText(AppUtils.getString("IntervalNone"));
                } else {
                    c.setDetailText(AppUtils.formatCadenceRange(
                            interval.getCrankCadenceMin(),
                            interval.getCrankCadenceMax(),
                            true));
                }
                break;

            case 10:
                // Power
                c.setText(AppUtils.getString("IntervalPower"));
                if (interval.getPowerMin() <= 0 && interval.getPowerMax() <= 0) {
                    c.setDetailText(AppUtils.getString("IntervalNone"));
                } else {
                    c.setDetailText(AppUtils.formatPowerRange(
                            interval.getPowerMin(),
                            interval.getPowerMax(),
                            true));
                }
                break;

            case 11:
                // Step Cadence
                c.setText(AppUtils.getString("IntervalStepCadence"));
                if (interval.getStrideCadenceMin() <= 0 && interval.getStrideCadenceMax() <= 0) {
                    c.setDetailText(AppUtils.getString("IntervalNone"));
                } else {
                    c.setDetailText(AppUtils.formatStepCadenceRange(
                            interval.getStrideCadenceMin(),
                            interval.getStrideCadenceMax(),
                            true));
                }
                break;

            case 12:
                // Copy
                c.setText(AppUtils.getString("Duplicate"));
                // Centers the label so the row reads as a button.
                c.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
        }

        return c;
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        int kind = table.indexOfPair(section, row);
        switch (kind) {
            case 0: {
                // Name
                if (TtsSpeaker.isAvailable()) {
                    TextInputDialog alert = new TextInputDialog(getThisContext(), InputType.Title);
                    alert.setTitle(AppUtils.getString("IntervalName"));
                    alert.setListener(new TextInputDialog.TextInputCallback() {
                        @Override
                        boolean isAcceptable(String value) {
                            return true;
                        }

                        @Override
                        String getInitialText() {
                            return interval.getName().getString();
                        }

                        @Override
                        void onResult(String value, boolean ok) {
                            if (ok) {
                                interval.getName().setString(value);
                                saveChanges();
                                TableView.refreshCellIn(getGridView(), section, row);
                            }
                        }
                    });
                    alert.show();
                    // Returns so the picker below is not shown as well.
                    return;
                }

                ItemPickerDialog alert = new ItemPickerDialog(getThisContext());
                alert.setTitle(AppUtils.getString("IntervalName"));
                alert.addItems(nameOptions);
                alert.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(int value) {
                        Interval i = interval;
                        // value is the chosen option's key, the step-type code set in
                        // addNameOption.
                        i.getName().setIndex(value);
                        saveChanges();
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        // Highlights the name index currently stored.
                        return interval.getName().getIndex();
                    }
                });
                alert.show();
                break;
            }

            case 1: {
                // Duration
                TimeDurationPickerDialog alert = new TimeDurationPickerDialog(getThisContext());
                alert.setTitle(AppUtils.getString("IntervalTime"));
                alert.setListener(new TimeDurationPickerDialog.Listener() {
                    @Override
                    void onConfirm(TimeDurationPickerDialog dialog, boolean ok) {
                        if (ok) {
                            // Stores the picked duration in seconds.
                            interval.setRunTime(dialog.getSeconds());
                            saveChanges();
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }

                    @Override
                    void onCancel(TimeDurationPickerDialog dialog) {
                        // Sets the dialog back to the interval's stored run time.
                        dialog.setSeconds(interval.getRunTime());
                    }
                });
                alert.show();
                break;
            }

            case 2: {
                // Distance
                int decimals;
                int digits;

                // Miles and kilometres allow 3 digits before the point and 2 after, for example
                // 42.20. Other units allow 5 whole digits and no decimals.
                if (interval.getLengthMeasure() == LengthUnit.Miles ||
                        interval.getLengthMeasure() == LengthUnit.Kilometers) {
                    decimals = 2;
                    digits = 3;
                } else {
                    decimals = 0;
                    digits = 5;
                }

                NumberPickerDialog alert = new NumberPickerDialog(getThisContext());
                alert.setTitle(AppUtils.getString("IntervalDistance"));
                alert.setPlacesLeft(digits);
                alert.setPlacesRight(decimals);
                alert.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        // Seeds the picker with the stored distance converted into the interval's
                        // length unit.
                        dialog.setDoubleValue(
                                AppUtils.toDisplayDistance(interval.getDistance(), interval.getLengthMeasure()));
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (!ok) {
                            return;
                        }

                        // Converts the entered display value back with convertDistance before
                        // storing it.
                        interval.setDistance(
                                AppUtils.convertDistance(dialog.getDoubleValue(), interval.getLengthMeasure()));
                        saveChanges();
                        TableView.refreshCellIn(getGridView(), section, row);
                    }
                });
                alert.show();
                break;
            }

            case 3: {
                // Units
                ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.getString("IntervalUnits"));
                dialog.addItem(LengthUnit.Kilometers.getCode(), AppUtils.getUnitName(LengthUnit.Kilometers));
                dialog.addItem(LengthUnit.Meters.getCode(), AppUtils.getUnitName(LengthUnit.Meters));
                dialog.addItem(LengthUnit.Miles.getCode(), AppUtils.getUnitName(LengthUnit.Miles));
                dialog.addItem(LengthUnit.Yards.getCode(), AppUtils.getUnitName(LengthUnit.Yards));
                dialog.addItem(LengthUnit.Feet.getCode(), AppUtils.getUnitName(LengthUnit.Feet));
                dialog.clearItems();
                dialog.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(int value) {
                        // Keeps the previous unit so the stored distance can be rescaled by
                        // convertDistance(1, new) / convertDistance(1, previous). For example, if
                        // one new unit converts to twice what one previous unit does, the stored
                        // distance doubles.
                        LengthUnit previous = interval.getLengthMeasure();
                        interval.setLengthMeasure(LengthUnit.fromCode(value));

                        interval.setDistance((interval.getDistance() *
                                AppUtils.convertDistance(1.0, interval.getLengthMeasure())) /
                                AppUtils.convertDistance(1.0, previous));

                        saveChanges();
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        // Marks the interval's current unit by its code.
                        return interval.getLengthMeasure().getCode();
                    }
                });
                dialog.show();
                break;
            }

            case 4: {
                // Latitude
                TextInputDialog alert = new TextInputDialog(getThisContext(), InputType.SignedFloat);
                alert.setTitle(AppUtils.getString("Latitude"));
                alert.setListener(new TextInputDialog.TextInputCallback() {
                    @Override
                    boolean isAcceptable(String value) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        return AppUtils.formatCoordinate(interval.getLatitude(), false);
                    }

                    @Override
                    void onResult(String value, boolean ok) {
                        if (!ok) {
                            return;
                        }

                        interval.setLatitude(AppUtils.parseCoordinate(value));
                        saveChanges();
                        TableView.refreshCellIn(getGridView(), section, row);
                    }
                });
                alert.show();
                break;
            }

            case 5: {
                // Longitude
                TextInputDialog alert = new TextInputDialog(getThisContext(), InputType.SignedFloat);
                alert.setTitle(AppUtils.getString("Longitude"));
                alert.setListener(new TextInputDialog.TextInputCallback() {
                    @Override
                    boolean isAcceptable(String value) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        return AppUtils.formatCoordinate(interval.getLongitude(), false);
                    }

                    @Override
                    void onResult(String value, boolean ok) {
                        if (!ok) {
                            return;
                        }

                        interval.setLongitude(AppUtils.parseCoordinate(value));
                        saveChanges();
                        TableView.refreshCellIn(getGridView(), section, row);
                    }
                });
                alert.show();
                break;
            }

            case 6:
                // Heart Rate
                openTargetEditor(MeterType.HeartRate);
                break;

            case 7:
                // Speed
                openTargetEditor(MeterType.Speed);
                break;

            case 8:
                // Pace
                openTargetEditor(MeterType.Pace);
                break;

            case 9:
                // Cycle Cadence
                openTargetEditor(MeterType.CycleCadence);
                break;

            case 10:
                // Power
                openTargetEditor(MeterType.Power);
                break;

            case 11:
                // Step Cadence
                openTargetEditor(MeterType.StepCadence);
                break;

            case 12: {
                // Copy
                int index = intervals.indexOf(interval);
                if (index >= 0) {
                    Interval copy = new Interval(interval);
                    // For example, a copy of the interval at index 2 goes to index 3, and each
                    // later interval moves down by one.
                    intervals.add(index + 1, copy);
                    // Saves directly, without the valid-ID check in saveChanges, then closes this
                    // screen.
                    activity.saveToDatabase();
                    activity.notifyChanged();
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Returns a fixed 1, while getRowHeight and getColumnCount read the table.
     */
    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    int getRowHeight(int row) {
        return table.countMatching(row);
    }

    @Override
    int getColumnCount() {
        return table.size();
    }
}
