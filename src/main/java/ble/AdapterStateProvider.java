/*
 * Reports how far the phone's Bluetooth can be used for BLE, checked from coarsest to finest.
 * getState goes from no adapter or no Bluetooth, to no BLE, to adapter off or on. The other two
 * methods answer narrower questions without the feature checks.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import app.bluetooth.BtleAdapterState;

/**
 * State of the phone's Bluetooth adapter as the BLE stack sees it.
 */
public final class AdapterStateProvider {

    private AdapterStateProvider() {
    }

    public static BtleAdapterState getState(Context context) {
        PackageManager pm = context.getPackageManager();
        BluetoothAdapter adapter = BtleDeviceManager.getAdapter();
        // A null adapter and a missing Bluetooth feature give the same answer, so BLE support is
        // tested only once Bluetooth exists.
        if (adapter == null || !pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            return BtleAdapterState.BT_NOT_SUPPORTED;
        }
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BtleAdapterState.BTLE_NOT_SUPPORTED;
        }
        return adapter.isEnabled() ? BtleAdapterState.BTLE_ENABLED : BtleAdapterState.BTLE_NOT_ENABLED;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BtleDeviceManager.getAdapter();
        // Skips the package feature checks, so this is false only for a missing or disabled
        // adapter.
        return adapter != null && adapter.isEnabled();
    }

    /** True for an address such as "00:11:22:AA:BB:CC", upper case hex. */
    public static boolean isValidAddress(String address) {
        // BtleDeviceManager upper-cases addresses before passing them to the platform, since this
        // check rejects lower-case hex.
        return BluetoothAdapter.checkBluetoothAddress(address);
    }
}
