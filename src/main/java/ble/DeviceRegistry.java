package ble;

/**
 * Looks up a BLE device already known to this app by its address.
 */
public interface DeviceRegistry {

    /** The known device with this address, or null. */
    BleDevice findDevice(String address);
}
