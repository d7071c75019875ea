package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * The parts that the start-up joins, used from the launcher: the Stopwatch opened by a later
 * start (setup done), left for other screens and back, closed and started again; its sensor pages;
 * the Map tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class StartUpTest {
  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
  private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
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
    MeterApplication.restartApp(top(), "StartUpTest");
    assertEquals(StopwatchActivity.class, runClock(10).getClass());
  }

  @After
  public void close() throws Exception {
    // The screens left are closed, as when the app's task is removed.
    screens.forEach(this::close);
    MeterApplication.appRelease(false, "test");
    server.stop();
  }

  @Test
  public void lapUnpaidOpensTheUpgradeAndBackReturnsToTheStopwatch() throws Exception {
    Activity stopwatch = top();
    press(stopwatch, "Start");
    press(stopwatch, "Lap");
    assertEquals(UpgradeActivity.class, runClock(1).getClass());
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
    assertEquals(null, back());
    screens.add(Robolectric.buildActivity(SplashMainActivity.class).setup());
    assertEquals(StopwatchActivity.class, runClock(10).getClass());
  }

  @Test
  public void anAddedHeartRateSensorAddsItsStopwatchPage() throws Exception {
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    ViewPager pages = (ViewPager)find(top().getWindow().getDecorView(), ViewPager.class);
    int count = pages.getAdapter().getCount();
    assertFalse(StopwatchPageList.getInstance().hasPage(RunLayout.HeartRateStatsAndGraph));
    // A BLE heart-rate strap found on the add screen and added, as SensorDataRecorderTest links it
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    BluetoothAdapter adapter = BluetoothHelper.getAdapter();
    shadowOf(adapter).setEnabled(true);
    new BluetoothPermission().onPermissionsGranted();
    DeviceManager.setBluetoothEnabled(true);
    BluetoothDevice strap = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(strap).setType(BluetoothDevice.DEVICE_TYPE_LE);
    shadowOf(strap).setName("Chest strap");
    open(new Intent(RuntimeEnvironment.getApplication(), DeviceAddActivity.class));
    for (ScanCallback callback : shadowOf(BluetoothHelper.getLeScanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(strap, null, -50, 0));
    }
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    BluetoothGatt gatt = shadowOf(strap).getBluetoothGatts().get(0);
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUuids.HEART_RATE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleUuids.HEART_RATE_MEASUREMENT), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    DeviceManager.addDevice(BluetoothManager2.findDevice("00:11:22:33:44:55"));
    back();
    assertTrue(StopwatchPageList.getInstance().hasPage(RunLayout.HeartRateStatsAndGraph));
    assertTrue(pages.getAdapter().getCount() > count);
  }

  @Test
  public void aRecordingStartsAndStopsTheBarometricAltimeter() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
    press(top(), "Start");
    assertEquals(1, shadowOf(sensors).getListeners().size());
    press(top(), "Stop");
    assertEquals(0, shadowOf(sensors).getListeners().size());
  }

  @Test
  public void aStartReadsTheStoredCalendarSettings() throws Exception {
    SQLStatement.executeSql("UPDATE calendar SET syncEnabled=1, firstWeekday=2 WHERE key=1");
    MeterApplication.restartApp(top(), "StartUpTest");
    assertEquals(StopwatchActivity.class, runClock(10).getClass());
    assertTrue(CalendarSettings.isSyncEnabled());
    assertEquals(2, CalendarSettings.getFirstWeekdayOrDefault());
  }

  @Test
  public void theMapTabShowsTheNoPlayServicesMessage() throws Exception {
    MeterApplication.openTab(MainSection.Map, top(), true);
    Activity map = runClock(1);
    assertEquals(MapActivity.class, map.getClass());
    assertTrue(texts(map.getWindow().getDecorView()).contains("won't run without Google Play services"));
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

  /**
   * The back key on the top screen: it closes, and the screen that it opens, or else the one below
   * it, comes up before it is stopped.
   */
  private Activity back() throws Exception {
    ActivityController<? extends Activity> closing = screens.remove(screens.size() - 1);
    closing.get().onBackPressed();
    assertTrue(closing.get().isFinishing());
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
