/*
 * Shows the calendar settings as a grouped table whose rows are keyed 0 to 8 through
 * settingsTable, each key choosing the cell's style, accessory and tap behaviour. loadRows builds
 * the keys on every launch state update, adding the sync rows only while the CalendarSync feature
 * is visible, so the first-weekday row is the one row always present. getCell and onCellSelected
 * look up a position's key with indexOfPair and switch on it. Choosing a first weekday saves it
 * and clears CalendarActivity's static selection.
 */
package com.lanteza.meter;

import android.view.Gravity;

public final class CalendarSettingsActivity extends BaseChartScreen {
    private MarkerTable settingsTable;
    private OptionList weekdayOptions;
    /**
     * Groups rows between addMarker calls; the second group, holding the sync-all and remove-all
     * rows, exists only with CalendarSync visible.
     */
    private void loadRows() {
        settingsTable = MarkerTable.create();
        settingsTable.addMarker();
        if (FeatureGate.isVisible(Feature.CalendarSync)) {
            settingsTable.addValue(0, AppUtils.getString("CalendarSettingsSyncOnDone"));
            settingsTable.addValue(1, AppUtils.getString("TabCalendar"));
            settingsTable.addValue(2, AppUtils.getString("CalendarSettingsTitleItems"));
            settingsTable.addValue(3, AppUtils.getString("CalendarSettingsNoteItems"));
            settingsTable.addValue(4, AppUtils.getString("CalendarSettingsAllDay"));
            settingsTable.addValue(5, AppUtils.getString("CalendarSettingsAvailability"));
        }
        // The first weekday row is added regardless of the feature gate, so the table is never
        // empty.
        settingsTable.addValue(6, AppUtils.getString("CalendarSettingsFirstWeekday"));
        if (FeatureGate.isVisible(Feature.CalendarSync)) {
            settingsTable.addMarker();
            settingsTable.addValue(7, AppUtils.getString("CalendarSettingsSyncAllNow"));
            settingsTable.addValue(8, AppUtils.getString("CalendarSettingsRemoveAllNow"));
        }
    }
    int getCellKind(int markerIndex, int valueIndex) {
        return settingsTable.indexOfPair(markerIndex, valueIndex);
    }
    void onContentReady() {
        super.onContentReady();
        TableView table = getGridView();
        table.setStyle(TableView.TableStyle.Grouped);
        // Options for indices 0 through 7, each labelled by AppUtils.getWeekdayName; built once
        // and reused by every picker.
        weekdayOptions = OptionList.create();
        for (int item = 0; item < 8; item++) {
            weekdayOptions.addText(item, AppUtils.getWeekdayName(item));
        }
        setTitle(AppUtils.getString("CalendarSettings"));
    }
    /**
     * Rows are rebuilt on each launch state update so a change in the feature gate shows up, then
     * the table is rebuilt if it exists.
     */
    void updateLaunchState() {
        super.updateLaunchState();
        loadRows();
        TableView.rebuildIfPresent(getGridView());
    }
    /**
     * Cell style is decided only when a new cell is created: keys 1, 5 and 6 get a value style
     * with a disclosure indicator, the rest a plain cell. Text and the per-key accessory are set
     * on every call.
     */
    TableViewCell getCell(int markerIndex, int valueIndex, TableViewCell reusable) {
        int cellKind = settingsTable.indexOfPair(markerIndex, valueIndex);
        TableViewCell cell;
        if (reusable != null)
            cell = reusable;
        else {
            switch (cellKind) {
                case 1:
                case 5:
                case 6:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                case 2:
                case 3:
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    break;
                default:
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    break;
            }
        }
        cell.setText(settingsTable.findText(markerIndex, valueIndex));
        switch (cellKind) {
            // Keys 0 and 4 get switches that write the sync and all-day settings as soon as they
            // are toggled; returning true accepts the change.
            case 0:
                cell.createAccessoryControl(CalendarSettings.isSyncEnabled(), new CheckableSwitch.OnToggleListener() {
                    boolean onToggle(CheckableSwitch control, boolean checked) {
                        CalendarSettings.setSyncEnabled(checked);
                        return true;
                    }
                });
                break;
            case 4:
                cell.createAccessoryControl(CalendarSettings.isAllDayEnabled(), new CheckableSwitch.OnToggleListener() {
                    boolean onToggle(CheckableSwitch control, boolean checked) {
                        CalendarSettings.setAllDayEnabled(checked);
                        return true;
                    }
                });
                break;
            // Shows the stored first weekday's name as detail text.
            case 6: {
                int day = CalendarSettings.getFirstWeekday();
                cell.setDetailText(AppUtils.getWeekdayName(day));
                break;
            }
            // Keys 7 and 8 have their text centred.
            case 7:
            case 8:
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
        }
        return cell;
    }
    /**
     * Only the first weekday row reacts to a tap; other keys are ignored here.
     */
    void onCellSelected(final int markerIndex, final int valueIndex, TableViewCell cell) {
        int cellKind = settingsTable.indexOfPair(markerIndex, valueIndex);
        switch (cellKind) {
            case 6: {
                ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.getString("CalendarSettingsFirstWeekday"));
                dialog.addItems(weekdayOptions);
                dialog.setListener(new ItemPickerDialog.ItemListener() {
                    void onItemSelected(int day) {
                        CalendarSettings.setFirstWeekday(day);
                        // Clearing the calendar's static month and selection makes it reopen on
                        // the current month with no day selected.
                        CalendarActivity.clearSelection();
                        // Only this cell is refreshed to show the new weekday name.
                        TableView.refreshCellIn(getGridView(), markerIndex, valueIndex);
                    }
                    // Lets the picker mark the currently stored weekday.
                    Integer getSelectedIndex() {
                        return CalendarSettings.getFirstWeekday();
                    }
                });
                dialog.show();
                break;
            }
        }
    }
    static final class CalendarSettingsDescriptor extends ActivityIntent {
        CalendarSettingsDescriptor() {
            super(CalendarSettingsActivity.class);
        }
    }
    int getRowCount() {
        return settingsTable.maxOrder();
    }
    int getRowHeight(int markerIndex) {
        return settingsTable.countMatching(markerIndex);
    }
    int getColumnCount() {
        return settingsTable.size();
    }
}
