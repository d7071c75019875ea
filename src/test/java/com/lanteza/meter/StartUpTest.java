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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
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
public class StartUpTest {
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
    MeterApplication.restartApp(top(), "StartUpTest");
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
    allowAsked();
    menu("Add");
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
    // Its row tapped and Yes: the add screen closes; back to the Stopwatch.
    row("Chest strap");
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    assertEquals(DevicesActivity.class, runClock(1).getClass());
    back();
    assertEquals(StopwatchActivity.class, back().getClass());
    assertTrue(showsHeartRate(top()));
  }

  /** Whether a page of the Stopwatch, swiped to, shows the heart rate. */
  private static boolean showsHeartRate(Activity stopwatch) {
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
