/*
 * Wraps one Bluetooth GATT service of a BleDevice, keeping only the service UUID string and
 * looking up the live BluetoothGattService through the device on each access. initCharacteristics
 * builds one BtCharacteristic handler per characteristic UUID, and dispatchCharacteristic later
 * routes incoming values to those handlers by UUID. dumpToJson writes the short-form UUID and each
 * handler's JSON.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GattServiceWrapper {
    private final BleDevice device;
    private final String uuid;
    /**
     * Handlers keyed by characteristic UUID string, in the order they were first created.
     */
    private final InsertionOrderedMap characteristicMap = new InsertionOrderedMap();

    GattServiceWrapper(BluetoothGattService service, BleDevice device) {
        this.uuid = service.getUuid().toString();
        this.device = device;
    }

    BleDevice getDevice() {
        return device;
    }

    /**
     * A value for a characteristic that has no handler, for example one that arrives before
     * initCharacteristics has run, is dropped without any log.
     */
    void dispatchCharacteristic(BluetoothGattCharacteristic characteristic) {
        BtCharacteristic item = getHandler(characteristic.getUuid().toString());
        if (item != null) {
            item.logValue(characteristic);
        }
    }

    /**
     * A UUID already in the map keeps its existing handler, so running this again adds handlers
     * only for new characteristics, and descriptor discovery starts only for those new handlers.
     */
    void initCharacteristics() {
        for (BluetoothGattCharacteristic characteristic : getService().getCharacteristics()) {
            String uuidKey = characteristic.getUuid().toString();
            BtCharacteristic handler = getHandler(uuidKey);

            if (handler == null) {
                handler = createHandler(characteristic);
                // createHandler is overridable, and a null result skips the characteristic
                // entirely.
                if (handler != null) {
                    characteristicMap.put(uuidKey, handler);
                    handler.discoverDescriptors();
                }
            }
        }
    }

    void dumpToJson(JSONObject json) {
        try {
            json.put("uuid", BleUuids.toShortForm(this.uuid));
            // When there are no handlers, the characteristics key is left out of the JSON.
            if (AppUtils.hasItems(this.characteristicMap.keys())) {
                JSONArray entries = new JSONArray();

                for (BtCharacteristic characteristic : (List<BtCharacteristic>) this.characteristicMap.keys()) {
                    JSONObject characteristicJson = new JSONObject();
                    characteristic.dumpJson(characteristicJson);
                    entries.put(characteristicJson);
                }

                json.put("characteristics", entries);
            }
        } catch (JSONException exception) {
            ApplicationLog.logFormatted("BTService dump", "exception, %s", exception.toString());
        }
    }

    /**
     * Resolves the service through the device on every call instead of holding a reference to a
     * service object.
     */
    BluetoothGattService getService() {
        return device.findGattService(uuid);
    }

    BtCharacteristic getHandler(String characteristicUuid) {
        return (BtCharacteristic) characteristicMap.get(characteristicUuid);
    }

    /**
     * Scans the characteristics one by one, comparing full UUID strings, and returns null when
     * none matches.
     */
    BluetoothGattCharacteristic findCharacteristic(String characteristicUuid) {
        Iterator iterator = getCharacteristics().iterator();

        while (true) {
            while (iterator.hasNext()) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) iterator.next();
                if (characteristicUuid.equals(characteristic.getUuid().toString())) {
                    return characteristic;
                }
            }

            return null;
        }
    }

    List getCharacteristics() {
        return getService().getCharacteristics();
    }

    BtCharacteristic createHandler(BluetoothGattCharacteristic characteristic) {
        return new BtCharacteristic(characteristic, this);
    }

    boolean canRead() {
        return false;
    }

    boolean canWrite() {
        return false;
    }

    boolean canNotify() {
        return false;
    }

    boolean canIndicate() {
        return false;
    }

    String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return BleUuids.toShortForm(getUuid());
    }
}
