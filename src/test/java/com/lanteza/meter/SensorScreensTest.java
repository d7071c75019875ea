package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sensors screens from the launcher: Stopwatch, Workout settings, Sensors, a BLE sensor added
 * and its own settings screen; its values reaching the recording.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class SensorScreensTest extends LauncherScreens {
  private BluetoothGatt gatt;

  /**
   * A speed and cadence sensor set Indoors only on its own settings screen gives no speed to an
   * outdoor ride; indoors, its speed (the wheel's turns by the wheel size of the bike selected
   * for the app) and wheel rpm reach the recording and the stored run.
   */
  @Test
  public void anIndoorsOnlySpeedSensorGivesItsSpeedIndoors() throws Exception {
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    Bike bike = new Bike();
    bike.setName("Trainer");
    bike.setWheelSpec(new MeasuredValue(false, 2.1, LengthUnit.Meters));
    bike.saveNew();
    Bike.setSelectedBikeId(bike.getId());
    UserActivity.selectActivity(4);
    BluetoothGattCharacteristic revolutions = add("00:11:22:33:44:66", BleUuids.CYCLING_SPEED_AND_CADENCE_SERVICE, BleUuids.cscMeasurementUuid, BleUuids.cscFeatureUuid);
    row("Sensor 00:11:22:33:44:66");
    row("Bike speed");
    pick("Indoors only");
    back();
    back();
    Activity stopwatch = back();
    turns(revolutions, 1, 3);
    assertEquals(null, RunModel.getWeatherReport(false));
    UserActivity.getSelected().setUseIndoors(SettingChoice.Yes);
    press(stopwatch, "Start");
    turns(revolutions, 3, 30);
    // Four turns a second.
    assertEquals(4 * 2.1, RunModel.getSensorSpeed(), 0.01);
    assertEquals(240, RecordingApp.count("SELECT MAX(wheelRPM) FROM sensorData WHERE runID=" + RunModel.getRunId()));
  }

  /**
   * Indoors, the wheel's turns by the bike's wheel size are the ride's distance: the run's, the
   * Stopwatch's Distance cell and the stored run's.
   */
  @Test
  public void indoorsTheWheelsTurnsAreTheDistance() throws Exception {
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    Bike bike = new Bike();
    bike.setName("Trainer");
    bike.setWheelSpec(new MeasuredValue(false, 2.1, LengthUnit.Meters));
    bike.saveNew();
    Bike.setSelectedBikeId(bike.getId());
    UserActivity.selectActivity(4);
    UserActivity.getSelected().setUseIndoors(SettingChoice.Yes);
    BluetoothGattCharacteristic revolutions = add("00:11:22:33:44:88", BleUuids.CYCLING_SPEED_AND_CADENCE_SERVICE, BleUuids.cscMeasurementUuid, BleUuids.cscFeatureUuid);
    back();
    Activity stopwatch = back();
    press(stopwatch, "Start");
    // From the first reading, 36 turns.
    turns(revolutions, 1, 11);
    assertEquals(36 * 2.1, RunModel.getDistance(), 0.01);
    String[] cells = texts(stopwatch.getWindow().getDecorView()).split("\n");
    int label = Arrays.asList(cells).indexOf(AppUtils.localized("distanceRunViewLabel"));
    assertEquals(AppUtils.convertDistance(RunModel.getCurrentActivity().getDistanceMeasure(), 36 * 2.1), Double.parseDouble(cells[label + 1]), 0.01);
    press(stopwatch, "Stop");
    assertEquals(36 * 2.1, ActivityStore.loadRun(RunModel.getRunId()).getDistance(), 0.01);
  }

  /**
   * The sensor list tells each sensor's signal in percent (-50 dBm is full), and a power meter's
   * contribution: all of the power, by default.
   */
  @Test
  public void theSensorListShowsTheSignalAndContribution() throws Exception {
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    add("00:11:22:33:44:77", BleUuids.CYCLING_POWER_SERVICE, BleUuids.MEASUREMENT, null);
    assertTrue(rows(), rows().contains("Signal: 100%"));
    assertTrue(rows(), rows().contains("Bike power contribution: All "));
  }

  /** The wheel and crank, turning four times a second, for those seconds, a second at a time. */
  private void turns(BluetoothGattCharacteristic revolutions, int from, int to) throws Exception {
    for (int i = from; i < to; i++) {
      int time = i * 1024;
      send(revolutions, 3, 4 * i, 4 * i >> 8, 0, 0, time, time >> 8, i, i >> 8, time, time >> 8);
      runClock(1);
    }
  }

  /** The texts of the top screen's list rows. */
  private String rows() {
    ListView list = (ListView)find(top().getWindow().getDecorView(), ListView.class);
    String texts = "";
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      texts += texts(list.getAdapter().getView(i, null, list)).replace("\n", " ") + "|";
    }
    return texts;
  }

  private void pick(String text) throws Exception {
    rowIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
  }

  /**
   * Workout settings, Sensors, Add: the scan finds the sensor, which tells its service (and answers
   * the read of its features with wheel and crank data); its row and Yes add it.
   */
  private BluetoothGattCharacteristic add(String address, String service, String measurement, String features) throws Exception {
    for (String name : new String[] {"handlers", "pendingQueue", "currentHandler"}) {
      Field field = PermissionDispatcher.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    allowAsked();
    shadowOf(BluetoothHelper.getAdapter()).setEnabled(true);
    BluetoothDevice device = BluetoothHelper.getAdapter().getRemoteDevice(address);
    shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
    shadowOf(device).setName("Sensor " + address);
    if (!(top() instanceof DevicesActivity)) {
      menu("Workout settings");
      row("Sensors");
      allowAsked();
    }
    menu("Add");
    for (ScanCallback callback : shadowOf(BluetoothHelper.getLeScanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
    }
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    gatt = shadowOf(device).getBluetoothGatts().get(0);
    BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(measurement), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
    gattService.addCharacteristic(characteristic);
    BluetoothGattCharacteristic read = features != null ? new BluetoothGattCharacteristic(UUID.fromString(features), BluetoothGattCharacteristic.PROPERTY_READ, 0) : null;
    if (read != null) {
      gattService.addCharacteristic(read);
    }
    shadowOf(gatt).addDiscoverableService(gattService);
    shadowOf(gatt).allowCharacteristicNotification(characteristic);
    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    if (read != null) {
      byte[] value = {3, 0};
      read.setValue(value);
      shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, read, value, BluetoothGatt.GATT_SUCCESS);
    }
    row("Sensor " + address);
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    assertEquals(DevicesActivity.class, runClock(1).getClass());
    return characteristic;
  }

  /** A notification of the sensor, its bytes given as ints. */
  private void send(BluetoothGattCharacteristic characteristic, int... bytes) {
    byte[] value = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      value[i] = (byte)bytes[i];
    }
    characteristic.setValue(value);
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
  }

}
