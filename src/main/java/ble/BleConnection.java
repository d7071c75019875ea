/*
 * Operations on one open GATT connection. Boolean and status results report whether a request was
 * issued; outcomes arrive through the connection callback.
 */
package ble;

import app.collections.CommandQueue;
import java.util.Map;

public interface BleConnection {
    boolean discoverServices();
    void disconnect();
    void close();

    boolean readRemoteRssi();
    void setPreferredPhy1M();
    boolean refresh();
    boolean requestMtu(int mtu);

    /**
     * Replaces the map's contents with characteristics keyed by type code.
     */
    void populateCharacteristics(Map<Integer, BleCharacteristic> populateInto);
    boolean readCharacteristic(int charType, BleCharacteristic characteristic);
    boolean writeCharacteristic(int charType, BleCharacteristic characteristic);
    CommandQueue.SendStatus setupNotification(int charType, BleCharacteristic characteristic, int toType);
}
