/*
 * Queued write of one data array to one characteristic, created by
 * BtleGattStateMachine.queueWrite. At send time it fetches the current gatt from the owner's
 * state, chooses the write type from the characteristic's properties, and then either hands the
 * write to the owner's set-value thread or performs it inline; result callbacks go to the owner's
 * listener.
 */
package ble.gatt;

import ble.BleCharacteristic;
import ble.BleConnection;
import ble.PropertyFlags;

import app.collections.CommandQueue;
import app.log.FormatUtils;
import app.log.LogHelper;

import android.bluetooth.BluetoothGattCharacteristic;

class WriteCommand extends CommandQueue.Cmd {
    final BtleGattStateMachine owner;
    final BleCharacteristic characteristic;
    final String description;
    final byte[] data;
    final int characteristicId;

    /**
     * Arguments after device go to CommandQueue.Cmd in order; queueWrite passes the key, the
     * packetType*10000+subIndex serial and the packet type.
     */
    WriteCommand(BtleGattStateMachine owner, Object device, Object target, Object serial, Object packetType, int lockBitmask, int targetAttempts, BleCharacteristic characteristic, String description, byte[] data, int characteristicId) {
        super(device, target, serial, packetType, lockBitmask, targetAttempts);
        this.owner = owner;
        this.characteristic = characteristic;
        this.description = description;
        this.data = data;
        this.characteristicId = characteristicId;
    }

    @Override
    protected void onGiveUp() {
        LogHelper.error2(owner.tag, "<< GATT writeCharacteristic FAIL", description);
        // Reports failure with the characteristic id only, not the data or packet type.
        owner.listener.onWriteResult(false, characteristicId);
    }

    @Override
    protected void onSent(Object result) {
        owner.listener.onWriteResult(true, characteristicId);
    }

    @Override
    public CommandQueue.SendStatus getStatus() {
        final BleConnection gatt;
        synchronized (owner.stateHolder) {
            gatt = owner.stateHolder.currentState.getGatt();
        }
        if (gatt == null) {
            return CommandQueue.SendStatus.SEND_FAIL_DONE;
        }

        // pick the write type from the characteristic's properties
        final int characteristicProperties = characteristic.getProperties();
        // Write with response wins when both flags are set; with neither, the write type is left
        // unchanged and the write still goes ahead.
        if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            LogHelper.error4(owner.tag, "writeCharacteristic unknown write type", characteristicProperties, PropertyFlags.describe(characteristicProperties), description);
        }

        // With the thread present, SENT_OK is returned before the write has run, so a failed
        // setValue or write there does not reach the queue.
        if (owner.setValueThread != null) {
            // the write is done on the set-value thread; its result is only logged there
            owner.setValueThread.post(new WriteCommandRunnable(this, gatt));
        } else {
            if (!characteristic.setValue(data)) {
                LogHelper.error2(owner.tag, "sendWrite characteristic.setValue() FAILED", description);
                return CommandQueue.SendStatus.SEND_FAIL;
            }

            if (!gatt.writeCharacteristic(characteristicId, characteristic)) {
                LogHelper.error2(owner.tag, ">> GATT writeCharacteristic FAILED", description);
                return CommandQueue.SendStatus.SEND_FAIL;
            }

            // != compares array identity; if the characteristic no longer reports this command's
            // array, the status asks the queue to repeat the send.
            if (characteristic.getValue() != data) {
                LogHelper.error2(owner.tag, "sendWrite COLLISION", description);
                return CommandQueue.SendStatus.SEND_OK_BUT_REPEAT;
            }

            LogHelper.verbose3(owner.tag, ">> GATT writeCharacteristic OK", description, FormatUtils.bytesPreview(data));
        }
        return CommandQueue.SendStatus.SENT_OK;
    }

    @Override
    public String toString() {
        return description;
    }
}
