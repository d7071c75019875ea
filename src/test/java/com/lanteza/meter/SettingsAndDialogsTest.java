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
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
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
 * A new user's first screens: setup, which the launcher opens on a first run, and the tabs opened
 * over it as a drawer item opens them: Settings, with the screens its rows open and the dialogs
 * that edit them, a plan's start and a run's start time and weather.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class SettingsAndDialogsTest {
  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

  @Before
  public void openSetup() throws Exception {
    AppData.start();
    assertEquals(SetupActivity.class, open().getClass());
  }

  @After
  public void close() throws Exception {
    // The screens left are closed, top first, as when the app's task is removed: a tab screen
    // left open would be taken for a live tab by a later start, which would not open one.
    for (int i = screens.size() - 1; i >= 0; i--) {
      if (i == screens.size() - 1) {
        screens.get(i).pause().stop();
      }
      screens.get(i).destroy();
    }
    // The language that a test chose goes with its app.
    LanguageManager.setOverrideLanguage(null);
    AppData.stop();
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
    tapMenu("Next");
    // The first Next asks for the user's consent, and moves on a moment after it is given.
    ((FadingAlertDialog) dialog()).getPositiveButton().performClick();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    titles.add(top().getTitle().toString());
    tapMenu("Skip");
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    titles.add(top().getTitle().toString());
    assertEquals(List.of("Welcome to Meter", "Go Elite", "Battery optimization"), titles);
  }

  /** The job: the first Next's consent message names the app that keeps the workouts. */
  @Test
  public void consentMessageNamesTheApp() {
    tapMenu("Next");
    assertTrue(texts(dialog().getWindow().getDecorView()).toString(),
        texts(dialog().getWindow().getDecorView()).contains("Meter keeps your workouts on this device. Please review how your data is used."));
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
    back();
    assertEquals("165 lb", detail("App weight measure"));
    tap("App weight measure");
    open();

    tap("App weight measure");
    tapInDialog("Kilograms");
    assertEquals("74.8 kg", detail("Weight"));
    pickWeight(0, 8, 0);
    assertEquals("80.0 kg", detail("Weight"));
    assertEquals(80.0, storedWeight(), 0.0);
    back();
    assertEquals("80 kg", detail("App weight measure"));
  }

  /** The job: after each language that Settings → Advanced → Language offers, Help shows its page in it. */
  @Test
  public void helpShowsItsPageInEachOfferedLanguage() {
    String[][] headings = {{"German", "Hilfe zu Meter"}, {"French", "Aide de Meter"}, {"Italian", "Guida di Meter"},
        {"Japanese", "Meter ヘルプ"}, {"English", "Meter help"}};
    for (String[] language : headings) {
      openSettings();
      tap("Advanced");
      open();
      tap("Language");
      tapInDialog(language[0]);
      MeterApplication.openTab(MainSection.Help, top(), true);
      WebView page = find(open().getWindow().getDecorView(), WebView.class).get(0);
      assertTrue(language[0], shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>" + language[1] + "</h3>"));
    }
  }

  /** The job: Map settings opens from its row, and what is picked there is kept across a restart. */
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

    AppData.restart();
    screens.clear();
    open();
    openSettings();
    tap("Map");
    open();
    assertEquals("Location", detail("Track"));
    assertEquals("Satellite", detail("Type"));
    assertTrue(find(cell("Traffic"), CheckableSwitch.class).get(0).isChecked());
  }

  /** The job: a notification's page shows its sample with the characters left of 255 beside it. */
  @Test
  public void notificationSampleShowsTheCharactersLeft() {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
    openSettings();
    tap("Notifications");
    open();
    tap("At time interval");
    assertEquals(NotifyDetailActivity.class, open().getClass());
    assertEquals(List.of("Characters left", "255"), texts(cell("Characters left")));
  }

  /** The job: the birthday dialog shows its date picker; the date picked is kept, and the age shown. */
  @Test
  public void birthdayIsPickedOnTheDatePicker() {
    openSettings();
    tap("Age");
    DatePicker picker = find(dialog().getWindow().getDecorView(), DatePicker.class).get(0);
    assertTrue(picker.isShown());
    int thirtyYearsAgo = Calendar.getInstance().get(Calendar.YEAR) - 30;
    picker.updateDate(thirtyYearsAgo, Calendar.JANUARY, 1);
    ((FadingAlertDialog) dialog()).getPositiveButton().performClick();
    ShadowLooper.idleMainLooper();
    SQLStatement stored = new SQLStatement("SELECT birthday FROM settings WHERE key=1");
    stored.step();
    assertEquals(thirtyYearsAgo + "-01-01", new SimpleDateFormat("yyyy-MM-dd").format(stored.columnLocalDate()));
    stored.close();
    assertEquals("30", detail("Age"));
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

  /** The job: a step length picked in feet, as the picker's one digit and three places hold it, reads back on its row. */
  @Test
  public void stepLengthIsPickedInFeet() {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
    openSettings();
    tap("Run step measure");
    tapInDialog("Manual");
    pickNumber("Run step length", 2, 5, 0, 0);
    assertEquals("30 in", detail("Run step length"));
    assertEquals(0.762, AppUtils.runStrideLength, 0.001);
  }

  /** The job: an activity's own step length, picked in feet, reads back in inches and is stored in meters. */
  @Test
  public void activityStepLengthIsPickedInFeet() {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
    MeterApplication.openTab(MainSection.Activities, top(), true);
    open();
    tap(find(top().getWindow().getDecorView(), TableView.class).get(0), "Run");
    open();
    tap("Settings");
    open();
    tap("Step measure");
    tapInDialog("Manual");
    pickNumber("Step length", 2, 5, 0, 0);
    assertEquals("30 in", detail("Step length"));
    SQLStatement stored = new SQLStatement("SELECT strideLength FROM activity WHERE activityID=?");
    stored.bindInt(new ActivitySettingsActivity.ActivitySettingsIntent(top().getIntent()).getActivityId());
    stored.step();
    assertEquals(0.762, stored.columnDouble(), 0.001);
    stored.close();
  }

  /** The job: Stopwatch settings shows what the Run activity's figures show, pace, and a pick there changes it. */
  @Test
  public void runShowsItsPaceInStopwatchSettings() {
    openSettings();
    tap("Stopwatch");
    open();
    assertEquals("Pace", detail("Run shows"));
    tap("Run shows");
    tapInDialog("Speed (distance per time)");
    assertEquals("Speed", detail("Run shows"));
    assertTrue(UserActivity.getSelectedOfType(ActivityKind.Run).isSpeedBased());
  }

  /** The job: Friends settings opens under its title. */
  @Test
  public void friendsSettingsHaveTheirTitle() {
    openSettings();
    tap("Friends");
    assertEquals("Friends settings", open().getTitle().toString());
  }

  /** The job: a plan's start dialog shows its table, and the start date picked there is kept. */
  @Test
  public void planStartDateIsPickedInThePlanDialog() {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
    TrainingPlans plan = TrainingPlans.getPlanById(10000);
    MeterApplication.openTab(MainSection.Plans, top(), true);
    open();
    tap(find(top().getWindow().getDecorView(), TableView.class).get(0), plan.getName().getString());
    open();
    tap("Settings");
    open();
    tap("Start");
    tapInDialog("Start");
    tapInDialog("Start date");
    tapInDialog("Start date");
    find(dialog().getWindow().getDecorView(), DatePicker.class).get(0).updateDate(2026, Calendar.MAY, 4);
    ((FadingAlertDialog) dialog()).getPositiveButton().performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(texts(dialog().getWindow().getDecorView()).contains("May 4, 2026"));
    AppData.restart();
    plan = TrainingPlans.getPlanById(10000);
    assertEquals(CalendarStart.StartDate, plan.getScheduleMode());
    assertEquals("2026-05-04", new SimpleDateFormat("yyyy-MM-dd").format(plan.getStartDate()));
  }

  /** The job: a run's start time is changed on the date and time pickers of run info. */
  @Test
  public void runStartTimeIsPickedInRunInfo() {
    int runId = openRunInfo();
    tapMenu("Edit");
    tap("Started");
    View window = dialog().getWindow().getDecorView();
    find(window, DatePicker.class).get(0).updateDate(2026, Calendar.MARCH, 14);
    TimePicker time = find(window, TimePicker.class).get(0);
    assertTrue(time.isShown());
    time.setHour(7);
    time.setMinute(45);
    ((FadingAlertDialog) dialog()).getPositiveButton().performClick();
    ShadowLooper.idleMainLooper();
    SQLStatement stored = new SQLStatement("SELECT startTime FROM run WHERE runID=?");
    stored.bindInt(runId);
    stored.step();
    assertEquals("2026-03-14 07:45", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(stored.columnDate()));
    stored.close();
    assertTrue(detail("Started"), detail("Started").startsWith("Mar 14, 2026, 7:45"));
  }

  /** The job: run info's weather dialog shows its table, and what is entered there is kept. */
  @Test
  public void weatherIsEnteredInRunInfo() {
    int runId = openRunInfo();
    tap("Weather");
    tapInDialog("Conditions");
    tapInDialog("Heavy rain");
    tapInDialog("Temperature");
    find(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("68");
    ((FadingAlertDialog) dialog()).getPositiveButton().performClick();
    ShadowLooper.idleMainLooper();
    WeatherSnapshot weather = ActivityStore.findWeather(runId);
    assertEquals("HeavyRain", weather.getConditionCode());
    assertEquals(68, weather.getTempF());
    assertEquals(20, weather.getTempC());
    // The weather row now shows its card, which fills in once it is on the screen.
    TableView table = ((BaseChartScreen) top()).getGridView();
    table.setSelection(table.getAdapter().getCount() - 1);
    ShadowLooper.idleMainLooper();
    List<String> card = texts(find(top().getWindow().getDecorView(), WeatherCardView.class).get(0));
    assertEquals("68°", card.get(0));
    assertEquals("68 \u2109, Heavy rain", card.get(1));
  }

  /**
   * Opens run info, as a history row does, on a recorded run of a competitor, which run info
   * shows with its weather; weather is unlocked.
   */
  private int openRunInfo() {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
    int runId = ActivityStore.saveRun(-1, UserActivity.getSelected().getId(), Timestamp.now(), 600.0, 0.0, 2000.0,
        0.0, 0.0, 0.0, 0, false, false, false, false, -1, -1, false);
    ActivityStore.updateCompetitor(1, runId);
    RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
    intent.setRunIndex(0);
    intent.setRunIds(new ArrayList<>(List.of(runId)));
    intent.setModal(true);
    intent.start(top());
    open();
    return runId;
  }

  /** Taps the item with this title in the top screen's options menu. */
  private void tapMenu(String title) {
    Menu menu = new RoboMenu(top());
    top().onCreateOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (title.contentEquals(menu.getItem(i).getTitle())) {
        ((RoboMenuItem) menu.getItem(i)).click();
        return;
      }
    }
    throw new AssertionError("no menu item " + title);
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
    pickNumber("Weight", digits);
  }

  /** Turns the wheels of the number picker that the row opens to these digits, and confirms. */
  private void pickNumber(String title, int... digits) {
    tap(title);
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

  /** The dialog on top: the latest shown that is still showing. */
  private static Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      if (shown.get(i).isShowing()) {
        return shown.get(i);
      }
    }
    throw new AssertionError("no dialog");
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
    int position = position(table, title);
    table.performItemClick(table.getAdapter().getView(position, null, table), position, position);
  }

  private View cell(String title) {
    TableView table = ((BaseChartScreen) top()).getGridView();
    return table.getAdapter().getView(position(table, title), null, table);
  }

  /** The position of the row with this title in the table. */
  private static int position(TableView table, String title) {
    ListAdapter adapter = table.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (texts(adapter.getView(i, null, table)).indexOf(title) == 0) {
        return i;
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
