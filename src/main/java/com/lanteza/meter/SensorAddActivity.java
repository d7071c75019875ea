/*
 * Searches for sensors on the transports the launch intent requests and lists the connections it
 * finds. updateLaunchState starts the search and a periodic timer. On each tick, refreshDevices
 * takes the connector's connected devices, opens a connection for each supported sensor type that
 * is neither registered nor listed, and rebuilds the table. Tapping a row asks for confirmation;
 * if the device is not yet registered, it is added, the screen finishes, and opening the new
 * device's settings is queued. Stopping halts the timer and the search, and destroying also
 * unsubscribes the listener and drops the list.
 */
package com.lanteza.meter;

import android.content.Intent;

import app.bike.ConnectionParams;
import app.link.Transport;

import java.util.ArrayList;

public final class SensorAddActivity extends BaseChartScreen {

    static final class SensorAddArgs extends MeterActivity.ActivityIntent {

        SensorAddArgs() {super(SensorAddActivity.class);}

        SensorAddArgs(Intent intent) {super(intent);}

        boolean isAddBluetooth() {return this.getIntent().getBooleanExtra(this.prefixKey("addBluetooth"), false);}

        void setAddBluetooth(boolean value) {this.getIntent().putExtra(this.prefixKey("addBluetooth"), value);}

        boolean isAddAnt() {return this.getIntent().getBooleanExtra(this.prefixKey("addANT"), false);}

        void setAddAnt(boolean value) {this.getIntent().putExtra(this.prefixKey("addANT"), value);}
    }

    /**
     * Non-null only between updateLaunchState and the next stop or destroy. The notification
     * listener uses it to tell whether the screen is running.
     */
    private PeriodicTimer refreshTimer;
    /**
     * Holds WahooDeviceConnection entries. Row i of the table is element i. The list is created in
     * onContentReady and set to null in onDestroy.
     */
    private ArrayList connections;
    private NotificationListener notificationListener;

    /**
     * Only heart rate, speed, cadence, combined speed/cadence and power sensors are taken; other
     * sensor types fall through to the empty default and are ignored.
     */
    private void refreshDevices() {
        ArrayList connectionArray = WahooConnector.getConnectedDevices();
        for (int i = 0; i < connectionArray.size(); ++i) {
            ConnectionParams cp = (ConnectionParams)connectionArray.get(i);
            switch (cp.getSensorType()) {
                case HEARTRATE:
                case BIKE_SPEED:
                case BIKE_CADENCE:
                case BIKE_SPEED_CADENCE:
                case BIKE_POWER:
                    // Skipping devices that are already registered or already listed means
                    // repeated ticks never add the same params twice.
                    if (WahooDevice.findDevice(cp) == null && !this.isConnectionAdded(cp)) {
                        WahooDeviceConnection wdc = WahooDeviceConnection.getOrCreate(cp);
                        wdc.start();
                        this.connections.add(wdc);
                    }
                default:
            }
        }
        TableView.rebuildIfPresent(this.getGridView());
    }

    /**
     * Linear search by params equality. It is called once per candidate on every tick.
     */
    private boolean isConnectionAdded(ConnectionParams test) {
        for (int i = 0; i < this.connections.size(); ++i) {
            WahooDeviceConnection wdc = (WahooDeviceConnection)this.connections.get(i);
            if (wdc.getParams().equals(test))
                return true;
        }

        return false;
    }

    /**
     * Starts a search only on the requested transports. With both flags false no search starts.
     * Runs at launch state and again on device subsystem state changes while the screen is started.
     */
    private void connectSelectedTransports() {
        SensorAddArgs args = new SensorAddArgs(this.getIntent());
        boolean isAddBLE = args.isAddBluetooth();
        boolean isAddANT = args.isAddAnt();
        // When both flags are set, one search covers both transports instead of two separate
        // calls.
        if (isAddBLE && isAddANT)
            WahooConnector.startSearch(Transport.BTLE, Transport.ANT);
        else
            if (isAddBLE)
                WahooConnector.startSearch(Transport.BTLE);
            else
                if (isAddANT)
                    WahooConnector.startSearch(Transport.ANT);
    }

    private void stopScanning() {
        WahooConnector.stopSearch();
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    int getRowHeight(int column) {
        // Returns 0 rows before the list exists and after onDestroy clears it.
        return this.connections != null ? this.connections.size() : 0;
    }

    @Override
    int getCellKind(int column, int row) {
        return 0;
    }

    @Override
    String getTitle(int column) {
        return AppUtils.localize("ScanTitle");
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        // The connector is started here, once per content setup. The stop path only stops the
        // search, not the connector.
        this.getGridView().setStyle(TableView.TableStyle.Grouped);
        // The connector is started before the list and the subscription are set up. The listener
        // below restarts the search when the subsystem state changes while the timer is running.
        WahooConnector.start();
        this.connections = new ArrayList();
        this.setTitle(AppUtils.localize("SensorsConnectTitle"));
        this.notificationListener = new NotificationListener() {

            @Override
            public void onNotification(String name, Object context) {
                switch (name) {
                    case "DeviceSubsystemStateChangedNotification":
                        // Without this check, a state change after onStopState would restart
                        // scanning on a stopped screen.
                        if (SensorAddActivity.this.refreshTimer != null)
                            SensorAddActivity.this.connectSelectedTransports();
                }
            }

        };
        EventHub.subscribe("DeviceSubsystemStateChangedNotification", this.notificationListener);
    }

    @Override
    void onStopState() {
        if (this.refreshTimer != null) {
            // The timer is cleared before the search stops, so the listener sees the screen as
            // stopped and does not restart the search.
            this.refreshTimer.stop();
            this.refreshTimer = null;
        }
        this.stopScanning();
        super.onStopState();
    }

    @Override
    protected void onDestroy() {
        if (this.notificationListener != null) {
            // The listener is removed from every notification name, not just the one it subscribed
            // to.
            EventHub.unsubscribeAll(this.notificationListener);
            this.notificationListener = null;
        }
        if (this.refreshTimer != null) {
            this.refreshTimer.stop();
            this.refreshTimer = null;
        }
        this.connections = null;
        super.onDestroy();
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        this.connectSelectedTransports();
        TableView.rebuildIfPresent(this.getGridView());
        // The timer is created after the first search starts, so listener-driven restarts can only
        // happen once scanning has begun.
        this.refreshTimer = new PeriodicTimer(2.0, new PeriodicTimer.TimerCallback() {

            @Override
            void onTick(PeriodicTimer timer) {
                SensorAddActivity.this.refreshDevices();
            }

        });
    }

    @Override
    TableViewCell getCell(int column, int row, TableViewCell cell) {
        if (cell == null) {
            cell = new TableViewCell(this.getThisContext());
            cell.setStyle(TableViewCell.CellStyle.Subtitle);
        }
        // Cells are read straight from the connection list by row index, so row counts and list
        // contents must stay in step.
        WahooDeviceConnection connection = (WahooDeviceConnection)this.connections.get(row);
        ConnectionParams cp = connection.getParams();
        cell.setText(WahooConnector.getDeviceName(cp));
        String source = WahooConnector.getTypeName(cp.getNetworkType());
        String deviceName = connection.getSensorLabel();
        String text = "";
        // Example: with both a source and a label, the first line reads "source - label"; if only
        // one is present, that one is shown alone. The device address always goes on the next
        // line.
        if (AppUtils.hasText(source) && AppUtils.hasText(deviceName))
            text = AppUtils.appendFormatted(text, "\n", "%s - %s", source, deviceName);
        else
            if (AppUtils.hasText(source))
                text = AppUtils.appendLine(text, "\n", source);
            else
                if (AppUtils.hasText(deviceName))
                    text = AppUtils.appendLine(text, "\n", deviceName);
        text = AppUtils.appendLine(text, "\n", WahooConnector.getDeviceAddress(cp));
        Integer hr = connection.getHeartrate();
        if (hr != null) {
            // Invalid readings are shown as 0 instead of being hidden. The same rule applies to
            // wheel rpm, cadence and power below.
            if (!AppUtils.isValidHeartRate(hr.intValue()))
                hr = Integer.valueOf(0);
            text = AppUtils.appendFormatted(text, "\n", AppUtils.localize("AutoMessageLineSepHeartRateFmt"), AppUtils.formatHeartRate(hr, true));
        }
        IndexedTimestamp it = connection.getWheelData();
        if (it != null) {
            // The wheel rpm value is taken from the index field of the timestamped sample.
            int rpm = it.index;
            if (!AppUtils.isValidRpm(rpm))
                rpm = 0;
            text = AppUtils.appendFormatted(text, "\n", "%s: %s", AppUtils.localize("StatsItemWheelRPM"), AppUtils.formatRpm(rpm, true));
        }
        IndexTimePair cadence = connection.getCadenceData();
        if (cadence != null) {
            int rpm = cadence.index;
            if (!AppUtils.isValidCadence(rpm))
                rpm = 0;
            text = AppUtils.appendFormatted(text, "\n", AppUtils.localize("AutoMessageLineSepCycleCadenceFmt"), AppUtils.formatCadence(rpm, true));
        }
        Integer power = connection.getPowerWatts();
        if (power != null) {
            if (!AppUtils.isValidPower(power.intValue()))
                power = Integer.valueOf(0);
            text = AppUtils.appendFormatted(text, "\n", AppUtils.localize("AutoMessageLineSepPowerFmt"), AppUtils.formatPower(power, true));
        }
        // Signal, battery and firmware lines appear only for connected devices.
        if (connection.isConnected()) {
            int rssi = cp.getRssi();
            // An rssi of 0 is treated as no reading, so no signal line is added.
            if (rssi != 0)
                text = AppUtils.appendFormatted(text, "\n", "%s: %d%%", AppUtils.localize("Signal"), AppUtils.formatSignal(rssi));
            String batteryLevel = connection.getBatteryLabel();
            if (AppUtils.hasText(batteryLevel))
                text = AppUtils.appendFormatted(text, "\n", "%s: %s", AppUtils.localize("StatsItemBatteryLevel"), batteryLevel);
            String version = connection.getFirmwareRevision();
            String statusText = null;
            WahooConnector.DeviceEvent eventInfo = connection.getDeviceEvent();
            // An update is only reported when the installed version differs from the available one
            if (AppUtils.isEmptyString(version) || eventInfo == null || AppUtils.isEmptyString(eventInfo.name) || !version.equals(eventInfo.name)) {
                // A device event names the firmware target; if the name is empty, a generic
                // update-required text is used instead.
                if (eventInfo != null) {
                    if (AppUtils.hasText(eventInfo.name))
                        statusText = AppUtils.formatString(AppUtils.localize("FirmwareUpdateToRequired"), eventInfo.name);
                    else
                        statusText = AppUtils.localize("FirmwareUpdateRequired");
                }
            }
            // Example: version "1.2" with a status gives "1.2 (status)"; with no version, the
            // status alone is shown; with neither, no firmware line is added.
            if (AppUtils.hasText(version)) {
                if (AppUtils.hasText(statusText)) {
                    version = AppUtils.formatString("%s (%s)", version, statusText);
                }
            } else {
                version = statusText;
            }
            if (AppUtils.hasText(version)) {
                text = AppUtils.appendFormatted(text, "\n", "%s: %s", AppUtils.localize("Firmware"), version);
            }
        }
        cell.setDetailText(text);
        return cell;
    }

    @Override
    void onCellSelected(int column, int row, TableViewCell cell) {
        // The connection is declared final so the dialog listener can use it after this method
        // returns.
        final WahooDeviceConnection connection = (WahooDeviceConnection)this.connections.get(row);
        FadingAlertDialog dlg = new FadingAlertDialog(this.getThisContext());
        dlg.setTitle(WahooConnector.getDeviceName(connection.getParams()));
        dlg.setMessage(AppUtils.localize("SensorsAddMessage"));
        dlg.setNegativeButton(AppUtils.localize("No"));
        dlg.setPositiveButton(AppUtils.localize("Yes"));
        dlg.setListener(new FadingAlertDialog.DialogListener() {

            @Override
            void onPositive() {
                ConnectionParams cp = connection.getParams();
                // If the device is already registered, choosing Yes does nothing and the screen
                // stays open.
                if (WahooDevice.findDevice(cp) == null) {
                    WahooDevice.addDevice(new WahooDevice(connection));
                    // The screen finishes first, and the settings launch is queued to run on
                    // whichever activity the queue gives it.
                    SensorAddActivity.this.finish();
                    MeterActivity.queueActivityAction(new MeterActivity.ActivityAction() {

                        @Override
                        void runOn(MeterActivity activity) {
                            // The new sensor's settings open over the sensor list; it was appended,
                            // so it is the last device.
                            SensorSettingsActivity.SensorSettingsIntent settings = new SensorSettingsActivity.SensorSettingsIntent();
                            settings.setDeviceIndex(WahooDevice.getDevices().size() - 1);
                            settings.setModal(true);
                            settings.start(activity);
                        }

                    });
                }
            }

        });
        dlg.show();
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    boolean hasCustomLayout() {
        return true;
    }

}
