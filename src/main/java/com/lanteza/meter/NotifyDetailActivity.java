/*
 * Shows and edits one automatic notification message type as a grouped table with three kinds of
 * row: a settings row for that type, a sample-text row, and one row per chosen metric field.
 * onContentReady reads the type and title from the launching intent, loads the stored field list
 * for that type and builds the option lists the pickers use. refreshAdapter then lays out the
 * rows, and every table callback looks each row up by its kind 0, 1 or 2. Adding a field through
 * the menu, or moving or deleting one through a long press, changes items, writes it back with
 * saveItems, and rebuilds the layout and then the table, in that order. Interval and switch
 * choices are read from and written straight to NotificationSettings.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

public final class NotifyDetailActivity extends BaseChartScreen
{
    /**
     * Screen title taken from the intent; it is also reused as the title of the EndInterval
     * picker.
     */
    private String title;
    /**
     * Message type read from the intent; every switch in this class branches on it, and any type
     * other than the four handled ones falls to the default branches.
     */
    private ActivityContext autoMessageType;
    /**
     * Built for the Notify channel and the current type; it supplies the sample text, the item
     * limit and the message length shown in the footer.
     */
    private EmailJobBuilder notifyData;
    /**
     * MetricField values in display order; item rows index into it by row, and every change to it
     * is followed by saveItems. It stays null for an unhandled message type.
     */
    private ArrayList items;
    private OptionList timeIntervalOptions;
    private OptionList distanceIntervalOptions;
    private OptionList endIntervalOptions;
    /**
     * Candidate fields offered by the Add dialog, built once in onContentReady.
     */
    private ArrayList selectedMetrics;
    /**
     * Row layout for the table, assigned only in refreshAdapter; it is what getCell,
     * onCellSelected and onCellLongClicked read to learn each row's kind.
     */
    private MarkerTable listAdapter;

    @Override
    int getCellKind(int table, int row)
    {
        // getCell treats the same result as 0, 1 or 2, the values refreshAdapter adds for the
        // settings row, the sample row and the item rows.
        return listAdapter.indexOfPair(table, row);
    }

    @Override
    String getSubtitle(int kind)
    {
        // Header text comes from the marker; the label passed to addMarkerWith in refreshAdapter
        // is one such value.
        return (String) listAdapter.getMarkerValue(kind);
    }

    @Override
    View getFooterView(int kind)
    {
        // A footer is built only when markerOrder returns 0; any other result, or a null badge
        // view, gives no footer.
        switch (listAdapter.markerOrder(kind)) {
            case 0:
                TableView.BadgeView badgeView = getGridView().createBadgeView();
                if (badgeView != null) {
                    badgeView.setTitle(AppUtils.localize("NotificationsSample"));
                    // Counts down from 255 by the current message length; for example, a message
                    // length of 40 shows 215, and lengths above 255 give a negative count.
                    badgeView.setCount(255 - notifyData.getMessageLength());
                    return badgeView;
                }
                break;
            default:
                // do nothing
                break;
        }
        return null;
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();

        getGridView().setStyle(TableView.TableStyle.Grouped);
        // The intent is wrapped once and read through AutoMessageExtras. The type must be set
        // before EmailJobBuilder.create and loadItems run, because both depend on it.
        MeterActivity.ActivityIntent activityIntent = new AutoMessageExtras(getIntent());
        autoMessageType = ((AutoMessageExtras) activityIntent).getAutoMessageType();
        notifyData = EmailJobBuilder.create(MessageChannel.Notify, autoMessageType);
        title = ((AutoMessageExtras) activityIntent).getTitle();
        setTitle(title);

        // Runs after autoMessageType is set, because loadItems chooses the stored list by that
        // type.
        loadItems();

        // The candidate fields are passed through MetricField.validOf and the result is copied
        // into an ArrayList; this list is what the Add dialog shows.
        selectedMetrics = AppUtils.toArrayList(MetricField.validOf(
                MetricField.Route,
                MetricField.RunTime,
                MetricField.Distance,
                MetricField.RemainingDistance,
                MetricField.SpeedPace,
                MetricField.AverageSpeedPace,
                MetricField.FromAnyBMWTime,
                MetricField.FromAnyBMWDistance,
                MetricField.FromCompetitorsTime,
                MetricField.FromCompetitorsDistance,
                MetricField.Calories,
                MetricField.Elevation,
                MetricField.StoppedTime,
                MetricField.Ascent,
                MetricField.Descent,
                MetricField.WillSpeakToMe,
                MetricField.RemainingTime,
                MetricField.FastestSpeedPace,
                MetricField.TrailingSplitAverageSpeedPace,
                MetricField.Notes,
                MetricField.Grade,
                MetricField.Speed,
                MetricField.Pace,
                MetricField.AverageSpeed,
                MetricField.AveragePace,
                MetricField.FastestSpeed,
                MetricField.FastestPace,
                MetricField.TrailingSplitAverageSpeed,
                MetricField.TrailingSplitAveragePace,
                MetricField.Direction,
                MetricField.TotalTime,
                MetricField.ArrivalTime,
                MetricField.HeartRate,
                MetricField.AverageHeartRate,
                MetricField.MaximumHeartRate,
                MetricField.CycleCadence,
                MetricField.AverageCycleCadence,
                MetricField.MaximumCycleCadence,
                MetricField.CurrentSplitRunTime,
                MetricField.CurrentSplitStoppedTime,
                MetricField.CurrentSplitDistance,
                MetricField.CurrentSplitAverageSpeed,
                MetricField.CurrentSplitAveragePace,
                MetricField.CurrentSplitAverageSpeedPace,
                MetricField.CurrentSplitFastestSpeed,
                MetricField.CurrentSplitFastestPace,
                MetricField.CurrentSplitFastestSpeedPace,
                MetricField.CurrentSplitAscent,
                MetricField.CurrentSplitDescent,
                MetricField.CurrentSplitCalories,
                MetricField.CurrentSplitAverageHeartRate,
                MetricField.CurrentSplitMaximumHeartRate,
                MetricField.CurrentSplitAverageCycleCadence,
                MetricField.CurrentSplitMaximumCycleCadence,
                MetricField.CurrentIntervalRunTime,
                MetricField.CurrentIntervalStoppedTime,
                MetricField.CurrentIntervalDistance,
                MetricField.CurrentIntervalAverageSpeed,
                MetricField.CurrentIntervalAveragePace,
                MetricField.CurrentIntervalAverageSpeedPace,
                MetricField.CurrentIntervalFastestSpeed,
                MetricField.CurrentIntervalFastestPace,
                MetricField.CurrentIntervalFastestSpeedPace,
                MetricField.CurrentIntervalAscent,
                MetricField.CurrentIntervalDescent,
                MetricField.CurrentIntervalCalories,
                MetricField.CurrentIntervalAverageHeartRate,
                MetricField.CurrentIntervalMaximumHeartRate,
                MetricField.CurrentIntervalAverageCycleCadence,
                MetricField.CurrentIntervalMaximumCycleCadence,
                MetricField.CurrentIntervalName,
                MetricField.CurrentIntervalNumber,
                MetricField.CurrentIntervalRepetition,
                MetricField.CurrentSplitRemainingDistance,
                MetricField.CurrentSplitRemainingTime,
                MetricField.CurrentIntervalRemainingDistance,
                MetricField.CurrentIntervalRemainingTime,
                MetricField.PreviousSplitRunTime,
                MetricField.PreviousSplitStoppedTime,
                MetricField.PreviousSplitDistance,
                MetricField.PreviousSplitAverageSpeed,
                MetricField.PreviousSplitAveragePace,
                MetricField.PreviousSplitAverageSpeedPace,
                MetricField.PreviousSplitFastestSpeed,
                MetricField.PreviousSplitFastestPace,
                MetricField.PreviousSplitFastestSpeedPace,
                MetricField.PreviousSplitAscent,
                MetricField.PreviousSplitDescent,
                MetricField.PreviousSplitCalories,
                MetricField.PreviousSplitAverageHeartRate,
                MetricField.PreviousSplitMaximumHeartRate,
                MetricField.PreviousSplitAverageCycleCadence,
                MetricField.PreviousSplitMaximumCycleCadence,
                MetricField.PreviousIntervalRunTime,
                MetricField.PreviousIntervalStoppedTime,
                MetricField.PreviousIntervalDistance,
                MetricField.PreviousIntervalAverageSpeed,
                MetricField.PreviousIntervalAveragePace,
                MetricField.PreviousIntervalAverageSpeedPace,
                MetricField.PreviousIntervalFastestSpeed,
                MetricField.PreviousIntervalFastestPace,
                MetricField.PreviousIntervalFastestSpeedPace,
                MetricField.PreviousIntervalAscent,
                MetricField.PreviousIntervalDescent,
                MetricField.PreviousIntervalCalories,
                MetricField.PreviousIntervalAverageHeartRate,
                MetricField.PreviousIntervalMaximumHeartRate,
                MetricField.PreviousIntervalAverageCycleCadence,
                MetricField.PreviousIntervalMaximumCycleCadence,
                MetricField.PreviousIntervalName,
                MetricField.PreviousIntervalNumber,
                MetricField.TrailingSplitRunTime,
                MetricField.TrailingSplitStoppedTime,
                MetricField.TrailingSplitDistance,
                MetricField.TrailingSplitFastestSpeed,
                MetricField.TrailingSplitFastestPace,
                MetricField.TrailingSplitFastestSpeedPace,
                MetricField.TrailingSplitAscent,
                MetricField.TrailingSplitDescent,
                MetricField.TrailingSplitCalories,
                MetricField.TrailingSplitAverageHeartRate,
                MetricField.TrailingSplitMaximumHeartRate,
                MetricField.TrailingSplitAverageCycleCadence,
                MetricField.TrailingSplitMaximumCycleCadence,
                MetricField.OdometerAll,
                MetricField.OdometerThisYear,
                MetricField.OdometerThisMonth,
                MetricField.OdometerThisWeek,
                MetricField.OdometerToday,
                MetricField.ActivityOdometerAll,
                MetricField.ActivityOdometerThisYear,
                MetricField.ActivityOdometerThisMonth,
                MetricField.ActivityOdometerThisWeek,
                MetricField.ActivityOdometerToday,
                MetricField.RouteOdometerAll,
                MetricField.RouteOdometerThisYear,
                MetricField.RouteOdometerThisMonth,
                MetricField.RouteOdometerThisWeek,
                MetricField.RouteOdometerToday,
                MetricField.OdometerLastYear,
                MetricField.OdometerLastMonth,
                MetricField.OdometerLastWeek,
                MetricField.OdometerYesterday,
                MetricField.ActivityOdometerLastYear,
                MetricField.ActivityOdometerLastMonth,
                MetricField.ActivityOdometerLastWeek,
                MetricField.ActivityOdometerYesterday,
                MetricField.RouteOdometerLastYear,
                MetricField.RouteOdometerLastMonth,
                MetricField.RouteOdometerLastWeek,
                MetricField.RouteOdometerYesterday,
                MetricField.Bike,
                MetricField.Shoes,
                MetricField.Power,
                MetricField.AveragePower, MetricField.MaximumPower,
                MetricField.CurrentSplitAveragePower, MetricField.CurrentSplitMaximumPower,
                MetricField.CurrentIntervalAveragePower, MetricField.CurrentIntervalMaximumPower,
                MetricField.PreviousSplitAveragePower, MetricField.PreviousSplitMaximumPower,
                MetricField.PreviousIntervalAveragePower, MetricField.PreviousIntervalMaximumPower,
                MetricField.TrailingSplitAveragePower, MetricField.TrailingSplitMaximumPower,
                MetricField.AdjustedPower,
                MetricField.PowerVariability,
                MetricField.PowerIntensity,
                MetricField.PowerScore,
                MetricField.PeakPower20Sec,
                MetricField.PeakPower1Min,
                MetricField.PeakPower5Min,
                MetricField.PeakPower10Min,
                MetricField.PeakPower20Min,
                MetricField.PeakPower1Hr,
                MetricField.AveragePower3Sec,
                MetricField.AveragePower20Sec,
                MetricField.AveragePower1Min,
                MetricField.AveragePower5Min,
                MetricField.AveragePower10Min,
                MetricField.AveragePower20Min,
                MetricField.AveragePower1Hr,
                MetricField.CurrentSplitAdjustedPower,
                MetricField.CurrentSplitPowerVariability,
                MetricField.CurrentSplitPowerIntensity,
                MetricField.CurrentSplitPowerScore,
                MetricField.PreviousSplitAdjustedPower,
                MetricField.PreviousSplitPowerVariability,
                MetricField.PreviousSplitPowerIntensity,
                MetricField.PreviousSplitPowerScore,
                MetricField.TrailingSplitAdjustedPower,
                MetricField.TrailingSplitPowerVariability,
                MetricField.TrailingSplitPowerIntensity,
                MetricField.TrailingSplitPowerScore,
                MetricField.CurrentIntervalAdjustedPower,
                MetricField.CurrentIntervalPowerVariability,
                MetricField.CurrentIntervalPowerIntensity,
                MetricField.CurrentIntervalPowerScore,
                MetricField.PreviousIntervalAdjustedPower,
                MetricField.PreviousIntervalPowerVariability,
                MetricField.PreviousIntervalPowerIntensity,
                MetricField.PreviousIntervalPowerScore,
                MetricField.Steps,
                MetricField.StepCadence,
                MetricField.AverageStepCadence,
                MetricField.MaximumStepCadence,
                MetricField.CurrentSplitSteps,
                MetricField.CurrentSplitAverageStepCadence,
                MetricField.CurrentSplitMaximumStepCadence,
                MetricField.PreviousSplitSteps,
                MetricField.PreviousSplitAverageStepCadence,
                MetricField.PreviousSplitMaximumStepCadence,
                MetricField.TrailingSplitSteps,
                MetricField.TrailingSplitAverageStepCadence,
                MetricField.TrailingSplitMaximumStepCadence,
                MetricField.CurrentIntervalSteps,
                MetricField.CurrentIntervalAverageStepCadence,
                MetricField.CurrentIntervalMaximumStepCadence,
                MetricField.PreviousIntervalSteps,
                MetricField.PreviousIntervalAverageStepCadence,
                MetricField.PreviousIntervalMaximumStepCadence,
                MetricField.PowerBalance,
                MetricField.AveragePowerBalance,
                MetricField.CurrentSplitAveragePowerBalance,
                MetricField.PreviousSplitAveragePowerBalance,
                MetricField.TrailingSplitAveragePowerBalance,

                MetricField.CurrentIntervalAveragePowerBalance,
                MetricField.PreviousIntervalAveragePowerBalance,
                MetricField.PowerOutput,
                MetricField.CurrentSplitPowerOutput,
                MetricField.PreviousSplitPowerOutput,
                MetricField.TrailingSplitPowerOutput,
                MetricField.CurrentIntervalPowerOutput,
                MetricField.PreviousIntervalPowerOutput
        ));
        // Option ids are minutes, the same numbers getCell looks up with getMinutes and the picker
        // turns back with ReminderInterval.fromMinutes.
        timeIntervalOptions = AppUtils.createTimeIntervalOptions(true);
        // Ids are DistanceInterval codes, read back with fromCode in the picker; the labels use
        // AppUtils.distanceUnit as it stands when the screen opens.
        distanceIntervalOptions = AppUtils.createDistanceIntervalOptions(true, AppUtils.distanceUnit);

        // The ids are EndIntervalKind codes, so getCode in getCell and fromCode in the picker
        // round-trip through the same values. Entries appear in the order Off, LapsOnly, Always.
        endIntervalOptions = OptionList.create();
        endIntervalOptions.addText(EndIntervalKind.Off.getCode(),
                NotificationSettings.kindLabel(EndIntervalKind.Off));
        endIntervalOptions.addText(EndIntervalKind.LapsOnly.getCode(),
                NotificationSettings.kindLabel(EndIntervalKind.LapsOnly));
        endIntervalOptions.addText(EndIntervalKind.Always.getCode(),
                NotificationSettings.kindLabel(EndIntervalKind.Always));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds a single Add action that opens a field picker; returning true lets Android show the
        // menu.
        MenuItem menuItem = menu.add(AppUtils.localize("Add"));
        menuItem.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.iconTint));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                CategoryPickerDialog dialog = new CategoryPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.localize("AutoMessageAddItem"));
                dialog.setItems(selectedMetrics);
                dialog.setSubtitle("NotifyDetailActivity");
                dialog.setSelectListener(new CategoryPickerDialog.SelectListener() {
                    @Override
                    void onSelected(MetricField kind)
                    {
                        // No duplicate check is made, so the same field can be added more than
                        // once, and each new field goes to the end of the list.
                        items.add(kind);
                        // The order is save, rebuild the layout, then redraw. Rebuilding the table
                        // before refreshAdapter would leave the new row out, because the table
                        // counts its rows from listAdapter.
                        saveItems();
                        refreshAdapter();
                        TableView.rebuildIfPresent(getGridView());
                    }
                });
                dialog.show();
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Clears the screen's references to its lists, options and layout before the base class
        // teardown runs.
        notifyData = null;
        items = null;
        timeIntervalOptions = null;
        distanceIntervalOptions = null;
        endIntervalOptions = null;
        selectedMetrics = null;
        listAdapter = null;
        super.onDestroy();
    }

    @Override
    void updateLaunchState()
    {
        super.updateLaunchState();
        // Rebuilds the layout from items and redraws the table each time the base class updates
        // its launch state; this is one of the three places listAdapter is assigned.
        refreshAdapter();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int table, int row, TableViewCell cell)
    {
        // The kind decides both the cell style on creation and what text and controls the cell
        // gets below.
        int order = listAdapter.indexOfPair(table, row);

        // Style is chosen only when a new cell is made. The Value1 style goes to the settings row
        // of the three types that set detail text; EndSplit, which uses a switch, and all other
        // rows get the default style.
        if (cell == null) {
            if (order != 0) {
                cell = new TableViewCell(getThisContext());
            } else {
                switch (autoMessageType) {
                    case AtTimeInterval:
                    case AtDistanceInterval:
                    case EndInterval:
                        cell = new TableViewCell(getThisContext());
                        cell.setStyle(TableViewCell.CellStyle.Value1);
                        break;
                    default:
                        cell = new TableViewCell(getThisContext());
                        break;
                }
            }
        }

        // Default text from the layout; the cases below replace it for the settings row of the
        // four handled types, for the sample row and for the item rows.
        cell.setText(listAdapter.findText(table, row));

        switch (order) {
            case 0:
                switch (autoMessageType) {
                    case AtTimeInterval:
                        cell.setText(AppUtils.localize("AutoMessageAtTimeInterval"));
                        // Detail text is the label whose id equals the stored number of minutes.
                        cell.setDetailText(
                                timeIntervalOptions.textById(
                                        NotificationSettings.getTimeInterval().getMinutes()));
                        break;
                    case AtDistanceInterval:
                        cell.setText(AppUtils.localize("AutoMessageAtDistanceInterval"));
                        cell.setDetailText
                                (distanceIntervalOptions.textById(
                                        NotificationSettings.getDistanceInterval().getCode()));
                        break;
                    case EndSplit:
                        cell.setText(AppUtils.localize("AnnouncementsSettingEndSplit"));
                        // EndSplit uses an on/off switch instead of a picker, and toggling it
                        // writes the setting at once.
                        cell.createAccessoryControl(
                                NotificationSettings.isEndSplit(),
                                new CheckableSwitch.OnToggleListener() {
                                    @Override
                                    boolean onToggle(CheckableSwitch control, boolean on)
                                    {
                                        NotificationSettings.setEndSplit(on);
                                        return true;
                                    }
                                });
                        break;
                    case EndInterval:
                        cell.setText(AppUtils.localize("AnnouncementsSettingEndInterval"));
                        // The stored kind's code is the id added to endIntervalOptions in
                        // onContentReady.
                        cell.setDetailText(
                                endIntervalOptions.textById(
                                        NotificationSettings.getEndIntervalKind().getCode()));
                        break;
                    default:
                        // do nothing
                        break;
                }
                break;
            case 1:
                // The sample row's text comes from notifyData, which was built for this message
                // type.
                cell.setText(notifyData.getSampleText());
                break;
            case 2:
                // row is used directly as the index into items. That works because refreshAdapter
                // adds exactly one kind-2 entry per item, in list order.
                cell.setText(AppUtils.metricTitle((MetricField) items.get(row)));

                // With a limit of 3 and five items, rows 3 and 4 get the alert color and rows 0 to
                // 2 the normal title color; a limit of 0 or less highlights nothing.
                int limit = notifyData.getItemLimit();

                // items beyond the limit are shown highlighted
                if (limit > 0 && row >= limit && row < items.size()) {
                    cell.setTextColor(ThemeColors.alertText);
                } else{
                    // The color has to be reset because getCell can receive an existing cell that
                    // was last drawn in the alert color.
                    cell.updateTitleColor();
                }
                break;
            default:
                // do nothing
                break;
        }
        return cell;
    }

    @Override
    void onCellSelected(int table, int row, TableViewCell node)
    {
        int order = listAdapter.indexOfPair(table, row);

        // Only the settings row reacts to a tap; EndSplit and unhandled types do nothing here,
        // because EndSplit is changed through its switch.
        if (order == 0) {
            switch (autoMessageType) {
                case AtTimeInterval:
                    OptionPicker pickTimeInterval = new OptionPicker(getThisContext());
                    pickTimeInterval.setTitle(AppUtils.localize("AutoMessageTimeInterval"));
                    pickTimeInterval.addItems(timeIntervalOptions);
                    // getSelectedIndex returns the stored minutes, and onItemSelected passes the
                    // chosen value to ReminderInterval.fromMinutes, so both work in the same
                    // numbers as the ids in timeIntervalOptions.
                    pickTimeInterval.setListener(new OptionPicker.ItemListener() {
                        @Override
                        void onItemSelected(int index)
                        {
                            NotificationSettings.setTimeInterval(
                                    ReminderInterval.fromMinutes(index));
                            // Redraws only this cell so its detail text shows the new value; table
                            // and row are the arguments captured from onCellSelected.
                            TableView.refreshCellIn(getGridView(), table, row);
                        }

                        @Override
                        Integer getSelectedIndex()
                        {
                            return NotificationSettings.getTimeInterval().getMinutes();
                        }
                    });
                    pickTimeInterval.show();
                    break;
                case AtDistanceInterval:
                    OptionPicker pickDistanceInterval = new OptionPicker(getThisContext());
                    pickDistanceInterval.setTitle(AppUtils.localize("AutoMessageDistanceInterval"));
                    pickDistanceInterval.addItems(distanceIntervalOptions);
                    pickDistanceInterval.setListener(new OptionPicker.ItemListener() {
                        @Override
                        void onItemSelected(int index)
                        {
                            // The chosen value is read back as a DistanceInterval code, the
                            // inverse of getCode in getSelectedIndex.
                            NotificationSettings.setDistanceInterval(
                                    DistanceInterval.fromCode(index));
                            TableView.refreshCellIn(getGridView(), table, row);
                        }

                        @Override
                        Integer getSelectedIndex()
                        {
                            return NotificationSettings.getDistanceInterval().getCode();
                        }
                    });
                    pickDistanceInterval.show();
                    break;
                case EndInterval:
                    OptionPicker pickEndInterval = new OptionPicker(getThisContext());
                    // The screen title serves as the picker title.
                    pickEndInterval.setTitle(title);
                    pickEndInterval.addItems(endIntervalOptions);
                    pickEndInterval.setListener(new OptionPicker.ItemListener() {
                        @Override
                        void onItemSelected(int index)
                        {
                            // fromCode reverses the getCode ids stored in endIntervalOptions.
                            NotificationSettings.setEndIntervalKind(
                                    EndIntervalKind.fromCode(index));
                            TableView.refreshCellIn(getGridView(), table, row);
                        }

                        @Override
                        Integer getSelectedIndex()
                        {
                            return NotificationSettings.getEndIntervalKind().getCode();
                        }
                    });
                    pickEndInterval.show();
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    }

    @Override
    boolean onCellLongClicked(int table, int row, TableViewCell node)
    {
        int order = listAdapter.indexOfPair(table, row);

        // Only item rows can be edited; the settings and sample rows return false.
        if (order == 2) {
            int size = items.size();
            // The row < size guard skips any item-kind row that has no entry in items.
            if (row < size) {
                PopupMenuWrapper editSheet = new PopupMenuWrapper(getThisContext(), node);

                // Move Up is offered only when there is a row above, and Move Down only when there
                // is one below. With three items, a press on row 0 shows Move Down, Delete and
                // Cancel; a one-item list shows only Delete and Cancel.
                if (size > 1 && row > 0) {
                    editSheet.addItem(0, AppUtils.localize("MoveUp"));
                }

                if (size > 1 && row < size - 1) {
                    editSheet.addItem(1, AppUtils.localize("MoveDown"));
                }

                editSheet.addItem(2, AppUtils.localize("Delete"));
                // Cancel, with id 3, matches none of the branches below, so the list is left as it
                // is, though it is still saved and the table rebuilt.
                editSheet.addEntry(3, AppUtils.localize("Cancel"));
                editSheet.setListener(new PopupMenuWrapper.ItemClickListener() {
                    @Override
                    void onItemSelected(PopupMenuWrapper sheet, int index)
                    {
                        // Removing the field and inserting it one place earlier swaps it with the
                        // row above; for example, [A, B, C] pressed on row 2 becomes [A, C, B].
                        if (index == 0) {
                            MetricField kind = (MetricField) items.get(row);
                            items.remove(row);
                            items.add(row - 1, kind);
                        } else if (index == 2) {
                            items.remove(row);
                        } else if (index == 1) {
                            MetricField kind = (MetricField) items.get(row);
                            items.remove(row);
                            // Inserting at row + 1 after the removal swaps the field with the row
                            // below; it stays in range because Move Down is offered only above the
                            // last row.
                            items.add(row + 1, kind);
                        }
                        // Every choice ends here: persist the list, rebuild the layout from it,
                        // then redraw.
                        saveItems();
                        refreshAdapter();
                        TableView.rebuildIfPresent(getGridView());
                    }
                });
                editSheet.show();
                // Returning true marks the long press as handled.
                return true;
            }
        }
        return false;
    }

    @Override
    int getRowCount()
    {
        // This and the two size methods below forward to listAdapter, so they give correct counts
        // only after refreshAdapter has run.
        return listAdapter.maxOrder();
    }

    @Override
    int getRowHeight(int table)
    {
        return listAdapter.countMatching(table);
    }

    @Override
    int getColumnCount()
    {
        return listAdapter.size();
    }

    /**
     * Each message type has its own stored list, read through MetricField.parseList. Any other type
     * leaves items null.
     */
    private void loadItems()
    {
        // Each branch reads through the getter that saveItems pairs with the matching setter, so a
        // list written for one type is read back only for that type.
        switch (autoMessageType) {
            case AtTimeInterval:
                items = MetricField.parseList(NotificationSettings.getTimeIntervalItems());
                break;
            case AtDistanceInterval:
                items = MetricField.parseList(NotificationSettings.getDistanceIntervalItems());
                break;
            case EndSplit:
                items = MetricField.parseList(NotificationSettings.getEndSplitItems());
                break;
            case EndInterval:
                items = MetricField.parseList(NotificationSettings.getEndIntervalItems());
                break;
            default:
                items = null;
                break;
        }
    }

    private void saveItems()
    {
        // Writes items as CSV under the current type's setting, the inverse of loadItems; an
        // unhandled type writes nothing.
        switch (autoMessageType) {
            case AtTimeInterval:
                NotificationSettings.setTimeIntervalItems(MetricField.toCsv(items));
                break;
            case AtDistanceInterval:
                NotificationSettings.setDistanceIntervalItems(MetricField.toCsv(items));
                break;
            case EndSplit:
                NotificationSettings.setEndSplitItems(MetricField.toCsv(items));
                break;
            case EndInterval:
                NotificationSettings.setEndIntervalItems(MetricField.toCsv(items));
                break;
            default:
                // do nothing
                break;
        }
    }

    private void refreshAdapter()
    {
        // A fresh layout is built each time instead of editing the old one, so it always matches
        // items. It holds a marker with the settings row (kind 0), a marker with the sample row
        // (kind 1), then a marker labelled with the statistics title followed by one kind-2 row
        // per item; three items give five rows.
        listAdapter = MarkerTable.create();
        listAdapter.addMarker();
        listAdapter.addValueNoData(0);
        listAdapter.addMarkerAt(0);
        listAdapter.addValueNoData(1);
        listAdapter.addMarkerWith(AppUtils.localize("SettingsStatistics"));

        // Reads items.size(), so items must already be loaded when this runs.
        for (int i = 0; i < items.size(); i++) {
            listAdapter.addValueNoData(2);
        }
    }

    /**
     * Typed access to the launch extras. Keys pass through prefixKey, so the screen that writes
     * them and this screen must both use these methods.
     */
    static final class AutoMessageExtras extends MeterActivity.ActivityIntent
    {
        void setAutoMessageType(ActivityContext value)
        {
            // Stored as the type's integer code, which getAutoMessageType turns back with
            // fromCode.
            getIntent().putExtra(prefixKey("autoMessageType"), value.getCode());
        }

        ActivityContext getAutoMessageType()
        {
            // A missing extra falls back to Unknown's code, which sends the screen down the
            // default branches and leaves items null.
            return ActivityContext.fromCode(getIntent().getIntExtra(prefixKey("autoMessageType"),
                    ActivityContext.Unknown.getCode()));
        }

        void putTitle(String value)
        {
            getIntent().putExtra(prefixKey("title"), value);
        }

        String getTitle()
        {
            // Returns null when no title was put, as Intent.getStringExtra does for a missing key.
            return getIntent().getStringExtra(prefixKey("title"));
        }

        AutoMessageExtras(Intent intent)
        {
            // Wraps a received intent so its extras can be read.
            super(intent);
        }

        AutoMessageExtras()
        {
            // Creates extras for launching this screen; the caller fills them with
            // setAutoMessageType and putTitle.
            super(NotifyDetailActivity.class);
        }
    }
}
