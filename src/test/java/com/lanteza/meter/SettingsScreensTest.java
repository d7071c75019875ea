package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A new user's first screens: setup, which the launcher opens on a first run, and the Settings tab,
 * opened over it as a drawer item opens a tab, with the screens its rows open and the dialogs
 * that edit them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class SettingsScreensTest {
  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

  @Before
  public void openSetup() throws Exception {
    AppData.start();
    assertEquals(SetupActivity.class, open().getClass());
  }

  private void openSettings() {
    MeterApplication.openTab(MainSection.Settings, top(), true);
    open();
  }

  /** The job: each setup page a new user goes through has its title. */
  @Test
  public void setupPagesHaveTitles() {
    List<String> titles = new ArrayList<>();
    titles.add(top().getTitle().toString());
    for (int page = 1; page < 3; page++) {
      Menu menu = new RoboMenu(top());
      top().onCreateOptionsMenu(menu);
      ((RoboMenuItem) menu.getItem(menu.size() - 1)).click();
      if (page == 1) {
        // The first Next asks for the user's consent, and moves on a moment after it is given.
        ((FadingAlertDialog) dialog()).getPositiveButton().performClick();
      }
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      titles.add(top().getTitle().toString());
    }
    assertEquals(List.of("Welcome to Meter", "Go Elite", "Battery optimization"), titles);
  }

  @After
  public void close() throws Exception {
    AppData.stop();
  }

  /** The job: a weight entered in pounds or in kilograms reads back the same on both screens. */
  @Test
  public void weightReadsBackInTheChosenUnit() {
    openSettings();
    assertEquals("140 lb", detail("App weight measure"));
    tap("App weight measure");
    open();
    pickWeight(1, 6, 5);
    assertEquals("165.0 lb", detail("Weight"));
    assertEquals(74.84, storedWeight(), 0.01);

    tap("App weight measure");
    tapInDialog("Kilograms");
    assertEquals("74.8 kg", detail("Weight"));
    pickWeight(0, 8, 0);
    assertEquals("80.0 kg", detail("Weight"));
    assertEquals(80.0, storedWeight(), 0.0);
    back();
    assertEquals("80 kg", detail("App weight measure"));
  }

  /** The job: Map settings opens from its row, and what is picked there is kept. */
  @Test
  public void mapSettingsOpenAndKeepTheirChoices() {
    openSettings();
    tap("Map");
    assertEquals(MapSettingsActivity.class, open().getClass());
    tap("Track");
    tapInDialog("Location");
    tap("Type");
    tapInDialog("Satellite");
    find(cell("Traffic"), CheckableSwitch.class).get(0).performClick();
    assertEquals("Location", detail("Track"));
    assertEquals("Satellite", detail("Type"));
    SQLStatement settings = new SQLStatement("SELECT mapMode, appMapType, mapTrafficEnabled FROM settings WHERE key=1");
    settings.step();
    assertEquals(TrackingMode.TrackLocation.getCode(), settings.columnInt());
    assertEquals(MapType.Satellite.getCode(), settings.columnInt());
    assertTrue(settings.columnBoolean());
    settings.close();
  }

  /** The job: the birthday dialog shows its date picker, and the date picked is kept. */
  @Test
  public void birthdayIsPickedOnTheDatePicker() {
    openSettings();
    tap("Age");
    DatePicker picker = find(dialog().getWindow().getDecorView(), DatePicker.class).get(0);
    assertTrue(picker.isShown());
    picker.updateDate(1990, Calendar.MAY, 17);
    ((FadingAlertDialog) dialog()).getPositiveButton().performClick();
    ShadowLooper.idleMainLooper();
    Calendar birthday = AppUtils.newCalendar();
    birthday.setTime(AppUtils.birthday);
    assertEquals(List.of(1990, Calendar.MAY, 17),
        List.of(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH)));
    SQLStatement stored = new SQLStatement("SELECT birthday FROM settings WHERE key=1");
    stored.step();
    assertTrue(stored.columnString().startsWith("1990-05-1"));
    stored.close();
  }

  /** The job: on a new install the step lengths read as the automatic lengths. */
  @Test
  public void stepLengthsReadTheAutomaticLengths() {
    openSettings();
    assertEquals("Automatic", detail("Run step measure"));
    assertEquals("40 in", detail("Run step length"));
    assertEquals("Automatic", detail("Walk step measure"));
    assertEquals("30 in", detail("Walk step length"));
  }

  /** The job: Friends settings opens under its title. */
  @Test
  public void friendsSettingsHaveTheirTitle() {
    openSettings();
    tap("Friends");
    assertEquals("Friends settings", open().getTitle().toString());
  }

  /** Builds the screen that the app started over the one below, as Android does. */
  private Activity open() {
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
    if (below != null) {
      below.pause();
    }
    try {
      Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
      screens.add(Robolectric.buildActivity(type, next).setup());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    if (below != null) {
      below.stop();
    }
    return top();
  }

  /** Leaves the top screen for the one below. */
  private void back() {
    ActivityController<? extends Activity> left = screens.remove(screens.size() - 1);
    left.pause();
    screens.get(screens.size() - 1).restart().resume();
    left.stop().destroy();
  }

  private Activity top() {
    return screens.get(screens.size() - 1).get();
  }

  private void pickWeight(int... digits) {
    tap("Weight");
    List<NumberPicker> wheels = find(dialog().getWindow().getDecorView(), NumberPicker.class);
    for (int i = 0; i < digits.length; i++) {
      wheels.get(i).setValue(digits[i]);
    }
    ((FadingAlertDialog) dialog()).getPositiveButton().performClick();
    ShadowLooper.idleMainLooper();
  }

  private static double storedWeight() {
    SQLStatement stored = new SQLStatement("SELECT weight FROM settings WHERE key=1");
    stored.step();
    double kilograms = stored.columnDouble();
    stored.close();
    return kilograms;
  }

  private static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  /** Taps the row with this title in the latest dialog's table. */
  private static void tapInDialog(String title) {
    tap(find(dialog().getWindow().getDecorView(), TableView.class).get(0), title);
    ShadowLooper.idleMainLooper();
  }

  private void tap(String title) {
    tap(((BaseChartScreen) top()).getGridView(), title);
    ShadowLooper.idleMainLooper();
  }

  private static void tap(TableView table, String title) {
    ListAdapter adapter = table.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, table);
      if (texts(row).indexOf(title) == 0) {
        table.performItemClick(row, i, adapter.getItemId(i));
        return;
      }
    }
    throw new AssertionError("no row " + title);
  }

  private View cell(String title) {
    TableView table = ((BaseChartScreen) top()).getGridView();
    ListAdapter adapter = table.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, table);
      if (texts(row).indexOf(title) == 0) {
        return row;
      }
    }
    throw new AssertionError("no row " + title);
  }

  /** The text beside the row's title. */
  private String detail(String title) {
    return texts(cell(title)).get(1);
  }

  private static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    for (TextView text : find(view, TextView.class)) {
      if (text.getText().length() > 0) {
        texts.add(text.getText().toString());
      }
    }
    return texts;
  }

  private static <T extends View> List<T> find(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        found.addAll(find(((ViewGroup) view).getChildAt(i), type));
      }
    }
    return found;
  }
}
