/*
 * Edits one plan's name, description, start settings and calendar sync in a single grouped
 * section. loadRows builds a MarkerTable whose row values are kinds: 0 name, 1 start, 2
 * description and 3 calendar sync, the last only when that feature is visible. Every table
 * callback maps section and row to a kind through it. onBeforeCreate loads the plan, and
 * updateLaunchState then clears calendar sync for plans scheduled neither by start nor end date
 * before reloading the rows. Name, description and sync edits save the plan at once and refresh
 * only the edited cell.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.text.DateFormat;

public final class PlanSettingsActivity extends BaseChartScreen {
    private TrainingPlans plan;
        
    // state
    private MarkerTable model;

    /**
     * Medium-length date format for the default locale, used for the plan's start date.
     */
    private DateFormat dateFormat;
    
    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        PlanSettingsActivity.PlanSettingsIntent args = new PlanSettingsActivity.PlanSettingsIntent(getIntent());
        // An intent without a plan id yields 0, which is passed straight to getPlanById.
        plan = TrainingPlans.getPlanById(args.getPlanId());
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    }
    
    @Override
    void updateLaunchState() {
        super.updateLaunchState();

        // reset calendar sync if start/end date is disabled
        if ((plan.getScheduleMode() != CalendarStart.StartDate) && (plan.getScheduleMode() != CalendarStart.EndDate)) {
            // Saves only when the flag actually changes.
            if (plan.isCalendarSync()) {
                plan.setCalendarSync(false);
                plan.save();
            }
        }
        loadRows();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    int getRowCount() {
        // Returns 3, matching the three values getCellKind can return.
        return 3;
    }

    @Override
    int getRowHeight(final int column) {
        // There is a single section, holding 3 rows, or 4 with calendar sync.
        return model.countMatching(column);
    }

    @Override
    int getColumnCount() {
        return model.size();
    }

    @Override
    int getCellKind(final int section, final int row) {
        // Name and start rows share kind 0; description is 1 and calendar sync is 2.
        final int index = model.indexOfPair(section, row);
        switch (index) {
            case 0:
            default:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
        }
    }

    @Override
    TableViewCell getCell(final int section, final int row, TableViewCell reusableCell) {
        TableViewCell cell;
        final int index = model.indexOfPair(section, row);
        TableViewCell.CellStyle style;
        TableViewCell.SelectionStyle selectionStyle;
        // The sync row isn't selectable because its switch handles input; the description row uses
        // the subtitle style.
        switch (index) {
            case 0:
            default:
                style = TableViewCell.CellStyle.Value1;
                selectionStyle = TableViewCell.SelectionStyle.Blue;
                break;
            case 3:
                style = TableViewCell.CellStyle.Default;
                selectionStyle = TableViewCell.SelectionStyle.None;
                break;
            case 2:
                style = TableViewCell.CellStyle.Subtitle;
                selectionStyle = TableViewCell.SelectionStyle.Blue;
                break;
        }
        if (reusableCell == null) {
            cell = new TableViewCell(getThisContext());
            cell.setStyle(style);
            cell.setSelectionStyle(selectionStyle);
        } else {
            cell = reusableCell;
        }
        configureCell(cell, section, row);
        return cell;
    }
        
    private void configureCell(TableViewCell cell, int section, int row) {
        final int index = model.indexOfPair(section, row);

        // Reused cells may carry another row's text, so all fields are reset first.
        cell.setText("");
        cell.setDetailText("");
        cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        switch (index) {
            case 0:
                cell.setText(model.findText(section, row));
                cell.setDetailText(plan.getName().getString());
                break;
            case 1:
                // plan start
                cell.setText(AppUtils.localize("PlanStart"));
                // Modes without a case here, such as EndDate, leave the detail empty from the
                // reset above.
                switch (plan.getScheduleMode()) {
                    case StartDate:
                        cell.setDetailText(dateFormat.format(plan.getStartDate()));
                        break;
                    case StartWeekday:
                        cell.setDetailText(AppUtils.weekdayName(plan.getWeekStart()));
                        break;
                    case None:
                        cell.setDetailText(AppUtils.localize("PlanStartNone"));
                        break;
                }
                break;
            case 2:
                // description
                cell.setText(model.findText(section, row));
                cell.setDetailText(plan.getDescription().getString());
                break;
            case 3:
                // sync settings
                cell.setText(model.findText(section, row));
                cell.createAccessoryControl(plan.isCalendarSync(), new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch sender, boolean on) {
                        // Sync can only be turned on for a start-date plan. Otherwise the switch
                        // is set back off, an alert explains why and nothing is saved. Turning it
                        // on starts a calendar sync and turning it off updates the existing one.
                        if (on && plan.getScheduleMode() != CalendarStart.StartDate) {
                            sender.setOn(false);
                            FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
                            alert.setTitle(AppUtils.localize("PlanDateCalendarSyncErrorTitle"));
                            alert.setMessage(AppUtils.localize("PlanDateCalendarSyncErrorMessage"));
                            alert.setPositiveButton(AppUtils.localize("OK"));
                            alert.show();
                        } else {
                            plan.setCalendarSync(on);
                            plan.save();
                            if (on) {
                                plan.syncStartCalendar();
                            } else {
                                plan.updateCalendarSync();
                            }
                        }
                        return true;
                    }
                });
                break;
        }
    }
        
    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        final int index = model.indexOfPair(section, row);
        switch (index) {

            case 0:
                    // edit plan name
                    {
                        TextInputDialog textInput = new TextInputDialog(getThisContext(), InputType.Title);
                        textInput.setTitle(model.findText(section, row));
                        textInput.setListener(new TextInputDialog.TextInputCallback() {
                            @Override
                            boolean isAcceptable(String text) {
                                if (index == 0) {
                                    // Rejects a name that exactly matches another plan's name,
                                    // comparing case-sensitively. The plan's own current name
                                    // passes because the ids match.
                                    for (TrainingPlans entry : TrainingPlans.getPlans()) {
                                        if (text.compareTo(entry.getName().getString()) == 0) {
                                            if (entry.getPlanId() != plan.getPlanId()) {
                                                FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
                                                alert.setTitle(AppUtils.localize("PlanNameExistsTitle"));
                                                alert.setMessage(AppUtils.localize("PlanNameExistsMessage"));
                                                alert.setPositiveButton(AppUtils.localize("OK"));
                                                alert.show();
                                                return false;
                                            }
                                        }
                                    }
                                }
                                return true;
                            }

                            @Override
                            boolean isValid(String text) {
                                if (index == 0) {
                                    // An empty name can't be submitted.
                                    return !text.isEmpty();
                                }
                                return true;
                            }

                            @Override
                            String getInitialText() {
                                switch (index) {
                                    case 0:
                                        return plan.getName().getString();
                                    default:
                                        return null;
                                }
                            }

                            @Override
                            void onResult(String text, boolean accept) {
                                // Cancelled input leaves the plan untouched. Accepted text is
                                // saved, then calendar dates are re-synced and only this cell
                                // refreshes.
                                if (!accept) {
                                    return;
                                }

                                switch (index) {
                                    case 0:
                                        plan.getName().setString(text);
                                        break;
                                }
                                plan.save();
                                plan.syncCalendarDates();

                                TableView.refreshCellIn(getGridView(), section, row);
                            }
                        });

                        textInput.show();
                    }
                    break;
            case 1:
                {
                    // edit plan start settings
                    PlanDialog planDialog = new PlanDialog(getThisContext());
                    planDialog.setPlan(plan);
                    planDialog.setDoneCallback(new PlanDialog.DoneCallback() {
                        @Override
                        void onDone() {
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    });
                    planDialog.show();
                    break;
                }
            case 2:
                // edit description
                {
                    // Any text, including empty, is accepted as a description and saved with a
                    // calendar-date re-sync.
                    InputDialog dialog = new InputDialog(getThisContext(), InputType.LongMessage);
                    dialog.setTitle(model.findText(section, row));

                    dialog.setCallback(new InputDialog.InputCallback() {
                        @Override
                        boolean isAcceptable(String t) {
                            return true;
                        }

                        @Override
                        String getInitialText() {
                            switch (index) {
                                case 2:
                                    return plan.getDescription().getString();
                                default:
                                    return null;
                            }
                        }

                        @Override
                        void onSave(String text, boolean ok) {
                            if (!ok) {
                                return;
                            }

                            switch (index) {
                                case 2:
                                    plan.getDescription().setString(text);
                                    break;
                            }
                            plan.save();
                            plan.syncCalendarDates();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    });

                    dialog.show();
                }
                break;
        }
    }
        
    private void loadRows() {
        model = MarkerTable.create();
            
        // The three fixed rows are added in the order name, description, start; a row's kind is
        // its stored value, not its position.
        model.addMarker();

        model.addValue(0, AppUtils.localize("PlanName"));
        model.addValue(2, AppUtils.localize("PlanDescription"));
        model.addValue(1, AppUtils.localize("PlanStart"));
            
        if (FeatureGate.isVisible(Feature.CalendarSync)) {
            model.addValue(3, AppUtils.localize("SyncWithCalendar"));
        }
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("Settings"));
    }

    /**
     * Same prefixed plan id extra as PlanActivity's intent; PlanActivity opens this screen modally
     * with the current plan's id.
     */
    static final class PlanSettingsIntent extends MeterActivity.ActivityIntent {
        PlanSettingsIntent() {
            super(PlanSettingsActivity.class);
        }
        
        PlanSettingsIntent(Intent intent) {
            super(intent);
        }
        
        int getPlanId() {
            return getIntent().getIntExtra(this.prefixKey("planID"), 0);
        }
        
        void setPlanId(int planId) {
            getIntent().putExtra(prefixKey("planID"), planId);
        }
    }
}
