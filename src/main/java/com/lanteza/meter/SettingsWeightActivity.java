/*
 * A settings screen with a weight row and a weight-unit row. onContentReady builds the
 * settingsModel table, and getCell, onCellSelected and the row and column counts all read that
 * model, so they depend on onContentReady having run first. Picking a weight stores it and
 * publishes SettingsWeightChangedNotification, which this screen's own listener receives to
 * rebuild the table. If the weight goes from unknown to known, an energy-burn recalculation dialog
 * is offered. Picking a unit writes it to AppUtils.weightUnit and to the settings table, then
 * rebuilds the grid; onDestroy removes the listener.
 */
package com.lanteza.meter;

import java.util.ArrayList;

/**
 * Shows the body weight setting and the weight measurement unit.
 * Also offers the AI energy burn calculation when weight goes from unknown to known.
 */
public final class SettingsWeightActivity extends BaseChartScreen {

    /**
     * Cell kinds that the switches in getCell and onCellSelected compare with the result of
     * settingsModel.indexOfPair.
     */
    private static final int sectionWeight = 0;
    private static final int sectionMeasure = 1;
    private static final int sectionUnused = 2;

    /**
     * Holds the pound and kilogram entries keyed by WeightUnit values; it supplies both the detail
     * text of the unit row and the items of the unit picker dialog.
     */
    private OptionList unitPicker;
    private MarkerTable settingsModel;
    /**
     * The weight read in the picker's onPrepare, before a new value is stored, so onWeightChanged
     * can detect a change from unknown (zero or below) to known.
     */
    private double previousWeight;
    /**
     * Kept as a field so its completion callback can release the dialog's context and drop the
     * reference.
     */
    private CancellableProgressDialog aiAlertDialog;
    /**
     * Kept so onDestroy can unsubscribe the same instance that onContentReady registered.
     */
    private NotificationListener weightChangeListener;


    // --- Helpers ------------------------------------------------------------------------------

    private void onWeightChanged(double newWeight) {
        // Save to app
        AppUtils.storeWeight(newWeight);

        // Notify listeners
        EventHub.publish("SettingsWeightChangedNotification");

        // If weight was unknown and now it's known, offer to calculate energy burns for all activities
        if (previousWeight <= 0 && AppUtils.weight > 0) {
            // The offer only appears when the weight moves from zero or below to above zero, using
            // previousWeight from the picker's onPrepare and AppUtils.weight as read after
            // storeWeight. If no activity list comes back, no dialog is shown.
            ArrayList ranges = ActivityStore.getActivities();
            if (ranges != null) {
                FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                // The message key contains a %s placeholder and is localized through the default
                // activity type's info rather than through AppUtils.getString.
                ActivityTypeInfo type = ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
                dialog.setTitle(AppUtils.getString(
                    AppUtils.useCalories ? "SettingsCalcCaloriesAlertTitle" :
                        "SettingsCalcEnergyBurnAlertTitle"));
                dialog.setMessage(type.localize(
                    AppUtils.useCalories ? "SettingsCalcCaloriesFor%sAlertMessage" :
                        "SettingsCalcEnergyBurnFor%sAlertMessage"));
                dialog.setNegativeButton(AppUtils.getString("No"));
                dialog.setPositiveButton(AppUtils.getString("Yes"));
                // Only the positive choice has a handler; choosing No starts no calculation.
                dialog.setListener(new FadingAlertDialog.DialogListener() {
                    @Override
                    void onPositive() {
                        aiAlertDialog = new CancellableProgressDialog(getThisContext());
                        aiAlertDialog.setTitle(AppUtils.getString(
                            AppUtils.useCalories ? "SettingsCalcCaloriesAIAlertTitle" :
                                "SettingsCalcEnergyBurnAIAlertTitle"));
                        aiAlertDialog.setMessage(AppUtils.getString(
                            AppUtils.useCalories ? "SettingsCalcCaloriesAIAlertMessage" :
                                "SettingsCalcEnergyBurnAIAlertMessage"));
                        aiAlertDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
                            @Override
                            void onComplete() {
                                // The activity list is read again on completion, and it is saved
                                // back only when it is non-empty; a null or empty list skips the
                                // save.
                                ArrayList ranges = ActivityStore.getActivities();
                                if (AppUtils.isNotEmpty(ranges)) {
                                    ActivityStore.saveActivities(ranges);
                                }
                                // Releases the dialog's context and clears the field, so a
                                // repeated completion finds null and skips this step.
                                if (aiAlertDialog != null) {
                                    aiAlertDialog.releaseContext();
                                    aiAlertDialog = null;
                                }
                            }
                        });
                        aiAlertDialog.show();
                    }
                });
                dialog.show();
            }
        }
    }


    // --- Table and cell helpers ---------------------------------------------------------------

    private void reloadSettings() {
        // Called by the weight-change listener; it rebuilds the grid so the weight row shows the
        // newly stored value.
        TableView.rebuildIfPresent(getGridView());
    }


    // --- BaseChartScreen overrides ------------------------------------------------------------

    @Override
    int getCellKind(int section, int row) {
        // Maps a position pair to one of the section constants through the model built in
        // onContentReady.
        return settingsModel.indexOfPair(section, row);
    }

    // --- Lifecycle and content ----------------------------------------------------------------

    @Override
    void onContentReady() {
        super.onContentReady();

        // Build settings model
        settingsModel = MarkerTable.create();
        settingsModel.addMarker();
        // The section constants are the keys of the two entries, matching the cases that getCell
        // and onCellSelected switch on.
        settingsModel.addValue(sectionWeight, AppUtils.getString("SettingsWeight"));
        settingsModel.addValue(sectionMeasure, AppUtils.getString("SettingsAppWeightMeasure"));

        // Build weight unit pickup
        unitPicker = OptionList.create();
        // The ids are WeightUnit values, so textById(weightUnit.getValue()) in getCell and
        // WeightUnit.fromValue(itemId) in the picker use the same numbers.
        unitPicker.addText(WeightUnit.Pounds.getValue(), AppUtils.getString("SettingsPounds"));
        unitPicker.addText(WeightUnit.Kilograms.getValue(), AppUtils.getString("SettingsKilograms"));
        unitPicker.refresh();

        setTitle(AppUtils.getString("SettingsAppWeightMeasure"));
        // Subscribes to the notification that onWeightChanged publishes, so storing a weight
        // refreshes this screen's table.
        EventHub.subscribe("SettingsWeightChangedNotification",
                weightChangeListener = new NotificationListener() {
            @Override
            public void onNotification(String regKey, Object payload) {
                switch (regKey) {
                    case "SettingsWeightChangedNotification": reloadSettings(); break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes before calling super and clears the field, so a later call does nothing.
        if (weightChangeListener != null) {
            EventHub.unsubscribeAll(weightChangeListener);
            weightChangeListener = null;
        }
        super.onDestroy();
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Rebuilds the grid after the base class updates its launch state, so both detail texts
        // reflect the current settings.
        TableView.rebuildIfPresent(getGridView());
    }

    // --- BaseChartScreen overrides ------------------------------------------------------------

    @Override
    TableViewCell getCell(int row, int column, TableViewCell cell) {
        // Check cell kind
        int kind = settingsModel.indexOfPair(row, column);

        // Acquire cell
        if (cell == null) {
            // A new cell is styled only when none is passed in; a reused cell keeps the style it
            // was given when it was created.
            switch (kind) {
                case sectionWeight:
                case sectionMeasure:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                default:
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    break;
            }
        }

        // Fill main text
        cell.setText(settingsModel.findText(row, column));

        // Fill additional text
        switch (kind) {
            case sectionWeight:
                // Weight row detail: the stored weight, formatted by AppUtils.
                cell.setDetailText(AppUtils.formatWeight(AppUtils.getWeightValue()));
                break;
            case sectionMeasure:
                // Unit row detail: the label registered in unitPicker under the current unit's
                // value.
                cell.setDetailText(unitPicker.textById(AppUtils.weightUnit.getValue()));
                break;
        }

        return cell;
    }

    @Override
    void onCellSelected(int row, int column, TableViewCell cell) {
        switch (settingsModel.indexOfPair(row, column)) {
            case sectionWeight:
                NumberPickerDialog weightPicker = new NumberPickerDialog(getThisContext());
                weightPicker.setTitle(AppUtils.getString("SettingsWeight"));
                weightPicker.setMessage(AppUtils.getString(
                    AppUtils.useCalories ? "SettingsCaloriesTutorial" :
                        "SettingsEnergyBurnTutorial"));
                // Three places left of the decimal point and none to the right.
                weightPicker.setPlacesLeft(3);
                weightPicker.setPlacesRight(0);
                weightPicker.setDoubleValue(AppUtils.getWeightValue());
                weightPicker.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog m) {
                        // Captures the weight before any change, so onWeightChanged can compare it
                        // with the newly stored value.
                        previousWeight = AppUtils.weight;
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog m, boolean ok) {
                        // A cancelled picker leaves the weight as it was.
                        if (ok) {
                            onWeightChanged(m.getDoubleValue());
                        }
                    }
                });
                weightPicker.show();
                break;
            case sectionMeasure:
                ItemPickerDialog migPicker = new ItemPickerDialog(getThisContext());
                migPicker.setTitle(AppUtils.getString("SettingsAppWeightMeasure"));
                migPicker.addItems(unitPicker);
                migPicker.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(int itemId) {
                        // The in-memory unit is set first, then stored as its integer value in the
                        // settings row with key 1.
                        AppUtils.weightUnit = WeightUnit.fromValue(itemId);
                        // Storing weight unit and redraw table
                        SQLStatement prepared = new SQLStatement("UPDATE settings SET appWeightMeasure=? WHERE key=1");
                        prepared.bindInt(AppUtils.weightUnit.getValue());
                        prepared.step();
                        prepared.close();

                        // Rebuilds the grid so the unit row's detail text shows the new label.
                        TableView.rebuildIfPresent(getGridView());
                    }

                    @Override
                    Integer getSelectedIndex() {
                        // Returns the current unit's value, which is also its id in unitPicker, so
                        // the dialog marks the stored unit as selected.
                        return AppUtils.weightUnit.getValue();
                    }
                });
                migPicker.show();
                break;
        }
    }

    @Override
    int getRowCount() {
        // Row, height and column counts all come from settingsModel.
        return settingsModel.maxOrder();
    }

    @Override
    int getRowHeight(int row) {
        return settingsModel.countMatching(row);
    }

    @Override
    int getColumnCount() {
        return settingsModel.size();
    }

    // --- Route --------------------------------------------------------------------------------

    static final class SettingsWeightRoute extends MeterActivity.ActivityIntent {
        /**
         * Launch intent bound to this activity class.
         */
        SettingsWeightRoute() { super(SettingsWeightActivity.class); }
    }

}
