/*
 * Lists every known sensor with a live multi-line summary of its readings and settings, plus a row
 * that switches Bluetooth on and off. loadRows rebuilds the MarkerTable from DeviceManager's list
 * so that row n of the device section is device n; getCell, onCellSelected and the long-press menu
 * all rely on that match. The table is rebuilt by a repeating timer while the screen is shown,
 * when a DeviceAddedNotification arrives, and after a move or delete. Tapping a device opens
 * DeviceSettingsActivity for its index, and long-pressing offers reorder and delete, each saved at
 * once.
 */
package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;

import com.lanteza.meter.PopupMenuWrapper.ItemClickListener;
import com.lanteza.meter.CheckableSwitch.OnToggleListener;
import com.lanteza.meter.DeviceAddActivity.DeviceAddActivityDescriptor;
import com.lanteza.meter.DeviceSettingsActivity.DeviceSettingsIntent;
import com.lanteza.meter.MeterActivity.ActivityIntent;
import com.lanteza.meter.RepeatingTimer.TimerCallback;
import com.lanteza.meter.SensorInfo.PedalSide;
import com.lanteza.meter.SensorInfo.SensorStatus;
import com.lanteza.meter.TableView.TableStyle;
import com.lanteza.meter.TableViewCell.AccessoryType;
import com.lanteza.meter.TableViewCell.CellStyle;

import java.util.List;

public final class DevicesActivity extends BaseChartScreen {
    /**
     * Rebuilt from scratch by loadRows; the device section has one id-0 row per device, and the
     * last section has the id-1 Bluetooth row.
     */
    private MarkerTable deviceTable;
    /**
     * Only one timer is referenced at a time; it is cancelled on stop and destroy and replaced in
     * updateLaunchState.
     */
    private RepeatingTimer refreshTimer;
    /**
     * Kept so onDestroy can unsubscribe the same object it subscribed.
     */
    private NotificationListener notificationListener;

    // True if any sensor type that is switched on has a current reading from this device.
    private boolean isReceiving(SensorInfo device) {
        return (device.getHeartRateState() == SensorStatus.On && DeviceManager.hasHeartRateReading(device)) || ((device.getSpeedState() == SensorStatus.On && DeviceManager.isSpeedActive(device)) || ((device.getCadenceState() == SensorStatus.On && DeviceManager.isCadenceActive(device)) || (device.getPowerState() == SensorStatus.On && DeviceManager.isPowerActive(device))));
    }

    private String buildDetailText(SensorInfo device) {
        // Each append becomes its own line, in a fixed order: types, the getAntId value, heart
        // rate, speed, cadence, power, signal, battery and firmware.
        SeparatedBuilder builder = SeparatedBuilder.createWithSeparator("\n");
        String typesText = device.getSensorTypesText();
        if (AppUtils.isNotEmpty(typesText)) {
            builder.append(typesText);
        }
        builder.append(device.getAntId());
        if (device.getHeartRateState() == SensorStatus.On) {
            int heartRate = 0;
            SegmentCursor heartRateReading = DeviceManager.getHeartRateReading(device);
            // A reading counts only when it belongs to this device; a missing reading or one from
            // another device shows 0, as does a value outside the valid range.
            if (!(heartRateReading == null || heartRateReading.parser != device)) {
                heartRate = heartRateReading.index;
            }
            if (!AppUtils.isValidHeartRate(heartRate)) {
                heartRate = 0;
            }
            builder.appendFormat(AppUtils.localize("AutoMessageLineSepHeartRateFmt"), AppUtils.formatHeartRate(heartRate, true));
        } else if (device.getHeartRateState() == SensorStatus.Off) {
            builder.appendFormat("%s: %s", AppUtils.localize("SensorsHeartRateType"), AppUtils.localize("Off"));
        }
        if (device.getSpeedState() == SensorStatus.On) {
            // With the global setting in use, the line shows the indoors-only label instead of a
            // reading.
            if (device.isUsingGlobalSetting()) {
                builder.appendFormat("%s: %s", AppUtils.localize("SensorsBikeSpeedType"), AppUtils.localize("SensorsIndoorsOnly"));
            } else {
                ExtendedRecord speedReading = DeviceManager.getSpeedReading(device);
                int speed = 0;
                if (!(speedReading == null || speedReading.detail != device)) {
                    speed = speedReading.index;
                }
                if (!AppUtils.isValidWheelRpm(speed)) {
                    speed = 0;
                }
                builder.appendFormat("%s: %s", AppUtils.localize("StatsItemWheelRPM"), AppUtils.formatWheelRpm(speed, true));
            }
        } else if (device.getSpeedState() == SensorStatus.Off) {
            builder.appendFormat("%s: %s", AppUtils.localize("SensorsBikeSpeedType"), AppUtils.localize("Off"));
        }
        if (device.getCadenceState() == SensorStatus.On) {
            int cadence = 0;
            CadenceReading cadenceReading = DeviceManager.getCadenceReading(device);
            if (!(cadenceReading == null || cadenceReading.detail != device)) {
                cadence = cadenceReading.index;
            }
            if (!AppUtils.isValidCadence(cadence)) {
                cadence = 0;
            }
            builder.appendFormat(AppUtils.localize("AutoMessageLineSepCycleCadenceFmt"), AppUtils.formatCadence(cadence, true));
        } else if (device.getCadenceState() == SensorStatus.Off) {
            builder.appendFormat("%s: %s", AppUtils.localize("SensorsBikeCadenceType"), AppUtils.localize("Off"));
        }
        if (device.getPowerState() == SensorStatus.On) {
            PedalSide pedalSide = device.getPedalSide();
            ConfigHolder powerReading = DeviceManager.getPowerReading(device);
            String powerText;
            // Power shows 0 when there is no reading, when it belongs to another device, or when
            // its value is invalid.
            if (powerReading == null || powerReading.sensor != device) {
                builder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), AppUtils.formatPower(0, true));
            } else if (AppUtils.isValidPower(powerReading.startIndex)) {
                powerText = AppUtils.formatPower(powerReading.startIndex, true);
                int balancePct;
                Integer otherPower;
                // For a one-sided device, the balance is this side's share of the sum with the
                // other side's contribution; for example, left 120 and right 80 give round(120 /
                // 200 * 100) = 60. With no reading for the other side, no balance line is added.
                switch (pedalSide) {
                    case Left:
                        builder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), powerText);
                        Integer rightPower = DeviceManager.getPowerForContribution(PedalSide.Right);
                        if (rightPower != null) {
                            // If both sides are 0 the division is 0.0 / 0.0, which is NaN, and
                            // Math.round of NaN gives 0.
                            builder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerBalanceFmt"), AppUtils.formatPowerBalance((int) Math.round((((double) powerReading.startIndex) / ((double) (powerReading.startIndex + rightPower.intValue()))) * 100.0d), true));
                            break;
                        }
                        break;
                    case Right:
                        builder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), powerText);
                        otherPower = DeviceManager.getPowerForContribution(PedalSide.Left);
                        if (otherPower != null) {
                            balancePct = (int) Math.round((((double) powerReading.startIndex) / ((double) (otherPower.intValue() + powerReading.startIndex))) * 100.0d);
                            builder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerBalanceFmt"), AppUtils.formatPowerBalance(balancePct, true));
                            break;
                        }
                        break;
                    default:
                        // Total devices append 2x to the power when the reading is flagged
                        // reversed, and take the balance from the reading itself when it is in
                        // range.
                        if (powerReading.reversed) {
                            powerText = AppUtils.format("%s (%s)", powerText, "2x");
                        }
                        builder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), powerText);
                        if (AppUtils.isValidPowerBalance(powerReading.endIndex)) {
                            builder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerBalanceFmt"), AppUtils.formatPowerBalance(powerReading.endIndex, true));
                            break;
                        }
                        break;
                }
            } else {
                builder.appendFormat(AppUtils.localize("AutoMessageLineSepPowerFmt"), AppUtils.formatPower(0, true));
            }
            // These two lines follow the power line whatever the state of the reading.
            builder.appendFormat("%s: %s", AppUtils.localize("BikePowerContribution"), device.getPedalSide().toString());
            builder.appendFormat("%s: %s", AppUtils.localize("BikePowerScale"), AppUtils.formatDecimal(device.getWheelCircumference()));
        } else if (device.getPowerState() == SensorStatus.Off) {
            builder.appendFormat("%s: %s", AppUtils.localize("SensorsBikePowerType"), AppUtils.localize("Off"));
        }
        // Signal, battery and firmware lines are added only when the device has a value for them;
        // the signal is rounded to a whole percent.
        Double heartRate2 = device.getHeartRate();
        if (heartRate2 != null) {
            builder.appendFormat("%s: %d%%", AppUtils.localize("Signal"), Math.round(heartRate2.doubleValue()));
        }
        Integer batteryLevel = device.getBatteryLevel();
        if (batteryLevel != null) {
            builder.appendFormat("%s: %d%%", AppUtils.localize("StatsItemBatteryLevel"), batteryLevel);
        }
        String modelName = device.getModelName();
        if (modelName != null) {
            builder.appendFormat("%s: %s", AppUtils.localize("Firmware"), modelName);
        }
        return builder.build();
    }

    private void refreshRows() {
        // loadRows must run first so the rebuilt view reads the new table.
        loadRows();
        TableView.rebuildIfPresent(getGridView());
    }

    private void loadRows() {
        // A fresh table each time, so removed devices vanish and new ones appear.
        this.deviceTable = MarkerTable.create();
        int deviceCount = AppUtils.count(DeviceManager.getDevices());
        // With no devices the device section is left out entirely and the Bluetooth section
        // becomes the first.
        if (deviceCount > 0) {
            this.deviceTable.addMarker();
            // Rows carry no text; getCell reads the label and details from the device at the same
            // index.
            for (int i = 0; i < deviceCount; i++) {
                this.deviceTable.addValueNoData(0);
            }
        }
        // The last section's marker holds the formatted learn-more message.
        this.deviceTable.addMarkerWith(AppUtils.format(AppUtils.localize("SettingsDevicesLearnMoreMessageFmt"), AppUtils.getLearnMoreLink()));
        this.deviceTable.addValue(1, AppUtils.localize("SensorsSectionTitle"));
    }

    @Override
    int getCellKind(int section, int row) {
        return this.deviceTable.indexOfPair(section, row);
    }

    @Override
    String getTitle(int i) {
        // Gives the value stored with section i's marker; the device section's marker was added
        // without one.
        return (String) this.deviceTable.getMarkerValue(i);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableStyle.Grouped);
        setTitle(AppUtils.localize("SensorsSectionTitle"));
        // Refreshes when another screen adds a device; the name check ignores any other
        // notification delivered to this listener.
        EventHub.subscribe("DeviceAddedNotification", this.notificationListener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object info) {
                if (name.equals("DeviceAddedNotification")) {
                    DevicesActivity.this.refreshRows();
                }
            }
        });
    }

    @Override
    void onResumeState() {
        super.onResumeState();
        // Starts a connect scan every time the screen resumes.
        BleManager.startConnectScan();
    }

    @Override
    void onStopState() {
        // The timer runs only while the screen is visible; updateLaunchState creates it again.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        super.onStopState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Add item exists only when the BLE feature is present; the menu is still reported as
        // created.
        if (BluetoothHelper.hasBleFeature()) {
            MenuItem add = menu.add(AppUtils.localize("Add"));
            add.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.menuIconColor));
            add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ActivityIntent deviceAddActivityDescriptor;
                    // Bluetooth is switched on first if needed, then the add screen opens modally.
                    if (!DeviceManager.isBluetoothEnabled()) {
                        DeviceManager.setBluetoothEnabled(true);
                    }
                    deviceAddActivityDescriptor = new DeviceAddActivityDescriptor();
                    deviceAddActivityDescriptor.setModal(true);
                    deviceAddActivityDescriptor.start(DevicesActivity.this.getHostActivity());
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (this.notificationListener != null) {
            EventHub.unsubscribeAll(this.notificationListener);
            this.notificationListener = null;
        }
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        this.deviceTable = null;
        super.onDestroy();
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        refreshRows();
        // Unless refreshing is suppressed, any old timer is cancelled before a new one is made, so
        // the screen keeps at most one; each tick reloads all rows.
        if (!AppUtils.isRefreshSuppressed(this)) {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
            }
            this.refreshTimer = new RepeatingTimer(2.0d, new TimerCallback() {
                @Override
                void onTick(RepeatingTimer repeatingTimer) {
                    DevicesActivity.this.refreshRows();
                }
            });
        }
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell tableViewCell) {
        int indexOfPair = this.deviceTable.indexOfPair(section, row);
        if (tableViewCell == null) {
            // Device rows use the Subtitle style for the multi-line detail; the style is set only
            // when the cell is new.
            if (indexOfPair == 0) {
                tableViewCell = new TableViewCell(getHostActivity());
                tableViewCell.setStyle(CellStyle.Subtitle);
            } else {
                tableViewCell = new TableViewCell(getHostActivity());
            }
        }
        switch (indexOfPair) {
            case 0:
                SensorInfo sensorInfo = (SensorInfo) DeviceManager.getDevices().get(row);
                // updateSensorStates reports a change by returning true, and only then is the list
                // saved.
                if (sensorInfo.updateSensorStates()) {
                    DeviceManager.saveDevices();
                }
                tableViewCell.setText(sensorInfo.getLabel());
                tableViewCell.setDetailText(buildDetailText(sensorInfo));
                // Inactive devices get an X; active ones get a checkmark only while some
                // switched-on type is receiving, and no mark otherwise.
                tableViewCell.setAccessoryType(sensorInfo.isActive() ? isReceiving(sensorInfo) ? AccessoryType.Checkmark : AccessoryType.None : AccessoryType.Xmark);
                break;
            case 1:
                tableViewCell.setText(this.deviceTable.findText(section, row));
                // The switch starts at the current Bluetooth state and sets that state directly
                // when toggled.
                tableViewCell.createAccessoryControl(DeviceManager.isBluetoothEnabled(), new OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch checkableSwitch, boolean enabled) {
                        DeviceManager.setBluetoothEnabled(enabled);
                        return true;
                    }
                });
                break;
        }
        return tableViewCell;
    }

    @Override
    void onCellSelected(int section, int row, TableViewCell cell) {
        if (this.deviceTable.indexOfPair(section, row) == 0) {
            DeviceSettingsIntent deviceSettingsIntent = new DeviceSettingsIntent();
            // The row is the device's list index, which DeviceSettingsActivity reads back.
            deviceSettingsIntent.setDeviceIndex(row);
            deviceSettingsIntent.setModal(true);
            deviceSettingsIntent.start(getHostActivity());
        }
    }

    @Override
    boolean onCellLongClicked(int section, final int row, TableViewCell tableViewCell) {
        if (this.deviceTable.indexOfPair(section, row) == 0) {
            PopupMenuWrapper actionSheet = new PopupMenuWrapper(getHostActivity(), tableViewCell);
            int size = DeviceManager.getDevices().size();
            // Move Up is offered only when there is a device above, and Move Down only when there
            // is one below, so the moves stay inside the list.
            if (size > 1 && row > 0) {
                actionSheet.addItem(0, AppUtils.localize("MoveUp"));
            }
            if (size > 1 && row < size - 1) {
                actionSheet.addItem(1, AppUtils.localize("MoveDown"));
            }
            actionSheet.addItem(2, AppUtils.localize("Delete"));
            actionSheet.addEntry(3, AppUtils.localize("Cancel"));
            actionSheet.setListener(new ItemClickListener() {
                @Override
                void onItemSelected(PopupMenuWrapper actionSheet, int i) {
                    // The list is read when the choice is made, using the row captured at
                    // long-press time. Moving removes then reinserts: with [A, B, C], moving C up
                    // removes index 2 to give [A, B] and inserts at 1 to give [A, C, B].
                    List devices = DeviceManager.getDevices();
                    SensorInfo sensorInfo = (SensorInfo) devices.get(row);
                    if (i == 0) {
                        devices.remove(row);
                        devices.add(row - 1, sensorInfo);
                    } else if (i == 2) {
                        // A deleted device is reset before it leaves the list.
                        sensorInfo.resetSensor();
                        devices.remove(row);
                    } else if (i == 1) {
                        devices.remove(row);
                        devices.add(row + 1, sensorInfo);
                    }
                    // Every choice, Cancel included, saves the list and rebuilds the rows.
                    DeviceManager.saveDevices();
                    DevicesActivity.this.refreshRows();
                }
            });
            actionSheet.show();
            // Long presses on device rows are consumed; other rows return false.
            return true;
        }
        return false;
    }

    @Override
    boolean hasCustomLayout() {
        return true;
    }

    @Override
    int getRowCount() {
        // Counts come from deviceTable, so they follow the layout set by loadRows.
        return this.deviceTable.maxOrder();
    }

    @Override
    int getRowHeight(int i) {
        return this.deviceTable.countMatching(i);
    }

    @Override
    int getColumnCount() {
        return this.deviceTable.size();
    }

    /**
     * Intent wrapper that opens this screen; it carries no extras.
     */
    static final class DevicesIntent extends ActivityIntent {
        DevicesIntent() {
            super(DevicesActivity.class);
        }
    }
}
