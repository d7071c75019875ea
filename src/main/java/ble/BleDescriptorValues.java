/*
 * Byte values written to the Client Characteristic Configuration Descriptor, taken from the
 * platform constants. Interface fields are implicitly public static final.
 */
package ble;

import android.bluetooth.BluetoothGattDescriptor;

public interface BleDescriptorValues {
    byte[] enableNotificationValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
    byte[] enableIndicationValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
    byte[] disableNotificationValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
}
