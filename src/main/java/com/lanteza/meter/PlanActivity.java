/*
 * Shows one training plan as a grouped table and lets the user fill, copy, paste, clear and
 * reorder its days, and add, duplicate or delete whole weeks. The first section holds the name,
 * enabled switch and run-history rows. Each later section is one week of seven day rows.
 * reloadModel rebuilds listModel from the plan's activity list, and every table callback maps a
 * section and row to a row kind through it. Taps store the chosen section, row and day index in
 * fields that handleMenuAction and onActivityResult read later, so a selection must be recorded
 * before a menu or the activity picker opens. Edits to days or weeks save the plan, then reload
 * the model before refreshing cells.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

public final class PlanActivity extends BaseChartScreen {
    /**
     * Request code for the activity picker; onActivityResult acts only on a RESULT_OK reply that
     * carries this code.
     */
    static private final int GET_ACTIVITY = 0;
    /**
     * Row kinds stored as values in listModel and returned by indexOfPair: 0 is the name row, 1
     * the enabled switch, 2 the run-history count, 3 a plan day and 4 a week's options row.
     */
    static private final int kCalId = 0;
    static private final int kCalOptions = 1;
    static private final int kCalEmpty = 2;
    static private final int kCalBlank = 3;
    static private final int kCalAddWeek = 4;
    /**
     * Menu item ids passed to handleMenuAction. They share numbers with the row kinds above but
     * are only compared with menu choices. Each menu's Cancel entry uses 0, which matches no case
     * there, so picking it changes nothing.
     */
    static private final int kEditSettings = 1;
    static private final int kEditCopy = 2;
    static private final int kEditPaste = 3;
    static private final int kEditClear = 4;
    static private final int kMoveUp = 5;
    static private final int kMoveDown = 6;
    static private final int kCalAdd = 7;
    static private final int kCalDuplicate = 8;
    static private final int kCalDeleteWeek = 9;

    /**
     * The activity list holds one slot per day, with null for an empty day. Every path here keeps
     * its length a multiple of 7 with at least one week.
     */
    private TrainingPlans plan;
    
    // state
    private MarkerTable listModel;
    /**
     * Id of the last copied activity, set to 0 when the screen is created. Paste is offered only
     * while UserActivity.getById returns an activity for this id.
     */
    private int clipboardActivityId;
    /**
     * Set on every tap. handleMenuAction uses these two to refresh cells and, for a week options
     * row, to read that row's week index.
     */
    private int selectedSection;
    private int selectedRow;
    /**
     * Absolute index into the plan's activity list of the last tapped or long-pressed day; the
     * slot that picker results, paste, clear and moves act on.
     */
    private int selectedIndex;
    /**
     * The activity in that slot at tap time, or null for an empty day; Copy and Clear read it.
     */
    private UserActivity selectedActivity;

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        // An intent without a plan id yields 0, which is then tested by isSavedId.
        PlanActivity.PlanIntent args = new PlanActivity.PlanIntent(getIntent());
        final int planId = args.getPlanId();
        boolean dirty = false;

        String title;
        // An id that isn't saved creates a fresh plan with a localized default name; dirty is set
        // so the new plan is saved below.
        if (TrainingPlans.isSavedId(planId)) {
            title = AppUtils.localize("Plan");
            plan = TrainingPlans.getPlanById(planId);
        } else {
            title = AppUtils.localize("PlanAddPlan");
            plan = new TrainingPlans();
            plan.getName().setString(AppUtils.localize("PlanNameNewPlan"));
            dirty = true;
        }

        clipboardActivityId = 0;
    
        // maintain min 1 week, multiple of 7
        if (plan != null) {
            if (plan.getActivities().isEmpty()) {
                addWeek(0);
            }
            // Pads with empty days up to the next whole week, e.g. 10 slots gain four nulls to
            // reach 14, and marks the plan dirty so the padding is saved.
            while (plan.getActivities().size() % 7 != 0) {
                plan.addActivity(null);
                dirty = true;
            }
            // A loaded plan that needed no padding is not rewritten here.
            if (dirty) {
                plan.save();
            }
        }

        setTitle(title);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == GET_ACTIVITY) {
            // assign an activity to the calendar cell
            ActivitiesActivity.AssignActivityIntent args = new ActivitiesActivity.AssignActivityIntent(data);
            final int activityId = args.getAssignActivityID();
            // The slot receives a new UserActivity built from the picked one rather than the
            // picked instance. After the plan is saved, the new activity gets a calendar event.
            UserActivity srcActivity = UserActivity.getById(activityId);
            UserActivity reference = new UserActivity(srcActivity);
            plan.setActivityAt(selectedIndex, reference);
            reference.saveToDatabase();
            reference.finishCopy();
            plan.save();
            plan.setCalendarEventForActivity(reference, false, true);
            // Reload before rebuilding so the filled day's name and summary appear.
            reloadModel();
            TableView.rebuildIfPresent(getGridView());
        }
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Each launch-state update rebuilds the model and table from the plan as it is now,
        // including the current feature tier.
        reloadModel();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    int getRowCount() {
        // Returns 4, matching the four values getCellKind can return.
        return 4;
    }

    @Override
    int getRowHeight(int column) {
        // Rows in a section equal the values added after its marker: 3 for the first section, 7
        // for a week, 8 when the week options row is shown.
        return listModel.countMatching(column);
    }

    @Override
    int getColumnCount() {
        // Number of sections: one plus the number of weeks shown.
        return listModel.size();
    }

    @Override
    int getCellKind(final int section, final int row) {
        int cellKind = 0;
        // Row kinds 0 to 3 map to the same cell kind; any other kind, including the week options
        // row, falls through to 0.
        switch (listModel.indexOfPair(section, row)) {
            case PlanActivity.kCalId:
                cellKind = 0;
                break;
            case PlanActivity.kCalOptions:
                cellKind = 1;
                break;
            case PlanActivity.kCalEmpty:
                cellKind = 2;
                break;
            case PlanActivity.kCalBlank:
                cellKind = 3;
                break;
            default:
                break;
        }
        return cellKind;
    }

    @Override
    String getSubtitle(final int section) {
        // Only week sections, whose markers were added with order 1, have a subtitle. The stored
        // week index is zero-based, so week 0 is shown as 1.
        if (listModel.markerOrder(section) == 1) {
            Integer weekNum = (Integer) listModel.getMarkerValue(section);
            if (weekNum != null)
                return AppUtils.format(AppUtils.localize("PlanWeekFmt"), weekNum+1);
        }
        return null;
    }
    
    @Override
    TableViewCell getCell(final int section, final int row, TableViewCell reusableCell) {
        TableViewCell cell;
        TableViewCell.CellStyle style = TableViewCell.CellStyle.Value1;
        switch (listModel.indexOfPair(section, row)) {
            case PlanActivity.kCalOptions:
            case PlanActivity.kCalEmpty:
                style = TableViewCell.CellStyle.Default;
                break;
            case PlanActivity.kCalBlank:
                style = TableViewCell.CellStyle.Subtitle;
                break;
        }
        // The run-history row must be a TotalCountCell because configureCell casts it. A reused
        // cell is taken as is and fully reconfigured.
        if (reusableCell == null) {
            switch (listModel.indexOfPair(section, row)) {
                case PlanActivity.kCalEmpty:
                    cell = new TotalCountCell(getThisContext());
                    break;
                case PlanActivity.kCalBlank:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Subtitle);
                    break;
                default:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(style);
                    break;
            }
        } else {
            cell = reusableCell;
        }
        configureCell(cell, section, row);
        return cell;
    }

    /**
     * Inserts seven null days starting at weekOffset*7 and shifts later days by one week. For
     * example, offset 2 fills slots 14–20 and the old slot 14 moves to 21. The caller saves the
     * plan.
     */
    private void addWeek(int weekOffset) {
        // add 7 new cells (empty days)
        for (int i=0;i<7;++i) {
            UserActivity reference = null;
            plan.addActivityAt(reference, weekOffset*7+i);
        }
    }

    /**
     * Inserts a copy of each day exactly seven slots later. The inserts land after the source
     * week, so the source indices stay valid while looping: offset 1 reads 7–13 and inserts at
     * 14–20. Empty days stay empty. Filled days get a saved copy with its own calendar event. The
     * caller saves the plan.
     */
    private void duplicateWeek(int weekOffset) {
        for (int i=0;i<7;++i) {
            UserActivity src = plan.getActivities().get(weekOffset*7+i);
            UserActivity reference = null;
            if (src == null) {
                plan.addActivityAt(reference, weekOffset*7+i + 7);
            } else {
                reference = new UserActivity(src);
                reference.saveToDatabase();
                reference.finishCopy();
                plan.addActivityAt(reference, weekOffset*7+i + 7);
                plan.setCalendarEventForActivity(reference, false, true);
            }
        }
    }

    /**
     * Removes the slot at weekOffset*7 seven times, because each removal shifts the next day into
     * that index; offset 1 removes the old slots 7–13. If a removed activity had the default id,
     * whatever findActivityAt returns for that index afterwards becomes the default. The caller
     * saves the plan.
     */
    private void deleteWeek(int weekOffset) {
        final int defaultId = UserActivity.getDefaultId();
        boolean hasDefault = false;
        for (int i=0;i<7;++i) {
            ArrayList<UserActivity> list = plan.getActivities();
            UserActivity reference = list.get(weekOffset*7);
            if (reference != null) {
                if (reference.getId() == defaultId) {
                    hasDefault = true;
                }
                reference.deleteIfUnused();
            }
            plan.removeActivityAt(weekOffset*7);
        }
        if (hasDefault) {
            UserActivity reference = plan.findActivityAt(weekOffset*7);
            if (reference != null) {
                reference.makeDefault();
            }
        }
    }

    /**
     * Removes the source slot and then inserts it at the target, so for adjacent indices the two
     * days swap. For example, moving 3 to 4 removes slot 3, shifts old 4 down to 3, then inserts
     * at 4.
     */
    private void moveActivity(int srcIndex, int dstIndex) {
        UserActivity src = plan.getActivities().get(srcIndex);

        plan.removeActivityAt(srcIndex);
        plan.addActivityAt(src, dstIndex);
        plan.save();

        // update calendar events
        int a = Math.min(srcIndex, dstIndex);
        int b = Math.max(srcIndex, dstIndex);
        for (int i=a; i<=b; ++i) {
            UserActivity src1 = plan.getActivities().get(i);
            if (src1 != null) {
                plan.setCalendarEventForActivity(src1, false, true);
            }
        }
    }
    
    /**
     * The first section gets kinds 0–2. Each week gets a marker holding its zero-based index,
     * seven day rows whose values are absolute slot indices, and, with the Plans tier, an options
     * row valued with the week index. For example, 21 slots give 3 weeks. Without the tier only
     * week 0 shows and it has no options row, so week add, duplicate and delete can't be reached.
     */
    private void reloadModel() {
        listModel = MarkerTable.create();

        listModel.addMarkerAt(0);
        listModel.addValue(0, AppUtils.localize("Settings"));
        listModel.addValue(1, AppUtils.localize("Plan"));
        listModel.addValue(2, AppUtils.localize("History"));

        // Integer division; the padding in onBeforeCreate keeps the size a multiple of 7.
        final int plannedWeeks = plan.getActivities().size() / 7;
        final boolean proTier = FeatureGate.checkTier(Feature.Plans);
        int numWeeks;
        if (proTier) {
            numWeeks = plannedWeeks;
        } else {
            numWeeks = Math.min(plannedWeeks, 1); // without the Plans feature only the first week is shown
        }
        for (int weekIndex = 0; weekIndex < numWeeks; ++weekIndex) {
            listModel.addMarkerFor(1, weekIndex);
            for (int i = 0; i < 7; ++i) {
                listModel.addValue(3, weekIndex * 7 + i);
            }
            if (proTier) {
                listModel.addValue(4, weekIndex);
            }
        }
    }
    
    private void configureCell(TableViewCell cell, int section, int row) {
        final int index = listModel.indexOfPair(section, row);

        // Cells are reused across rows, so text, detail, accessory and selection are reset before
        // each kind sets its own.
        cell.setText("");
        cell.setDetailText("");
        cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
        switch (index) {
            case PlanActivity.kCalId:
                cell.setText(listModel.findText(section, row));
                cell.setDetailText(plan.getName().getString());
                break;
            case PlanActivity.kCalOptions:
                cell.setText(listModel.findText(section, row));
                cell.setAccessoryType(TableViewCell.AccessoryType.None);
                cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                // The switch shows the plan's enabled flag and saves each change at once.
                cell.createAccessoryControl(plan.isPlanEnabled(), new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch sender, boolean on) {
                        plan.setPlanEnabled(on);
                        plan.save();
                        return true;
                    }
                });
                break;
            case PlanActivity.kCalEmpty:
                {
                    cell.setText(listModel.findText(section, row));
                    int count;

                    // Counts runs whose activity is linked to this plan with competitorID 0.
                    // Values bind in placeholder order, plan id then 0, and the statement is
                    // deactivated after the single row is read.
                    SQLStatement stmt = SQLStatement.getCachedStatement("SELECT count(runID) FROM run LEFT JOIN planActivity ON run.activityID=planActivity.activityID WHERE planActivity.planID=? AND competitorID=?");
                    stmt.bindInt(plan.getPlanId());
                    stmt.bindInt(0);
                    stmt.step();
                    count = stmt.columnInt();
                    stmt.deactivate();

                    ((TotalCountCell) cell).setTotalCellCount(count);
                    break;
                }
            case PlanActivity.kCalBlank:
                {
                    // The value is the day's absolute slot in the plan, not its row in the week.
                    Integer dayIndex = (Integer) listModel.getValueByPair(section, row);
                    if (dayIndex != null) {
                        UserActivity entry = plan.getActivities().get(dayIndex);
                        String label;
                        // day label
                        if (plan.getScheduleMode() == CalendarStart.StartDate) {
                            label = plan.formatDate(dayIndex);
                        } else if (plan.getScheduleMode() == CalendarStart.StartWeekday) {
                            int startWD = plan.getWeekStart();
                            int wd = (((startWD - 1)+(row)) % 7)+1;
                            label = AppUtils.weekdayName(wd);
                        } else {
                            int wd = (((row + 1)) % 7)+1;
                            label = AppUtils.weekdayName(wd);
                        }

                        // Debug builds append the slot index and the activity id to filled days.
                        if (AppUtils.debugEnabled) {
                            if (entry != null) {
                                label = label.concat(AppUtils.format(" (%d,%d)", dayIndex, entry.getId()));
                            }
                        }
                        
                        cell.setText(label);
                        
                        // Filled days show name and summary on two lines with a detail button;
                        // empty days keep only the label.
                        if (entry != null) {
                            cell.setDetailText(AppUtils.join(entry.getName(), "\n", entry.getSummary()));
                            cell.setAccessoryType(TableViewCell.AccessoryType.DetailDisclosureButton);
                        }
                    }
                    break;
                }
            case PlanActivity.kCalAddWeek:
                {
                    cell.setText(AppUtils.localize("CalendarWeek"));
                    break;
                }
        }
    }
    
    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        final int index = listModel.indexOfPair(section, row);

        // Recorded first so handleMenuAction can find the tapped row whichever branch runs.
        selectedSection = section;
        selectedRow = row;

        switch (index) {
            case PlanActivity.kCalId:
                {
                    // open the plan settings
                    PlanSettingsActivity.PlanSettingsIntent args = new PlanSettingsActivity.PlanSettingsIntent();
                    args.setPlanId(plan.getPlanId());
                    args.setModal(true);
                    args.start(getThisContext());
                    break;
                }
            case PlanActivity.kCalEmpty:
                // push activity view to see all runs in the plan
                {
                    RunHistoryPlanActivity.PlanIntentArgs args = new RunHistoryPlanActivity.PlanIntentArgs();
                    args.setPlanId(plan.getPlanId());
                    args.start(getThisContext());
                    break;
                }
            case PlanActivity.kCalBlank:
                // select a workout, or clear if one assigned
                {
                    Integer dayIndex = (Integer) listModel.getValueByPair(section, row);
                    if (dayIndex != null) {
                        selectedIndex = dayIndex;
                        selectedActivity = plan.getActivities().get(selectedIndex);
                        // An empty day offers Add and Paste when the clipboard activity still
                        // exists; otherwise it opens the picker directly.
                        if (selectedActivity == null) {
                            if (UserActivity.getById(clipboardActivityId) != null) {
                                final PopupMenuWrapper actionSheet = new PopupMenuWrapper(getThisContext(), cell);
                                actionSheet.addItem(kEditSettings, AppUtils.localize("PlanActivityAdd"));
                                actionSheet.addItem(kEditPaste, AppUtils.localize("PlanActivityPaste"));
                                actionSheet.addEntry(0, AppUtils.localize("Cancel"));
                                actionSheet.setListener(new PopupMenuWrapper.ItemClickListener() {
                                    @Override
                                    void onItemSelected(PopupMenuWrapper sheet, int index) {
                                        handleMenuAction(index);
                                    }
                                });
                                actionSheet.show();
                            } else {
                                ActivitiesActivity.ActivitiesIntent args = new ActivitiesActivity.ActivitiesIntent();
                                args.setDelegate(true);
                                args.setModal(true);
                                args.startForResult(this, GET_ACTIVITY);
                            }
                        } else {
                            if (UserActivity.getById(clipboardActivityId) != null) {
                                final PopupMenuWrapper actionSheet = new PopupMenuWrapper(getThisContext(), cell);
                                actionSheet.addItem(kEditCopy, AppUtils.localize("PlanActivityCopy"));
                                actionSheet.addItem(kEditPaste, AppUtils.localize("PlanActivityPaste"));
                                actionSheet.addItem(kEditClear, AppUtils.localize("PlanActivityClear"));
                                // Move Up and Move Down are offered only when the target day is in
                                // the same week: up from rows 1–6, down from rows 0–5.
                                if (row > 0) {
                                    actionSheet.addItem(kMoveUp, AppUtils.localize("MoveUp"));
                                }
                                if (row < 6) {
                                    actionSheet.addItem(kMoveDown, AppUtils.localize("MoveDown"));
                                }
                                actionSheet.addEntry(0, AppUtils.localize("Cancel"));
                                actionSheet.setListener(new PopupMenuWrapper.ItemClickListener() {
                                    @Override
                                    void onItemSelected(PopupMenuWrapper sheet, int index) {
                                        handleMenuAction(index);
                                    }
                                });
                                actionSheet.show();
                            } else {
                                final PopupMenuWrapper actionSheet = new PopupMenuWrapper(getThisContext(), cell);
                                actionSheet.addItem(kEditCopy, AppUtils.localize("PlanActivityCopy"));
                                actionSheet.addItem(kEditClear, AppUtils.localize("PlanActivityClear"));
                                if (row > 0) {
                                    actionSheet.addItem(kMoveUp, AppUtils.localize("MoveUp"));
                                }
                                if (row < 6) {
                                    actionSheet.addItem(kMoveDown, AppUtils.localize("MoveDown"));
                                }
                                actionSheet.addEntry(0, AppUtils.localize("Cancel"));
                                actionSheet.setListener(new PopupMenuWrapper.ItemClickListener() {
                                    @Override
                                    void onItemSelected(PopupMenuWrapper sheet, int index) {
                                        handleMenuAction(index);
                                    }
                                });
                                actionSheet.show();
                            }
                        }
                    }
                    break;
                }
            case PlanActivity.kCalAddWeek:
                {
                    // week options: add, duplicate or delete
                    final PopupMenuWrapper actionSheet = new PopupMenuWrapper(getThisContext(), cell);
                    actionSheet.addItem(kCalAdd, AppUtils.localize("PlanWeekAdd"));
                    actionSheet.addItem(kCalDuplicate, AppUtils.localize("PlanWeekDuplicate"));
                    actionSheet.addItem(kCalDeleteWeek, AppUtils.localize("PlanWeekDelete"));
                    actionSheet.addEntry(0, AppUtils.localize("Cancel"));
                    actionSheet.setListener(new PopupMenuWrapper.ItemClickListener() {
                        @Override
                        void onItemSelected(PopupMenuWrapper sheet, int index) {
                            handleMenuAction(index);
                        }
                    });
                    actionSheet.show();
                    break;
                }
        }
    }
    
    @Override
    boolean onCellLongClicked(final int section, final int row, TableViewCell cell) {
        boolean handled = false;
        final int index = listModel.indexOfPair(section, row);
        // A long press on a filled day opens the activity editor for that plan slot and reports
        // handled. It updates selectedIndex but not the stored section and row. Every other long
        // press returns false.
        switch (index) {
            case PlanActivity.kCalEmpty:
                handled = false;
                break;
            case PlanActivity.kCalBlank:
                {
                    Integer dayIndex = (Integer) listModel.getValueByPair(section, row);
                    if (dayIndex != null) {
                        selectedIndex = dayIndex;
                        selectedActivity = plan.getActivities().get(selectedIndex);
                        if (selectedActivity != null) {
                            ActivityActivity.ActivityExtras args = new ActivityActivity.ActivityExtras();
                            args.setPlanId(plan.getPlanId());
                            args.setPlanActivityIndex(selectedIndex);
                            args.setModal(true);
                            args.start(getThisContext());
                            handled = true;
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                    break;
                }
            case PlanActivity.kCalAddWeek:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
    }

    /**
     * Every case uses the selection fields from the latest tap. Where a case calls reloadModel, it
     * does so before refreshing, because the refresh reads the new listModel.
     */
    private void handleMenuAction(int action) {
        switch (action) {
            case kEditSettings:
                {
                    final ActivitiesActivity.ActivitiesIntent args3 = new ActivitiesActivity.ActivitiesIntent();
                    args3.setDelegate(true);
                    args3.setModal(true);
                    args3.startForResult(this, GET_ACTIVITY);
                    break;
                }
            case kEditCopy:
                // just track the activity id in the clipboard
                clipboardActivityId = selectedActivity.getId();
                break;
            case kEditPaste:
                {
                    // Looked up again in case the copied activity no longer exists; Paste then
                    // does nothing.
                    final UserActivity srcActivity2 = UserActivity.getById(clipboardActivityId);
                    if (srcActivity2 != null) {
                        // replace existing calendar item with a copy of clipboard activity
                        final UserActivity copy = new UserActivity(srcActivity2);
                        plan.setActivityAt(selectedIndex, copy);
                        copy.saveToDatabase();
                        copy.finishCopy();
                        plan.save();
                        plan.setCalendarEventForActivity(copy, false, true);
                        reloadModel();
                        TableView.refreshCellIn(getGridView(), selectedSection, selectedRow);
                    }
                    break;
                }
            case kEditClear:
                {
                    // if the cleared activity was the default, pass the default on to another plan activity
                    boolean resetDefaultActivity = false;
                    if (selectedActivity != null) {
                        if (selectedActivity.getId() == UserActivity.getDefaultId()) {
                            resetDefaultActivity = true;
                        }
                        selectedActivity.deleteIfUnused();
                    }
                    // The slot is emptied even when it held no activity. The default, if cleared,
                    // is handed to whatever findActivityAt returns for this index after the save.
                    plan.setActivityAt(selectedIndex, null);
                    plan.save();
                    reloadModel();
                    TableView.refreshCellIn(getGridView(), selectedSection, selectedRow);
                    if (resetDefaultActivity) {
                        UserActivity reference = plan.findActivityAt(selectedIndex);
                        if (reference != null) {
                            reference.makeDefault();
                        }
                    }
                    break;
                }
            case kMoveUp:
                {
                    // The menu offered Move Up only from row 1 or later, so index - 1 is the
                    // previous day of the same week.
                    moveActivity(selectedIndex, selectedIndex - 1);
                    reloadModel();
                    TableView.refreshCellIn(getGridView(), selectedSection, selectedRow);
                    TableView.refreshCellIn(getGridView(), selectedSection, selectedRow-1);
                    break;
                }
                
            case kMoveDown:
                {
                    // Move Down was offered only up to row 5, so index + 1 stays in the same week.
                    moveActivity(selectedIndex, selectedIndex + 1);
                    reloadModel();
                    TableView.refreshCellIn(getGridView(), selectedSection, selectedRow);
                    TableView.refreshCellIn(getGridView(), selectedSection, selectedRow+1);
                    break;
                }
                
            case kCalAdd:
                {
                    // insert new week after the selected week
                    Integer weekIndex = (Integer) listModel.getValueByPair(selectedSection, selectedRow);
                    if (weekIndex != null) {
                        addWeek(weekIndex + 1);
                        plan.save();
                        reloadModel();
                        TableView.rebuildIfPresent(getGridView());
                        // weekIndex + 2 is the section of the inserted week, because section 0 holds
                        // settings and week w sits in section w + 1.
                        getGridView().scrollToRow(weekIndex + 2, 0, true);
                    }
                    break;
                }
            case kCalDuplicate:
                {
                    // insert a copy of the selected week after it
                    final Integer weekIndex = (Integer) listModel.getValueByPair(selectedSection, selectedRow);
                    if (weekIndex != null) {
                        duplicateWeek(weekIndex);
                        plan.save();
                        reloadModel();
                        TableView.rebuildIfPresent(getGridView());
                        // The copy sits right after the source week, in section weekIndex + 2.
                        getGridView().scrollToRow(weekIndex + 2, 0, true);
                    }
                    break;
                }
            case kCalDeleteWeek:
                {
                    // delete the selected week
                    final Integer weekIndex = (Integer) listModel.getValueByPair(selectedSection, selectedRow);
                    if (weekIndex != null) {
                        deleteWeek(weekIndex);
                        // Deleting the only week leaves no days, so one empty week is added back
                        // to keep at least one.
                        if (plan.getActivities().isEmpty()) {
                            addWeek(0);
                        }
                        plan.save();
                        reloadModel();
                        TableView.rebuildIfPresent(getGridView());
                    }
                    break;
                }
        }
    }


    /**
     * Carries the plan id as an int extra under a prefixed key; getPlanId returns 0 when the extra
     * is missing.
     */
    static final class PlanIntent extends MeterActivity.ActivityIntent {
        PlanIntent() {
            super(PlanActivity.class);
        }
        
        PlanIntent(Intent intent) {
            super(intent);
        }
        
        int getPlanId() {
            return getIntent().getIntExtra(prefixKey("planID"), 0);
        }
        
        void setPlanId(final int planId) {
            getIntent().putExtra(prefixKey("planID"), planId);
        }
    }
}
