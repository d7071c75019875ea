/*
 * Drives the app as a user would, from the launcher through the helpers that LauncherScreens
 * provides. Each test begins with the Stopwatch as top(). press, menu and row act on the screen in
 * front. runClock lets the clock run for the given seconds and returns the screen then shown.
 * back() closes the top screen and returns the one beneath it, or null when none is left. The
 * tests cover the Upgrade and History screens, a start after the Stopwatch was closed, an added
 * heart-rate strap, the barometric altimeter, stored calendar settings and the Map tab.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * The parts that the start-up joins, used from the launcher: the Stopwatch opened by a later
 * start (setup done), left for other screens and back, closed and started again; its sensor pages;
 * the Map tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class StartUpTest extends LauncherScreens {

  @Test
  public void lapUnpaidOpensTheUpgradeAndBackReturnsToTheStopwatch() throws Exception {
    Activity stopwatch = top();
    // Lap is pressed while the run is under way; without a paid product it leads to the Upgrade
    // screen.
    press(stopwatch, "Start");
    press(stopwatch, "Lap");
    assertEquals(UpgradeActivity.class, runClock(1).getClass());
    // Back returns the same Stopwatch instance that was on top before, not a new one.
    assertEquals(stopwatch, back());
  }

  @Test
  public void historyAndBackReturnsToTheStopwatch() throws Exception {
    Activity stopwatch = top();
    MeterApplication.openTab(MainSection.History, stopwatch, true);
    assertEquals(HistoryTabActivity.class, runClock(1).getClass());
    assertEquals(StopwatchActivity.class, back().getClass());
  }

  @Test
  public void aStartAfterTheStopwatchClosedOpensTheStopwatch() throws Exception {
    // With the Stopwatch closed, no screen is left, so back answers null.
    assertEquals(null, back());
    screens.add(Robolectric.buildActivity(SplashMainActivity.class).setup());
    // The new launcher start gets up to ten seconds of clock to reach the Stopwatch.
    assertEquals(StopwatchActivity.class, runClock(10).getClass());
  }

  @Test
  public void anAddedHeartRateSensorAddsItsStopwatchPage() throws Exception {
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    // With Pro provisioned, no Stopwatch page shows the heart rate before any sensor is added.
    assertFalse(showsHeartRate(top()));
    // The phone: Bluetooth LE on, each permission that the app asks for allowed, a strap in reach.
    // A request that the screens of an earlier test in this JVM left unanswered is dropped.
    for (String name : new String[] {"handlers", "pendingQueue", "currentHandler"}) {
      Field field = PermissionDispatcher.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    allowAsked();
    shadowOf(BluetoothHelper.getAdapter()).setEnabled(true);
    BluetoothDevice strap = BluetoothHelper.getAdapter().getRemoteDevice("00:11:22:33:44:55");
    shadowOf(strap).setType(BluetoothDevice.DEVICE_TYPE_LE);
    shadowOf(strap).setName("Chest strap");
    // Stopwatch, Workout settings, Sensors, Add: the scan finds the strap, which tells its service.
    menu("Workout settings");
    row("Sensors");
    // The Sensors screen is now open, so whatever it asks for is allowed as well.
    allowAsked();
    menu("Add");
    // Every registered scan callback gets the strap at -50 dBm, so whichever one the add screen
    // registered sees it.
    for (ScanCallback callback : shadowOf(BluetoothHelper.getLeScanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(strap, null, -50, 0));
    }
    // A second of idling lets the result be handled and the app open its GATT link; get(0) fails
    // if it opened none.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
    // The strap offers the heart-rate service, with a measurement characteristic that notifies.
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUuids.HEART_RATE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleUuids.HEART_RATE_MEASUREMENT), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
    shadowOf(gatt).addDiscoverableService(service);
    // The connection is reported through the app's own GATT callback, so the app goes on from
    // there against the services added above.
    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // Its row tapped and Yes: the add screen closes; back to the Stopwatch.
    row("Chest strap");
    // button1 is the dialog's positive button.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    assertEquals(DevicesActivity.class, runClock(1).getClass());
    // From the Devices screen, one back leaves the settings beneath it and the second reaches the
    // Stopwatch.
    back();
    assertEquals(StopwatchActivity.class, back().getClass());
    assertTrue(showsHeartRate(top()));
  }

  /** Whether a page of the Stopwatch, swiped to, shows the heart rate. */
  private static boolean showsHeartRate(Activity stopwatch) {
    // Every page is shown in turn without animation, with a second of idling so that it builds its
    // views. A single page with the label is enough for true.
    ViewPager pages = (ViewPager)find(stopwatch.getWindow().getDecorView(), ViewPager.class);
    boolean shown = false;
    for (int i = 0; i < pages.getAdapter().getCount(); i++) {
      pages.setCurrentItem(i, false);
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      shown |= texts(pages).contains("Max heart rate");
    }
    return shown;
  }

  @Test
  public void aRecordingStartsAndStopsTheBarometricAltimeter() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    // Only the pressure sensor is added, so the listener count below tracks the altimeter alone.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
    press(top(), "Start");
    // Start registers one listener, and Stop removes it again: the count goes from 1 to 0.
    assertEquals(1, shadowOf(sensors).getListeners().size());
    press(top(), "Stop");
    assertEquals(0, shadowOf(sensors).getListeners().size());
  }

  @Test
  public void aStartReadsTheStoredCalendarSettings() throws Exception {
    // The settings are written straight into the database row with key 1, so only a fresh start
    // can bring them into CalendarSettings.
    SQLStatement.executeSql("UPDATE calendar SET syncEnabled=1, firstWeekday=2 WHERE key=1");
    MeterApplication.restartApp(top(), "StartUpTest");
    assertEquals(StopwatchActivity.class, runClock(10).getClass());
    assertTrue(CalendarSettings.isSyncEnabled());
    assertEquals(2, CalendarSettings.getFirstWeekdayOrDefault());
  }

  @Test
  public void theMapTabShowsTheNoPlayServicesMessage() throws Exception {
    // The test expects the Map screen to open and show its message about Google Play services.
    MeterApplication.openTab(MainSection.Map, top(), true);
    Activity map = runClock(1);
    assertEquals(MapActivity.class, map.getClass());
    assertTrue(texts(map.getWindow().getDecorView()).contains("won't run without Google Play services"));
  }

}
