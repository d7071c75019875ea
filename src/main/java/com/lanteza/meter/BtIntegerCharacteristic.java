/*
 * Reads a Bluetooth GATT characteristic as an unsigned integer and keeps the last decoded number
 * for JSON dumps. logValue decodes the number, dumpJson reports it, and discoverDescriptors also
 * registers the characteristic after its descriptors are discovered.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;

import org.json.JSONException;
import org.json.JSONObject;

final class BtIntegerCharacteristic extends BtCharacteristic {

    /**
     * Stays null until a value of 1, 2 or 4 bytes has been read, so dumpJson leaves the key out
     * before then.
     */
    private Integer value;

    BtIntegerCharacteristic(BluetoothGattCharacteristic btChar, GattServiceWrapper btService) {
        super(btChar, btService);
    }

    @Override
    void logValue(BluetoothGattCharacteristic btChar) {
        super.logValue(btChar);
        byte[] rawValue = btChar.getValue();
        if (rawValue != null) {
            // The byte count picks the unsigned width, read from offset 0 in little-endian order.
            // For example, the two bytes 0x10 0x01 read as 272. An empty value or any other length
            // keeps the previous number.
            switch (rawValue.length) {
                case 0:
                    return;
                case 1:
                    this.value = btChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    break;
                case 2:
                    this.value = btChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    break;
                case 4:
                    this.value = btChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                    break;
            }
        }
    }

    @Override
    void dumpJson(JSONObject json) {
        // A JSON error is logged and swallowed, and the object is left without the value.
        if (this.value != null) {
            try {
                json.put("value", this.value);
            } catch (JSONException ex) {
                ApplicationLog.logFormatted("BTCharacteristicInteger dump", "exception, %s", ex.toString());
            }
        }
    }

    @Override
    void discoverDescriptors() {
        super.discoverDescriptors();
        registerCharacteristic();
    }

    Integer getValue() {
        return this.value;
    }
}
