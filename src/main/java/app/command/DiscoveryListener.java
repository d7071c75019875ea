package app.command;

import app.bike.ConnectionParams;

/**
 * Hears the devices that a discovery finds, updates and loses.
 */
public interface DiscoveryListener {

    void onDeviceFound(ConnectionParams connectionParams);

    void onDeviceUpdated(ConnectionParams connectionParams, int rssi);

    void onDeviceLost(ConnectionParams connectionParams);
}
