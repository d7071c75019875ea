/*
 * Shows and edits the settings of one sensor, chosen by its position in DeviceManager's device
 * list, which the launching intent carries. onContentReady builds a MarkerTable of two sections
 * whose value ids 0 to 6 give each row its meaning, and it builds the option lists behind the
 * pickers. getCell and onCellSelected both turn a section and row back into that id. Every edit
 * follows the same order: captureEnabledState records whether the device was active, the device is
 * changed, applyEnabledChange saves all devices and resets or rescans if activity flipped, then
 * only the edited cell is redrawn.
 */
package com.lanteza.meter;

import android.content.Intent;

import com.lanteza.meter.ItemPickerDialog.ItemListener;
import com.lanteza.meter.MeterActivity.ActivityIntent;
import com.lanteza.meter.NumberPickerDialog.NumberPickerListener;
import com.lanteza.meter.SensorInfo.PedalSide;
import com.lanteza.meter.SensorInfo.SensorStatus;
import com.lanteza.meter.TableView.TableStyle;
import com.lanteza.meter.TableViewCell.AccessoryType;
import com.lanteza.meter.TableViewCell.CellStyle;
import com.lanteza.meter.TableViewCell.SelectionStyle;
import com.lanteza.meter.TextInputDialog.TextInputCallback;

public final class DeviceSettingsActivity extends BaseChartScreen {
    /**
     * Sensor being edited; it is the element held in the device list, so changes made to it are
     * what saveDevices writes.
     */
    private SensorInfo device;
    /**
     * Row layout: section 0 holds id 0 (the name), and section 1 holds ids 1 to 6 for whichever
     * sensor types the device has a usable state for.
     */
    private MarkerTable settingsTable;
    /**
     * Option lists pair picker ids with localized labels; the ids are SensorStatus codes, except
     * for speed, which uses the 0 to 3 modes of getSpeedMode.
     */
    private OptionList heartRateOptions;
    private OptionList speedOptions;
    private OptionList cadenceOptions;
    private OptionList powerOptions;
    /**
     * Pedal side choices, keyed by PedalSide code and labeled with each side's toString; unlike
     * the others it gets no title, so its picker title is set separately.
     */
    private OptionList balanceOptions;
    /**
     * Activity state taken by captureEnabledState before an edit and read by applyEnabledChange
     * after it.
     */
    private boolean wasEnabled;

    /**
     * Must run before the device is changed; otherwise applyEnabledChange compares the new state
     * with itself and misses the transition.
     */
    private void captureEnabledState() {
        this.wasEnabled = this.device.isActive();
    }

    // Picker option for the speed state: 0 off, 1 indoors only, 2 on, 3 hide.
    private int getSpeedMode() {
        // Any status other than On or Hide falls through to 0. For example, On with the global
        // setting in use gives 1, which shows as the indoors-only label.
        int optionValue = 0;
        switch (this.device.getSpeedState()) {
            case On:
                if (!this.device.isUsingGlobalSetting()) {
                    optionValue = 2;
                    break;
                } else {
                    optionValue = 1;
                    break;
                }
            case Hide:
                optionValue = 3;
                break;
        }
        return optionValue;
    }

    /**
     * Saves the whole device list on every edit, then acts only on a change of isActive: active to
     * inactive resets the sensor, inactive to active starts a connect scan, and no change does
     * neither.
     */
    private void applyEnabledChange() {
        DeviceManager.saveDevices();
        boolean currentlyEnabled = this.device.isActive();
        if (this.wasEnabled && !currentlyEnabled) {
            this.device.resetSensor();
        } else if (!this.wasEnabled && currentlyEnabled) {
            BleManager.startConnectScan();
        }
    }

    /**
     * Inverse of getSpeedMode: modes 0, 2 and 3 clear the global-setting flag and 1 sets it, so a
     * round trip through the picker restores the same pair of values. Any other mode leaves the
     * device untouched but still saves it.
     */
    private void setSpeedMode(int mode) {
        captureEnabledState();
        switch (mode) {
            case 0:
                this.device.setSpeedState(SensorStatus.Off);
                this.device.setUsingGlobalSetting(false);
                break;
            case 1:
                this.device.setSpeedState(SensorStatus.On);
                this.device.setUsingGlobalSetting(true);
                break;
            case 2:
                this.device.setSpeedState(SensorStatus.On);
                this.device.setUsingGlobalSetting(false);
                break;
            case 3:
                this.device.setSpeedState(SensorStatus.Hide);
                this.device.setUsingGlobalSetting(false);
                break;
        }
        applyEnabledChange();
    }

    @Override
    int getCellKind(int section, int row) {
        // The value id, not the row index, decides the kind, so rows that shift up because a
        // sensor type is left out keep their kind.
        return this.settingsTable.indexOfPair(section, row);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableStyle.Grouped);
        // The device index comes from the intent extra; DevicesActivity sets it to the tapped row,
        // which matches the device's list position.
        DeviceSettingsIntent deviceSettingsIntent = new DeviceSettingsIntent(getIntent());
        this.device = (SensorInfo) DeviceManager.getDevices().get(deviceSettingsIntent.getDeviceIndex());
        this.settingsTable = MarkerTable.create();
        // Section 0 holds only the device name row.
        this.settingsTable.addMarker();
        this.settingsTable.addValue(0, AppUtils.localize("CSVHeaderName"));
        // Section 1 gets one row per sensor type whose state is On, Off or Hide; a type with any
        // other status gets no row, and since cells are looked up by id the remaining rows still
        // show the right setting.
        this.settingsTable.addMarker();
        if (this.device.getHeartRateState() == SensorStatus.On || this.device.getHeartRateState() == SensorStatus.Off || this.device.getHeartRateState() == SensorStatus.Hide) {
            this.settingsTable.addValue(1, AppUtils.localize("SensorsHeartRateType"));
        }
        if (this.device.getSpeedState() == SensorStatus.On || this.device.getSpeedState() == SensorStatus.Off || this.device.getSpeedState() == SensorStatus.Hide) {
            this.settingsTable.addValue(2, AppUtils.localize("SensorsBikeSpeedType"));
        }
        if (this.device.getCadenceState() == SensorStatus.On || this.device.getCadenceState() == SensorStatus.Off || this.device.getCadenceState() == SensorStatus.Hide) {
            this.settingsTable.addValue(3, AppUtils.localize("SensorsBikeCadenceType"));
        }
        if (this.device.getPowerState() == SensorStatus.On || this.device.getPowerState() == SensorStatus.Off || this.device.getPowerState() == SensorStatus.Hide) {
            // Power brings three rows: the power state, the pedal side (id 5) and the value held
            // in wheelCircumference (id 6).
            this.settingsTable.addValue(4, AppUtils.localize("SensorsBikePowerType"));
            this.settingsTable.addValue(5, AppUtils.localize("BikePowerContribution"));
            this.settingsTable.addValue(6, AppUtils.localize("BikePowerScale"));
        }
        this.heartRateOptions = OptionList.create();
        this.heartRateOptions.setTitle(AppUtils.localize("SensorsHeartRateType"));
        this.heartRateOptions.addText(SensorStatus.On.getCode(), AppUtils.localize("On"));
        this.heartRateOptions.addText(SensorStatus.Off.getCode(), AppUtils.localize("Off"));
        this.heartRateOptions.addText(SensorStatus.Hide.getCode(), AppUtils.localize("Hide"));
        this.speedOptions = OptionList.create();
        this.speedOptions.setTitle(AppUtils.localize("SensorsBikeSpeedType"));
        // Added in the order On, indoors only, Off, Hide, while the ids follow getSpeedMode, so
        // display order and id order differ.
        this.speedOptions.addText(2, AppUtils.localize("On"));
        this.speedOptions.addText(1, AppUtils.localize("SensorsIndoorsOnly"));
        this.speedOptions.addText(0, AppUtils.localize("Off"));
        this.speedOptions.addText(3, AppUtils.localize("Hide"));
        this.cadenceOptions = OptionList.create();
        this.cadenceOptions.setTitle(AppUtils.localize("SensorsBikeCadenceType"));
        this.cadenceOptions.addText(SensorStatus.On.getCode(), AppUtils.localize("On"));
        this.cadenceOptions.addText(SensorStatus.Off.getCode(), AppUtils.localize("Off"));
        this.cadenceOptions.addText(SensorStatus.Hide.getCode(), AppUtils.localize("Hide"));
        this.powerOptions = OptionList.create();
        this.powerOptions.setTitle(AppUtils.localize("SensorsBikePowerType"));
        this.powerOptions.addText(SensorStatus.On.getCode(), AppUtils.localize("On"));
        this.powerOptions.addText(SensorStatus.Off.getCode(), AppUtils.localize("Off"));
        this.powerOptions.addText(SensorStatus.Hide.getCode(), AppUtils.localize("Hide"));
        this.balanceOptions = OptionList.create();
        this.balanceOptions.addText(PedalSide.Total.getCode(), PedalSide.Total.toString());
        this.balanceOptions.addText(PedalSide.Left.getCode(), PedalSide.Left.toString());
        this.balanceOptions.addText(PedalSide.Right.getCode(), PedalSide.Right.toString());
        setTitle(AppUtils.localize("Settings"));
    }

    @Override
    protected void onDestroy() {
        // Drops references to the device and tables before the base class finishes destroying the
        // screen.
        this.device = null;
        this.settingsTable = null;
        this.heartRateOptions = null;
        this.speedOptions = null;
        this.cadenceOptions = null;
        this.powerOptions = null;
        this.balanceOptions = null;
        super.onDestroy();
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Redraws all rows from the device's current values whenever the launch state is updated.
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell tableViewCell) {
        int indexOfPair = this.settingsTable.indexOfPair(section, row);
        // Style and accessory are set only when a new cell is made; a reused cell keeps them and
        // only has its texts replaced below. Ids 0 to 6 are all editable and get a disclosure
        // indicator; any other id gets a plain, unselectable cell.
        if (tableViewCell == null) {
            switch (indexOfPair) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    tableViewCell = new TableViewCell(getHostActivity());
                    tableViewCell.setStyle(CellStyle.Value1);
                    tableViewCell.setAccessoryType(AccessoryType.DisclosureIndicator);
                    tableViewCell.setSelectionStyle(SelectionStyle.Blue);
                    break;
                default:
                    tableViewCell = new TableViewCell(getHostActivity());
                    tableViewCell.setAccessoryType(AccessoryType.None);
                    tableViewCell.setSelectionStyle(SelectionStyle.None);
                    break;
            }
        }
        tableViewCell.setText(this.settingsTable.findText(section, row));
        // Detail text shows the current setting, looked up by the same id the picker uses, so it
        // matches the picker's labels.
        switch (indexOfPair) {
            case 0:
                tableViewCell.setDetailText(this.device.getLabel());
                break;
            case 1:
                tableViewCell.setDetailText(this.heartRateOptions.textById(this.device.getHeartRateState().getCode()));
                break;
            case 2:
                // Speed detail is looked up by mode, not by SensorStatus code, because
                // speedOptions is keyed by mode.
                tableViewCell.setDetailText(this.speedOptions.textById(getSpeedMode()));
                break;
            case 3:
                tableViewCell.setDetailText(this.cadenceOptions.textById(this.device.getCadenceState().getCode()));
                break;
            case 4:
                tableViewCell.setDetailText(this.powerOptions.textById(this.device.getPowerState().getCode()));
                break;
            case 5:
                tableViewCell.setDetailText(this.balanceOptions.textById(this.device.getPedalSide().getCode()));
                break;
            case 6:
                // Shown as a formatted decimal, the same number the id 6 picker edits.
                tableViewCell.setDetailText(AppUtils.formatDecimal(this.device.getWheelCircumference()));
                break;
        }
        return tableViewCell;
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell tableViewCell) {
        int indexOfPair = this.settingsTable.indexOfPair(section, row);
        TextInputDialog textInputDialog;
        ItemPickerDialog itemPickerDialog;
        // Each case builds a dialog whose callback keeps section and row, so only the edited cell
        // is refreshed after the change.
        switch (indexOfPair) {
            case 0:
                textInputDialog = new TextInputDialog(getHostActivity(), InputType.Title);
                textInputDialog.setTitle(this.settingsTable.findText(section, row));
                textInputDialog.setListener(new TextInputCallback() {
                    @Override
                    String getInitialText() {
                        return DeviceSettingsActivity.this.device.getLabel();
                    }

                    @Override
                    boolean isAcceptable(String text) {
                        // Any text is accepted, including an empty one.
                        return true;
                    }

                    @Override
                    void onResult(String text, boolean confirmed) {
                        // A cancelled dialog changes nothing and does not save.
                        if (confirmed) {
                            DeviceSettingsActivity.this.captureEnabledState();
                            DeviceSettingsActivity.this.device.setSensorName(text);
                            DeviceSettingsActivity.this.applyEnabledChange();
                            TableView.refreshCellIn(DeviceSettingsActivity.this.getGridView(), section, row);
                        }
                    }
                });
                textInputDialog.show();
                return;
            case 1:
                itemPickerDialog = new ItemPickerDialog(getHostActivity());
                itemPickerDialog.setTitle(this.heartRateOptions.getTitle());
                itemPickerDialog.addItems(this.heartRateOptions);
                itemPickerDialog.setListener(new ItemListener() {
                    @Override
                    void onItemSelected(int i) {
                        DeviceSettingsActivity.this.captureEnabledState();
                        // The picked id is a SensorStatus code, turned back into a status with
                        // fromCode.
                        DeviceSettingsActivity.this.device.setHeartRateState(SensorStatus.fromCode(i));
                        DeviceSettingsActivity.this.applyEnabledChange();
                        TableView.refreshCellIn(DeviceSettingsActivity.this.getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return Integer.valueOf(DeviceSettingsActivity.this.device.getHeartRateState().getCode());
                    }
                });
                itemPickerDialog.show();
                return;
            case 2:
                itemPickerDialog = new ItemPickerDialog(getHostActivity());
                itemPickerDialog.setTitle(this.speedOptions.getTitle());
                itemPickerDialog.addItems(this.speedOptions);
                itemPickerDialog.setListener(new ItemListener() {
                    @Override
                    void onItemSelected(int i) {
                        DeviceSettingsActivity.this.captureEnabledState();
                        // setSpeedMode maps the mode to a state and a global flag and saves by
                        // itself, so applyEnabledChange is not called here.
                        DeviceSettingsActivity.this.setSpeedMode(i);
                        TableView.refreshCellIn(DeviceSettingsActivity.this.getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        // Preselects the mode derived from the current state, for example 3 when
                        // speed is hidden.
                        return Integer.valueOf(DeviceSettingsActivity.this.getSpeedMode());
                    }
                });
                itemPickerDialog.show();
                return;
            case 3:
                itemPickerDialog = new ItemPickerDialog(getHostActivity());
                itemPickerDialog.setTitle(this.cadenceOptions.getTitle());
                itemPickerDialog.addItems(this.cadenceOptions);
                itemPickerDialog.setListener(new ItemListener() {
                    @Override
                    void onItemSelected(int i) {
                        DeviceSettingsActivity.this.captureEnabledState();
                        DeviceSettingsActivity.this.device.setCadenceState(SensorStatus.fromCode(i));
                        DeviceSettingsActivity.this.applyEnabledChange();
                        TableView.refreshCellIn(DeviceSettingsActivity.this.getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return Integer.valueOf(DeviceSettingsActivity.this.device.getCadenceState().getCode());
                    }
                });
                itemPickerDialog.show();
                return;
            case 4:
                itemPickerDialog = new ItemPickerDialog(getHostActivity());
                itemPickerDialog.setTitle(this.powerOptions.getTitle());
                itemPickerDialog.addItems(this.powerOptions);
                itemPickerDialog.setListener(new ItemListener() {
                    @Override
                    void onItemSelected(int i) {
                        DeviceSettingsActivity.this.captureEnabledState();
                        DeviceSettingsActivity.this.device.setPowerState(SensorStatus.fromCode(i));
                        DeviceSettingsActivity.this.applyEnabledChange();
                        TableView.refreshCellIn(DeviceSettingsActivity.this.getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return Integer.valueOf(DeviceSettingsActivity.this.device.getPowerState().getCode());
                    }
                });
                itemPickerDialog.show();
                return;
            case 5:
                itemPickerDialog = new ItemPickerDialog(getHostActivity());
                // balanceOptions has no title, so the picker title is set from the localized
                // string directly.
                itemPickerDialog.setTitle(AppUtils.localize("BikePowerContribution"));
                itemPickerDialog.addItems(this.balanceOptions);
                itemPickerDialog.setListener(new ItemListener() {
                    @Override
                    void onItemSelected(int i) {
                        DeviceSettingsActivity.this.captureEnabledState();
                        DeviceSettingsActivity.this.device.setPedalSide(PedalSide.fromCode(i));
                        DeviceSettingsActivity.this.applyEnabledChange();
                        TableView.refreshCellIn(DeviceSettingsActivity.this.getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return Integer.valueOf(DeviceSettingsActivity.this.device.getPedalSide().getCode());
                    }
                });
                itemPickerDialog.show();
                return;
            case 6:
                NumberPickerDialog numberPickerDialog = new NumberPickerDialog(getHostActivity());
                numberPickerDialog.setTitle(AppUtils.localize("BikePowerScale"));
                numberPickerDialog.setPlacesLeft(1);
                numberPickerDialog.setPlacesRight(2);
                numberPickerDialog.setListener(new NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog numberPickerDialog) {
                        // The current value is loaded when the dialog prepares, so it reflects the
                        // device value at that moment.
                        numberPickerDialog.setDoubleValue(DeviceSettingsActivity.this.device.getWheelCircumference());
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog numberPickerDialog, boolean confirmed) {
                        if (confirmed) {
                            DeviceSettingsActivity.this.captureEnabledState();
                            // The entered number is stored as the device's wheel circumference,
                            // which the id 6 row displays.
                            DeviceSettingsActivity.this.device.setWheelCircumference(numberPickerDialog.getDoubleValue());
                            DeviceSettingsActivity.this.applyEnabledChange();
                            TableView.refreshCellIn(DeviceSettingsActivity.this.getGridView(), section, row);
                        }
                    }
                });
                numberPickerDialog.show();
                return;
            default:
                return;
        }
    }

    @Override
    int getRowCount() {
        // Row, height and column counts all come from settingsTable, so they follow the layout
        // built in onContentReady.
        return this.settingsTable.maxOrder();
    }

    @Override
    int getRowHeight(int i) {
        return this.settingsTable.countMatching(i);
    }

    @Override
    int getColumnCount() {
        return this.settingsTable.size();
    }

    /**
     * Intent wrapper that carries the index of the device to edit as an int extra under a prefixed
     * key.
     */
    static final class DeviceSettingsIntent extends ActivityIntent {
        DeviceSettingsIntent() {
            super(DeviceSettingsActivity.class);
        }

        int getDeviceIndex() {
            // Gives -1 when no index was set, so the launcher must call setDeviceIndex before
            // starting the screen.
            return getIntent().getIntExtra(prefixKey("deviceIndex"), -1);
        }

        void setDeviceIndex(int deviceIndex) {
            getIntent().putExtra(prefixKey("deviceIndex"), deviceIndex);
        }

        /**
         * Wraps an incoming intent so the receiving screen can read the same extra.
         */
        DeviceSettingsIntent(Intent intent) {
            super(intent);
        }
    }
}
