package ble.gatt;

import java.util.UUID;

/**
 * UUIDs of the Bluetooth base range, built from their 16-bit short form.
 */
public final class GattUuids {

    private static final long BASE_LSB = 0x800000805F9B34FBL;

    private GattUuids() {
    }

    /** For example 0x2902 gives 00002902-0000-1000-8000-00805f9b34fb. */
    public static UUID fromShort(int shortUuid) {
        return new UUID(((long) (shortUuid & 0xFFFF) << 32) | 0x1000L, BASE_LSB);
    }
}
