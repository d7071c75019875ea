/*
 * Platform-neutral remote device that can open a BleConnection. Implementations define equals and
 * hashCode so devices can be compared and used as keys.
 */
package ble;

import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import app.log2.HandlerThreadPoster;

public interface BleDevice {
    String getAddress();
    String getName();
    int getType();
    BleConnection connectGatt(Context context, HandlerThreadPoster poster, BluetoothGattCallback callback, String logTag);

    @Override boolean equals(Object obj);
    @Override int hashCode();
}
