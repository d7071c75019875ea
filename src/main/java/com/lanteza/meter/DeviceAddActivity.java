/*
 * Lists Bluetooth devices found by a discovery scan that are neither paired nor already listed,
 * and lets the user add one. updateLaunchState starts the scan and a two-second timer; each tick
 * runs refreshDevices, which appends new devices to the devices list and rebuilds the table.
 * getCell and buildDetailText render each entry from its SensorDataReader. Confirming a selection
 * pairs that device, drops every entry's reader, closes the screen and queues a wheel-size
 * warning. onStopState and onDestroy cancel the timer, and onDestroy also unsubscribes the
 * listener and clears the list.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceAddActivity extends BaseChartScreen {
    /**
     * Entries in discovery order; the row index used by getCell, buildDetailText and
     * onCellSelected is an index into this list, and it is null after onDestroy.
     */
    private List devices;
    /**
     * Repeating timer that drives refreshDevices; at most one is kept, because updateLaunchState
     * cancels any earlier one before replacing it.
     */
    private PeriodicTimer scanTimer;
    /**
     * Kept so onDestroy can unsubscribe exactly this listener.
     */
    private NotificationListener deviceListener;

    @Override
    int getCellKind(int sectionIndex, int rowIndex) {
        // Every cell uses the same kind, 0.
        return 0;
    }

    @Override
    String getTitle(int sectionIndex) {
        return AppUtils.getString("ScanTitle");
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        devices = new ArrayList();
        setTitle(AppUtils.getString("SensorsConnectTitle"));
        // Restarts the discovery scan whenever the device subsystem reports a state change; other
        // notification names are ignored.
        deviceListener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object value) {
                switch (name) {
                    case "DeviceSubsystemStateChangedNotification":
                        BleManager.startDiscoveryScan();
                        return;
                    default:
                }
            }
        };
        // Subscribed here and removed in onDestroy, so the listener lives as long as the screen.
        EventHub.subscribe("DeviceSubsystemStateChangedNotification", deviceListener);
    }

    // A device counts as known if it is already paired or already listed in this scan.
    private boolean isKnownDevice(BleDevice device) {
        String deviceAddress = device.getAddress();
        boolean known = false;
        Iterator deviceIterator = DeviceManager.getDevices().iterator();
        while (deviceIterator.hasNext()) {
            // Paired devices are matched by comparing getAntId with the scanned device's address.
            if (((SensorInfo) deviceIterator.next()).getAntId().equals(deviceAddress)) {
                known = true;
                break;
            }
        }
        if (!known) {
            // Only checked when no paired device matched, so a paired device never needs a scan
            // entry to count as known.
            Iterator scannedIterator = this.devices.iterator();
            while (scannedIterator.hasNext()) {
                if (((DeviceEntry) scannedIterator.next()).device.getAddress().equals(deviceAddress)) {
                    return true;
                }
            }
        }
        return known;
    }

    private void refreshDevices() {
        Iterator discovered = BleManager.getDevices().iterator();
        while (discovered.hasNext()) {
            BleDevice device = (BleDevice) discovered.next();
            // Known devices are skipped, so a device seen on every two-second tick is listed once.
            if (!isKnownDevice(device)) {
                ApplicationLog.logFormatted("DeviceAddActivity discoveredDevice", "%s", device.toString());
                DeviceEntry entry = new DeviceEntry();
                entry.device = device;
                // Each new entry gets its own reader built from the device; the detail text comes
                // from this reader.
                entry.sensor = new SensorDataReader(device);
                this.devices.add(entry);
            }
        }
        // The table is rebuilt on every tick, even when nothing new was added, so readings shown
        // for listed devices refresh too.
        TableView.rebuildIfPresent(getGridView());
    }

    private String buildDetailText(int rowIndex) {
        // Each appended reading becomes its own line, because the separator is a newline.
        SeparatedBuilder builder = SeparatedBuilder.createWithSeparator("\n");
        DeviceEntry entry = (DeviceEntry) devices.get(rowIndex);
        SensorDataReader sensor = entry.sensor;
        // A null reader, as after a device was added, gives a row with no detail lines.
        if (sensor == null) {
            return builder.build();
        }
        String sensorType = sensor.getSensorTypes();
        if (AppUtils.isNotEmpty(sensorType)) {
            builder.append(sensorType);
        }
        String address = entry.device.getAddress();
        builder.append(address);
        Integer heartRate = sensor.getCadence();
        if (heartRate != null) {
            int value = heartRate.intValue();
            // Readings that fail the validity check are shown as 0 rather than left out; the wheel
            // and cadence values below follow the same rule.
            if (!AppUtils.isValidHeartRate(value)) {
                value = 0;
            }
            builder.appendFormat(AppUtils.getString("AutoMessageLineSepHeartRateFmt"), AppUtils.formatHeartRate(Integer.valueOf(value), true));
        }
        IndexedTimestamp wheel = sensor.getPedal();
        if (wheel != null) {
            int rpm = wheel.index;
            if (!AppUtils.isValidWheelRpm(rpm)) {
                rpm = 0;
            }
            builder.appendFormat("%s: %s", AppUtils.getString("StatsItemWheelRPM"), AppUtils.formatWheelRpm(rpm, true));
        }
        IndexTimePair cadence = sensor.getSpeedCadence();
        if (cadence != null) {
            int value = cadence.index;
            int speed = value;
            if (!AppUtils.isValidCadence(value)) {
                speed = 0;
            }
            builder.appendFormat(AppUtils.getString("AutoMessageLineSepCycleCadenceFmt"), AppUtils.formatCadence(speed, true));
        }
        GridPoint power = sensor.getPower();
        if (power != null) {
            int powerWatts = power.startIndex;
            // Invalid power shows 0 and no balance line; valid power gains a "2x" suffix when
            // power.reversed is set and a balance line when the balance passes its own check.
            if (AppUtils.isValidPower(powerWatts)) {
                String powerText = AppUtils.formatPower(powerWatts, true);
                if (power.reversed) {
                    powerText = AppUtils.formatString("%s (%s)", powerText, "2x");
                }
                builder.appendFormat(AppUtils.getString("AutoMessageLineSepPowerFmt"), powerText);
                int balance = power.endIndex;
                if (AppUtils.isValidPowerBalance(balance)) {
                    builder.appendFormat(AppUtils.getString("AutoMessageLineSepPowerBalanceFmt"), AppUtils.formatPowerBalance(balance, true));
                }
            } else {
                builder.appendFormat(AppUtils.getString("AutoMessageLineSepPowerFmt"), AppUtils.formatPower(0, true));
            }
        }
        Double temperature = sensor.getTemperature();
        if (temperature != null) {
            // Math.round gives the nearest whole number, so 23.5 shows as 24 and 23.4 as 23, then
            // shown as a percentage under the Signal label.
            int roundedTemperature = (int) Math.round(temperature.doubleValue());
            builder.appendFormat("%s: %d%%", AppUtils.getString("Signal"), roundedTemperature);
        }
        Integer heartRateValue = sensor.getHeartRate();
        if (heartRateValue != null) {
            // The value from getHeartRate is shown as a percentage under the battery-level label.
            builder.appendFormat("%s: %d%%", AppUtils.getString("StatsItemBatteryLevel"), heartRateValue);
        }
        String sensorName = sensor.getSensorName();
        if (sensorName != null) {
            builder.appendFormat("%s: %s", AppUtils.getString("Firmware"), sensorName);
        }
        return builder.build();
    }

    @Override
    void onStopState() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        BleManager.stopStaleDevices();
        super.onStopState();
    }

    @Override
    protected void onDestroy() {
        if (deviceListener != null) {
            EventHub.unsubscribeAll(deviceListener);
            deviceListener = null;
        }
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        BleManager.stopStaleDevices();
        // The list is cleared last, after the timer is cancelled, so no tick is left to add to a
        // null list.
        devices = null;
        super.onDestroy();
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Scan starts before the first rebuild and before the timer, so the first tick two seconds
        // later already has results to read.
        BleManager.startDiscoveryScan();
        TableView.rebuildIfPresent(getGridView());
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        scanTimer = new PeriodicTimer(2.0d, new PeriodicTimer.TimerCallback() {
            @Override
            void onTick(PeriodicTimer timer) {
                refreshDevices();
            }
        });
    }

    @Override
    boolean hasCustomLayout() {
        return true;
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    int getRowHeight(int rowIndex) {
        // Returns the number of listed devices, or 0 once onDestroy has cleared the list.
        return devices != null ? devices.size() : 0;
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    TableViewCell getCell(int sectionIndex, int rowIndex, TableViewCell existingCell) {
        TableViewCell cell = existingCell;
        // A recycled cell keeps its Subtitle style; only new cells need it set.
        if (cell == null) {
            cell = new TableViewCell(getThisContext());
            cell.setStyle(TableViewCell.CellStyle.Subtitle);
        }
        cell.setText(((DeviceEntry) devices.get(rowIndex)).device.getName());
        cell.setDetailText(buildDetailText(rowIndex));
        return cell;
    }

    @Override
    void onCellSelected(int sectionIndex, int rowIndex, TableViewCell cell) {
        // Final so the dialog callback can compare it by identity against each list entry.
        final DeviceEntry entry = (DeviceEntry) devices.get(rowIndex);
        FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
        dialog.setTitle(entry.device.getName());
        dialog.setMessage(AppUtils.getString("SensorsAddMessage"));
        dialog.setNegativeButton(AppUtils.getString("No"));
        dialog.setPositiveButton(AppUtils.getString("Yes"));
        dialog.setListener(new FadingAlertDialog.DialogListener() {
            @Override
            void onPositive() {
                // The device is paired first, so it counts as known by isKnownDevice from then on.
                DeviceManager.addDevice(entry.device);
                BleManager.stopStaleDevices();
                Iterator deviceIterator = devices.iterator();
                while (deviceIterator.hasNext()) {
                    DeviceEntry candidate = (DeviceEntry) deviceIterator.next();
                    SensorDataReader sensor = candidate.sensor;
                    if (sensor != null) {
                        // The chosen entry's reader is not reset, only released; every other
                        // reader gets resetIfNeeded before being released.
                        if (candidate != entry) {
                            sensor.resetIfNeeded();
                        }
                        candidate.sensor = null;
                    }
                }
                // The warning is queued on MeterActivity rather than shown here, because this
                // screen is finishing.
                finish();
                MeterActivity.queueActivityAction(new MeterActivity.ActivityAction() {
                    @Override
                    void runOn(MeterActivity activity) {
                        Bike.showWheelSizeWarning(activity);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Descriptor that launches DeviceAddActivity through MeterActivity.ActivityIntent.
     */
    static final class DeviceAddActivityDescriptor extends MeterActivity.ActivityIntent {
        DeviceAddActivityDescriptor() {
            super(DeviceAddActivity.class);
        }
    }

    /**
     * Pairs a scanned device with its reader; the reader is set to null once any device has been
     * added.
     */
    private static final class DeviceEntry {
        BleDevice device;
        SensorDataReader sensor;
    }
}
