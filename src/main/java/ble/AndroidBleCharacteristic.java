/*
 * Wraps a platform GATT characteristic together with its 16-bit type code, so the rest of the
 * package can work with codes instead of UUIDs. create maps the UUID through
 * GattCharacteristicTypes.getUuidCode. It returns null for unsupported UUIDs or on any exception,
 * so callers such as populateCharacteristics must check for null. Value, property and write-type
 * calls go straight to the wrapped platform object.
 */
package ble;

import android.bluetooth.BluetoothGattCharacteristic;

import app.log.LogHelper;

import java.util.UUID;

class AndroidBleCharacteristic implements BleCharacteristic {
    private final int code;
    private final BluetoothGattCharacteristic characteristic;
    private final String name;

    AndroidBleCharacteristic(BluetoothGattCharacteristic characteristic, int code) {
        this.characteristic = characteristic;
        this.code = code;
        this.name = "CHAR:"+GattCharacteristicTypes.getCharacteristicName(code);
    }

    /**
     * Returns null instead of throwing. A GATT_NONE code means the four UUID digits read by
     * getUuidCode are not in its known list.
     */
    public static BleCharacteristic create(BluetoothGattCharacteristic characteristic) {
        try {
            UUID uuid = characteristic.getUuid();
            int code = GattCharacteristicTypes.getUuidCode(uuid);
            if (code == GattCharacteristicTypes.GATT_NONE) {
                LogHelper.verbose2("BluetoothGattCharacteristicAndroid", "create characteristic not supported", uuid);
                return null;
            }
            return new AndroidBleCharacteristic(characteristic, code);
        } catch (Exception ex) {
            LogHelper.error2("BluetoothGattCharacteristicAndroid", "create Exception", ex);
            ex.printStackTrace();
        }
        return null;
    }

    @Override public void setWriteType(int writeType) { characteristic.setWriteType(writeType); }
    @Override public int getProperties() { return characteristic.getProperties(); }
    /**
     * Tests the platform read property bit, and any nonzero masked result counts as readable. This
     * reflects what the peripheral advertises and is separate from
     * GattCharacteristicTypes.isReadable.
     */
    @Override public boolean canRead() { return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0; }
    @Override public boolean setValue(byte[] value) { return characteristic.setValue(value); }
    @Override public int getCode() { return code; }
    /**
     * AndroidBleConnection casts to this class and calls this to reach the platform object before
     * each GATT request.
     */
    public BluetoothGattCharacteristic getCharacteristic() { return characteristic; }
    @Override public byte[] getValue(){ return characteristic.getValue(); }
    @Override public String toString() { return "BluetoothGattCharacteristicAndroid ["+GattCharacteristicTypes.getCharacteristicName(code)+"]"; }
}
