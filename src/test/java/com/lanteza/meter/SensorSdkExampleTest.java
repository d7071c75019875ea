/*
 * Drives the SDK's HardwareConnector as a caller would, on a phone faked by Robolectric's
 * Bluetooth shadows. The test first grants the scan and connect permissions, reports Bluetooth and
 * LE as present, and turns the adapter on. It then registers a BTLE search listener, which leaves
 * a scan callback on the shadow scanner, and feeds that callback two advertisements; these end up
 * in found in arrival order. Connecting the first device found gives a shadow GATT, which the test
 * fills with a heart-rate service and reports as connected. Measurement notifications then pass
 * through the connection, whose listener hooks heartRateListener when it detects the heart-rate
 * capability, and the rates collect in heartRates.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import app.bike.ConnectionParams;
import app.capability.SensorMessages;
import app.capability.TrainerControl;
import app.command.DiscoveryListener;
import app.link.ConnectionState;
import app.link.DeviceError;
import app.link.HardwareState;
import app.link.SensorType;
import app.link.Transport;
import app.sensor.SensorConnection;
import ble.gatt.GattUuids;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's sensor SDK example: the SDK's connector, called as a caller calls it, on a phone
 * played by Robolectric's Bluetooth shadows. A BLE search finds a heart-rate sensor and a
 * speed/cadence sensor from their advertisements; the heart-rate one is connected through the
 * shadow GATT, and the heart rates that its measurements carry are read through its capability.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorSdkExampleTest {

    /**
     * Filled only by onDeviceFound, in the order found, so the test can index the heart-rate
     * device at 0 and the speed/cadence device at 1.
     */
    private final List<ConnectionParams> found = new ArrayList<>();
    /**
     * Holds only the rates delivered after heartRateListener was added; earlier measurements never
     * reach it.
     */
    private final List<Integer> heartRates = new ArrayList<>();

    /**
     * Only finds are recorded; updates and losses are ignored.
     */
    private final DiscoveryListener search = new DiscoveryListener() {
        @Override
        public void onDeviceFound(ConnectionParams params) {
            System.out.println("found " + params.getSensorType() + " " + params.getDeviceName());
            found.add(params);
        }

        @Override
        public void onDeviceUpdated(ConnectionParams params, int rssi) {
        }

        @Override
        public void onDeviceLost(ConnectionParams params) {
        }
    };

    /**
     * The rate is taken from getSpeedCode of the reading.
     */
    private final TrainerControl.HeartrateListener heartRateListener = reading -> {
        System.out.println("heart rate " + reading.getSpeedCode() + " bpm");
        heartRates.add(reading.getSpeedCode());
    };

    /** Hooks the heart-rate capability once the sensor shows it. */
    private final SensorConnection.SensorConnectionListener connectionListener = new SensorConnection.SensorConnectionListener() {
        @Override
        public void onConnectionStateChanged(SensorConnection connection, ConnectionState state) {
            System.out.println(connection.getDeviceInfo().getDeviceName() + " " + state);
        }

        @Override
        public void onError(SensorConnection connection, DeviceError error) {
        }

        @Override
        public void onCapabilityDetected(SensorConnection connection, SensorMessages.MessageType type) {
            // Only the Heartrate type is hooked; its capability is cast to TrainerControl so the
            // rate listener can be added.
            if (type == SensorMessages.MessageType.Heartrate) {
                ((TrainerControl) connection.getCapability(type)).addCallback(heartRateListener);
            }
        }
    };

    /** An advertisement with one 16-bit service and a name. */
    private static ScanResult advertisement(BluetoothDevice device, int service, String name) {
        // Builds two raw advertising structures, each made of a length byte counting the type byte
        // and the data, then the type, then the data. Type 0x03 is the complete list of 16-bit
        // service UUIDs, written low byte first; type 0x09 is the complete local name. For 0x180D
        // and "Chest strap" (11 chars) this gives 17 bytes: 3, 0x03, 0x0D, 0x18, 12, 0x09, then
        // the name.
        byte[] bytes = new byte[6 + name.length()];
        bytes[0] = 3;
        bytes[1] = 0x03;
        bytes[2] = (byte) service;
        bytes[3] = (byte) (service >> 8);
        bytes[4] = (byte) (name.length() + 1);
        bytes[5] = 0x09;
        System.arraycopy(name.getBytes(), 0, bytes, 6, name.length());
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, 0);
    }

    @Test
    public void searchFindsTwoSensorsAndTheHeartRateSensorSendsItsRates() {
        // The phone: Bluetooth LE on, its permissions granted, and no watch app whose service the
        // SDK could bind.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Binding to this watch app's service is refused, so the connector cannot bind it and has
        // to work over BLE.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.timex.TimexConnected",
                "com.idevicesllc.bluetooth.smart.IDE_BTS_Service"));

        // The SDK's connector, searching for BLE sensors; two sensors advertise.
        SensorHardware.HardwareConnector connector = new SensorHardware.HardwareConnector(app,
                new SensorHardware.HardwareConnector.HardwareListener() {
                    @Override
                    public void onSensorFound(SensorConnection connection, String name, String suggestedName) {
                    }

                    @Override
                    public void onHardwareStateChanged(Transport transport, HardwareState state) {
                    }
                });
        connector.addSearchListener(search, Transport.BTLE);
        BluetoothDevice strap = adapter.getRemoteDevice("00:11:22:33:44:01");
        // The first callback on the shadow scanner is the one that the search listener's
        // registration started.
        ScanCallback radio = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // 0x180D is the standard heart-rate service and 0x1816 is cycling speed and cadence; these
        // decide the sensor types checked below.
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(strap, 0x180D, "Chest strap"));
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                advertisement(adapter.getRemoteDevice("00:11:22:33:44:02"), 0x1816, "Speed cadence"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, found.size());
        assertEquals(SensorType.HEARTRATE, found.get(0).getSensorType());
        assertEquals(SensorType.BIKE_SPEED_CADENCE, found.get(1).getSensorType());

        // Connecting the heart-rate sensor: its GATT comes up with the heart-rate service.
        SensorConnection connection = connector.connect(found.get(0), connectionListener);
        // Idling lets the connect request run, after which the strap has a shadow GATT.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
        // fromShort expands the 16-bit numbers: 0x180D is the heart-rate service, 0x2A37 the
        // heart-rate measurement, and 0x2902 the client characteristic configuration descriptor.
        BluetoothGattService service = new BluetoothGattService(GattUuids.fromShort(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(GattUuids.fromShort(0x2A37),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(GattUuids.fromShort(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        // Allowing notification lets the connection's request to enable it succeed.
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertEquals(ConnectionState.CONNECTED, connection.getConnectionState());

        // Its measurements: flags (8-bit rate), then the rate. The first shows the heart-rate
        // capability, which the connection listener then hooks; the rates after it reach it.
        for (int bpm : new int[] {70, 72, 80}) {
            byte[] value = {0, (byte) bpm};
            measurement.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
            // Idling after each notification lets the capability detection and the listener hook
            // finish before the next one arrives.
            ShadowLooper.idleMainLooper();
        }
        // 70 is missing because the listener is added only while the first measurement is being
        // handled.
        assertEquals(List.of(72, 80), heartRates);
        // Closing the connector ends the search and the connection.
        connector.close();
    }
}
