/*
 * Shows and edits the settings of one saved sensor device, picked by its position in
 * WahooDevice.getDevices() as carried in the launching intent. onContentReady builds
 * settingsAdapter, a MarkerTable of sections and kind-tagged rows, adding rows only for the sensor
 * types the device has configured. The table callbacks look up each row's kind in that table to
 * draw the row or handle a tap. Every edit, whether made through a switch or a text, item or
 * number dialog, calls captureEnabledState before the change and applyEnabledState after it.
 * applyEnabledState saves all devices and stops or reconnects when the device's active state
 * flipped; after a dialog edit only the touched cell is refreshed.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;
import com.lanteza.meter.SensorInfo.PedalSide;
import app.collections.WahooUtilityLauncher;
import com.lanteza.meter.MeterActivity.ActivityIntent;
import app.sensor.SensorConnection;
import com.lanteza.meter.TableView.TableStyle;
import com.lanteza.meter.TableViewCell.AccessoryType;
import com.lanteza.meter.TableViewCell.CellStyle;
import com.lanteza.meter.TableViewCell.SelectionStyle;
import com.lanteza.meter.WahooDevice.SubscriptionState;

public final class SensorSettingsActivity extends BaseChartScreen {
    /**
     * Built once in onContentReady and cleared in onDestroy; every table callback reads from it,
     * so callbacks are only valid between those two points.
     */
    private MarkerTable settingsAdapter;
    /**
     * Created only when bike speed is configured and null otherwise; only the speed-type row reads
     * it, and that row exists under the same condition.
     */
    private OptionList speedTypeOptions;
    /**
     * Created only when bike power is configured; only the contribution row reads it, and that row
     * is added under the same condition.
     */
    private OptionList powerContributionOptions;
    private WahooDevice device;
    /**
     * Active state recorded just before an edit, so applyEnabledState can compare it with the
     * state after the edit.
     */
    private boolean sensorsEnabledAtStart;

    /**
     * Must run before the device is changed; called afterwards, the snapshot would already hold
     * the new state and applyEnabledState would see no transition.
     */
    private void captureEnabledState() {
        sensorsEnabledAtStart = device.isActive();
    }

    // 0 = off, 1 = indoors only, 2 = on
    private int currentSpeedTypeIndex() {
        // Speed Off gives 0 whatever the indoors flag says; this code doubles as the option id in
        // speedTypeOptions and as the value the speed picker preselects.
        int index = 0;
        if (device.getBikeSpeedState() == SubscriptionState.On) {
            if (device.isIndoorsOnly()) {
                index = 1;
            } else {
                index = 2;
            }
        }

        return index;
    }
    
    private void applyEnabledState() {
        // Devices are saved on every edit, even one that leaves the active state as it was, such
        // as a rename.
        WahooDevice.saveDevices();
        
        boolean enabledNow = device.isActive(),
            enabledBefore = sensorsEnabledAtStart;

        // Only a transition acts: before true and after false stops this device, before false and
        // after true calls connectAll for all devices, and equal states need nothing more.
        if (enabledBefore && !enabledNow) {
            device.stopDevice();
        } else if (!enabledBefore && enabledNow) {
            WahooDevice.connectAll();
        }
    }

    /**
     * Inverse of currentSpeedTypeIndex, e.g. 1 sets speed On with indoors only; any index other
     * than 0, 1 or 2 leaves the device unchanged.
     */
    private void setSpeedType(int index) {
        switch (index) {
            case 0: {
                device.setBikeSpeedState(SubscriptionState.Off);
                device.setIndoorsOnly(false);
            } break;
            case 1: {
                device.setBikeSpeedState(SubscriptionState.On);
                device.setIndoorsOnly(true);
            } break;
            case 2: {
                device.setBikeSpeedState(SubscriptionState.On);
                device.setIndoorsOnly(false);
            } break;
        }
    }

        @Override
    int getCellKind(int section, int row) {
        // The value returned is the kind constant that addValue stored for this section and row,
        // the same one getCell and onCellSelected switch on.
        return settingsAdapter.indexOfPair(section, row);
    }

        @Override
    void onContentReady() {
        super.onContentReady();

        this.getGridView().setStyle(TableStyle.Grouped);

        // getDeviceIndex returns -1 when the extra is absent, so whoever starts this screen must
        // set a valid position in the device list.
        SensorSettingsIntent intent = new SensorSettingsIntent(getIntent());
        int index = intent.getDeviceIndex();

        device = (WahooDevice) WahooDevice.getDevices().get(index);

        // Each addMarker opens a section: first the name row, then the configured sensor rows, and
        // then, if a firmware update can be started, the firmware row.
        settingsAdapter = MarkerTable.create();
        settingsAdapter.addMarker();
        settingsAdapter.addValue(cellDeviceName, AppUtils.localize("CSVHeaderName"));

        settingsAdapter.addMarker();
        if (device.isHeartRateConfigured()) {
            settingsAdapter.addValue(cellHeartRateType, AppUtils.localize("SensorsHeartRateType"));
        }

        if (device.isBikeSpeedConfigured()) {
            settingsAdapter.addValue(cellSpeedType, AppUtils.localize("SensorsBikeSpeedType"));

            // Options are added in display order On, Indoors Only, Off, under the codes 2, 1 and 0
            // that currentSpeedTypeIndex and setSpeedType use.
            speedTypeOptions = OptionList.create();
            speedTypeOptions.addText(2, AppUtils.localize("On"));
            speedTypeOptions.addText(1, AppUtils.localize("SensorsIndoorsOnly"));
            speedTypeOptions.addText(0, AppUtils.localize("Off"));

            // The power scale row depends on bike speed being configured, not on bike power.
            settingsAdapter.addValue(cellBikePowerScale, AppUtils.localize("BikePowerScale"));
        }
        if (device.isBikeCadenceConfigured()) {
            settingsAdapter.addValue(cellCadenceType, AppUtils.localize("SensorsBikeCadenceType"));
        }
        if (device.isBikePowerConfigured()) {
            settingsAdapter.addValue(cellPowerType, AppUtils.localize("SensorsBikePowerType"));
            settingsAdapter.addValue(cellContribution, AppUtils.localize("BikePowerContribution"));

            // Option ids are the PedalSide codes, so the stored contribution finds its text
            // directly and PedalSide.fromCode turns a picked id back into a side.
            powerContributionOptions = OptionList.create();
            powerContributionOptions.addText(PedalSide.Total.getCode(), PedalSide.Total.toString());
            powerContributionOptions.addText(PedalSide.Left.getCode(), PedalSide.Left.toString());
            powerContributionOptions.addText(PedalSide.Right.getCode(), PedalSide.Right.toString());
        }

        WahooDeviceConnection deviceConnection = WahooDeviceConnection.getOrCreate(device.getConnectionParams());
        // The firmware section is added only when the connection already has both a device event
        // and a connection; the tap handler checks both again before launching.
        if (deviceConnection.getDeviceEvent() != null && deviceConnection.getConnection() != null) {
            settingsAdapter.addMarker();
            settingsAdapter.addValue(cellFirmwareUpdate, AppUtils.localize("FirmwareUpdateFirmware"));
        }

        this.setTitle(AppUtils.localize("Settings"));
    }

        @Override
    protected void onDestroy() {
        device = null;
        settingsAdapter = null;
        speedTypeOptions = null;
        powerContributionOptions = null;

        super.onDestroy();
    }

        @Override
    void updateLaunchState() {
        super.updateLaunchState();

        // Rebuilds the table so every cell is read again from the device's current values.
        TableView.rebuildIfPresent(this.getGridView());
    }

        @Override
    TableViewCell getCell(int section, int row, TableViewCell reusableCell) {
        int cellKind = settingsAdapter.indexOfPair(section, row);

        // Kinds map to a style code: 1 for rows that open a dialog or picker, 0 for the firmware
        // row, and 2, the default, for the three switch rows (heart rate, cadence, power).
        int cellStyle = 1;
        switch (cellKind) {
            case cellDeviceName:
            case cellSpeedType:
            case cellContribution:
            case cellBikePowerScale: {
            } break;
            case cellFirmwareUpdate: {
                cellStyle = 0;
            } break;
            default: {
                cellStyle = 2;
            }
        }

        TableViewCell cell = null;
        switch (cellStyle) {
            case 1: {
                // A reusable cell is returned as it is; style, accessory and selection settings
                // are applied only to a newly created cell.
                cell = reusableCell;
                if (cell == null) {
                    cell = new TableViewCell(this.getThisContext());
                    cell.setStyle(CellStyle.Value1);
                    cell.setAccessoryType(AccessoryType.DisclosureIndicator);
                    cell.setSelectionStyle(SelectionStyle.Blue);
                }
            } break;
            // Switch rows get no selection highlight, since they change only through their switch.
            case 2: {
                cell = reusableCell;
                if (cell == null) {
                    cell = new TableViewCell(this.getThisContext());
                    cell.setAccessoryType(AccessoryType.None);
                    cell.setSelectionStyle(SelectionStyle.None);
                }
            } break;
            // Style 0, the firmware row: selectable but without a disclosure arrow.
            default: {
                cell = reusableCell;
                if (cell == null) {
                    cell = new TableViewCell(this.getThisContext());
                    cell.setAccessoryType(AccessoryType.None);
                    cell.setSelectionStyle(SelectionStyle.Blue);
                }
            }
        }

        CharSequence titleText = settingsAdapter.findText(section, row);
        cell.setText(titleText);

        switch (cellKind) {
            case cellDeviceName: {
                String deviceName = device.getName();
                cell.setDetailText(deviceName);
            } break;
            case cellHeartRateType: {
                // The switch starts from whether the subscription is On; its listener applies the
                // new state between captureEnabledState and applyEnabledState and returns true.
                cell.createAccessoryControl(
                    device.getHeartRateState() == SubscriptionState.On,
                    new CheckableSwitch.OnToggleListener() {
                        @Override
                        boolean onToggle(CheckableSwitch control, boolean on) {
                            captureEnabledState();

                            device.setHeartRateState(on ? SubscriptionState.On : SubscriptionState.Off);
                            applyEnabledState();

                            return true;
                        }
                    }
                );
            } break;
            case cellSpeedType: {
                // Label lookup by code, e.g. speed On with indoors only gives 1, shown as the
                // Indoors Only text.
                int selectedIndex = currentSpeedTypeIndex();
                CharSequence selectedText = speedTypeOptions.textById(selectedIndex);

                cell.setDetailText(selectedText);
            } break;
            case cellCadenceType: {
                // Same pattern as the heart-rate switch, applied to the cadence subscription.
                cell.createAccessoryControl(
                    device.getBikeCadenceState() == SubscriptionState.On,
                    new CheckableSwitch.OnToggleListener() {
                        @Override
                        boolean onToggle(CheckableSwitch control, boolean on) {
                            captureEnabledState();

                            device.setBikeCadenceState(on ? SubscriptionState.On : SubscriptionState.Off);
                            applyEnabledState();

                            return true;
                        }
                    }
                );
            } break;
            case cellPowerType: {
                // Same pattern again, applied to the power subscription.
                cell.createAccessoryControl(
                    device.getBikePowerState() == SubscriptionState.On,
                    new CheckableSwitch.OnToggleListener() {
                        @Override
                        boolean onToggle(CheckableSwitch control, boolean on) {
                            captureEnabledState();

                            device.setBikePowerState(on ? SubscriptionState.On : SubscriptionState.Off);
                            applyEnabledState();

                            return true;
                        }
                    }
                );
            } break;
            case cellContribution: {
                // The contribution text is found by PedalSide code, the same ids
                // powerContributionOptions was built with.
                CharSequence text = powerContributionOptions.textById(device.getContribution().getCode());
                cell.setDetailText(text);
            } break;
            case cellBikePowerScale: {
                double powerScale = device.getPowerScale();
                String text = AppUtils.formatPowerScale(powerScale);
                cell.setDetailText(text);
            } break;
            case cellFirmwareUpdate: {
                // The firmware row only centers its title and sets no detail text.
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
            } break;
        }

        return cell;
    }

        @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        int cellKind = settingsAdapter.indexOfPair(section, row);

        switch (cellKind) {
            case cellDeviceName: {
                // The dialog accepts any text, empty included; a confirmed result renames the
                // device between the capture and apply calls and refreshes only this cell, and a
                // cancelled one changes nothing.
                TextInputDialog inputDialog = new TextInputDialog(
                    this.getThisContext(),
                    InputType.Title
                );
                CharSequence titleText = settingsAdapter.findText(section, row);
                inputDialog.setTitle(titleText);
                inputDialog.setListener(new TextInputDialog.TextInputCallback() {
                        @Override
                        boolean isAcceptable(String text) {
                            return true;
                        }

                        @Override
                        String getInitialText() {
                            return device.getName();
                        }

                        @Override
                        void onResult(String text, boolean confirmed) {
                            if (confirmed) {
                                captureEnabledState();
                                
                                device.setName(text);
                                applyEnabledState();

                                TableView tableView = getGridView();
                                TableView.refreshCellIn(tableView, section, row);
                            }
                        }
                    }
                );
                inputDialog.show();
            } break;
            case cellSpeedType: {
                ItemPickerDialog itemPicker = new ItemPickerDialog(this.getThisContext());
                itemPicker.setTitle(AppUtils.localize("SensorsBikeSpeedType"));
                itemPicker.addItems(speedTypeOptions);
                // The picker preselects the current 0/1/2 code, and the chosen itemIndex is passed
                // to setSpeedType as that same code.
                itemPicker.setListener(new ItemPickerDialog.ItemListener() {
                        @Override
                        Integer getSelectedIndex() {
                            return Integer.valueOf(currentSpeedTypeIndex());
                        }

                        @Override
                        void onItemSelected(int itemIndex) {
                            captureEnabledState();
                            
                            setSpeedType(itemIndex);
                            applyEnabledState();

                            TableView tableView = getGridView();
                            TableView.refreshCellIn(tableView, section, row);
                        }
                    }
                );
                itemPicker.show();
            } break;
            case cellContribution: {
                ItemPickerDialog itemPicker = new ItemPickerDialog(this.getThisContext());
                itemPicker.setTitle(AppUtils.localize("BikePowerContribution"));
                itemPicker.addItems(powerContributionOptions);
                itemPicker.setListener(new ItemPickerDialog.ItemListener() {
                        @Override
                        Integer getSelectedIndex() {
                            return Integer.valueOf(device.getContribution().getCode());
                        }

                        @Override
                        void onItemSelected(int itemIndex) {
                            captureEnabledState();
                            
                            // The picked id is turned back into a side with PedalSide.fromCode.
                            device.setContribution(PedalSide.fromCode(itemIndex));
                            applyEnabledState();

                            TableView tableView = getGridView();
                            TableView.refreshCellIn(tableView, section, row);
                        }
                    }
                );
                itemPicker.show();
            } break;
            case cellBikePowerScale: {
                NumberPickerDialog picker = new NumberPickerDialog(getThisContext());
                picker.setTitle(AppUtils.localize("BikePowerScale"));
                // One digit before and two after the decimal point, so a scale such as 1.05 can be
                // entered.
                picker.setPlacesLeft(1);
                picker.setPlacesRight(2);
                picker.setListener(new NumberPickerDialog.NumberPickerListener() {
                        @Override
                        void onPrepare(NumberPickerDialog targetPicker) {
                            // The current scale is loaded each time the picker prepares, so it
                            // never shows a stale value.
                            targetPicker.setDoubleValue(device.getPowerScale());
                        }

                        @Override
                        void onValueSelected(NumberPickerDialog targetPicker, boolean confirmed) {
                            // Cancelling leaves the scale and the enabled state untouched.
                            if (!confirmed) return;

                            captureEnabledState();
                            
                            device.setPowerScale(targetPicker.getDoubleValue());
                            applyEnabledState();

                            TableView tableView = getGridView();
                            TableView.refreshCellIn(tableView, section, row);
                        }
                    }
                );
                picker.show();
            } break;
            case cellFirmwareUpdate: {
                // Both the device event and the connection are read again at tap time; if either
                // is missing the tap does nothing.
                WahooDeviceConnection deviceConnection = WahooDeviceConnection.getOrCreate(device.getConnectionParams());
                WahooConnector.DeviceEvent deviceEvent = deviceConnection.getDeviceEvent();
                if (deviceEvent == null) break;

                SensorConnection connection = deviceConnection.getConnection();
                if (connection == null) break;

                WahooUtilityLauncher.launch(this, connection);
            } break;
        }
    }

        @Override
    int getRowCount() {
        // Table sizing comes straight from settingsAdapter, so it matches the rows added in
        // onContentReady.
        return settingsAdapter.maxOrder();
    }

        @Override
    int getRowHeight(int section) {
        return settingsAdapter.countMatching(section);
    }

        @Override
    int getColumnCount() {
        return settingsAdapter.size();
    }

    /**
     * Kind ids stored with each row by addValue and matched in getCell and onCellSelected; they
     * must stay distinct.
     */
    private static final int cellDeviceName = 0;
    private static final int cellHeartRateType = 1;
    private static final int cellSpeedType = 2;
    private static final int cellCadenceType = 3;
    private static final int cellPowerType = 4;
    private static final int cellContribution = 5;
    private static final int cellBikePowerScale = 6;
    private static final int cellFirmwareUpdate = 7;

    static final class SensorSettingsIntent extends ActivityIntent {
        SensorSettingsIntent() {
            super(SensorSettingsActivity.class);
        }

        SensorSettingsIntent(Intent intent) {
            super(intent);
        }
        
        int getDeviceIndex() {
            // The key goes through prefixKey, as in setDeviceIndex; -1 comes back when it was
            // never set.
            return this.getIntent().getIntExtra(this.prefixKey("deviceIndex"), -1);
        }

        void setDeviceIndex(int deviceIndex) {
            this.getIntent().putExtra(this.prefixKey("deviceIndex"), deviceIndex);
        }
    }
}
