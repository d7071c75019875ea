/*
 * Starts and stops a platform BLE scan and filters what it finds down to supported sensors. Each
 * result is first registered with the BtleDeviceManager, which hands back the one BleDevice kept
 * for that address. The name comes from the scan record, or else from the device. The sensor type
 * comes from the advertised service UUIDs, or else from the name. Only results with a sensor type
 * reach the BtleScanCallback. start and stop share the scanning flag under this object's lock, and
 * a failed scan also clears it.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import app.bike.BikeModel;
import app.command.CommandResult.DiscoveryStatus;
import app.link.SensorType;
import app.log.LogHelper;

import java.util.List;

/**
 * Runs a BLE scan and reports each device whose advertised services, or else whose name, tell a
 * supported sensor type. Devices seen are registered with the BtleDeviceManager.
 */
public class BtleScanner {

    private static final String TAG = "BTLEScanner";

    private final BtleScanCallback callback;
    private final BtleDeviceManager manager;
    /**
     * Guarded by this object's lock. It is set only after startScan returns without throwing, and
     * cleared by stop or by onScanFailed.
     */
    private boolean scanning;

    /**
     * Kept in a field because stopScan must receive the same callback instance that startScan was
     * given.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogHelper.error2(TAG, "onScanFailed", errorCode);
            // Clearing the flag lets a later start retry instead of answering
            // DISCOVERY_ALREADY_IN_PROGRESS.
            synchronized (BtleScanner.this) {
                scanning = false;
            }
        }
    };

    BtleScanner(BtleDeviceManager manager, BtleScanCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    /**
     * The order of the checks matters. With the adapter off, a call during a running scan reports
     * HARDWARE_NOT_ENABLED rather than already in progress.
     */
    public synchronized DiscoveryStatus start() {
        BluetoothAdapter adapter = BtleDeviceManager.getAdapter();
        if (adapter == null) {
            return DiscoveryStatus.HARDWARE_NOT_SUPPORTED;
        }
        BluetoothLeScanner leScanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null) {
            return DiscoveryStatus.HARDWARE_NOT_ENABLED;
        }
        if (scanning) {
            return DiscoveryStatus.DISCOVERY_ALREADY_IN_PROGRESS;
        }
        try {
            leScanner.startScan(scanCallback);
        } catch (Exception e) {
            LogHelper.error2(TAG, "start Exception", e);
            return DiscoveryStatus.FAILED;
        }
        scanning = true;
        return DiscoveryStatus.SUCCESS;
    }

    public synchronized void stop() {
        if (!scanning) {
            return;
        }
        // The flag is cleared before stopScan, so the scanner counts as stopped even when the
        // adapter is now off or stopScan throws.
        scanning = false;
        BluetoothAdapter adapter = BtleDeviceManager.getAdapter();
        BluetoothLeScanner leScanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        try {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        } catch (Exception e) {
            LogHelper.error2(TAG, "stop Exception", e);
        }
    }

    private void handleResult(ScanResult result) {
        // For an address already known, register returns the existing instance and the new wrapper
        // is dropped.
        BleDevice device = manager.register(new AndroidBleDevice(result.getDevice()));
        ScanRecord record = result.getScanRecord();
        String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : device.getName();
        List<ParcelUuid> services = record != null ? record.getServiceUuids() : null;
        // A null type means neither a listed service nor the name matched; the result is logged
        // and never reaches the callback.
        SensorType sensorType = sensorTypeOf(services, name);
        if (sensorType == null) {
            LogHelper.verbose2(TAG, "onScanResult unsupported", name);
            return;
        }
        // Without a scan record the raw bytes are null, and AdvData turns the null service list
        // into an empty one.
        AdvData advData = new AdvData(record != null ? record.getBytes() : null, services);
        callback.onScanResult(device, sensorType, name, result.getRssi(), advData);
    }

    /** The standard sensor services first, then the model that the name tells; null if neither. */
    static SensorType sensorTypeOf(List<ParcelUuid> services, String name) {
        if (services != null) {
            for (ParcelUuid service : services) {
                // For a UUID in the base range, the top 32 bits of the high half hold the short
                // code. For example, 0000180d-0000-1000-8000-00805f9b34fb gives 0x180D. The first
                // listed service that matches a case wins.
                switch ((int) (service.getUuid().getMostSignificantBits() >>> 32)) {
                    case 0x180D:
                        return SensorType.HEARTRATE;
                    case 0x1816:
                        return SensorType.BIKE_SPEED_CADENCE;
                    case 0x1818:
                        return SensorType.BIKE_POWER;
                    case 0x1814:
                        return SensorType.FOOTPOD;
                    case 0x1826:
                        return SensorType.FITNESS_EQUIP;
                    default:
                        break;
                }
            }
        }
        // Reached when no service matched or none were listed; a name that gives no model, or an
        // unsupported one, yields null.
        BikeModel model = name != null ? BikeModel.fromName(name) : null;
        if (model == null || !model.isSupported()) {
            return null;
        }
        return model.getSensorType();
    }
}
