/*
 * Decodes cycling power measurement notifications from a Bluetooth GATT characteristic into three
 * mutable state objects. discoverDescriptors asks the owning service to enable notifications, and
 * each logValue call passes the received bytes through parseMeasurement, which writes into the
 * objects held in fields that the getters return. The parser walks a moving index over the packet,
 * reading a flags word, instantaneous power, then optional balance, skipped, crank and wheel
 * blocks as the flag bits and remaining length allow.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;

final class CyclingPowerCharacteristic extends BtCharacteristic {
    /**
     * logValue passes this object as parseMeasurement's crankData argument, so it receives the
     * 32-bit revolution block.
     */
    private final WheelRpmCalculator speedData = new WheelRpmCalculator();
    /**
     * logValue passes this object as parseMeasurement's speedData argument, so it receives the
     * 16-bit revolution block.
     */
    private final WheelRpmCalculator cadenceData = new WheelRpmCalculator();
    private final PowerSample powerData = new PowerSample();

    CyclingPowerCharacteristic(BluetoothGattCharacteristic gattCharacteristic, GattServiceWrapper owner) {
        super(gattCharacteristic, owner);
    }

    /**
     * Reads each field only while enough bytes remain, so a short packet leaves later outputs
     * untouched apart from the enabled flags.
     */
    static void parseMeasurement(byte[] value,
                                 WheelRpmCalculator crankData /* out */,
                                 WheelRpmCalculator speedData  /* out */,
                                 PowerSample powerData /* out */) {
        final int size = value.length;
        if (2 <= size) {
            int index = 0;
            short cyclingFlags = DataBlock.readShort(value, index);
            // When any of the bits in 0xe000 are set, the two bytes of the flags word are swapped:
            // a read value of 0x2010 becomes 0x1020, while 0x0030 is kept as it is.
            cyclingFlags = (short) (((cyclingFlags & 0xe000) != 0) ? (((cyclingFlags << 8) & 0xff00) | ((cyclingFlags >> 8) & 0xff)) : cyclingFlags);
            index += 2;
            // With fewer than four bytes nothing past the flags is read and no output changes, not
            // even the enabled flags.
            if (4 <= size) {
                powerData.instantPower = DataBlock.readShort(value, index);
                index += 2;
                // updateTime is stamped whenever power is read, even when the packet ends right
                // after it.
                powerData.updateTime = Timestamp.currentTime();
                // Balance is one byte present only with flag bit 0x0001; values up to 200 are
                // halved, so 150 gives 75.0, while larger values or a missing byte store -1.0 with
                // leftReference false.
                if ((cyclingFlags & 0x0001) != 0 && 5 <= size) {
                    int power = value[index++] & 0xff;
                    if (power <= 200) {
                        powerData.powerBalance = power / 2.0;
                        powerData.leftReference = (cyclingFlags & 0x0002) != 0;
                    } else {
                        powerData.powerBalance = -1.0;
                        powerData.leftReference = false;
                    }
                } else {
                  powerData.powerBalance = -1.0;
                  powerData.leftReference = false;
                }

                // Flag bit 0x0004 marks a two-byte field that is stepped over without being read,
                // keeping the index aligned for the crank and wheel blocks.
                if ((cyclingFlags & 0x0004) != 0 && (index + 2 <= size)) {
                    index += 2;
                }
                if (AppPropertiesStore.isLogDeviceData()) {
                    ApplicationLog.logFormatted("BTCharacteristicCyclingPowerMeasurement updateWithData", "cyclingPowerData, %s", powerData.toString());
                }

                // enabled follows the flag bit even when the packet is too short to hold the data.
                if ((cyclingFlags & 0x0010) != 0) {
                    crankData.enabled = true;
                    // The crank block is a 32-bit count followed by a 16-bit time; update runs
                    // only when both fit, with the constants 2048 and 32.
                    if (index + 4 <= size) {
                        int revolutions = DataBlock.readInt(value, index);
                        index += 4;
                        if (index + 2 <= size) {
                            short time = DataBlock.readShort(value, index);
                            index += 2;
                            crankData.update(revolutions, time, 2048, 64 / 2);
                        }
                    }
                    if (AppPropertiesStore.isLogDeviceData()) {
                        ApplicationLog.logFormatted("BTCharacteristicCyclingPowerMeasurement updateWithData", "cyclingSpeedData, %s", crankData.toString());
                    }
                } else {
                    crankData.enabled = false;
                }

                if ((cyclingFlags & 0x0020) != 0) {
                    speedData.enabled = true;
                    // The wheel block uses a 16-bit count and a 16-bit time, and update gets 1024
                    // and 64 rather than the crank block's constants.
                    if (index + 2 <= size) {
                        short revolutions = DataBlock.readShort(value, index);
                        index += 2;
                        if (index + 2 <= size) {
                            short time = DataBlock.readShort(value, index);
                            index += 2;
                            speedData.update(revolutions, time, 1024, 64);
                        }
                    }

                    if (AppPropertiesStore.isLogDeviceData()) {
                        ApplicationLog.logFormatted("BTCharacteristicCyclingPowerMeasurement updateWithData", "cyclingCadenceData, %s", speedData.toString());
                    }
                } else {
                    speedData.enabled = false;
                }
            }
        }
    }

    @Override
    void logValue(BluetoothGattCharacteristic characteristic) {
        super.logValue(characteristic);
        byte[] converted = characteristic.getValue();
        // The null check skips parsing when getValue returns null.
        if (converted != null) {
            CyclingPowerCharacteristic.parseMeasurement(converted, speedData, cadenceData, powerData);
        }
    }

    @Override
    void discoverDescriptors() {
        super.discoverDescriptors();
        // Notifications are enabled through the owning service once the base descriptor discovery
        // has run.
        getOwner().enableNotification(getGattCharacteristic());
    }

    WheelRpmCalculator getCadence() {
        return cadenceData;
    }

    PowerSample getPower() {
        return powerData;
    }

    WheelRpmCalculator getSpeed() {
        return speedData;
    }
}
