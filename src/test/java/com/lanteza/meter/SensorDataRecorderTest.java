/*
 * Runs the app's heart-rate recording path end to end under Robolectric. linkStrap makes the add
 * screen's scan find an LE strap, brings up its shadow GATT with a notifying heart-rate
 * measurement characteristic, and adds the device. Each test then feeds measurements through the
 * GATT callback and location fixes through RecordingApp.fix, and checks the run's figures and
 * stored rows. The gatt and measurement fields are set only in linkStrap, so beat works only after
 * it has run.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A BLE heart-rate strap found on the add screen, linked, and its beats reaching the recording. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class SensorDataRecorderTest {
  /**
   * The strap is created under this address, and BleManager.findDevice later looks it up by the
   * same value before it is added.
   */
  private static final String ADDRESS = "00:11:22:33:44:55";
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic measurement;

  @Before
  public void linkStrap() throws Exception {
    RecordingApp.open();
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    // The package manager and adapter report Bluetooth LE as present and on before the add screen
    // is built and starts its scan.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    BluetoothAdapter adapter = BluetoothHelper.getAdapter();
    shadowOf(adapter).setEnabled(true);
    new BluetoothPermission().onPermissionsGranted();
    DeviceManager.setBluetoothEnabled(true);
    BluetoothDevice strap = adapter.getRemoteDevice(ADDRESS);
    shadowOf(strap).setType(BluetoothDevice.DEVICE_TYPE_LE);
    shadowOf(strap).setName("Chest strap");
    Robolectric.buildActivity(DeviceAddActivity.class).setup();
    // Every callback registered with the shadow scanner gets the strap at -50 dBm, with no scan
    // record.
    for (ScanCallback callback : shadowOf(BluetoothHelper.getLeScanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(strap, null, -50, 0));
    }
    // Idling runs the work that the scan result posted; only after that does the strap have a
    // GATT, and get(0) takes its first one.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    gatt = shadowOf(strap).getBluetoothGatts().get(0);
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUuids.HEART_RATE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    measurement = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.HEART_RATE_MEASUREMENT), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    measurement.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(measurement);
    // Allowing notification on the characteristic lets the app's request to enable it succeed on
    // the shadow GATT.
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).allowCharacteristicNotification(measurement);
    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // Yes on the add screen's dialog
    DeviceManager.addDevice(BleManager.findDevice(ADDRESS));
  }

  @After
  public void close() throws Exception {
    RecordingApp.close();
  }

  @Test
  public void heartRateIsRecorded() throws Exception {
    assertEquals(SensorInfo.SensorStatus.On, ((SensorInfo)DeviceManager.getDevices().get(0)).getHeartRateState());
    RunModel.startRun(true, false, false, null);
    // Beats run from 120 to 139, each followed by a fix 3 s after the last (0, 3, ... 57 s).
    for (int i = 0; i < 20; i++) {
      beat(120 + i);
      RecordingApp.fix(i * 3.0, 5f);
    }
    assertEquals(Integer.valueOf(139), RunModel.getHeartRate(false));
    // The mean of 120..139 is 129.5, which the run reports as 130.
    assertEquals(Integer.valueOf(130), RunModel.getAvgHeartRate());
    assertEquals(Integer.valueOf(139), RunModel.getMaxHeartRate());
    // There is one stored row per beat: 20.
    assertEquals(20, RecordingApp.count("SELECT COUNT(*) FROM heartRateData WHERE runID=" + RunModel.getRunId()));
  }

  @Test
  public void beatsOlderThanTenSecondsAreNotRecorded() throws Exception {
    RunModel.startRun(true, false, false, null);
    // A single beat of 150 arrives; the fixes that follow run up to 57 s with no new beat.
    beat(150);
    for (int i = 0; i < 20; i++) {
      RecordingApp.fix(i * 3.0, 5f);
    }
    assertNull(DeviceManager.getHeartRate());
    String rows = "SELECT COUNT(*) FROM heartRateData WHERE runID=" + RunModel.getRunId();
    int recorded = RecordingApp.count(rows);
    // Rows are stored only while the beat is recent, so there are some, but no more than 11.
    assertTrue(recorded > 0 && recorded <= 11);
    RecordingApp.fix(60.0, 5f);
    // A fix at 60 s adds no row.
    assertEquals(recorded, RecordingApp.count(rows));
  }

  /**
   * The measurement's first byte is the flags byte; 0 marks the rate as one unsigned byte, and the
   * second byte holds it. A bpm above 127 becomes negative as a Java byte but keeps its bit
   * pattern: 150 is stored as -106, which reads back as 150 when unsigned.
   */
  private void beat(int bpm) {
    byte[] value = {0, (byte)bpm};
    measurement.setValue(value);
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
  }
}
