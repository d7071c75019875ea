package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import java.util.concurrent.TimeUnit;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

/**
 * A test started from the launcher with setup done, up to the Stopwatch: the screens the app opens,
 * in Android's order, with the permission asks answered; closed again after each test.
 */
abstract class LauncherScreens {
  final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
  final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
  final Set<PermissionsRequest> answered = new HashSet<>();
  MeterServer server;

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
    MeterApplication.restartApp(top(), getClass().getSimpleName());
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

  Activity top() {
    return screens.get(screens.size() - 1).get();
  }

  /**
   * Runs the clock a second at a time, opening each activity that the app starts; those that
   * finish are destroyed.
   */
  Activity runClock(int seconds) throws Exception {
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
  void open(Intent next) throws Exception {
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

  boolean close(ActivityController<? extends Activity> screen) {
    if (!stopped.remove(screen)) {
      screen.pause().stop();
    }
    screen.destroy();
    return true;
  }

  /** The back key on the top screen: it closes. */
  Activity back() throws Exception {
    top().onBackPressed();
    assertTrue(top().isFinishing());
    return closed();
  }

  /**
   * The top screen, finishing, closes: the screen that it opens, or else the one below it, comes
   * up before it is stopped.
   */
  Activity closed() throws Exception {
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
  void allowAsked() throws Exception {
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
  void menu(String title) throws Exception {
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
  void row(String text) throws Exception {
    rowIn(top().getWindow().getDecorView(), text);
  }

  /** Taps the row that shows the text in the list within the view, such as a dialog's. */
  void rowIn(View view, String text) throws Exception {
    ListView list = (ListView)find(view, ListView.class);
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

  static void press(Activity screen, String label) {
    View button = find(screen.getWindow().getDecorView(), label);
    assertEquals(label, View.VISIBLE, button.getVisibility());
    button.performClick();
  }

  static String texts(View view) {
    String texts = view instanceof TextView ? ((TextView)view).getText() + "\n" : "";
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
      texts += texts(((ViewGroup)view).getChildAt(i));
    }
    return texts;
  }

  static View find(View view, Object label) {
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
