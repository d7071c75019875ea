package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sensors screens from the launcher: Stopwatch, Workout settings, Sensors, a BLE sensor added
 * and its own settings screen; its values reaching the recording.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class SensorScreensTest {
  private BluetoothGatt gatt;
  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
  private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
  private final Set<PermissionsRequest> answered = new HashSet<>();
  private MeterServer server;

  @Before
  public void startToTheStopwatch() throws Exception {
    if (MeterApplication.isAppReady()) {
      // An earlier test class left the app started: it is released, and what this test's launch
      // set up before is set up again, as AppData.start does.
      MeterApplication.appRelease(false, "test");
      PurchaseManager.init();
      EventLoggerStubs.init();
      CrashReporting.init();
    }
    new File(SQLStatement.getDatabasePath()).delete();
    server = MeterServer.start();
    screens.add(Robolectric.buildActivity(SplashMainActivity.class).setup());
    assertEquals(SetupActivity.class, runClock(10).getClass());
    for (String step : new String[] {"setupWelcomeFree", "setupBuyElite", "setupBattery"}) {
      DoneFlagStore.markDone(step);
    }
    MeterApplication.restartApp(top(), "SensorScreensTest");
    assertEquals(StopwatchActivity.class, runClock(10).getClass());
  }

  @After
  public void close() throws Exception {
    // The screens left are closed, as when the app's task is removed.
    screens.forEach(this::close);
    MeterApplication.appRelease(false, "test");
    server.stop();
    // The location permission that the test allowed goes with the test's app, as the app's
    // process goes when a permission is taken back.
    Field granted = LocationPermissionHandler.class.getDeclaredField("granted");
    granted.setAccessible(true);
    granted.set(null, false);
  }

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
    bike.setWheelSpec(new MeasuredValue(false, 2.1, DistanceUnit2.Meters));
    bike.saveNew();
    Bike.setSelectedBikeId(bike.getId());
    Activity2.selectActivity(4);
    BluetoothGattCharacteristic revolutions = add("00:11:22:33:44:66", BleUuids.CYCLING_SPEED_AND_CADENCE_SERVICE, BleUuids.cscMeasurementUuid, BleUuids.cscFeatureUuid);
    row("Sensor 00:11:22:33:44:66");
    row("Bike speed");
    pick("Indoors only");
    back();
    back();
    Activity stopwatch = back();
    turns(revolutions, 1, 3);
    assertEquals(null, RunModel.getWeatherReport(false));
    Activity2.getSelected().setUseIndoors(SettingChoice.Yes);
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
    bike.setWheelSpec(new MeasuredValue(false, 2.1, DistanceUnit2.Meters));
    bike.saveNew();
    Bike.setSelectedBikeId(bike.getId());
    Activity2.selectActivity(4);
    Activity2.getSelected().setUseIndoors(SettingChoice.Yes);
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
    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ListView list = (ListView)find(dialog, ListView.class);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (find(row, text) != null) {
        list.performItemClick(row, i, list.getAdapter().getItemId(i));
        runClock(1);
        return;
      }
    }
    throw new AssertionError("no choice " + text);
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

  private Activity top() {
    return screens.get(screens.size() - 1).get();
  }

  /**
   * Runs the clock a second at a time, opening each activity that the app starts; those that
   * finish are destroyed.
   */
  private Activity runClock(int seconds) throws Exception {
    for (int second = 0; second < seconds; second++) {
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (next != null && next.getComponent() != null) {
        if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
          screens.forEach(c -> c.get().finish());
        }
        open(next);
      }
      while (!screens.isEmpty() && top().isFinishing()) {
        closed();
      }
      screens.removeIf(c -> c.get().isFinishing() && close(c));
    }
    return top();
  }

  /** Sets up the new screen as Android does: the one below is paused first and stopped after. */
  private void open(Intent next) throws Exception {
    ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
    boolean shown = below != null && !stopped.contains(below);
    if (shown) {
      below.pause();
    }
    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
    screens.add(Robolectric.buildActivity(type, next).setup());
    if (shown) {
      stopped.add(below.stop());
    }
  }

  private boolean close(ActivityController<? extends Activity> screen) {
    if (!stopped.remove(screen)) {
      screen.pause().stop();
    }
    screen.destroy();
    return true;
  }

  /** The back key on the top screen: it closes. */
  private Activity back() throws Exception {
    top().onBackPressed();
    assertTrue(top().isFinishing());
    return closed();
  }

  /**
   * The top screen, finishing, closes: the screen that it opens, or else the one below it, comes
   * up before it is stopped.
   */
  private Activity closed() throws Exception {
    ActivityController<? extends Activity> closing = screens.remove(screens.size() - 1);
    closing.pause();
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (next != null) {
      open(next);
    } else if (!screens.isEmpty()) {
      stopped.remove(screens.get(screens.size() - 1).restart().resume());
    }
    closing.stop().destroy();
    return screens.isEmpty() ? null : top();
  }

  /** The system's permission dialogs that the screens asked for, answered Allow. */
  private void allowAsked() throws Exception {
    for (int i = 0; i < screens.size(); i++) {
      Activity screen = screens.get(i).get();
      PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
      if (asked != null && answered.add(asked)) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        runClock(1);
        i = -1;
      }
    }
  }

  /** The top screen's options menu item with that title, as the action bar hands it on. */
  private void menu(String title) throws Exception {
    RoboMenu menu = new RoboMenu(top());
    top().onCreateOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (title.contentEquals(menu.getItem(i).getTitle())) {
        ((RoboMenuItem)menu.getItem(i)).click();
      }
    }
    runClock(1);
  }

  /** Taps the row of the top screen's list that shows the text. */
  private void row(String text) throws Exception {
    ListView list = (ListView)find(top().getWindow().getDecorView(), ListView.class);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (find(row, text) != null) {
        list.performItemClick(row, i, list.getAdapter().getItemId(i));
        runClock(1);
        return;
      }
    }
    throw new AssertionError("no row " + text);
  }

  private static void press(Activity screen, String label) {
    View button = find(screen.getWindow().getDecorView(), label);
    assertEquals(label, View.VISIBLE, button.getVisibility());
    button.performClick();
  }

  private static String texts(View view) {
    String texts = view instanceof TextView ? ((TextView)view).getText() + "\n" : "";
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
      texts += texts(((ViewGroup)view).getChildAt(i));
    }
    return texts;
  }

  private static View find(View view, Object label) {
    if (view instanceof TextView && label instanceof String && ((String)label).contentEquals(((TextView)view).getText())
        || label instanceof Class && ((Class<?>)label).isInstance(view)) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        View found = find(((ViewGroup)view).getChildAt(i), label);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
