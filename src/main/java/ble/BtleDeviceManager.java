package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.log.LogHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's entry to the phone's Bluetooth adapter. It keeps every BLE device it has handed out,
 * keyed by upper-case address, so one address always maps to one BleDevice.
 */
public final class BtleDeviceManager implements DeviceRegistry {

    private static final BtleDeviceManager INSTANCE = new BtleDeviceManager();

    private final Map<String, BleDevice> devices = new HashMap<>();

    private BtleDeviceManager() {
    }

    public static BtleDeviceManager getInstance() {
        return INSTANCE;
    }

    /** The default adapter, or null on a phone without Bluetooth. */
    public static BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    synchronized BleDevice register(BleDevice device) {
        String key = device.getAddress().toUpperCase();
        BleDevice known = devices.get(key);
        if (known != null) {
            return known;
        }
        devices.put(key, device);
        return device;
    }

    /**
     * The device with this address, made known here if it was not. An address that is not valid
     * throws IllegalArgumentException.
     */
    public BleDevice getDevice(String address) {
        BleDevice known = findDevice(address);
        if (known != null) {
            return known;
        }
        return register(new AndroidBleDevice(getAdapter().getRemoteDevice(address.toUpperCase())));
    }

    @Override
    public synchronized BleDevice findDevice(String address) {
        return address == null ? null : devices.get(address.toUpperCase());
    }

    /** The BLE devices the phone is connected to now, from any app. */
    public Set<BleDevice> getDevices(Context context) {
        Set<BleDevice> result = new HashSet<>();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return result;
        }
        try {
            for (BluetoothDevice device : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
                result.add(register(new AndroidBleDevice(device)));
            }
        } catch (Exception e) {
            LogHelper.error2("BTLEDeviceManager", "getDevices Exception", e);
        }
        return result;
    }

    public BtleScanner newScanner(Context context, BtleScanCallback callback) {
        return new BtleScanner(this, callback);
    }
}
