package ble;

import app.link.SensorType;

/**
 * Receives each supported device that a BtleScanner sees, with the sensor type it advertises.
 */
public interface BtleScanCallback {

    void onScanResult(BleDevice device, SensorType sensorType, String deviceName, int rssi, AdvData advData);
}
