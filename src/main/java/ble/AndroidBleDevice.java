/*
 * Wraps a platform BluetoothDevice to expose its address, name and type, and to open GATT
 * connections. Each connection is returned as an AndroidBleConnection that holds the resulting
 * handle. Equality and hashing delegate to the wrapped device, so two wrappers of the same device
 * match in sets and as map keys.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;
import app.log.LogHelper;
import app.log2.HandlerThreadPoster;

import java.util.Objects;

public class AndroidBleDevice implements BleDevice {
    private final BluetoothDevice device;

    public AndroidBleDevice(BluetoothDevice device) { this.device = device; }

    /**
     * Never returns null: a null address and an exception both give the empty string.
     */
    @Override public String getAddress() {
        String address = "";
        try {
            address = device.getAddress();
            if (address == null) address = "";
        } catch (Exception ex) {
            LogHelper.error2("BluetoothDeviceAndroid", "getAddress Exception", ex);
            ex.printStackTrace();
        }
        return address;
    }

    /**
     * From API 26 onward, when a poster is supplied, the connection uses automatic transport with
     * the LE 1M PHY mask, and callbacks are delivered on the poster's handler. Otherwise the older
     * overload is used with no handler. Both paths pass autoConnect false, meaning a direct
     * connect. Returns null on any exception or when the platform gives no handle, so callers must
     * check for null.
     */
    @Override public BleConnection connectGatt(Context context, HandlerThreadPoster poster, BluetoothGattCallback callback, String logTag) {
        BluetoothGatt gatt = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && poster != null) {
                gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_AUTO, BluetoothDevice.PHY_LE_1M_MASK, poster.getHandler());
            } else
                gatt = device.connectGatt(context, false, callback);
        } catch (Exception ex) {
            LogHelper.error2("BluetoothDeviceAndroid", "connectGatt Exception", ex);
            ex.getLocalizedMessage();
            return null;
        }
        if (gatt == null) {
            LogHelper.error("BluetoothDeviceAndroid", "connectGatt no gatt");
            return null;
        }
        return new AndroidBleConnection(gatt, logTag);
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        AndroidBleDevice that = (AndroidBleDevice) obj;
        return device.equals(that.device);
    }

    /**
     * May return null, in which case toString shows "null" inside the brackets.
     */
    @Override public String getName() { return device.getName(); }
    @Override public int getType() { return device.getType(); }
    @Override public int hashCode() { return Objects.hash(device); }
    @Override public String toString() { return "BluetoothDeviceAndroid [" + device.getName() +"]"; }
}
