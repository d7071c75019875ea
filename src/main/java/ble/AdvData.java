package ble;

import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a device advertised in its last scan response: the raw record and the services it lists.
 */
public class AdvData {

    private final byte[] bytes;
    private final List<ParcelUuid> serviceUuids;

    public AdvData(byte[] bytes, List<ParcelUuid> serviceUuids) {
        this.bytes = bytes;
        this.serviceUuids = serviceUuids != null ? serviceUuids : Collections.<ParcelUuid>emptyList();
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    @Override
    public String toString() {
        return "AdvData [services=" + serviceUuids + ", " + Arrays.toString(bytes) + "]";
    }
}
