/*
 * Runs the app's BLE scanning state machine and keeps the map of known BleDevice objects by
 * address. Scan results and direct lookups of already paired LE devices both end in
 * BleDevice.connect. EventHub notifications restart scanning when permission is granted, the app
 * becomes active or the device subsystem changes, and stop everything when the app goes to the
 * background. A repeating 10.0 timer calls updateScanState, which ends a Connect scan after 10.0
 * and then runs a low-power Background scan or none, depending on whether DeviceManager still
 * lists connectable devices; a Discovery scan is left alone.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static coordinator for BLE scanning and connections. init() must run first, because deviceList
 * and taskQueue are created there, and release() sets them back to null.
 */
abstract class BleManager {
    /**
     * Kind of scan currently running; set to the requested type by startScan and back to Off by
     * stopScan, and read by the callback and each start method.
     */
    private static ScanType scanType;
    private static NotificationListener notificationListener;
    /**
     * Timestamp.currentTime() at the last successful startScan; updateScanState measures the 10.0
     * Connect limit from it.
     */
    private static double lastScanStart;
    /**
     * When true, a Discovery scan runs with null filters, and isDiscovering only reports true in
     * that case.
     */
    private static boolean scanUnfiltered;
    /**
     * Address to BleDevice, shared by the scan callback, connectKnownDevices and the stop methods;
     * any use before init or after release meets null.
     */
    private static InsertionOrderedMap deviceList;
    private static SerialTaskQueue taskQueue;
    /**
     * Non-null only while the repeating refresh timer exists; startDelayTimer and stopDelayTimer
     * keep at most one.
     */
    private static RepeatingTimer delayTimer;
    /**
     * One shared callback instance, because stopScan must pass the same object that startScan
     * registered.
     */
    private static final ScanCallback scanCallback;

    static {
        scanType = ScanType.Off;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                ApplicationLog.logFormatted("ScanCallback onScanFailed", "%s", new Object[]{BleManager.errorName(errorCode)});
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                // This block only logs the result; getName can throw SecurityException without
                // permission, so it is caught and handling continues below.
                try {
                    BluetoothDevice adapterDevice = result.getDevice();
                    String adapterAddress = adapterDevice.getAddress();
                    String btDeviceName = adapterDevice.getName();
                    String deviceLabel = AppUtils.isNotBlank(btDeviceName) ? AppUtils.format("%s (%s)", adapterAddress, btDeviceName) : adapterAddress;
                    ApplicationLog.logFormatted("ScanCallback onScanResult", "%s, currentScanType=%s", deviceLabel, BleManager.scanType.toString());
                } catch (SecurityException e) {
                    ApplicationLog.logFormatted("BTManager.scanCallback", "exception, %s", e.toString());
                }

                ApplicationLog.logFormatted("BTManager.scanCallback", "currentScanType, %s", BleManager.scanType.toString());
                // Results arriving after scanType went back to Off are ignored. A known address
                // reuses its BleDevice, a new one is added to deviceList, and connect is called on
                // every result, including repeats for the same device.
                if (BleManager.scanType != ScanType.Off) {
                    BluetoothDevice adapterDevice = result.getDevice();
                    String adapterAddress = adapterDevice.getAddress();
                    BleDevice btDevice = BleManager.findDevice(adapterAddress);
                    if (btDevice == null) {
                        ApplicationLog.logPair("ScanCallback onScanResult", "btDeviceList.add()");
                        btDevice = new BleDevice(adapterAddress);
                        BleManager.deviceList.put(adapterAddress, btDevice);
                    }

                    try {
                        ApplicationLog.logPair("ScanCallback onScanResult", "btDevice.updateName()");
                        btDevice.setName(adapterDevice.getName());
                        ApplicationLog.logPair("ScanCallback onScanResult", "btDevice.connect()");
                        btDevice.connect(adapterDevice);
                    } catch (SecurityException e) {
                        ApplicationLog.logFormatted("BTManager.scanCallback", "exception, %s", e.toString());
                    }
                }
            }
        };
    }

    private static void stopDelayTimer() {
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }

    /**
     * Maps the four ScanCallback failure constants to names and any other code to its decimal
     * text, e.g. 7 becomes "7".
     */
    private static String errorName(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "alreadyStarted";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "appRegistrationFailed";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "internalError";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "featureUnsupported";
            default:
                return AppUtils.format("%d", new Object[]{errorCode});
        }
    }

    static void refreshScanState() {
        updateScanState();
    }

    /**
     * Resets scan state and builds fresh device and task containers; a listener from an earlier
     * init is unsubscribed first so notifications are not handled twice.
     */
    static void init() {
        ApplicationLog.logDebug("BTManager init");
        scanType = ScanType.Off;
        lastScanStart = 0.0;
        deviceList = new InsertionOrderedMap();
        taskQueue = new SerialTaskQueue();
        if (notificationListener != null) {
            EventHub.unsubscribeAll(notificationListener);
        }
        notificationListener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object object) {
                // Permission grant and becoming active also log the known devices before
                // restarting; entering the background stops the timer, the scan and all
                // connections.
                switch (name) {
                    case "AndroidPermissionBluetooth.GrantedPermissionsNotification":
                        BleManager.logDevices();
                        BleManager.restartScanIfAllowed();
                        break;
                    case "DeviceSubsystemStateChangedNotification":
                        BleManager.restartScanIfAllowed();
                        break;
                    case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification":
                        BleManager.logDevices();
                        BleManager.restartScanIfAllowed();
                        break;
                    case "ABApplicationDidEnterBackgroundNotification":
                        BleManager.stopAll();
                        break;
                    default:
                        break;
                }
            }
        };
        EventHub.subscribe("AndroidPermissionBluetooth.GrantedPermissionsNotification", notificationListener);
        EventHub.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", notificationListener);
        EventHub.subscribe("ABApplicationDidEnterBackgroundNotification", notificationListener);
        EventHub.subscribe("DeviceSubsystemStateChangedNotification", notificationListener);
    }

    /**
     * Unsubscribes before stopping so no notification can restart scanning, and runs stopAll while
     * deviceList still exists, since stopAll iterates it.
     */
    static void release() {
        if (notificationListener != null) {
            EventHub.unsubscribeAll(notificationListener);
            notificationListener = null;
        }

        stopAll();
        if (taskQueue != null) {
            taskQueue.clear();
            taskQueue = null;
        }

        deviceList = null;
    }

    // Connects already-known BLE devices directly; returns true when some still need a scan.
    private static boolean connectKnownDevices() {
        // Stays true when permission is missing or a SecurityException is thrown, so
        // startConnectScan then starts no scan.
        boolean satisfied = true;
        if (BluetoothPermission.isGranted()) {
            try {
                List<SensorInfo> toConnect = DeviceManager.getConnectableDevices();
                if (AppUtils.hasItems(toConnect)) {
                    BluetoothAdapter adapter = BluetoothHelper.getAdapter();
                    if (adapter != null) {
                        for (int index = 0; index < toConnect.size(); index++) {
                            String deviceId = toConnect.get(index).getAntId();
                            BluetoothDevice adapterDevice = adapter.getRemoteDevice(deviceId);
                            // Other device types are left in the list for the scan.
                            if (adapterDevice != null && adapterDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                                BleDevice bleDevice = findDevice(deviceId);
                                if (bleDevice == null) {
                                    bleDevice = new BleDevice(deviceId);
                                    deviceList.put(deviceId, bleDevice);
                                }

                                bleDevice.setName(adapterDevice.getName());
                                bleDevice.connect(adapterDevice);
                                // Removing the entry and stepping index back keeps the element
                                // that slides into this slot from being skipped: with [A, B] and A
                                // handled, index goes to -1, then 0, and B is checked next.
                                toConnect.remove(index);
                                --index;
                            }
                        }
                    }
                }

                // True when no device is left in the list, i.e. every listed one was an LE device
                // connected directly.
                satisfied = !AppUtils.hasItems(toConnect);
            } catch (SecurityException e) {
                ApplicationLog.logFormatted("BTManager.connectDevicesToConnect", "exception, %s", e.toString());
            }
        }

        return satisfied;
    }

    static List getDevices() {
        return deviceList.keys();
    }

    static void writeDevicesTo(JSONArray json) {
        // Each device writes its own fields through dump, one JSON object per device, in the order
        // keys() returns.
        for (BleDevice device : (List<BleDevice>) deviceList.keys()) {
            JSONObject deviceJson = new JSONObject();
            device.dump(deviceJson);
            json.put(deviceJson);
        }
    }

    /**
     * True only for a Discovery scan started with scanUnfiltered set.
     */
    static boolean isDiscovering() {
        return scanType == ScanType.Discovery && scanUnfiltered;
    }

    static BleDevice findDevice(String address) {
        return (BleDevice) deviceList.get(address);
    }

    static void logDevices() {
        for (Object btDevice : deviceList.keys()) {
            ApplicationLog.logFormatted("BTManager", "%s", new Object[]{btDevice.toString()});
        }
    }

    /**
     * All five must hold: sensors not blocked, Bluetooth enabled in DeviceManager, the Sensors
     * tier, permission granted and the adapter switched on.
     */
    static boolean canScan() {
        return !AppUtils.sensorsBlocked && DeviceManager.isBluetoothEnabled() && FeatureGate.checkTier(Feature.Sensors) && BluetoothPermission.isGranted() && BluetoothHelper.isBluetoothEnabled();
    }

    /**
     * The task helpers delegate to taskQueue and need init to have run first.
     */
    static void scheduleTask(String taskId, Runnable task) {
        taskQueue.post(taskId, task);
    }

    static boolean hasTasks() {
        return taskQueue.isBusy();
    }

    static void cancelTask(String taskId) {
        taskQueue.complete(taskId);
    }

    private static void updateScanState() {
        // A Discovery scan is left running here; of the methods in this class only
        // stopStaleDevices and stopAll end it.
        if (scanType != ScanType.Discovery) {
            // A Connect scan is ended once 10.0 has passed on the currentTime() clock. scanType
            // is then Off, so the next step can switch to a background scan.
            if (scanType == ScanType.Connect && Timestamp.currentTime() - lastScanStart >= 10.0) {
                // Example: a Connect scan started at 100.0 is stopped by a tick at 110.0, while
                // one at 109.0 leaves it running.
                stopScan();
            }

            // Reached from Off or Background; with no connectable devices any scan is stopped.
            if (scanType != ScanType.Connect) {
                if (AppUtils.hasItems(DeviceManager.getConnectableDevices())) {
                    startBackgroundScan();
                } else {
                    stopScan();
                }
            }
        }
    }

    private static void startBackgroundScan() {
        // Only starts from Off; a running scan of any type is left as it is.
        if (scanType != ScanType.Connect && scanType != ScanType.Background && scanType != ScanType.Discovery) {
            ApplicationLog.logFormatted("BTManager startBackgroundScan", "%s", new Object[]{DeviceManager.joinDeviceNames(DeviceManager.getConnectableDevices())});
            List<ScanFilter> scanFilters = new ArrayList();
            for (SensorInfo sensorInfo : (List<SensorInfo>) DeviceManager.getConnectableDevices()) {
                ScanFilter filter = (new ScanFilter.Builder()).setDeviceAddress(sensorInfo.getAntId()).build();
                scanFilters.add(filter);
            }

            // One address filter is built per connectable device.
            ScanSettings scanSettings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
            startScan(ScanType.Background, scanFilters, scanSettings);
        }
    }

    static void startConnectScan() {
        // Known LE devices are connected first; a scan follows only if some device still needs
        // one, and never replaces a Discovery scan.
        if (!connectKnownDevices() && scanType != ScanType.Discovery) {
            ApplicationLog.logFormatted("BTManager startConnectScan", "%s", new Object[]{DeviceManager.joinDeviceNames(DeviceManager.getConnectableDevices())});
            // A running Connect or Background scan is stopped so the new filters take effect and
            // lastScanStart restarts the 10.0 window.
            if (scanType == ScanType.Connect || scanType == ScanType.Background) {
                stopScan();
            }

            List<ScanFilter> scanFilters = new ArrayList();
            for (SensorInfo sensorInfo : (List<SensorInfo>) DeviceManager.getConnectableDevices()) {
                ScanFilter filter = (new ScanFilter.Builder()).setDeviceAddress(sensorInfo.getAntId()).build();
                scanFilters.add(filter);
            }

            // Low latency, for a connect scan that updateScanState ends after 10.0.
            ScanSettings scanSettings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
            startScan(ScanType.Connect, scanFilters, scanSettings);
        }
    }

    static void startDiscoveryScan() {
        // Discovery takes over from Connect and Background scans; a second call while discovering
        // does nothing.
        if (scanType != ScanType.Discovery) {
            if (scanType == ScanType.Connect || scanType == ScanType.Background) {
                stopScan();
            }

            List<ScanFilter> scanFilters;
            // Filtered discovery matches any service listed by BleUuids.supportedServiceUuids, one
            // filter per UUID.
            if (scanUnfiltered) {
                scanFilters = null;
            } else {
                scanFilters = new ArrayList();
                for (String serviceUuid : BleUuids.supportedServiceUuids()) {
                    ScanFilter scanFilter = (new ScanFilter.Builder()).setServiceUuid(new ParcelUuid(UUID.fromString(serviceUuid))).build();
                    scanFilters.add(scanFilter);
                }
            }

            ScanSettings scanSettings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
            startScan(ScanType.Discovery, scanFilters, scanSettings);
        }
    }

    static void restartScanIfAllowed() {
        // Does nothing unless canScan holds; otherwise tries a connect scan and makes sure the
        // refresh timer runs.
        if (canScan()) {
            startConnectScan();
            startDelayTimer();
        }
    }

    private static void startScan(ScanType type, List scanFilters, ScanSettings scanSettings) {
        // If permission is missing, Bluetooth is off or no scanner is available, nothing changes
        // and scanType keeps its previous value.
        if (BluetoothPermission.isGranted()) {
            try {
                if (BluetoothHelper.isBluetoothEnabled()) {
                    BluetoothLeScanner scanner = BluetoothHelper.getLeScanner();
                    if (scanner != null) {
                        ApplicationLog.logFormatted("BTManager startScan", "%s", new Object[]{type.toString()});
                        // State is recorded before the platform call, so the 10.0 limit counts
                        // from this moment.
                        scanType = type;
                        lastScanStart = Timestamp.currentTime();
                        scanner.startScan(scanFilters, scanSettings, scanCallback);
                    }
                }
            } catch (SecurityException e) {
                ApplicationLog.logFormatted("BTManager.startScan", "exception, %s", e.toString());
            }
        }
    }

    private static void startDelayTimer() {
        // Repeated calls keep the existing timer, so refreshes stay at one per 10.0.
        if (delayTimer == null) {
            delayTimer = new RepeatingTimer(10.0, new RepeatingTimer.TimerCallback() {
                @Override
                void onTick(RepeatingTimer timer) {
                    BleManager.refreshScanState();
                }
            });
        }
    }

    static void stopStaleDevices() {
        // Acts only during Discovery: ends that scan and disconnects devices still connecting
        // whose address DeviceManager does not know.
        if (scanType == ScanType.Discovery) {
            stopScan();
            for (BleDevice btDevice : (List<BleDevice>) deviceList.keys()) {
                if (btDevice.isConnecting() && DeviceManager.findDevice(btDevice.getAddress()) == null) {
                    btDevice.disconnect();
                }
            }
        }
    }

    static void stopAll() {
        // Requires init, because every entry in deviceList is disconnected whatever its state.
        stopDelayTimer();
        stopScan();
        for (BleDevice btDevice : (List<BleDevice>) deviceList.keys()) {
            btDevice.disconnect();
        }
    }

    private static void stopScan() {
        // Off means there is no scan to stop; the platform stopScan gets the shared callback.
        if (BluetoothPermission.isGranted() && scanType != ScanType.Off) {
            try {
                if (BluetoothHelper.isBluetoothEnabled()) {
                    ApplicationLog.logFormatted("BTManager stopScan", "%s", new Object[]{scanType.toString()});
                    BluetoothLeScanner scanner = BluetoothHelper.getLeScanner();
                    if (scanner != null) {
                        scanner.stopScan(scanCallback);
                    }

                    // Reset only when Bluetooth is on; with the adapter off scanType keeps its
                    // value.
                    scanType = ScanType.Off;
                }
            } catch (SecurityException e) {
                ApplicationLog.logFormatted("BTManager.stopScan", "exception, %s", e.toString());
            }
        }
    }

    /**
     * toString gives the lower-case names used in the log lines.
     */
    private static enum ScanType {
        Off,
        Connect,
        Background,
        Discovery;

        @Override
        public String toString() {
            switch (this) {
                case Off:
                    return "off";
                case Connect:
                    return "connect";
                case Background:
                    return "background";
                case Discovery:
                    return "discovery";
                default:
                    return "unknown";
            }
        }
    }
}
