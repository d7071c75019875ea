/*
 * Adapts the platform's BluetoothGattCallback to simpler abstract methods. Each status becomes a
 * success flag and each characteristic UUID becomes the code from GattCharacteristicTypes.
 * Subclasses implement only the simplified overloads. The one state kept here is maxPacketSize,
 * which onMtuChanged updates and reset restores.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import ble.GattCharacteristicTypes;

import java.util.UUID;

/**
 * Turns the platform callbacks into characteristic codes and success flags. It also tracks the
 * largest packet the link allows: 20 bytes until an MTU is negotiated, then the MTU less the 3
 * byte ATT header, capped at getMaxPacketSizeLimit().
 */
abstract class GattCallback extends BluetoothGattCallback {

    private static final int DEFAULT_PACKET_SIZE = 20;

    /**
     * Volatile, so a size written in onMtuChanged is seen by reads on other threads without
     * locking.
     */
    private volatile int maxPacketSize = DEFAULT_PACKET_SIZE;

    protected abstract int getMaxPacketSizeLimit();

    public abstract void onData(int packetType, byte[] packetValue);

    public abstract void onCharacteristicRead(boolean success, int characteristicId, byte[] characteristicValue);

    public abstract void onDescriptorWrite(boolean success, int characteristicId, int controlState);

    public abstract void onConnectionStateChange(boolean success, boolean connected);

    public abstract void onCharacteristicWrite(boolean success, int characteristicId);

    protected abstract void onMtuChanged(boolean success, int maxMtu);

    public abstract void onReadRemoteRssi(boolean success, int rssi);

    public abstract void onServicesDiscovered(boolean success);

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    /** Back to the size of a link with no negotiated MTU. */
    public void reset() {
        // A negotiated size belongs to the link it was agreed on, so this puts back the 20-byte
        // default.
        maxPacketSize = DEFAULT_PACKET_SIZE;
    }

    /** The 16-bit part of a Bluetooth base UUID, e.g. 0x2902 for the CCCD. */
    private static int shortCode(UUID uuid) {
        // The cast happens before the mask, so only the low 16 bits of the top 32 bits of the high
        // half remain.
        return (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The two flags are independent: a disconnect can still arrive with success true.
        onConnectionStateChange(status == BluetoothGatt.GATT_SUCCESS, newState == BluetoothProfile.STATE_CONNECTED);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        onServicesDiscovered(status == BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onCharacteristicRead(status == BluetoothGatt.GATT_SUCCESS,
                GattCharacteristicTypes.getUuidCode(characteristic.getUuid()), characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onCharacteristicWrite(status == BluetoothGatt.GATT_SUCCESS,
                GattCharacteristicTypes.getUuidCode(characteristic.getUuid()));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications carry no status, so onData gets only the characteristic code and value.
        onData(GattCharacteristicTypes.getUuidCode(characteristic.getUuid()), characteristic.getValue());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The last argument is the descriptor's own short code, taken from its UUID, not the value
        // that was written. The characteristic code comes from the descriptor's parent
        // characteristic.
        onDescriptorWrite(status == BluetoothGatt.GATT_SUCCESS,
                GattCharacteristicTypes.getUuidCode(descriptor.getCharacteristic().getUuid()),
                shortCode(descriptor.getUuid()));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // The rssi value is passed on even when the read failed.
        onReadRemoteRssi(status == BluetoothGatt.GATT_SUCCESS, rssi);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        boolean success = status == BluetoothGatt.GATT_SUCCESS;
        if (success) {
            // Example: an MTU of 247 gives 244, and an MTU of 517 with a limit of 509 gives 509. A
            // failed negotiation keeps the previous size.
            maxPacketSize = Math.min(mtu - 3, getMaxPacketSizeLimit());
        }
        // The size is updated before the subclass is told, so its handler already sees the new
        // packet size.
        onMtuChanged(success, mtu);
    }
}
