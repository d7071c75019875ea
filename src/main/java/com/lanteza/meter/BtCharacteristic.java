/*
 * Wraps one GATT characteristic of a service, keeping only its UUID and resolving the platform
 * characteristic through the owning service wrapper each time it is needed. When device-data
 * logging is on, it logs each non-empty value as hex behind a device, service and characteristic
 * prefix. It also asks the owning device to read the characteristic, wraps the platform
 * descriptors keyed by UUID, and writes the short-form UUID plus descriptor metadata into a JSON
 * object.
 */
package com.lanteza.meter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BtCharacteristic
{
    /**
     * Stored as the UUID string so the platform object can be looked up again through
     * service.findCharacteristic.
     */
    private final String uuid;
    private final GattServiceWrapper service;
    /**
     * Built lazily on the first logged value and reused afterwards, so a later change of the
     * owner's address would not show in it.
     */
    private String cachedLogPrefix;
    /**
     * Descriptor wrappers keyed by their UUID, filled by addDescriptors.
     */
    private final InsertionOrderedMap descriptors = new InsertionOrderedMap();

    BtCharacteristic(BluetoothGattCharacteristic aCharacteristic, GattServiceWrapper aService)
    {
        uuid = aCharacteristic.getUuid().toString();
        service = aService;
    }

    void logValue(BluetoothGattCharacteristic characteristic)
    {
        if (AppPropertiesStore.isLogDeviceData())
            {
            byte[] aData = characteristic.getValue();
            if (AppUtils.hasBytes(aData))
                {
                // Produces "|address|service|characteristic" with both UUIDs in short form; the
                // hex payload is appended after one more "|".
                if (cachedLogPrefix == null) cachedLogPrefix = AppUtils.format("|%s|%s|%s",getOwner().getAddress(),BleUuids.toShortForm(service.getUuid()),BleUuids.toShortForm(getUuid()));
                ApplicationLog.logFormatted("Bluetooth data", "%s|%s",cachedLogPrefix,HashUtils.bytesToHex(aData));
            }
        }
    }

    void registerCharacteristic()
    {
        getOwner().readCharacteristic(getGattCharacteristic());
    }

    /**
     * Wraps every descriptor the platform currently reports for this characteristic and stores
     * each wrapper under its UUID.
     */
    void addDescriptors()
        {
        BluetoothGattCharacteristic aCharacteristic = getGattCharacteristic();
        List<BluetoothGattDescriptor> aDescriptors = aCharacteristic.getDescriptors();
        for (BluetoothGattDescriptor aDescriptor : aDescriptors)
            {
            GattDescriptorWrapper aWrapper = new GattDescriptorWrapper(aDescriptor, this);
            descriptors.put(aWrapper.getUuid(), aWrapper);
        }
    }

    void discoverDescriptors()
    {
        addDescriptors();
    }

    void dumpJson(JSONObject destination)
    {
        try
        {
            // The uuid key is written before the descriptors, so it is already in destination if a
            // later put fails.
            destination.put("uuid", BleUuids.toShortForm(uuid));
            if (AppUtils.hasItems(descriptors.keys()))
            {
                JSONArray aDescriptorsContainer = new JSONArray();
                for (GattDescriptorWrapper aDescriptor : (List<GattDescriptorWrapper>)descriptors.keys())
                {
                    JSONObject someMetadata = new JSONObject();
                    aDescriptor.writeTo(someMetadata);
                    aDescriptorsContainer.put(someMetadata);
                }
                destination.put("descriptors", aDescriptorsContainer);
            }
        }
        catch (JSONException e)
        {
            // A JSONException stops the dump at the failing put and is only logged; whatever was
            // already put stays in destination.
            ApplicationLog.logFormatted("BTCharacteristic dump", "exception, %s", e.toString());
        }
    }

    /**
     * Linear scan over the live descriptors that compares UUID strings exactly with equals;
     * returns the first match, or null when none matches.
     */
    BluetoothGattDescriptor findDescriptor(String aUuid)
    {
        List<BluetoothGattDescriptor> descriptors = getGattDescriptors();
        for (BluetoothGattDescriptor descriptor : descriptors)
            if (aUuid.equals(descriptor.getUuid().toString())) return descriptor;
        return null;
    }

    String getUuid()
    {
        return uuid;
    }

    BleDevice getOwner()
    {
        return service.getDevice();
    }

    GattServiceWrapper getService()
    {
        return service;
    }

    /**
     * Looked up again on each call rather than cached, so the result follows what the service
     * wrapper currently holds.
     */
    BluetoothGattCharacteristic getGattCharacteristic()
    {
        return service.findCharacteristic(uuid);
    }

    List getGattDescriptors()
    {
        return getGattCharacteristic().getDescriptors();
    }
}
