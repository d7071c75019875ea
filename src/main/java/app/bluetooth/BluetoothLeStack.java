/*
 * Runs Bluetooth LE discovery for the stack. Scanner results arrive through scanCallback at
 * onDiscoveryResult, which merges them into the discovered set and queues found or updated notices
 * for the listener. updateDiscovery starts or stops a session; while one runs, discoveryPoller
 * cycles the scanner, drops stale devices and, under feature flags, re-reports connected LE bikes,
 * and a TimexChecker adds its device as a display sensor. Session state lives in discoveryState
 * and is used only while synchronized on it, with a non-null helper marking a running session.
 * Adapter changes go to the listener, and turning off ends discovery.
 */
package app.bluetooth;

import app.stack.BaseStack;

import app.bike.BikeModel;
import app.bike.BtleConnectionParams;
import app.bike.ConnectionParams;
import app.collections.FeatureFlags;
import app.device.core.AbstractDevice;
import app.link.HardwareState;
import app.link.SensorType;
import app.link.Transport;
import app.log.LogHelper;
import app.log.TagLogger;
import app.log2.NamedHandler;
import app.log2.TaskPoller;
import app.sensor.SensorConnection;

import app.util.Locales;

import ble.AdapterStateProvider;
import ble.AdvData;
import ble.BleDevice;
import ble.BluetoothStateListener;
import ble.BtleDeviceManager;
import ble.BtleScanner;
import ble.BtleScanCallback;
import ble.gatt.BtleDevice;

import app.command.CommandResult;
import app.command.CommandResult.DiscoveryStatus;
import app.command.DiscoveryListener;

import app.calibration.CalibrationBroadcaster;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BluetoothLeStack extends BaseStack {

    private static final TagLogger log = new TagLogger("BTLEStack");
    /**
     * Started in the constructor and stopped in shutdown; each adapter state change is reported to
     * the stack listener.
     */
    private final BluetoothStateListener adapterStateListener;
    private final BtleScanner scanner;
    /**
     * Passes every scan result unchanged to onDiscoveryResult, which ignores it unless a session
     * is running.
     */
    private final BtleScanCallback scanCallback = new BtleScanCallback() {
        public void onScanResult(BleDevice device, SensorType sensorType, String deviceName, int rssi, AdvData advData) {
            BluetoothLeStack.this.onDiscoveryResult(device, sensorType, deviceName, rssi, advData);
        }
    };
    /**
     * Started by startDiscoveryInternal unless SDK feature 15 is on, and stopped by stopDiscovery.
     * It reads discoveryState only when it runs, so the field declared below is already set by
     * then.
     */
    private final TaskPoller discoveryPoller = TaskPoller.create(1000, "BTLEStack.Discovery", new Runnable() {
        public void run() {
            synchronized (discoveryState) {
                // A null helper means stopDiscovery already ran; a poll that arrives afterwards
                // returns without touching the device set.
                if (discoveryState.helper == null) {
                    log.error("onDiscoveryPoll unexpected poll while NOT discovering");
                    return;
                }

                // Scanning pauses at poll 18 and restarts at poll 20
                long pollCount = discoveryPoller.getPollCount();
                if (pollCount == 18) {
                    log.info("onDiscoveryPoll discovery sleeping");
                    scanner.stop();
                } else if (pollCount == 20) {
                    DiscoveryStatus status = scanner.start();
                    log.infoOrError(status.isSuccess(), "onDiscoveryPoll startDiscovery", status);
                    // Resetting the count makes the stop and restart repeat in every cycle rather
                    // than happen once.
                    discoveryPoller.resetPollCount();
                }

                Iterator<BtleConnectionParams> iterator = discoveryState.devices.iterator();
                while (iterator.hasNext()) {
                    BtleConnectionParams device = iterator.next();
                    // A device whose getLastRssiTime value is 20000 or more is dropped. Its RSSI
                    // is zeroed, it is removed through the iterator so the loop does not throw
                    // ConcurrentModificationException, and the listener gets a lost notice.
                    if (device.getLastRssiTime() >= 20000) {
                        log.warn("onDiscoveryPoll discovered device lost", device);
                        device.setRssi(0);
                        iterator.remove();
                        discoveryState.helper.notifyDeviceLost(device);
                    }
                }

                // discoveryCounter starts at 15, and stopDiscovery sets it back to 15. The first
                // poll of a session takes it to 16, which passes the check and sweeps connected
                // devices at once; after the reset to 0, the next sweep comes on the 15th poll.
                // With both flags off the counter never moves.
                if (FeatureFlags.isSdkFeatureEnabled(24) || FeatureFlags.isSdkFeatureEnabled(16)) {
                    ++discoveryState.discoveryCounter;
                    if (discoveryState.discoveryCounter >= 15) {
                        discoveryState.discoveryCounter = 0;
                        Set<BleDevice> connectedDevices = BtleDeviceManager.getInstance().getDevices(context);

                        for (BleDevice connectedDevice : connectedDevices) {
                            // handleConnectedDevice calls onDiscoveryResult, which locks
                            // discoveryState again; Java monitors are reentrant, so this does not
                            // block.
                            handleConnectedDevice(connectedDevice);
                        }
                    }
                }

            }
        }
    });
    private final DiscoveryState discoveryState = new DiscoveryState();
    private final TimexChecker timexChecker;

    /**
     * Devices with a null name are skipped as well. A reported device has RSSI 0 and no
     * advertising data, so an entry already in the set drops to RSSI 0 but keeps its earlier
     * advertising data.
     */
    private void handleConnectedDevice(BleDevice device) {
        // A device is reported only if it is LE and its name maps to a supported BikeModel
        // that has a sensor type. Anything else is skipped silently.
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
            return;
        }

        String devName = device.getName();
        if (devName != null) {
            BikeModel bikeModel = BikeModel.fromName(device.getName());
            if (bikeModel == null) {
                return;
            }

            if (!bikeModel.isSupported()) {
                return;
            }

            SensorType sensorType = bikeModel.getSensorType();
            if (sensorType == null) {
                return;
            }

            log.verbose("onConnectedDeviceResult", devName, device, sensorType, bikeModel);
            onDiscoveryResult(device, sensorType, devName, 0, null);
        }
    }

    /**
     * Only connections whose device is a BtleDevice receive the reason through onDebugString;
     * others are left as they are.
     */
    public void interruptAll(String reason) {
        log.info("interuptAll", reason);
        Collection<SensorConnection> connections = this.getConnections();
        for (SensorConnection connection : connections) {
            AbstractDevice device = connection.getDevice();
            if (device instanceof BtleDevice) {
                device.onDebugString(reason);
            }
        }
    }

    /**
     * Only HARDWARE_READY tries to scan. The not-enabled and not-supported states map straight to
     * the matching status, and any other state asserts and returns FAILED. A running session
     * returns DISCOVERY_ALREADY_IN_PROGRESS without touching the scanner.
     */
    private CommandResult.DiscoveryStatus startDiscoveryInternal() {
        CommandResult.DiscoveryStatus result;
        HardwareState hwState = this.getHardwareState();
        log.infoOrError(hwState.isReady(), "startDiscovery", hwState);
        switch (hwState) {
            case HARDWARE_NOT_ENABLED:
                result = DiscoveryStatus.HARDWARE_NOT_ENABLED;
                break;
            case HARDWARE_NOT_SUPPORTED:
                result = DiscoveryStatus.HARDWARE_NOT_SUPPORTED;
                break;
            case HARDWARE_READY:
                synchronized (discoveryState) {
                    if (discoveryState.helper != null) {
                        log.verbose("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
                        return DiscoveryStatus.DISCOVERY_ALREADY_IN_PROGRESS;
                    }
                }

                result = scanner.start();
                if (result.isSuccess()) {
                    log.info("startDiscoveryInternal OK");
                    synchronized (discoveryState) {
                        // The set is cleared and the helper replaced together. Then every
                        // connection that is already connected is reported found and added, so the
                        // listener first sees devices it is already linked to. Connections of this
                        // stack must carry BtleConnectionParams, or the cast throws
                        // ClassCastException.
                        discoveryState.devices.clear();
                        discoveryState.helper = new DiscoveryHelper(listener);
                        for (SensorConnection connection : this.getConnections()) {
                            if (connection.isConnected()) {
                                ConnectionParams deviceInfo = connection.getDeviceInfo();
                                discoveryState.helper.notifyDeviceFound(deviceInfo);
                                discoveryState.devices.add((BtleConnectionParams) deviceInfo);
                            }
                        }
                    }

                    // With SDK feature 15 on, no poller runs, so the session has no scan pause, no
                    // stale-device removal and no connected-device sweep.
                    if (!FeatureFlags.isSdkFeatureEnabled(15)) {
                        discoveryPoller.startPolling();
                    }

                    // TimexChecker ignores this call while it is already bound.
                    timexChecker.startDiscovery(context);
                } else {
                    log.error("startDiscoveryInternal FAILED");
                }
                break;
            default:
                LogHelper.assertFailed("startDiscoveryInternal unexpected enum constant " + hwState);
                result = DiscoveryStatus.FAILED;
                break;
        }

        return result;
    }

    /**
     * Clears the session under the lock, then stops the scanner only if a session was running; the
     * poller and TimexChecker are stopped in either case. The device set is kept, so
     * getDiscoveredDevices returns the last session's devices until the next start clears them.
     */
    private void stopDiscovery() {
        boolean wasRunning;
        synchronized (discoveryState) {
            wasRunning = discoveryState.helper != null;
            discoveryState.helper = null;
            discoveryState.discoveryCounter = 15;
        }

        if (wasRunning) {
            log.info("stopDiscovery");
            scanner.stop();
        } else {
            log.info("stopDiscovery already stopped");
        }

        discoveryPoller.stopPolling();
        timexChecker.stopDiscovery();
    }

    protected TagLogger getLogger() {
        return log;
    }

    /**
     * Adds the current entries to the caller's set under the lock. Entries already in the caller's
     * set stay, and nothing is removed.
     */
    public void getDiscoveredDevices(Set<ConnectionParams> devices) {
        synchronized (discoveryState) {
            devices.addAll(discoveryState.devices);
        }
    }

    /**
     * Both not-supported adapter states become HARDWARE_NOT_SUPPORTED. An unexpected state asserts
     * and falls back to HARDWARE_NOT_SUPPORTED, so the result is never null.
     */
    public HardwareState getHardwareState() {
        HardwareState result;
        BtleAdapterState btleAdapterState = AdapterStateProvider.getState(this.context);
        switch (btleAdapterState) {
            case BT_NOT_SUPPORTED:
            case BTLE_NOT_SUPPORTED:
                result = HardwareState.HARDWARE_NOT_SUPPORTED;
                break;
            case BTLE_NOT_ENABLED:
                result = HardwareState.HARDWARE_NOT_ENABLED;
                break;
            default:
                LogHelper.assertFailed("Unexpected enum constant " + btleAdapterState);
                result = HardwareState.HARDWARE_NOT_SUPPORTED;
                break;
            case BTLE_ENABLED:
                result = HardwareState.HARDWARE_READY;
        }

        return result;
    }

    public Transport getStackType() {
        return Transport.BTLE;
    }

    /**
     * A status is written to results only when BTLE is requested; the stop path leaves results
     * unchanged.
     */
    public void updateDiscovery(Set<Transport> transports, Map<Transport, DiscoveryStatus> results) {
        if (transports.contains(Transport.BTLE)) {
            results.put(Transport.BTLE, this.startDiscoveryInternal());
        } else {
            this.stopDiscovery();
        }
    }

    public void shutdown() {
        log.info("shutdown");
        super.shutdown();
        adapterStateListener.stop();
        stopDiscovery();
    }

    /**
     * The adapter listener starts before timexChecker and scanner are assigned. On
     * STATE_TURNING_OFF it ends discovery and interrupts BTLE connections first. On every change
     * it reports the newly mapped hardware state to the listener.
     */
    public BluetoothLeStack(Context context, StackListener listener) {
        super(context, listener);
        IntentFilter adapterChangeFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        adapterStateListener = new BluetoothStateListener() {
            protected void onStateChanged(int newState, int prevState) {
                BluetoothLeStack.log.info("onBtleStateChanged from", prevState, "to", newState);
                if (newState == BluetoothAdapter.STATE_TURNING_OFF) {
                    BluetoothLeStack.this.stopDiscovery();
                    BluetoothLeStack.this.interruptAll("BTLEStack BluetoothAdapter.DISABLING");
                }
                BluetoothLeStack.this.listener.onHardwareStateChanged(BluetoothLeStack.this, BluetoothLeStack.this.getHardwareState());

            }
        };
        adapterStateListener.onStart(context);

        timexChecker = new TimexChecker() {
            protected void onResult(String deviceName, BleDevice device) {
                // Every report, including each tick of the checker's poller, carries RSSI -100 and
                // no advertising data, so a matching entry is set back to -100 each time.
                onDiscoveryResult(device, SensorType.DISPLAY, deviceName, -100, null);
            }
        };
        scanner = BtleDeviceManager.getInstance().newScanner(context, scanCallback);
    }


    /**
     * Ignored unless a session is running. A match updates the entry's RSSI, replaces its
     * advertising data only when new data is given, and sends an updated notice. Otherwise a new
     * entry is added, a found notice is sent, and a calibration broadcast may follow. Both
     * addresses must be non-null, since toLowerCase is called on each.
     */
    protected void onDiscoveryResult(BleDevice device, SensorType sensorType, String deviceName, int rssi, AdvData advData) {
        synchronized (discoveryState) {
            if (discoveryState.helper != null) {
                BtleConnectionParams connection = null;

                // A device matches when both its address (case-insensitive) and its name are equal
                for (BtleConnectionParams btleConnectionParams : discoveryState.devices) {
                    BleDevice existingDevice = btleConnectionParams.getBluetoothDevice();
                    String foundName = device.getName();
                    String existingName = existingDevice.getName();
                    String deviceAddress = device.getAddress();
                    String matchAddress = existingDevice.getAddress();
                    // Example: AA:BB:CC:DD:EE:FF and aa:bb:cc:dd:ee:ff with the same name match.
                    // The same address with a different name makes a new entry, while two null
                    // names count as equal.
                    if ((Objects.equals(deviceAddress.toLowerCase(Locales.lowercaseLocale), matchAddress.toLowerCase(Locales.lowercaseLocale))) && Objects.equals(foundName, existingName)) {
                        connection = btleConnectionParams;
                        break;
                    }
                }

                if (connection != null) {
                    log.verbose("onDiscoveryResult device already found", connection);
                    connection.setRssi(rssi);
                    if (advData != null) {
                        connection.setAdvData(advData);
                    }

                    discoveryState.helper.notifyDeviceUpdated(connection);
                } else {
                    connection = new BtleConnectionParams(deviceName, device, sensorType);
                    connection.setRssi(rssi);
                    if (advData != null) {
                        connection.setAdvData(advData);
                    }
                    log.info("onDiscoveryResult new device found", connection);
                    discoveryState.devices.add(connection);
                    discoveryState.helper.notifyDeviceFound(connection);
                    // notifiedDevices is never cleared. The calibration broadcast therefore goes
                    // out at most once per device, by BtleConnectionParams equality, for the life
                    // of the stack and across sessions.
                    if (!discoveryState.notifiedDevices.contains(connection)) {
                        BikeModel model = connection.getDevice();
                        CalibrationBroadcaster.broadcast(context, model);
                        discoveryState.notifiedDevices.add(connection);
                    }
                }

            } else {
                log.warn("onDiscoveryResult rcvd while not discovering");
            }
        }
    }

    /**
     * Shared session state, and also the lock that guards it; helper is null whenever no session
     * runs.
     */
    private static class DiscoveryState {
        final Set<BtleConnectionParams> devices = new HashSet<>();
        final Set<ConnectionParams> notifiedDevices = new HashSet<>();
        int discoveryCounter = 15;
        DiscoveryHelper helper;
    }

    /**
     * Posts listener calls to its handler instead of calling the listener directly. They run
     * later, in posting order, outside the discoveryState lock that callers hold.
     */
    private static class DiscoveryHelper {
        private final DiscoveryListener listener;
        private final NamedHandler handler;

        public DiscoveryHelper(DiscoveryListener listener) {
            this.listener = listener;
            this.handler = NamedHandler.forMainLooper("DiscoveryHelper");
        }

        /**
         * Rejects a null device at call time with IllegalArgumentException; the lost and updated
         * notices make no such check.
         */
        public void notifyDeviceFound(final ConnectionParams device) {
            if (device == null) {
                throw new IllegalArgumentException();
            } else {
                this.handler.post(new Runnable() {
                    public void run() {
                        DiscoveryHelper.this.listener.onDeviceFound(device);
                    }
                });
            }
        }

        /**
         * Stale devices from the poller reach here with RSSI already set to 0.
         */
        public void notifyDeviceLost(final ConnectionParams device) {
            this.handler.post(new Runnable() {
                public void run() {
                    DiscoveryHelper.this.listener.onDeviceLost(device);
                }
            });
        }

        public void notifyDeviceUpdated(final BtleConnectionParams device) {
            this.handler.post(new Runnable() {
                public void run() {
                    // RSSI is read when the posted task runs, not when it is queued, so the
                    // listener may see a newer value than the one that caused the notice.
                    DiscoveryHelper.this.listener.onDeviceUpdated(device, device.getRssi());
                }
            });
        }
    }
}
