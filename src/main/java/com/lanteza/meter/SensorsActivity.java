/*
 * Lists saved sensor devices with live readings and lets the user open, reorder, delete or add
 * them. reloadDevices rebuilds deviceAdapter from WahooDevice.getDevices(): a section with one row
 * per device when the list is not empty, then a section whose marker is the learn-more message,
 * holding a Bluetooth switch. getCell builds each device's multi-line detail text from its
 * subscriptions and connection. A tap opens SensorSettingsActivity for that row's list position,
 * and a long press edits the list, saves it and reloads. The options menu offers Bluetooth or ANT
 * adding only for a ready transport and is rebuilt on subsystem state notifications; without full
 * access a periodic timer reloads the table.
 */
package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import com.lanteza.meter.MeterActivity.ActivityIntent;
import app.bike.ConnectionParams;
import app.link.Transport;
import com.lanteza.meter.TableView.TableStyle;
import com.lanteza.meter.TableViewCell.AccessoryType;
import com.lanteza.meter.TableViewCell.CellStyle;
import com.lanteza.meter.WahooDevice.SubscriptionState;

import java.util.ArrayList;

public final class SensorsActivity extends BaseChartScreen {
    /**
     * Exists only from updateLaunchState until onStopState or onDestroy stops and clears it, and
     * only when full access is missing.
     */
    private PeriodicTimer refreshTimer;
    /**
     * Replaced by a new table on every reloadDevices call, so section and row positions hold only
     * until the next reload.
     */
    private MarkerTable deviceAdapter;
    /**
     * Kept so onDestroy can unsubscribe it from EventHub.
     */
    private NotificationListener stateListener;
    
    private void reloadDevices() {
        MarkerTable table = MarkerTable.create();
        deviceAdapter = table;

        java.util.ArrayList<WahooDevice> devices = WahooDevice.getDevices();
        // With no devices the device section is left out entirely, so the learn-more section
        // becomes section 0.
        if (AppUtils.hasItems(devices)) {
            table.addMarker();

            // Rows follow list order, so a device's row number equals its position in
            // getDevices(); onCellSelected and onCellLongClicked rely on that.
            for (WahooDevice device : devices) {
                table.addValue(cellDevice, device);
            }
        }

        String message = AppUtils.localize("SettingsDevicesLearnMoreMessageFmt");
        // The localized text is a format filled with the learn-more URL; the result is the marker
        // value that getTitle returns for this section.
        String firstLine = AppUtils.format(message, AppUtils.getLearnMoreUrl());
        table.addMarkerWith(firstLine);

        String title = AppUtils.localize("SensorsSectionTitle");
        table.addValue(cellFindDevices, title);
    }

        @Override
    int getCellKind(int section, int row) {
        return deviceAdapter.indexOfPair(section, row);
    }

        @Override
    String getTitle(int section) {
        MarkerTable table = deviceAdapter;
        // Returns whatever marker value the section was given; the device section is opened with
        // addMarker and gets no value.
        return (String)table.getMarkerValue(section);
    }

        @Override
    void onContentReady() {
        super.onContentReady();

        this.getGridView().setStyle(TableStyle.Grouped);

        WahooConnector.start();

        String thisTitle = AppUtils.localize("SensorsSectionTitle");
        this.setTitle(thisTitle);

        // On a subsystem state change only the options menu is rebuilt, so the Add entries follow
        // Bluetooth and ANT readiness; the table refreshes through updateLaunchState or the timer.
        stateListener = new NotificationListener() {
                @Override
                public void onNotification(String eventName, Object eventArg) {
                    switch (eventName) {
                        case "DeviceSubsystemStateChangedNotification": {
                            invalidateOptionsMenu();
                        } break;
                    }
                }
            };
        EventHub.subscribe("DeviceSubsystemStateChangedNotification", stateListener);
    }

        @Override
    void onStopState() {
        // After this no refresh runs until the next updateLaunchState creates a new timer.
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }

        super.onStopState();
    }

        @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Readiness is read each time the menu is built; with neither transport ready no Add menu
        // is shown at all.
        boolean btReady = WahooConnector.isBtleReady();
        boolean antReady = WahooConnector.isAntReady();

        if (btReady || antReady) {
            String addString = AppUtils.localize("Add");
            SubMenu addMenu = menu.addSubMenu(addString);
            android.graphics.drawable.Drawable addIcon = AppUtils.loadIcon("icon_add.png", ThemeColors.accent);
            addMenu.setIcon(addIcon);
            MenuItem addMenuItem = addMenu.getItem();
            addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            if (btReady) {
                String title = AppUtils.localize("SensorAddBluetooth");
                MenuItem item = addMenu.add(title);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Adding first turns Bluetooth on if it is off, then opens
                            // SensorAddActivity modally with the Bluetooth flag set.
                            if (!WahooDevice.isBluetoothEnabled()) {
                                WahooDevice.setBluetoothEnabled(true);
                            }

                            SensorAddActivity.SensorAddArgs args = new SensorAddActivity.SensorAddArgs();
                            args.setAddBluetooth(true);
                            args.setModal(true);
                            args.start(getThisContext());

                            return true;
                        }
                    }
                );
            }
            if (antReady) {
                String title = AppUtils.localize("SensorAddANT");
                MenuItem item = addMenu.add(title);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Same flow as the Bluetooth entry, including enabling Bluetooth, but
                            // sets the ANT flag instead.
                            if (!WahooDevice.isBluetoothEnabled()) {
                                WahooDevice.setBluetoothEnabled(true);
                            }

                            SensorAddActivity.SensorAddArgs args = new SensorAddActivity.SensorAddArgs();
                            args.setAddAnt(true);
                            args.setModal(true);
                            args.start(getThisContext());

                            return true;
                        }
                    }
                );
            }

            String cancel = AppUtils.localize("Cancel");
            // The Cancel entry has no click listener of its own.
            addMenu.add(cancel);
        }

        return true;
    }

        @Override
    protected void onDestroy() {
        // Unsubscribing here matters because the listener calls invalidateOptionsMenu on this
        // activity.
        if (stateListener != null) {
            EventHub.unsubscribeAll(stateListener);
            stateListener = null;
        }
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
        deviceAdapter = null;

        super.onDestroy();
    }

        @Override
    void updateLaunchState() {
        super.updateLaunchState();

        // The table is rebuilt on every launch state update so added, removed or edited devices
        // appear.
        this.reloadDevices();
        TableView.rebuildIfPresent(this.getGridView());

        // The timer is stopped and replaced, so at most one runs at a time.
        if (!AppUtils.hasFullAccess(this)) {
            if (refreshTimer != null) {
                refreshTimer.stop();
                refreshTimer = null;
            }
            refreshTimer = new PeriodicTimer(
                2.0,
                new PeriodicTimer.TimerCallback() {
                    @Override
                    void onTick(PeriodicTimer targetTimer) {
                        ArrayList<WahooDevice> devices = WahooDevice.getDevices();
                        // Each tick (period 2.0) is skipped when there are no devices or
                        // WahooConnector.isAnyReady() is false; otherwise the whole table is
                        // rebuilt, which reads the live values again.
                        if (!AppUtils.hasItems(devices) || !WahooConnector.isAnyReady()) return;

                        reloadDevices();
                        TableView.rebuildIfPresent(getGridView());
                    }
                });
        }

        invalidateOptionsMenu();
    }

        @Override
    boolean hasCustomLayout() {
        return true;
    }

        @Override
    TableViewCell getCell(int section, int row, TableViewCell reusableCell) {
        int cellKind = deviceAdapter.indexOfPair(section, row);

        // A reusable cell keeps the style it was created with; only a new cell gets the Subtitle
        // style for a device row.
        TableViewCell cell = reusableCell;
        if (cell == null) {
            switch (cellKind) {
                case cellDevice: {
                    cell = new TableViewCell(this.getThisContext());
                    cell.setStyle(CellStyle.Subtitle);
                } break;
                default: {
                    cell = new TableViewCell(this.getThisContext());
                }
            }
        }

        switch (cellKind) {
            case cellFindDevices: {
                CharSequence titleText = deviceAdapter.findText(section, row);
                cell.setText(titleText);
                // The switch reads and sets the global Bluetooth flag, not a setting of any one
                // device.
                cell.createAccessoryControl(
                    WahooDevice.isBluetoothEnabled(),
                    new CheckableSwitch.OnToggleListener() {
                        @Override
                        boolean onToggle(CheckableSwitch control, boolean sender) {
                            WahooDevice.setBluetoothEnabled(sender);
                            return true;
                        }
                    }
                );
            } break;
            case cellDevice: {
                WahooDevice device = (WahooDevice) deviceAdapter.getValueByPair(section, row);
                // Without a device value the reused cell's contents are left as they were.
                if (device == null) break;
                
                String titleText = device.getName();
                cell.setText(titleText);

                // An inactive device starts with an X mark; a live connection later overrides it
                // with a checkmark, even for an inactive device.
                AccessoryType accessoryType = AccessoryType.None;
                if (!device.isActive()) {
                    accessoryType = AccessoryType.Xmark;
                }

                ConnectionParams params = device.getConnectionParams();
                WahooDeviceConnection deviceConnection = WahooDeviceConnection.getOrCreate(params);
                
                Transport deviceType = params.getNetworkType();
                String deviceTypeName = WahooConnector.getTypeName(deviceType);
                String deviceName = deviceConnection.getSensorLabel();

                // The first line joins type and sensor label with " - " when both have text, or
                // uses whichever one has text, or is left empty.
                String detailText = "";
                if (AppUtils.hasText(deviceTypeName) && AppUtils.hasText(deviceName)) {
                    detailText = AppUtils.appendFormatted(detailText, "\n", "%s - %s", deviceTypeName, deviceName);
                } else if (AppUtils.hasText(deviceTypeName)) {
                    detailText = AppUtils.appendText(detailText, "\n", deviceTypeName);
                } else if (AppUtils.hasText(deviceName)) {
                    detailText = AppUtils.appendText(detailText, "\n", deviceName);
                }

                // The address line is always added; everything after it needs Bluetooth to be
                // enabled.
                String deviceAddress = WahooConnector.getDeviceAddress(params);
                detailText = AppUtils.appendText(detailText, "\n", deviceAddress);

                if (WahooDevice.isBluetoothEnabled()) {
                    boolean connected = deviceConnection.isConnected();
                    if (connected) {
                        accessoryType = AccessoryType.Checkmark;
                    }

                    if (device.isHeartRateConfigured()) {
                        if (device.getHeartRateState() != SubscriptionState.On) {
                            String label = AppUtils.localize("SensorsHeartRateType");
                            String valueText = AppUtils.localize("Off");
                            detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %s", label, valueText);
                        } else {
                            Integer heartRateBpm = deviceConnection.getHeartrate();
                            if (heartRateBpm != null) {
                                int value = heartRateBpm.intValue();
                                // A reading outside the valid heart-rate range is shown as 0
                                // rather than hidden; with no reading yet the line is left out.
                                if (!AppUtils.isValidHeartRate(value)) {
                                    value = 0;
                                    heartRateBpm = Integer.valueOf(value);
                                }

                                String lineFmt = AppUtils.localize("AutoMessageLineSepHeartRateFmt");
                                String line = AppUtils.formatHeartRate(heartRateBpm, true);
                                detailText = AppUtils.appendFormatted(detailText, "\n", lineFmt, line);
                            }
                        }
                    }
                    if (device.isBikeSpeedConfigured()) {
                        // Speed shows Off when not subscribed, wheel RPM when
                        // isSpeedIndoorsEnabled is true, and the Indoors Only mode otherwise when
                        // that flag is set; speed On with neither gives no speed line.
                        if (device.getBikeSpeedState() != SubscriptionState.On) {
                            String label = AppUtils.localize("SensorsBikeSpeedType");
                            String valueText = AppUtils.localize("Off");
                            detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %s", label, valueText);
                        } else if (device.isSpeedIndoorsEnabled()) {
                            IndexedTimestamp info = deviceConnection.getWheelData();
                            if (info != null) {
                                int rpm = info.index;
                                // An invalid wheel RPM is shown as 0, as with heart rate.
                                if (!AppUtils.isValidRpm(rpm)) {
                                    rpm = 0;
                                }

                                String label = AppUtils.localize("StatsItemWheelRPM");
                                String valueText = AppUtils.formatRpm(rpm, true);
                                detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %s", label, valueText);
                            }
                        } else if (device.isIndoorsOnly()) {
                            String label = AppUtils.localize("SensorsBikeSpeedType");
                            String valueText = AppUtils.localize("SensorsIndoorsOnly");
                            detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %s", label, valueText);
                        }
                    }
                    if (device.isBikeCadenceConfigured()) {
                        if (device.getBikeCadenceState() != SubscriptionState.On) {
                            String label = AppUtils.localize("SensorsBikeCadenceType");
                            String valueText = AppUtils.localize("Off");
                            detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %s", label, valueText);
                        } else {
                            IndexTimePair cadenceInfo = deviceConnection.getCadenceData();
                            if (cadenceInfo != null) {
                                int rpm = cadenceInfo.index;
                                // An invalid cadence is shown as 0; with no cadence data the line
                                // is skipped.
                                if (!AppUtils.isValidCadence(rpm)) {
                                    rpm = 0;
                                }

                                String lineFmt = AppUtils.localize("AutoMessageLineSepCycleCadenceFmt");
                                String line = AppUtils.formatCadence(rpm, true);
                                detailText = AppUtils.appendFormatted(detailText, "\n", lineFmt, line);
                            }
                        }
                    }
                    if (device.isBikePowerConfigured()) {
                        if (device.getBikePowerState() != SubscriptionState.On) {
                            String label = AppUtils.localize("SensorsBikePowerType");
                            String valueText = AppUtils.localize("Off");
                            detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %s", label, valueText);
                        } else {
                            Integer powerValue = deviceConnection.getPowerWatts();
                            if (powerValue != null) {
                                int value = powerValue.intValue();
                                // An invalid power value is shown as 0; with no reading the line
                                // is skipped.
                                if (!AppUtils.isValidPower(value)) {
                                    value = 0;
                                    powerValue = Integer.valueOf(value);
                                }

                                String lineFmt = AppUtils.localize("AutoMessageLineSepPowerFmt");
                                String line = AppUtils.formatPower(powerValue, true);
                                detailText = AppUtils.appendFormatted(detailText, "\n", lineFmt, line);
                            }

                            // Contribution and scale lines are added whenever power is On, even
                            // when there is no power reading yet.
                            String label = AppUtils.localize("BikePowerContribution");
                            String valueText = device.getContribution().toString();
                            detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %s", label, valueText);

                            label = AppUtils.localize("BikePowerScale");
                            valueText = AppUtils.formatPowerScale(device.getPowerScale());
                            detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %s", label, valueText);
                        }
                    }
                    // Signal, battery and firmware lines need a live connection; an RSSI of 0
                    // counts as no reading and is skipped.
                    if (connected) {
                        int decibels = params.getRssi();
                        if (decibels != 0) {
                            String label = AppUtils.localize("Signal");
                            // The doubled percent sign prints a literal % after the converted
                            // signal value.
                            detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %d%%", label,
                                    AppUtils.toSignalPercent(decibels));
                        }

                        String batteryLevel = deviceConnection.getBatteryLabel();
                        if (AppUtils.hasText(batteryLevel)) {
                            String label = AppUtils.localize("StatsItemBatteryLevel");
                            String valueText = batteryLevel;
                            detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %s", label, valueText);
                        }

                        String firmwareVersion = deviceConnection.getFirmwareRevision();
                        String firmwareStatusText = null;

                        // && binds tighter than ||, so the status stays empty either when the
                        // versions match or when there is no device event; a present event with an
                        // empty or different installed version falls through to the branches
                        // below.
                        WahooConnector.DeviceEvent deviceEvent = deviceConnection.getDeviceEvent();
                        // No update is needed when the installed firmware already matches the required one
                        if (!AppUtils.isNullOrEmpty(firmwareVersion) &&
                              deviceEvent != null &&
                              !AppUtils.isNullOrEmpty(deviceEvent.name) &&
                              firmwareVersion.equals(deviceEvent.name) ||
                            deviceEvent == null) {
                            firmwareStatusText = null;
                        } else if (AppUtils.hasText(deviceEvent.name)) {
                            // The required version is named when the event carries one; otherwise
                            // the generic update-required text is used.
                            String lineFmt = AppUtils.localize("FirmwareUpdateToRequired");
                            firmwareStatusText = AppUtils.format(lineFmt, deviceEvent.name);
                        } else {
                            firmwareStatusText = AppUtils.localize("FirmwareUpdateRequired");
                        }

                        String firmwareSummary = null;
                        // With version V and status S the summary is "V (S)", with no status just
                        // V, and with no version the status alone, which may be null and then adds
                        // no line.
                        if (AppUtils.hasText(firmwareVersion)) {
                            if (AppUtils.hasText(firmwareStatusText)) {
                                firmwareSummary = AppUtils.format("%s (%s)", firmwareVersion, firmwareStatusText);
                            } else {
                                firmwareSummary = firmwareVersion;
                            }
                        } else {
                            firmwareSummary = firmwareStatusText;
                        }

                        if (AppUtils.hasText(firmwareSummary)) {
                            String label = AppUtils.localize("Firmware");
                            String valueText = firmwareSummary;
                            detailText = AppUtils.appendFormatted(detailText, "\n", "%s: %s", label, valueText);
                        }
                    }
                }

                cell.setDetailText(detailText);
                // The accessory is set last, after any checkmark override.
                cell.setAccessoryType(accessoryType);
            } break;
        }

        return cell;
    }

        @Override
    void onCellSelected(int section, int row, TableViewCell cell) {
        int cellKind = deviceAdapter.indexOfPair(section, row);

        switch (cellKind) {
            case cellDevice: {
                SensorSettingsActivity.SensorSettingsIntent intent = new SensorSettingsActivity.SensorSettingsIntent();
                // The row doubles as the index into getDevices(); this holds because device rows,
                // when present, fill section 0 in list order.
                intent.setDeviceIndex(row);
                intent.setModal(true);
                intent.start(this.getThisContext());
            } break;
        }
    }

        @Override
    boolean onCellLongClicked(int section, int row, final TableViewCell cell) {
        boolean handled = false;

        int cellKind = deviceAdapter.indexOfPair(section, row);
        switch (cellKind) {
            case cellDevice: {
                handled = true;
                PopupMenuWrapper popup = new PopupMenuWrapper(this.getThisContext(), cell);
                java.util.ArrayList<WahooDevice> devices = WahooDevice.getDevices();
                int rowCount = devices.size();

                // Move Up needs a row above and Move Down a row below, e.g. with three devices row
                // 0 offers only Move Down and row 2 only Move Up; Delete and Cancel are always
                // offered.
                if (rowCount > 1 && row > 0) {
                    String title = AppUtils.localize("MoveUp");
                    popup.addItem(0, title);
                }
                if (rowCount > 1 && row < rowCount - 1) {
                    String title = AppUtils.localize("MoveDown");
                    popup.addItem(1, title);
                }

                String title = AppUtils.localize("Delete");
                popup.addItem(2, title);

                title = AppUtils.localize("Cancel");
                popup.addEntry(3, title);

                popup.setListener(new PopupMenuWrapper.ItemClickListener() {
                        @Override
                        void onItemSelected(PopupMenuWrapper targetPopup, int itemIndex) {
                            // Id 0 swaps the device one place up, 1 one place down, 2 stops and
                            // removes it; any other id, such as Cancel's 3, edits nothing but
                            // still saves and reloads. E.g. moving row 2 up removes it and
                            // reinserts it at index 1.
                            WahooDevice device = devices.get(row);
                            if (itemIndex == 0) {
                                devices.remove(row);
                                devices.add(row - 1, device);
                            } else if (itemIndex == 2) {
                                device.stopDevice();
                                devices.remove(row);
                            } else if (itemIndex == 1) {
                                devices.remove(row);
                                devices.add(row + 1, device);
                            }

                            // The list is saved after each choice and the table rebuilt from it,
                            // so row numbers match the new order.
                            WahooDevice.saveDevices();

                            reloadDevices();
                            TableView.rebuildIfPresent(getGridView());
                        }
                    }
                );
                popup.show();
            } break;
        }

        return handled;
    }

        @Override
    int getRowCount() {
        // Table sizing comes straight from deviceAdapter, so it matches the table built by the
        // last reloadDevices call.
        return deviceAdapter.maxOrder();
    }

        @Override
    int getRowHeight(int section) {
        return deviceAdapter.countMatching(section);
    }

        @Override
    int getColumnCount() {
        return deviceAdapter.size();
    }

    /**
     * Kind ids stored with each row by addValue and matched in getCell, onCellSelected and
     * onCellLongClicked.
     */
    private static final int cellDevice = 0;
    private static final int cellFindDevices = 1;

    /**
     * Carries no extras; opening this screen needs only the target class.
     */
    static final class SensorsActivityIntent extends ActivityIntent {
        SensorsActivityIntent() {
            super(SensorsActivity.class);
        }
    }
}
