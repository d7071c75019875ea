/*
 * Shows one user activity as a grouped Android table. The first section holds settings rows for
 * name, targets, history, summary and dashboard, and warm-up, workout and cool-down interval
 * sections follow it. onContentReady reads the launch extras, picks one of five modes, loads or
 * creates the activity and stores its id in activityIdIntent; updateLaunchState then builds the
 * section table through buildSections. The base screen asks getColumnCount, getRowHeight,
 * getCellKind and getCell to draw rows, and configureCell fills their text. Taps open other
 * screens, an upgrade screen or a repetitions picker, long presses move or delete intervals, and
 * these changes are saved through saveActivity. The editing flag is toggled from the options menu;
 * it adds the add rows and makes every interval section appear.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public final class ActivityActivity extends BaseChartScreen {
    /**
     * Settings-row index that sections.indexOfPair gave for the row most recently configured,
     * built or selected; getCell, configureCell and onCellSelected each overwrite it before
     * reading it.
     */
    private int cellType;

    /**
     * Activity kind requested by the launch extras; ActivityKind.None means the screen was not
     * opened to add an activity.
     */
    private ActivityKind addActivityType;

    /**
     * Id of the activity to duplicate in Copy mode; it is only used when UserActivity.isValidId
     * accepts it.
     */
    private int copyActivityId;

    /**
     * Id of the activity opened in Edit mode; plan extras take precedence over it.
     */
    private int editActivityId;

    /**
     * Marker order of the section last tapped. The picker callbacks read this field when they run,
     * not a value captured when the picker opened, so they act on the section selected most
     * recently.
     */
    private int sectionType;

    /**
     * Plan id from the extras; onContentReady enters a plan mode only when TrainingPlans.isSavedId
     * accepts it.
     */
    private int planId;

    /**
     * Slot of the activity in the plan's activity list. The extras default it to -1 when it is
     * absent.
     */
    private int planActivityIndex;

    /**
     * The activity every row reads from and every edit writes to; it is set in onContentReady.
     */
    private com.lanteza.meter.UserActivity activity;

    /**
     * Result intent that carries the activity id back to a modal caller; its id is set whenever
     * the activity is loaded, created or saved.
     */
    private ActivityIdIntent activityIdIntent;

    /**
     * Result of the tier check made at the end of onContentReady; when false, the dashboard row
     * title color is reset and a tap opens the upgrade screen.
     */
    private boolean dashboardsEnabled;

    /**
     * Same tier check for targets; when false, the targets row title color is reset and a tap
     * opens the upgrade screen instead of the target editor.
     */
    private boolean targetsEnabled;

    /**
     * Edit state; buildSections, the row counts, the add and repetitions row tests and the options
     * menu all depend on it.
     */
    private boolean editing;

    /**
     * Chosen once in onContentReady; onCreateOptionsMenu uses it to decide between a Save button
     * and an Edit button.
     */
    private ActivityMode mode;

    /**
     * Non-null only in the NewPlan and OldPlan modes; several rows and the save path test it to
     * know whether the activity belongs to a plan.
     */
    private TrainingPlans plan;

    /**
     * Titles picked per mode in onContentReady; updateLaunchState shows editTitle while editing
     * and title otherwise.
     */
    private String title;

    private String editTitle;

    /**
     * Maps table sections and rows to settings-row indices and interval markers; buildSections
     * recreates it whenever the edit state changes.
     */
    private MarkerTable sections;

    /**
     * Returns a new UserActivity built from source with the copy constructor; NewPlan mode uses it
     * to start from the currently selected activity.
     */
    private com.lanteza.meter.UserActivity copyActivity(com.lanteza.meter.UserActivity source) {
        if (source.getWarmUpIntervals().isEmpty() && source.getWorkoutIntervals().isEmpty() && source.getCoolDownIntervals().isEmpty()) {
            return new com.lanteza.meter.UserActivity(source);
        } else {
            return new com.lanteza.meter.UserActivity(source);
        }
    }

    /**
     * Maps a section's marker order to the activity's interval list: 1 gives warm-up, 2 workout
     * and 3 cool-down. Any other order, such as 0 for the settings section, gives null. Callers
     * add to and remove from the returned list and then save the activity.
     */
    private ArrayList getSectionItems(int section) {
        int order;

        order = sections.markerOrder(section);
        switch (order) {
            case 1:
                return activity.getWarmUpIntervals();
            case 2:
                return activity.getWorkoutIntervals();
            case 3:
                return activity.getCoolDownIntervals();
        }
        return null;
    }

    /**
     * Same mapping as getSectionItems, but it yields the WorkoutPhase that the interval editor
     * screen receives as its group.
     */
    private WorkoutPhase getIntervalType(int section) {
        int order;

        order = sections.markerOrder(section);
        switch (order) {
            case 1:
                return WorkoutPhase.WarmUp;
            case 2:
                return WorkoutPhase.Workout;
            case 3:
                return WorkoutPhase.CoolDown;
        }
        return null;
    }

    /**
     * Fills a cell in two passes. The first switch handles settings rows by cellType, and the
     * second switch handles interval sections by marker order, overwriting the text and detail
     * that the first pass set.
     */
    private void configureCell(TableViewCell cell, int section, int row) {
        int order;
        int historyCount;
        SQLStatement statement;
        ArrayList items;
        Interval interval;

        order = sections.markerOrder(section);
        cellType = sections.indexOfPair(section, row);
        cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        cell.setEditingAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
        // Each row starts from its label in the marker table and an empty detail, so a reused cell
        // never keeps text from the row it showed before.
        cell.setText(sections.getText(cellType));
        cell.setDetailText("");
        // The title color is refreshed first; later branches reset it only for features the
        // current tier does not include.
        cell.updateTitleColor();
        switch (cellType) {
            case 0:
                // Inside a plan the name is shown as it is, even when empty. Outside a plan, an
                // empty name shows a bold untitled placeholder instead.
                if (plan != null) {
                    cell.setDetailText(activity.getName());
                } else if (activity.getNameObject().getLength() == 0) {
                    cell.setDetailText(AppUtils.getString("SAEUntitled"));
                    cell.applyBoldDetailFont();
                } else {
                    cell.setDetailText(activity.getName());
                }
                break;
            case 1:
                cell.setDetailText(formatActivityDetail());
                if (!targetsEnabled) {
                    cell.resetTitleColor();
                }
                break;
            case 2:
                // Counts this activity's runs with competitorID 0, leaving out path-only and
                // imported runs. The ORDER BY has no effect on a single count.
                statement = SQLStatement.getCachedStatement("SELECT count(*) FROM run WHERE activityID=? AND competitorID=? AND pathOnly=0 AND import=0 ORDER BY startTime DESC");
                // Values are bound in the order of the placeholders: activityID first, then
                // competitorID.
                statement.bindInt(activity.getId());
                statement.bindInt(0);
                statement.step();
                historyCount = statement.columnInt();
                statement.deactivate();
                ((TotalCountCell)cell).setTotalCellCount(historyCount);
                break;
            case 4:
                if (!dashboardsEnabled) {
                    cell.resetTitleColor();
                }
                break;
        }
        switch (order) {
            case 1:
            case 2:
            case 3:
                items = getSectionItems(section);
                // Rows are laid out as intervals first, then the add row while editing, then the
                // repetitions row. For example, with 3 intervals and editing on, rows 0 to 2 are
                // intervals, row 3 adds and row 4 sets repetitions; with editing off, row 3 sets
                // repetitions.
                if ((items != null) && (row < items.size())) {
                    interval = (Interval)items.get(row);
                    cell.setText(interval.getName().getString());
                    cell.setDetailText(formatIntervalDetail(interval));
                } else if (isAddRow(items, row)) {
                    cell.setText(AppUtils.getString("SAEIntervalAddInterval"));
                    cell.applyBoldTitleFont();
                } else if (isRepetitionsRow(items, row)) {
                    cell.setText(AppUtils.getString("SAEIntervalRepetitions"));
                    cell.applyBoldTitleFont();
                    // The marker order selects which of the three repetition counters the row
                    // shows.
                    if (order == 1) {
                        cell.setDetailText(AppUtils.format("%d", activity.getWarmUpTimesCount()));
                    } else if (order == 2) {
                        cell.setDetailText(AppUtils.format("%d", activity.getWorkoutTimesCount()));
                    } else {
                        cell.setDetailText(AppUtils.format("%d", activity.getCoolDownTimesCount()));
                    }
                }
                break;
        }
    }

    /**
     * Builds an interval's one-line summary. It starts from its main measure (distance, run time,
     * location or unlimited lap), then appends distance parts, a speed or pace range, and
     * heart-rate, power and cadence ranges, each preceded by ", ". A range is added only when its
     * min or max is above zero.
     */
    private String formatIntervalDetail(Interval interval) {
        String text;
        String part;
        int decimals;
        String wholePart;
        String fractionPart;

        switch (interval.getMeasureKind()) {
            case Distance:
                // Miles and kilometers are shown with two decimals, and every other length unit
                // with none, so short distances appear as whole numbers.
                if ((interval.getLengthMeasure() == LengthUnit.Miles) || (interval.getLengthMeasure() == LengthUnit.Kilometers)) {
                    decimals = 2;
                } else {
                    decimals = 0;
                }
                text = AppUtils.formatNumber(AppUtils.toDisplayDistance(interval.getDistance(), interval.getLengthMeasure()), interval.getLengthMeasure(), decimals, true);
                break;
            case RunTime:
                text = TimeFormat.formatDuration(interval.getRunTime(), false);
                break;
            case Location:
                wholePart = AppUtils.formatCoordinate(interval.getLatitude(), false);
                fractionPart = AppUtils.formatCoordinate(interval.getLongitude(), false);
                text = AppUtils.format("%s%s%s", wholePart, AppUtils.decimalSeparator, fractionPart);
                break;
            case Lap:
                // A lap interval has no fixed length, so it shows the unlimited label instead of a
                // value.
                text = AppUtils.getString("IntervalUnlimited");
                break;
            default:
                text = "";
                break;
        }

        if ((interval.getDistanceWhole() > 0) || (interval.getDistanceFraction() > 0)) {
            part = AppUtils.formatDistanceParts(interval.getDistanceWhole(), interval.getDistanceFraction(), true);
            text = text.concat(AppUtils.format(", %s", part));
        }
        // A speed-based activity shows speed ranges and any other activity shows pace ranges. Both
        // use the activity's distance unit, not the interval's length unit.
        if (activity.isSpeedBased()) {
            if ((interval.getSpeedMin() > 0.0) || (interval.getSpeedMax() > 0.0)) {
                part = AppUtils.formatSpeedRange(activity.getDistanceUnit(), interval.getSpeedMin(), interval.getSpeedMax(), true);
                text = text.concat(AppUtils.format(", %s", part));
            }
        } else {
            if ((interval.getPaceMax() > 0.0) || (interval.getPaceMin() > 0.0)) {
                part = AppUtils.formatPaceRange(activity.getDistanceUnit(), interval.getPaceMin(), interval.getPaceMax(), true);
                text = text.concat(AppUtils.format(", %s", part));
            }
        }
        if ((interval.getHeartRateMin() > 0) || (interval.getHeartRateMax() > 0)) {
            part = AppUtils.formatHeartRateRange(interval.getHeartRateMin(), interval.getHeartRateMax(), true);
            text = text.concat(AppUtils.format(", %s", part));
        }
        if ((interval.getPowerMin() > 0) || (interval.getPowerMax() > 0)) {
            part = AppUtils.formatPowerRange(interval.getPowerMin(), interval.getPowerMax(), true);
            text = text.concat(AppUtils.format(", %s", part));
        }
        if ((interval.getCrankCadenceMin() > 0) || (interval.getCrankCadenceMax() > 0)) {
            part = AppUtils.formatCadenceRange(interval.getCrankCadenceMin(), interval.getCrankCadenceMax(), true);
            text = text.concat(AppUtils.format(", %s", part));
        }
        return text;
    }

    /**
     * Same parts as formatIntervalDetail, but taken from the activity's own targets and with no
     * leading measure; it returns an empty string when no target is set. For example, a distance
     * plus a heart-rate range gives "distance, heart-rate range".
     */
    private String formatActivityDetail() {
        String text;
        boolean needsSeparator;
        String range;

        text = "";
        // Set once some part has been written, so later parts are joined with ", ".
        needsSeparator = false;
        if ((activity.getDistanceWhole() > 0) || (activity.getDistanceFraction() > 0)) {
            text = text.concat(AppUtils.formatDistanceParts(activity.getDistanceWhole(), activity.getDistanceFraction(), true));
            needsSeparator = true;
        }
        if (activity.isSpeedBased()) {
            if ((activity.getSpeedMinTarget() > 0.0) || (activity.getSpeedMaxTarget() > 0.0)) {
                range = AppUtils.formatSpeedRange(activity.getDistanceUnit(), activity.getSpeedMinTarget(), activity.getSpeedMaxTarget(), true);
                if (needsSeparator) {
                    text = text.concat(", ");
                }
                text = text.concat(range);
                needsSeparator = true;
            }
        } else {
            if ((activity.getPaceMaxTarget() > 0.0) || (activity.getPaceMinTarget() > 0.0)) {
                range = AppUtils.formatPaceRange(activity.getDistanceUnit(), activity.getPaceMinTarget(), activity.getPaceMaxTarget(), true);
                if (needsSeparator) {
                    text = text.concat(", ");
                }
                text = text.concat(range);
                needsSeparator = true;
            }
        }

        if ((activity.getHeartRateMinTarget() > 0) || (activity.getHeartRateMaxTarget() > 0)) {
            range = AppUtils.formatHeartRateRange(activity.getHeartRateMinTarget(), activity.getHeartRateMaxTarget(), true);
            if (needsSeparator) {
                text = text.concat(", ");
            }
            text = text.concat(range);
            needsSeparator = true;
        }
        if ((activity.getPowerMinTarget() > 0) || (activity.getPowerMaxTarget() > 0)) {
            range = AppUtils.formatPowerRange(activity.getPowerMinTarget(), activity.getPowerMaxTarget(), true);
            if (needsSeparator) {
                text = text.concat(", ");
            }
            text = text.concat(range);
            needsSeparator = true;
        }
        if ((activity.getCrankCadenceMinTarget() > 0) || (activity.getCrankCadenceMaxTarget() > 0)) {
            range = AppUtils.formatCadenceRange(activity.getCrankCadenceMinTarget(), activity.getCrankCadenceMaxTarget(), true);
            if (needsSeparator) {
                text = text.concat(", ");
            }
            // Cadence is the last part, so nothing after it needs the separator flag.
            text = text.concat(range);
        }
        return text;
    }

    /**
     * finish only runs on a modal screen; on a non-modal screen this does nothing.
     */
    private void finishWithResult() {
        if (isModal()) {
            // The result carries the activity id, and only a modal screen returns one.
            setResult(RESULT_OK, activityIdIntent.getIntent());
            finish();
        }
    }

    /**
     * The add row exists only while editing and sits right after the last interval. The list must
     * be non-null; for interval sections getSectionItems always returns one.
     */
    private boolean isAddRow(ArrayList list, int row) {
        return editing && (list.size() == row);
    }

    /**
     * Orders 1 to 3 are the warm-up, workout and cool-down sections, and 0 is the settings
     * section.
     */
    private boolean isIntervalSection(int order) {
        if ((order == 1) || (order == 2) || (order == 3)) {
            return true;
        }
        return false;
    }

    // The repetitions row follows the intervals, and the add row while editing.
    private boolean isRepetitionsRow(ArrayList list, int row) {
        // With two intervals, the repetitions row is row 3 while editing, after the add row at 2,
        // and row 2 otherwise.
        if (editing) {
            return (list.size() + 1) == row;
        }
        return list.size() == row;
    }

    /**
     * Recreates the marker table. Marker 0 holds the settings rows, keyed 0 name, 1 targets, 2
     * history, 3 summary and 4 dashboard, matching the switches in configureCell and
     * onCellSelected.
     */
    private void buildSections() {
        sections = MarkerTable.create();
        sections.addMarkerAt(0);
        sections.addValue(0, AppUtils.getString("Settings"));
        // A plan activity being viewed shows only its name row; outside a plan, or while editing,
        // the history, summary, optional dashboard and targets rows are added as well.
        if ((plan == null) || editing) {
            sections.addValue(2, AppUtils.getString("History"));
            sections.addValue(3, AppUtils.getString("Summary"));
            if (FeatureGate.isVisible(Feature.Dashboards)) {
                sections.addValue(4, AppUtils.getString("Dashboard"));
            }
            sections.addValue(1, AppUtils.getString("IntervalTargets"));
        }
        // An interval section is shown when it has intervals or while editing, so that an empty
        // phase can receive its first interval through the add row.
        if (!activity.getWarmUpIntervals().isEmpty() || editing) {
            sections.addMarkerFor(1, AppUtils.getString("SAEIntervalWarmUp"));
        }
        if (!activity.getWorkoutIntervals().isEmpty() || editing) {
            sections.addMarkerFor(2, AppUtils.getString("SAEIntervalWorkout"));
        }
        if (!activity.getCoolDownIntervals().isEmpty() || editing) {
            sections.addMarkerFor(3, AppUtils.getString("SAEIntervalCoolDown"));
        }
    }

    /**
     * Puts the new activity into the plan slot if the slot is still empty, then saves the
     * activity, records its id after the save, saves the plan and sets the activity's calendar
     * event. finishWithResult runs even when there is no plan.
     */
    private void saveNewPlan() {
        if (plan != null) {
            if (plan.getActivities().get(planActivityIndex) == null) {
                plan.setActivityAt(planActivityIndex, activity);
            }
            activity.saveToDatabase();
            activity.refreshCalendar();
            activityIdIntent.setActivityId(activity.getId());
            plan.save();
            plan.setCalendarEventForActivity(activity, false, true);
        }
        finishWithResult();
    }

    /**
     * Writes the activity only when its id is valid. An activity without a valid id, such as an
     * unsaved NewPlan copy, is left for saveNewPlan to store.
     */
    private void saveActivity() {
        if (com.lanteza.meter.UserActivity.isValidId(activity.getId())) {
            activity.saveToDatabase();
            activity.refreshCalendar();
        }
    }

    /**
     * Rebuilding the sections is needed because editing changes which sections and rows exist, and
     * invalidating the menu swaps the Edit and Done buttons.
     */
    private void setEditing(boolean edit, boolean animated) {
        editing = edit;
        buildSections();
        TableView.rebuildIfPresent(getGridView());
        invalidateOptionsMenu();
    }

    /**
     * Opens the upgrade screen modally for the given feature, with "back" as its back target.
     */
    private static void openUpgrade(Feature feature, Context context) {
        final UpgradeActivity.UpgradeBuilder intent = new UpgradeActivity.UpgradeBuilder();
        intent.setFeature(feature);
        intent.setBackTarget("back");
        intent.setModal(true);
        intent.start(context);
    }

    // 1: history cell, 2: targets cell, 3: add or repetitions row, 4: interval row, 0: other.
    @Override
    int getCellKind(int section, int row) {
        int order;
        int cellType;

        // This local cellType shadows the field, so asking for a row's kind does not change the
        // value that configureCell and onCellSelected rely on.
        cellType = sections.indexOfPair(section, row);
        order = sections.markerOrder(section);
        // Every value returned must stay below getCellKindCount, because kinds pick which reused
        // cells may be handed to getCell.
        switch (order) {
            case 0:
                if (cellType == 2) {
                    return 1;
                }
                if (cellType == 1) {
                    return 2;
                }
                break;
            case 1:
            case 2:
            case 3:
                ArrayList items;
                items = getSectionItems(section);
                // Add and repetitions rows share kind 3 and use Value1 style, while interval rows
                // are kind 4 and use Subtitle style, matching what getCell builds.
                if (isAddRow(items, row) || isRepetitionsRow(items, row)) {
                    return 3;
                }
                return 4;
        }
        return 0;
    }

    /**
     * The tutorial header appears above the settings section only when the activity has no
     * intervals in any phase and editing is off; no other section gets a title.
     */
    @Override
    String getTitle(int section) {
        int markerOrder;

        markerOrder = sections.markerOrder(section);

        if (markerOrder == 0) {
            if (activity.getWorkoutIntervals().isEmpty() && activity.getWarmUpIntervals().isEmpty() && activity.getCoolDownIntervals().isEmpty() && !editing) {
                return AppUtils.getString("SAETutorial");
            }
        }
        return null;
    }

    /**
     * Each interval section is headed by its phase name, and the settings section has none.
     */
    @Override
    String getSubtitle(int section) {
        int markerOrder;

        markerOrder = sections.markerOrder(section);
        switch (markerOrder) {
            case 1:
                return AppUtils.getString("SAEIntervalWarmUp");
            case 2:
                return AppUtils.getString("SAEIntervalWorkout");
            case 3:
                return AppUtils.getString("SAEIntervalCoolDown");
        }
        return null;
    }

    /**
     * One table section per marker in the table, so buildSections must have run before the table
     * asks for this count.
     */
    @Override
    int getColumnCount() {
        return sections.size();
    }

    @Override
    void onContentReady() {
        ActivityExtras extras;

        // The base setup runs first, and then the grid is switched to the grouped style before any
        // rows are built.
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        activityIdIntent = new ActivityIdIntent();

        extras = new ActivityExtras(getIntent());
        planId = extras.getPlanId();
        editActivityId = extras.getEditActivityId();
        addActivityType = extras.getAddActivityType();
        copyActivityId = extras.getCopyActivityId();
        // Plan extras take precedence: when a saved plan id is present, the edit, add and copy
        // extras are ignored.
        if (TrainingPlans.isSavedId(planId)) {
            plan = TrainingPlans.getPlanById(planId);
            planActivityIndex = extras.getPlanActivityIndex();
            activity = plan.getActivities().get(planActivityIndex);
            // An empty plan slot means a new plan activity. It starts as a copy of the currently
            // selected activity and is only stored when the Save button runs saveNewPlan.
            if (activity == null) {
                mode = ActivityMode.NewPlan;
                title = AppUtils.getString("PlanActivityCreate");
                editTitle = AppUtils.getString("PlanActivityCreate");
                activity = copyActivity(com.lanteza.meter.UserActivity.getSelected());
                activityIdIntent.setActivityId(activity.getId());
            } else {
                activityIdIntent.setActivityId(activity.getId());
                mode = ActivityMode.OldPlan;
                // A repetition count of zero is raised to 1, so one pass is the default. For
                // example, a workout with one interval and a count of 0 becomes count 1, and
                // getRowHeight then hides its repetitions row when editing is off.
                if (activity.getWarmUpTimesCount() == 0) {
                    activity.setWarmUpTimesCount(1);
                }
                if (activity.getWorkoutTimesCount() == 0) {
                    activity.setWorkoutTimesCount(1);
                }
                if (activity.getCoolDownTimesCount() == 0) {
                    activity.setCoolDownTimesCount(1);
                }
                title = AppUtils.getString("Activity");
                editTitle = AppUtils.getString("SelectActivityEdit");
            }
        } else {
            // Edit mode loads the stored activity by id and applies the same zero-to-one repair to
            // the repetition counts.
            if (com.lanteza.meter.UserActivity.isValidId(editActivityId)) {
                mode = ActivityMode.Edit;
                title = AppUtils.getString("Activity");
                activity = com.lanteza.meter.UserActivity.getById(extras.getEditActivityId());
                activityIdIntent.setActivityId(activity.getId());
                if (activity.getWarmUpTimesCount() == 0) {
                    activity.setWarmUpTimesCount(1);
                }
                if (activity.getWorkoutTimesCount() == 0) {
                    activity.setWorkoutTimesCount(1);
                }
                if (activity.getCoolDownTimesCount() == 0) {
                    activity.setCoolDownTimesCount(1);
                }
                editTitle = AppUtils.getString("SelectActivityEdit");
            } else {
                // Add mode creates an activity of the requested kind and names it from a localized
                // format filled with the type name. It saves the activity right away, so the
                // activity has an id before any row is tapped.
                if (addActivityType != ActivityKind.None) {
                    mode = ActivityMode.Add;
                    activity = new com.lanteza.meter.UserActivity(addActivityType);
                    ActivityTypeInfo genericType;
                    genericType = ActivityTypeInfo.forType(addActivityType);
                    String format = AppUtils.format(AppUtils.getString("SAENewActivityFmt"), genericType.localize("ActivityTypeNameFor%s"));
                    activity.getNameObject().setValue(format);
                    activity.saveToDatabase();
                    activity.refreshCalendar();
                    activityIdIntent.setActivityId(activity.getId());
                    title = AppUtils.getString("SelectActivityAdd");
                    editTitle = AppUtils.getString("SelectActivityEdit");
                } else {
                    // Copy mode duplicates the stored activity, names the copy from a format
                    // filled with the source's name, and saves it immediately as a new activity.
                    if (com.lanteza.meter.UserActivity.isValidId(copyActivityId)) {
                        mode = ActivityMode.Copy;
                        com.lanteza.meter.UserActivity base;

                        base = com.lanteza.meter.UserActivity.getById(copyActivityId);
                        activity = new com.lanteza.meter.UserActivity(base);
                        String format = AppUtils.format(AppUtils.getString("SAEActivityCopyFmt"), base.getNameObject().getValue());
                        activity.getNameObject().setValue(format);
                        activity.saveToDatabase();
                        activity.refreshCalendar();
                        activityIdIntent.setActivityId(activity.getId());
                        title = AppUtils.getString("SelectActivityAdd");
                        editTitle = AppUtils.getString("SelectActivityEdit");
                    }
                }
            }
        }
        // Tier checks are made once per launch, and the rows and taps use these stored results.
        targetsEnabled = FeatureGate.checkTier(Feature.Targets);
        dashboardsEnabled = FeatureGate.checkTier(Feature.Dashboards);
    }

    /**
     * Up navigation only hands the result back through finishWithResult.
     */
    @Override
    void navigateUp() {
        finishWithResult();
    }

    /**
     * The result is set before the base back handling runs, so a modal caller receives the
     * activity id.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * A new cell is built only when there is no reused cell. Its class and style follow the same
     * row split as getCellKind, so a reused cell of a given kind always fits the row.
     */
    @Override
    TableViewCell getCell(int section, int row, TableViewCell reuseCell) {
        TableViewCell cell;
        int order;

        cellType = sections.indexOfPair(section, row);
        order = sections.markerOrder(section);
        cell = reuseCell;
        if (cell == null) {
            // The history row needs a TotalCountCell to show its run count, and the targets row
            // uses Subtitle style so the longer target summary fits below the title.
            if (cellType == 2) {
                cell = new TotalCountCell(getThisContext());
            } else if (cellType == 1) {
                cell = new TableViewCell(getThisContext());
                cell.setStyle(TableViewCell.CellStyle.Subtitle);
            } else if ((order == 1) || (order == 2) || (order == 3)) {
                ArrayList items;
                items = getSectionItems(section);
                if (isAddRow(items, row) || isRepetitionsRow(items, row)) {
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                } else {
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Subtitle);
                }
            } else {
                cell = new TableViewCell(getThisContext());
                cell.setStyle(TableViewCell.CellStyle.Value1);
            }
        }
        configureCell(cell, section, row);
        return cell;
    }

    /**
     * The first switch handles settings rows, each opening a modal screen for this activity id or
     * an upgrade screen. The second block handles interval sections: it edits an interval, adds
     * one, or opens the repetitions picker.
     */
    @Override
    void onCellSelected(int section, int row, TableViewCell cell) {
        ArrayList items;
        RunHistoryActivityActivity.RunHistoryActivityArgs runHistoryIntent;
        NumberPickerDialog picker;
        RunSummariesActivitiesActivity.ActivitiesIntentArgs activitiesIntent;
        IntervalActivity.IntervalRoute editRouteIntent;
        ActivitySettingsActivity.ActivitySettingsIntent settingsIntent;
        ActivityTargetActivity.ActivityTargetIntent targetIntent;

        cellType = sections.indexOfPair(section, row);
        switch (cellType) {
            case 0:
                settingsIntent = new ActivitySettingsActivity.ActivitySettingsIntent();
                settingsIntent.setActivityId(activity.getId());
                if (plan != null) {
                    settingsIntent.setPlanId(plan.getPlanId());
                }
                settingsIntent.setModal(true);
                settingsIntent.start(getThisContext());
                break;
            case 1:
                if (targetsEnabled) {
                    targetIntent = new ActivityTargetActivity.ActivityTargetIntent();
                    targetIntent.setTargetId(activity.getId());
                    targetIntent.setModal(true);
                    targetIntent.start(getThisContext());
                } else {
                    openUpgrade(Feature.Targets, getThisContext());
                }
                break;
            case 2:
                runHistoryIntent = new RunHistoryActivityActivity.RunHistoryActivityArgs();
                runHistoryIntent.setActivityId(activity.getId());
                runHistoryIntent.setModal(true);
                runHistoryIntent.start(getThisContext());
                break;
            case 3:
                activitiesIntent = new RunSummariesActivitiesActivity.ActivitiesIntentArgs();
                activitiesIntent.setActivityId(activity.getId());
                activitiesIntent.setModal(true);
                activitiesIntent.start(getThisContext());
                break;
            case 4:
                if (!dashboardsEnabled) {
                    openUpgrade(Feature.Dashboards, getThisContext());
                }
                break;
        }

        // Saved in a field so the picker listener callbacks know which phase's counter to read and
        // write.
        sectionType = sections.markerOrder(section);
        if ((sectionType == 1) || (sectionType == 2) || (sectionType == 3)) {
            items = getSectionItems(section);
            // A tap on an existing interval opens the interval editor at its phase and index.
            if ((items != null) && (row < items.size())) {
                editRouteIntent = new IntervalActivity.IntervalRoute();
                editRouteIntent.setActivityId(activity.getId());
                WorkoutPhase phase;
                phase = getIntervalType(section);
                if (phase != null) {
                    editRouteIntent.setIntervalGroup(phase);
                }
                editRouteIntent.setIntervalIndex(row);
                editRouteIntent.setModal(true);
                editRouteIntent.start(getThisContext());
            } else if ((items != null) && editing && (row == items.size())) {
                final Interval interval = new Interval();
                interval.getName().setString(AppUtils.getString("IntervalNewInterval"));
                if (activity.getDistanceUnit() == DistanceUnit.Miles) {
                    interval.setLengthMeasure(LengthUnit.Miles);
                } else {
                    interval.setLengthMeasure(LengthUnit.Kilometers);
                }
                interval.setMeasureKind(MeasureKind.Distance);
                items.add(interval);
                activity.saveToDatabase();
                activity.refreshCalendar();
                editRouteIntent = new IntervalActivity.IntervalRoute();
                editRouteIntent.setActivityId(activity.getId());
                WorkoutPhase phase;
                phase = getIntervalType(section);
                if (phase != null) {
                    editRouteIntent.setIntervalGroup(phase);
                }
                editRouteIntent.setIntervalIndex(row);
                editRouteIntent.setModal(true);
                editRouteIntent.start(getThisContext());
            } else {
                picker = new NumberPickerDialog(getThisContext());
                picker.setTitle(AppUtils.getString("SAEIntervalRepetitions"));
                // The picker is set with three places left and none right.
                picker.setPlacesLeft(3);
                picker.setPlacesRight(0);
                picker.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog picker) {
                        // The picker starts from the current count of the tapped phase.
                        switch (sectionType) {
                            case 1:
                                picker.setIntValue(activity.getWarmUpTimesCount());
                                break;
                            case 2:
                                picker.setIntValue(activity.getWorkoutTimesCount());
                                break;
                            case 3:
                                picker.setIntValue(activity.getCoolDownTimesCount());
                                break;
                        }
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog picker, boolean done) {
                        // Only a finished selection is stored; calls with done false are ignored.
                        if (!done) {
                            return;
                        }
                        switch (sectionType) {
                            case 1:
                                activity.setWarmUpTimesCount(picker.getIntValue());
                                break;
                            case 2:
                                activity.setWorkoutTimesCount(picker.getIntValue());
                                break;
                            case 3:
                                activity.setCoolDownTimesCount(picker.getIntValue());
                                break;
                        }
                        saveActivity();
                        // Only the repetitions row is refreshed, because the number of rows does
                        // not change.
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                });
                picker.show();
            }
        }
    }

    /**
     * A long press opens a menu only on an interval row; add rows, repetitions rows and settings
     * rows return false.
     */
    @Override
    boolean onCellLongClicked(final int section, final int row, TableViewCell cell) {
        ArrayList items;

        if (isIntervalSection(sections.markerOrder(section))) {
            items = getSectionItems(section);
            if ((row < (items != null ? items.size() : 0))) {
                final PopupMenuWrapper menu = new PopupMenuWrapper(getThisContext(), cell);
                int count;

                if (items != null) {
                    count = items.size();
                } else {
                    count = 0;
                }
                // Move Up needs a row above and Move Down a row below. For example, with 3
                // intervals, row 0 offers Move Down and Delete, row 1 offers both moves, and row 2
                // offers Move Up.
                if ((count > 1) && (row > 0)) {
                    menu.addItem(0, AppUtils.getString("MoveUp"));
                }
                if ((count > 1) && (row < (count - 1))) {
                    menu.addItem(1, AppUtils.getString("MoveDown"));
                }
                // Delete is always offered. Cancel has index 3, which matches none of the branches
                // below, so the list is unchanged, but the activity is still saved and the table
                // rebuilt.
                menu.addItem(2, AppUtils.getString("Delete"));
                menu.addEntry(3, AppUtils.getString("Cancel"));
                menu.setListener(new PopupMenuWrapper.ItemClickListener() {
                    @Override
                    void onItemSelected(PopupMenuWrapper actionSheet, int index) {
                        if (items != null) {
                            Interval interval;
                            // A move removes the interval and inserts it one place up or down,
                            // swapping it with its neighbor.
                            if (index == 0) {
                                interval = (Interval)items.get(row);
                                items.remove(row);
                                items.add(row - 1, interval);
                            } else if (index == 2) {
                                if (row < items.size()) {
                                    items.remove(row);
                                }
                            } else if (index == 1) {
                                interval = (Interval)items.get(row);
                                items.remove(row);
                                items.add(row + 1, interval);
                            }
                            saveActivity();
                            // A full rebuild is used because deleting changes the row count and
                            // moving changes the order of several rows.
                            TableView.rebuildIfPresent(getGridView());
                        }
                    }
                });
                menu.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Kinds 0 to 4 returned by getCellKind: other, history, targets, add or repetitions, and
     * interval.
     */
    @Override
    int getCellKindCount() {
        return 5;
    }

    // Interval sections: the intervals, a repetitions row when shown, and an add row while editing.
    @Override
    int getRowHeight(int section) {
        ArrayList items;
        int order;
        int height;

        order = sections.markerOrder(section);
        if ((order == 1) || (order == 2) || (order == 3)) {
            items = getSectionItems(section);
            if (items != null) {
                height = items.size();
            } else {
                height = 0;
            }
            // A single interval gets a repetitions row only while editing or when its count is not
            // 1, and two or more intervals always get one. For example, 1 interval with count 1
            // gives 1 row, with count 3 gives 2, 2 intervals give 3, and 2 intervals while editing
            // give 4.
            if (height == 1) {
                if (editing || ((order == 1) && (activity.getWarmUpTimesCount() != 1)) || ((order == 2) && (activity.getWorkoutTimesCount() != 1)) || ((order == 3) && (activity.getCoolDownTimesCount() != 1))) {
                    ++height;
                }
            } else if (height > 1) {
                ++height;
            }
            // The add row is counted while editing. With no intervals, that add row is the only
            // row.
            if (editing) {
                ++height;
            }
            return height;
        }
        // Any section other than an interval section takes its row count from the marker table.
        return sections.countMatching(section);
    }

    /**
     * While editing, the only button is Done. Otherwise NewPlan shows Save and every other mode
     * shows Edit, because those modes save changes as they are made.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        if (editing) {
            item = menu.add(AppUtils.getString("Done"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    setEditing(false, true);
                    return true;
                }
            });
        } else {
            if (mode == ActivityMode.NewPlan) {
                item = menu.add(AppUtils.getString("Save"));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        saveNewPlan();
                        return true;
                    }
                });
            } else if (mode == ActivityMode.OldPlan) {
                item = menu.add(AppUtils.getString("Edit"));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        setEditing(true, true);
                        return true;
                    }
                });
            } else if (mode == ActivityMode.Edit) {
                item = menu.add(AppUtils.getString("Edit"));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        setEditing(true, true);
                        return true;
                    }
                });
            } else if ((mode == ActivityMode.Add) || (mode == ActivityMode.Copy)) {
                item = menu.add(AppUtils.getString("Edit"));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        setEditing(true, true);
                        return true;
                    }
                });
            }
        }
        return true;
    }

    /**
     * Rebuilds the sections and sets the title that matches the edit state on each launch update.
     */
    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        buildSections();
        setTitle(editing ? editTitle : title);
        TableView.rebuildIfPresent(getGridView());
    }

    /**
     * One value for each way the screen can be opened: an empty plan slot, a filled plan slot, an
     * existing activity, a new activity, or a copy.
     */
    private enum ActivityMode {
        NewPlan, OldPlan, Edit, Add, Copy
    }

    /**
     * Typed access to this screen's launch extras under prefixed keys. The no-argument constructor
     * starts an intent aimed at this screen, and the Intent constructor reads one that was
     * received.
     */
    static final class ActivityExtras extends MeterActivity.ActivityIntent {
        ActivityExtras() {
            super(ActivityActivity.class);
        }

        ActivityKind getAddActivityType() {
            // A missing extra maps to ActivityKind.None, so onContentReady does not enter Add
            // mode.
            return ActivityKind.fromCode(getIntent().getIntExtra(prefixKey("addActivityTypeID"), ActivityKind.None.getCode()));
        }

        int getCopyActivityId() {
            // Missing ids read as 0; onContentReady checks each id with isValidId before using it.
            return getIntent().getIntExtra(prefixKey("copyActivityID"), 0);
        }

        int getEditActivityId() {
            return getIntent().getIntExtra(prefixKey("editActivityID"), 0);
        }

        int getPlanActivityIndex() {
            // A missing index reads as -1.
            return getIntent().getIntExtra(prefixKey("planActivityIndex"), -1);
        }

        int getPlanId() {
            return getIntent().getIntExtra(prefixKey("planID"), 0);
        }

        void setAddActivityType(ActivityKind type2) {
            getIntent().putExtra(prefixKey("addActivityTypeID"), type2.getCode());
        }

        void setCopyActivityId(int activityID) {
            getIntent().putExtra(prefixKey("copyActivityID"), activityID);
        }

        void setEditActivityId(int activityID) {
            getIntent().putExtra(prefixKey("editActivityID"), activityID);
        }

        void setPlanActivityIndex(int activityIndex) {
            getIntent().putExtra(prefixKey("planActivityIndex"), activityIndex);
        }

        void setPlanId(int planID) {
            getIntent().putExtra(prefixKey("planID"), planID);
        }

        ActivityExtras(Intent intent) {
            super(intent);
        }

    }

    /**
     * Result intent carrying the shown activity's id under a prefixed key; a missing id reads as
     * 0.
     */
    static final class ActivityIdIntent extends MeterActivity.IntentBase {
        ActivityIdIntent() {}

        int getActivityId() {
            return getIntent().getIntExtra(prefixKey("activityID"), 0);
        }

        void setActivityId(int activityID) {
            getIntent().putExtra(prefixKey("activityID"), activityID);
        }

        ActivityIdIntent(Intent intent) {
            super(intent);
        }

    }

}
