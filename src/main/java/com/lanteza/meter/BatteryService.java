/*
 * Tracks the battery level reported by a Bluetooth device's battery service. createHandler gives
 * the battery-level characteristic an integer handler. Each update passed to
 * dispatchCharacteristic copies that handler's value into the one BoxedInteger that
 * getBatteryStatus hands out, so anyone holding it sees later readings.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

final class BatteryService extends GattServiceWrapper
{
    private final BoxedInteger batteryStatus;

    @Override
    void dispatchCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        // The base class sees every update before the battery-specific handling below.
        super.dispatchCharacteristic(characteristic);

        String characteristicUUID = characteristic.getUuid().toString();
        BtCharacteristic charWrapper = getHandler(characteristicUUID);
        if (charWrapper instanceof BtIntegerCharacteristic)
        {
            BtIntegerCharacteristic integerWrapper = (BtIntegerCharacteristic)charWrapper;

            // Other integer characteristics of this service leave the stored status unchanged.
            if (characteristicUUID.equals(BleUuids.BATTERY_LEVEL))
            {
                batteryStatus.value = integerWrapper.getValue();

                // The doubled percent sign prints a literal percent after the number.
                ApplicationLog.logFormatted("BTServiceBattery didUpdateValueForCharacteristic", "%s, batteryPercent=%d%%",
                    getDevice().describeCharacteristic(characteristic), integerWrapper.getValue());
            }
        }
    }

    BatteryService(BluetoothGattService service, BleDevice device)
    {
        super(service, device);
        batteryStatus = new BoxedInteger();
    }

    @Override
    BtCharacteristic createHandler(BluetoothGattCharacteristic aCharacteristic)
    {
        String characteristicUUID = aCharacteristic.getUuid().toString();

        if (characteristicUUID.equals(BleUuids.BATTERY_LEVEL))
        {
            return new BtIntegerCharacteristic(aCharacteristic, this);
        }
        else
        {
            return super.createHandler(aCharacteristic);
        }
    }

    /**
     * Returns the same object on every call; its value changes in place as updates arrive.
     */
    BoxedInteger getBatteryStatus()
    {
        return batteryStatus;
    }
}
