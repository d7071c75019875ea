/*
 * Decodes measurement notifications from a Bluetooth GATT characteristic into two
 * WheelRpmCalculator instances. One holds the wheel section and one holds the crank section. Each
 * time logValue() receives a value it runs the static parseMeasurement(), which also works on any
 * byte array with caller-supplied calculators. discoverDescriptors() asks the owning service
 * wrapper to enable notifications, so values keep arriving. Callers read the results through the
 * two getters.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;

final class CyclingSpeedCadenceCharacteristic extends BtCharacteristic {
    /**
     * Receives the crank section (flag bit 1), despite the name; wheelCalculator receives the
     * wheel section (flag bit 0).
     */
    private final WheelRpmCalculator speedSample;
    private final WheelRpmCalculator wheelCalculator;

    CyclingSpeedCadenceCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic, GattServiceWrapper gattServiceWrapper) {
        super(bluetoothGattCharacteristic, gattServiceWrapper);
        wheelCalculator = new WheelRpmCalculator();
        speedSample = new WheelRpmCalculator();
    }

    /**
     * The layout is a flags byte, then with bit 0 a 4-byte wheel count and 2-byte time, then with
     * bit 1 a 2-byte crank count and 2-byte time. Flags 3 in an 11-byte buffer fill both. Short
     * buffers skip missing fields, but the enabled flags still follow the flag bits. An empty
     * array changes nothing.
     */
    static void parseMeasurement(byte[] measureBytes, WheelRpmCalculator wheelCalculator, WheelRpmCalculator speedSample) {
        int count = measureBytes.length;
        if (1 <= count) {
            byte flags = measureBytes[0];
            // index tracks where the crank section starts, so it depends on how much of the wheel
            // section was present.
            int index = 1;
            if ((flags & 1) != 0) {
                wheelCalculator.enabled = true;
                // A wheel count with no following time is read but discarded. With 5 or 6 bytes,
                // index still moves to 5, so the crank section is read from there.
                if (5 <= count) {
                    int wheelRevolutions = DataBlock.readInt(measureBytes, 1);
                    index = 5;
                    if (7 <= count) {
                        wheelCalculator.update(wheelRevolutions, DataBlock.readShort(measureBytes, 5), 1024, 64.0);
                        index = 7;
                    }
                }
                // Logs the calculator state whenever device-data logging is on, even when the
                // packet was too short to update it.
                if (AppPropertiesStore.isLogDeviceData()) {
                    ApplicationLog.logFormatted("BTCharacteristicCSCMeasurement updateWithData", "cyclingSpeedData, %s", wheelCalculator.toString());
                }
            } else {
                // Clearing enabled lets a sensor that stops sending a section mark it absent on
                // the next packet.
                wheelCalculator.enabled = false;
            }
            if ((flags & 2) != 0) {
                speedSample.enabled = true;
                // Example with flags 2 and a 5-byte buffer: index is 1, the crank count is at 1-2
                // and the time at 3-4, and 1 + 4 <= 5 allows the update.
                int crankTimeOffset = index + 2;
                if (crankTimeOffset <= count) {
                    short crankRevolutions = DataBlock.readShort(measureBytes, index);
                    // The crank count alone is not enough: update runs only when its 2-byte time
                    // also fits.
                    if (index + 4 <= count) {
                        speedSample.update(crankRevolutions, DataBlock.readShort(measureBytes, crankTimeOffset), 1024, 64.0);
                    }
                }
                if (AppPropertiesStore.isLogDeviceData()) {
                    ApplicationLog.logFormatted("BTCharacteristicCSCMeasurement updateWithData", "cyclingCadenceData, %s", speedSample.toString());
                }
            } else {
                speedSample.enabled = false;
            }
        }
    }

    @Override
    void logValue(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // The superclass handles the value first; parsing is then skipped when the characteristic
        // has no value yet.
        super.logValue(bluetoothGattCharacteristic);
        byte[] measureBytes = bluetoothGattCharacteristic.getValue();
        if (measureBytes != null) {
            parseMeasurement(measureBytes, this.wheelCalculator, this.speedSample);
        }
    }

    @Override
    void discoverDescriptors() {
        super.discoverDescriptors();
        // Notifications are what deliver new values to logValue(), so they are enabled once
        // descriptors are known.
        getOwner().enableNotification(getGattCharacteristic());
    }

    WheelRpmCalculator getSpeedSample() {
        return this.speedSample;
    }

    WheelRpmCalculator getWheelCalculator() {
        return this.wheelCalculator;
    }
}
