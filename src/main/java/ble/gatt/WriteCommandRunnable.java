/*
 * Performs a WriteCommand's setValue and writeCharacteristic on the set-value thread; either
 * failure stops the write and is only logged.
 */
package ble.gatt;

import ble.BleConnection;

import app.log.FormatUtils;
import app.log.LogHelper;

class WriteCommandRunnable implements Runnable {
    final WriteCommand command;
    final BleConnection gatt;

    WriteCommandRunnable(WriteCommand command, BleConnection gatt) {
        this.command = command;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        final WriteCommand command2 = command;
        // Returns early on a refused setValue, so the write is skipped and no status reaches the
        // command queue.
        if (!command2.characteristic.setValue(command2.data)) {
            LogHelper.error2(command2.owner.tag, "sendWrite characteristic.setValue() FAILED", command2.description);
            return;
        }

        if (!gatt.writeCharacteristic(command2.characteristicId, command2.characteristic)) {
            LogHelper.error2(command2.owner.tag, ">> GATT writeCharacteristic FAILED", command2.description);
            return;
        }

        LogHelper.verbose3(command2.owner.tag, ">> GATT writeCharacteristic OK", command2.description, FormatUtils.bytesPreview(command2.data));
    }
}
