/*
 * Turns a characteristic's property bits into names joined by '|'. It checks eight flags in a
 * fixed order and names each one that is set. A value with none of them set gives "NONE".
 */
package ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Readable form of a characteristic's property bits, e.g. "READ|NOTIFY".
 */
public final class PropertyFlags {

    /**
     * FLAGS and NAMES are parallel arrays: the name at index i belongs to the bit at index i, so
     * both must change together.
     */
    private static final int[] FLAGS = {
            BluetoothGattCharacteristic.PROPERTY_BROADCAST,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
            BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};

    private static final String[] NAMES = {
            "BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE", "SIGNED_WRITE",
            "EXTENDED_PROPS"};

    private PropertyFlags() {
    }

    public static String describe(int properties) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < FLAGS.length; i++) {
            // Bits outside the eight listed are ignored. For example, 0x12 sets READ (0x02) and
            // NOTIFY (0x10) and yields "READ|NOTIFY".
            if ((properties & FLAGS[i]) != 0) {
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append(NAMES[i]);
            }
        }
        // Zero, or only unlisted bits, leaves the builder empty.
        return sb.length() > 0 ? sb.toString() : "NONE";
    }
}
