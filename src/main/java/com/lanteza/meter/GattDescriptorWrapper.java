/*
 * Keeps a GATT descriptor's UUID and its parent characteristic, and looks the live descriptor up
 * through the parent on each access rather than holding it. writeTo writes the short-form UUID
 * and, when bytes are present, the value as hex into a JSON object.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

final class GattDescriptorWrapper {

    private final BtCharacteristic owner;

    private final String uuid;

    GattDescriptorWrapper(BluetoothGattDescriptor value, BtCharacteristic parent) {
        this.uuid = value.getUuid().toString();
        this.owner = parent;
    }

    void writeTo(JSONObject output) {
        // A JSONException is logged and swallowed, so output can end up with the uuid but no
        // value.
        try {
            String uuid = BleUuids.toShortForm(this.uuid);
            output.put("uuid", uuid);

            byte[] value = getDescriptor().getValue();
            if(AppUtils.hasBytes(value)) {
                output.put("value", HashUtils.bytesToHex(value));
            }
        } catch(JSONException e) {
            String textFormat = "BTCharacteristic dump";
            ApplicationLog.logFormatted(textFormat, "exception, %s", e.toString());
        }
    }

    BluetoothGattDescriptor getDescriptor() {
        return owner.findDescriptor(uuid);
    }

    String getUuid() {
        return uuid;
    }
}
