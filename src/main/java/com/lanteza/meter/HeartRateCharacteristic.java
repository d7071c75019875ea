/*
 * Wraps a Bluetooth heart-rate characteristic. Notifications are switched on once descriptors are
 * discovered, and each logged value is parsed into one reusable IndexAndValue that holds the
 * reading and the time it arrived.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;

final class HeartRateCharacteristic extends BtCharacteristic {
    private final IndexAndValue measurement;

    HeartRateCharacteristic(BluetoothGattCharacteristic characteristic, GattServiceWrapper service) {
        super(characteristic, service);
        measurement = new IndexAndValue();
    }

    @Override
    void logValue(BluetoothGattCharacteristic characteristic) {
        super.logValue(characteristic);

        byte[] value = characteristic.getValue();
        if (value != null && 1 <= value.length) {
            // bit 0 of the flags byte selects an 8-bit or a 16-bit value
            if ((value[0] & 1) == 0) {
                if (2 <= value.length) {
                    measurement.index = (value[1] & 0xFF);
                }
            } else {
                if (3 <= value.length) {
                    measurement.index = DataBlock.readShort(value, 1);
                }
            }
            // The timestamp is refreshed for any non-empty value, even when the payload is too
            // short to hold the reading, so the previous reading is kept with a new time.
            measurement.value = Timestamp.currentTime();
        }
    }

    @Override
    void discoverDescriptors() {
        super.discoverDescriptors();
        getOwner().enableNotification(getGattCharacteristic());
    }

    IndexAndValue getMeasurement() {
        return measurement;
    }
}
