package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

/** The figures that the Stopwatch pages show while recording, and the settings that choose them. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class StopwatchFiguresTest {
  private final List<ActivityController<?>> screens = new ArrayList<>();
  private double north;
  private double altitude;
  /** Metres that the track bends east and west of north. */
  private double bend = 30;
  private final Map<BluetoothGattCharacteristic, BluetoothGatt> gatts = new HashMap<>();
  private Sensor stepCounter;

  @Before
  public void openStopwatch() throws Exception {
    // The phone has a step counter, which the app looks for as it starts.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
    stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    shadowOf(sensors()).addSensor(stepCounter);
    RecordingApp.open();
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    screens.add(Robolectric.buildActivity(StopwatchActivity.class).setup());
  }

  @After
  public void close() throws Exception {
    // The screens left are closed, top first, as when the app's task is removed: a Stopwatch left
    // open keeps its cells registered for the refresh timer, whose ticks end with this test, and a
    // later start in this JVM would wait for them.
    for (int i = screens.size() - 1; i >= 0; i--) {
      if (i == screens.size() - 1) {
        screens.get(i).pause().stop();
      }
      if (!((Activity) screens.get(i).get()).isDestroyed()) {
        screens.get(i).destroy();
      }
    }
    RecordingApp.close();
  }

  @Test
  public void mainPageShowsRunTimeSpeedAveragesAndDistanceWhileRecording() throws Exception {
    // Straight north at 3.42 m/s: 470.6 s a mile.
    bend = 0;
    press("Start");
    for (int i = 0; i < 40; i++) {
      fix(i * 3.42, 20);
    }
    List<String> main = cells(0);
    DistanceUnit unit = RunModel.getCurrentActivity().getDistanceMeasure();
    assertEquals(Arrays.asList(RunModel.getCurrentActivity().formatActivityKey("%sTimeUpper"), "0:40", "0:00",
        AppUtils.localized("distanceRunViewLabel"), "0.08", AppUtils.distanceUnitLabel(unit),
        AppUtils.localized("paceRunViewLabel"), "7:51", AppUtils.paceUnitLabel(unit),
        AppUtils.localized("averagePaceRunViewLabel")), main.subList(0, 10));
    String[] average = main.get(10).split(":");
    assertEquals(AppUtils.toPaceSeconds(unit, RunModel.getAverageSpeed()),
        Integer.parseInt(average[0]) * 60 + Integer.parseInt(average[1]), 2.0);
    fix(40 * 3.42, 20);
    assertEquals("0:41", cells(0).get(1));
  }

  @Test
  public void everyCellOfEachPageShowsItsFigure() throws Exception {
    // A run on the route picked in the Routes tab, to compare with.
    int routeId = RouteStore.insertRoute("Park loop", true, false, true, true, false, 0, 0, false);
    RouteStore.selectRoute(routeId, false);
    int earlier = AppData.record(700, 2000);
    double[][] track = new double[201][];
    for (int i = 0; i < track.length; i++) {
      track[i] = new double[] {i * 3.5, i > 0 ? 10 : 0};
    }
    AppData.addTrack(earlier, track);
    // One split and a bit, climbing 0.1 m a second.
    press("Start");
    for (int i = 0; i < 500; i++) {
      fix(i * 3.4, 20 + i * 0.1);
    }
    List pages = StopwatchPageList.getInstance().getPages();
    int shown = 0;
    for (int page = 0; page < pages.size(); page++) {
      for (Object pane : ((StopwatchPage) pages.get(page)).getPanes()) {
        if (pane instanceof StatsPane) {
          List<String> cells = cells(page);
          for (int i = 0; i < ((StatsPane) pane).statCount(); i++) {
            MetricField metric = ((StatsPane) pane).statAt(i).getMetric();
            if (metric != MetricField.None) {
              assertTrue(metric + ": " + cells.subList(3 * i, 3 * i + 3), cells.get(3 * i + 1).matches(".*[0-9].*"));
              shown++;
            }
          }
        }
      }
    }
    assertEquals(25, shown);
    List<String> climb = cells(2);
    assertEquals(AppUtils.pageTypeLabel(StopwatchPageType.PreviousSplit), climb.get(14));
    // The last whole split and the one under way make up the climb so far.
    double previous = Double.parseDouble(climb.get(13));
    double current = Double.parseDouble(climb.get(16));
    assertTrue(previous + " " + current, previous > 60 && current > 0);
    assertEquals(Double.parseDouble(climb.get(1)), previous + current, 10);
    // All runs: the earlier run's 2000 m, and the recording's distance once it is saved.
    assertEquals("1", cells(3).get(34));
    // Ahead of the earlier run, which took 3.5 s for each 10 m.
    assertTrue(cells(1).get(10), cells(1).get(10).startsWith("+"));
  }

  @Test
  public void everyOfferedStatisticReachesItsCell() throws Exception {
    StopwatchSettingsPaneStatsStatActivity.StatDetailLauncher launcher = new StopwatchSettingsPaneStatsStatActivity.StatDetailLauncher();
    launcher.setPageIndex(0);
    launcher.setPaneIndex(1);
    launcher.setStatIndex(0);
    Field options = StopwatchSettingsPaneStatsStatActivity.class.getDeclaredField("statOptions");
    options.setAccessible(true);
    List<MetricField> offered = new ArrayList<>((List<MetricField>) options.get(
        Robolectric.buildActivity(StopwatchSettingsPaneStatsStatActivity.class, launcher.getIntent()).setup().get()));
    offered.remove(MetricField.None);
    // The phone's battery, as the system reports it.
    RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    // Before the start, then with a split and a lap behind.
    fix(0, 20);
    reachTheirCells(offered);
    press("Start");
    for (int i = 0; i < 480; i++) {
      fix(i * 3.4, 20 + i * 0.1);
      if (i == 300) {
        press("Lap");
      }
    }
    reachTheirCells(offered);
  }

  /** Each field, shown in a cell of the main page, has its value there after the next fix. */
  private void reachTheirCells(List<MetricField> fields) throws Exception {
    RunDataGrid grid = grid(0);
    for (int first = 0; first < fields.size(); first += 12) {
      for (int i = 0; i < 12; i++) {
        grid.setCellMetric(first + i < fields.size() ? fields.get(first + i) : MetricField.None, ColorChoice.BlackOrWhite, i);
      }
      for (View text : views(grid, TextView.class)) {
        ((TextView) text).setText("");
      }
      fix(north + 3.4, altitude);
      List<String> cells = new ArrayList<>();
      texts(grid, cells);
      for (int i = 0; i < 12 && first + i < fields.size(); i++) {
        assertTrue(fields.get(first + i) + ": " + cells.subList(3 * i, 3 * i + 3), !cells.get(3 * i + 1).isEmpty());
      }
    }
  }

  /** The Workout page of a plan workout reads the pace of 4 m/s, 6:42 a mile, and the run's average pace. */
  @Test
  public void workoutPageReadsThePaceOfTheSpeed() throws Exception {
    UserActivity.selectActivity(((UserActivity) TrainingPlans.getPlanById(10000).getActivities().get(1)).getId());
    press("Start");
    run(30, 4.0);
    List pages = StopwatchPageList.getInstance().getPages();
    int page = 0;
    while (((StopwatchPage) pages.get(page)).getPageType() != RunLayout.Progress) {
      page++;
    }
    find(top().getWindow().getDecorView(), ViewPager.class).setCurrentItem(page, false);
    run(1, 4.0);
    List<String> texts = new ArrayList<>();
    texts(find(top().getWindow().getDecorView(), RunMetricsView.class), texts);
    String pace = AppUtils.localized("paceRunViewLabel");
    String averagePace = AppUtils.localized("averagePaceRunViewLabel");
    assertEquals("6:42 /mi", texts.get(texts.indexOf(pace) + 1));
    // The run's average pace, as of the page's last refresh.
    String average = texts.get(texts.indexOf(averagePace) + 1);
    assertEquals(AppUtils.toPaceSeconds(RunModel.getCurrentActivity().getDistanceMeasure(), RunModel.getAverageSpeed()),
        seconds(average.substring(0, average.indexOf(' '))), 15);
  }

  /** The Workout page of a plan workout, paged away from and back to, shows its workouts in one pager. */
  @Test
  public void workoutPageShownAgainHoldsOnePagerOfItsWorkouts() throws Exception {
    UserActivity.selectActivity(((UserActivity) TrainingPlans.getPlanById(10000).getActivities().get(1)).getId());
    List pages = StopwatchPageList.getInstance().getPages();
    int page = 0;
    while (((StopwatchPage) pages.get(page)).getPageType() != RunLayout.Workout) {
      page++;
    }
    ViewPager stopwatch = find(top().getWindow().getDecorView(), ViewPager.class);
    for (int shown : new int[] {page, 0, page}) {
      stopwatch.setCurrentItem(shown, false);
      ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }
    List<View> workouts = views(find(top().getWindow().getDecorView(), PlanPagerView.class), ViewPager.class);
    assertEquals(1, workouts.size());
    List<String> texts = new ArrayList<>();
    texts(workouts.get(0), texts);
    assertTrue(texts.toString(), texts.contains("WEEK 1, WORKOUT 1"));
  }

  /**
   * The Pace cell reads the pace over the Run activity's speed window, the last 120 s, and a pace
   * target of 8:00 to 9:30 a mile alerts as the cell leaves it: 3 m/s (8:56), a Lap, then 4 m/s (6:42).
   */
  @Test
  public void paceFollowsTheSpeedOverItsWindowAndATargetAlertsWithIt() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    NotificationSettings.setEnabled(true);
    NotificationSettings.setTarget(true);
    UserActivity activity = RunModel.getCurrentActivity();
    activity.setPaceMinTarget(480 / 1609.344);
    activity.setPaceMaxTarget(570 / 1609.344);
    activity.saveToDatabase();
    press("Start");
    run(150, 3.0);
    press("Lap");
    String slower = AppUtils.localizedString("AnnouncementWordTargetPaceGoSlower");
    int seconds = 0;
    while (cells(0).get(7).compareTo("8:00") >= 0 && seconds < 150) {
      assertTrue(text(NotificationType.Target), !text(NotificationType.Target).startsWith(slower));
      run(1, 4.0);
      seconds++;
    }
    // The window's 120 s hold 402 m (3.35 m/s, 8:00 a mile) after 43 s at 4 m/s; the targets are
    // checked each second.
    assertEquals(43, seconds, 1);
    run(1, 4.0);
    assertTrue(text(NotificationType.Target), text(NotificationType.Target).startsWith(slower));
    run(119 - seconds, 4.0);
    assertEquals("6:42", cells(0).get(7));
  }

  /** With a competitor on the route, its cells show the gap that is spoken (AnnouncementsTest: 8 min ahead, 0.16 mi). */
  @Test
  public void competitorCellsShowTheGapToTheCompetitor() throws Exception {
    int routeId = RouteStore.insertRoute("Park loop", true, false, true, true, false, 0, 0, false);
    RouteStore.selectRoute(routeId, false);
    // A run first, so that the competitor's run id is not the route's; then the competitor's, at 0.5 m/s.
    AppData.record(100, 1000);
    int other = AppData.record(1000, 500);
    double[][] track = new double[101][];
    for (int i = 0; i <= 100; i++) {
      track[i] = new double[] {i * 10.0, i == 0 ? 0.0 : 5.0};
    }
    AppData.addTrack(other, track);
    ActivityStore.updateCompetitor(Competitor.insertCompetitor(0, "Sam", "S", 0), other);
    grid(0).setCellMetric(MetricField.FromCompetitorsTime, ColorChoice.BlackOrWhite, 0);
    grid(0).setCellMetric(MetricField.FromCompetitorsDistance, ColorChoice.BlackOrWhite, 1);
    press("Start");
    run(101, 3.0);
    List<String> cells = cells(0);
    assertTrue(cells.toString(), cells.get(1).startsWith("+8:"));
    assertEquals("+0.16", cells.get(4));
  }

  /** Fixes a second apart going north at the speed in a straight line, so that each second covers speed metres. */
  private void run(int seconds, double speed) throws Exception {
    bend = 0;
    for (int i = 0; i < seconds; i++) {
      fix(north + speed, altitude);
    }
  }

  private static String text(NotificationType type) {
    Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(type.getCode());
    return notification != null ? notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() : "";
  }

  /** Power output is work in kilojoules: the figure is the bare number beside its kJ unit. */
  @Test
  public void powerOutputShowsItsKilojoulesBesideItsUnit() throws Exception {
    grid(0).setCellMetric(MetricField.PowerOutput, ColorChoice.BlackOrWhite, 0);
    press("Start");
    for (int i = 0; i < 10; i++) {
      fix(i * 3.4, 20);
    }
    assertEquals(Arrays.asList(AppUtils.metricTitle(MetricField.PowerOutput), "0", AppUtils.localized("SettingsKilojoulesAbbrev")),
        cells(0).subList(0, 3));
  }

  @Test
  public void statisticChangedInSettingsShowsOnItsPage() throws Exception {
    menu("SettingsWorkoutSettings");
    row(AppUtils.getLabel("SettingsStopwatchPages"));
    opened();
    row(((StopwatchPage) StopwatchPageList.getInstance().getPages().get(0)).getDisplayName());
    opened();
    row(AppUtils.localizedString("SettingsStatistics"));
    opened();
    row(AppUtils.metricTitle(MetricField.Distance));
    opened();
    row(AppUtils.getString("SettingsStatistic"));
    row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppUtils.metricTitle(MetricField.Calories));
    for (int i = 0; i < 5; i++) {
      back();
    }
    press("Start");
    for (int i = 0; i < 30; i++) {
      fix(i * 3.4, 20);
    }
    List<String> main = cells(0);
    assertEquals(AppUtils.localized("caloriesRunViewLabel"), main.get(3));
    assertEquals(AppUtils.formatNumber(RunModel.getEnergy()), main.get(4));
    assertTrue(main.get(4), RunModel.getEnergy() > 1);
  }

  /**
   * The last page removed in the Settings tab, while no Stopwatch is open, leaves the stored page
   * beyond the pages. A Stopwatch opened then and paused before its window shows, as when a screen
   * opens over it at once, pauses and shows again on the pages left.
   */
  @Test
  public void stopwatchPausedBeforeItShowsAfterItsStoredPageWasRemoved() throws Exception {
    int count = StopwatchPageList.getInstance().getPages().size();
    find(top().getWindow().getDecorView(), ViewPager.class).setCurrentItem(count - 1, false);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    MeterApplication.openTab(MainSection.Settings, top(), true);
    ActivityController<?> stopwatch = screens.remove(0);
    stopwatch.pause();
    screens.add(Robolectric.buildActivity(SettingsActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup());
    stopwatch.stop().destroy();
    row(AppUtils.localize("TabRun"));
    opened();
    row(AppUtils.getString("Pages"));
    opened();
    ListView list = find(top().getWindow().getDecorView(), ListView.class);
    int last = position(list, ((StopwatchPage) StopwatchPageList.getInstance().getPages().get(count - 1)).getDisplayName());
    list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(last, null, list), last, list.getItemIdAtPosition(last));
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      if (AppUtils.localize("Delete").contentEquals(popup.getMenu().getItem(i).getTitle())) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
      }
    }
    back();
    back();
    MeterApplication.openTab(MainSection.Stopwatch, top(), true);
    ActivityController<?> settings = screens.remove(0);
    settings.pause();
    stopwatch = Robolectric.buildActivity(StopwatchActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
        .create().start().postCreate(null).resume();
    screens.add(stopwatch);
    settings.stop().destroy();
    stopwatch.pause().stop();
    stopwatch.restart().start().resume().visible();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(count - 1, find(top().getWindow().getDecorView(), ViewPager.class).getAdapter().getCount());
  }

  @Test
  public void statusIconsListTheirItemsAndASwitchShowsOrHidesItsIcon() throws Exception {
    View strip = views(top().getWindow().getDecorView(), MetricStripView.class).get(0);
    menu("SettingsWorkoutSettings");
    toggle(AppUtils.getString("SettingsUseIndoors"));
    assertEquals(1, ((ViewGroup) strip).getChildCount());
    row(AppUtils.getLabel("SettingsStopwatchSettings"));
    opened();
    row(AppUtils.getString("SettingsStatusIcons"));
    opened();
    List<String> texts = new ArrayList<>();
    texts(top().getWindow().getDecorView(), texts);
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList(AppUtils.getString("SettingsUseIndoors"),
        AppUtils.getString("InternetAccessOffSwitch"), AppUtils.getString("Friends"))));
    toggle(AppUtils.getString("SettingsUseIndoors"));
    back();
    back();
    back();
    assertEquals(0, ((ViewGroup) strip).getChildCount());
  }

  /** A new Stopwatch background redraws the status icons and keeps them. */
  @Test
  public void aNewBackgroundKeepsTheStatusIcons() throws Exception {
    View strip = views(top().getWindow().getDecorView(), MetricStripView.class).get(0);
    menu("SettingsWorkoutSettings");
    toggle(AppUtils.getString("SettingsUseIndoors"));
    row(AppUtils.getLabel("SettingsStopwatchSettings"));
    opened();
    row(AppUtils.getString("Background"));
    row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppUtils.getString("Black"));
    assertEquals(1, ((ViewGroup) strip).getChildCount());
  }

  /** The Splits page shows each split's own figures, the one under way too, while recording and when opened after Stop. */
  @Test
  public void splitsPageShowsEachSplitsOwnFigures() throws Exception {
    int page = pageOf(SplitsPane.class);
    press("Start");
    for (int i = 0; i < 600; i++) {
      fix(i * 3.4, 20 + i * 0.1);
      if (i == 300) {
        press("Lap");
      }
    }
    ViewPager pager = find(top().getWindow().getDecorView(), ViewPager.class);
    pager.setCurrentItem(page, false);
    fix(north + 3.4, altitude);
    // Label and value pairs: where the split ends, its run time, ..., the total run time.
    List<List<String>> rows = splitRows(page);
    assertEquals(2, rows.size());
    assertEquals(TimeFormat.format(RunModel.getTotalTime(), false), rows.get(1).get(rows.get(1).size() - 1));
    assertEquals(RunModel.getElapsedTime(), seconds(rows.get(0).get(3)) + seconds(rows.get(1).get(3)), 1.5);
    assertTrue(rows.toString(), seconds(rows.get(1).get(3)) > 100 && !rows.get(0).equals(rows.get(1)));
    // Opened anew once stopped, with no fix to come: the whole split as it was, and the split
    // under way, which runs to the run's distance as the stop leaves it.
    pager.setCurrentItem(0, false);
    press("Stop");
    pager.setCurrentItem(page, false);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    List<List<String>> stopped = splitRows(page);
    assertEquals(2, stopped.size());
    assertEquals(rows.get(0), stopped.get(0));
  }

  /** Each new background rebuilds the Splits page, and the tables that it drops stop their timers. */
  @Test
  public void aRebuiltSplitsPageStopsTheTimersOfTheTablesItDrops() throws Exception {
    int page = pageOf(SplitsPane.class);
    find(top().getWindow().getDecorView(), ViewPager.class).setCurrentItem(page, false);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    Field running = RepeatingTimer.class.getDeclaredField("running");
    running.setAccessible(true);
    int[] timers = new int[2];
    for (int round = 0; round < 2; round++) {
      menu("SettingsWorkoutSettings");
      row(AppUtils.getLabel("SettingsStopwatchSettings"));
      opened();
      for (String background : new String[] {"Black", "White"}) {
        row(AppUtils.getString("Background"));
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppUtils.getString(background));
      }
      back();
      back();
      ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
      timers[round] = ((List) running.get(null)).size();
    }
    assertEquals(timers[0], timers[1]);
  }

  /** The Intervals page, opened once stopped with no fix to come, shows each lap at once. */
  @Test
  public void intervalsPageOpenedAfterStopShowsItsLaps() throws Exception {
    // The launch after the grant adds the Intervals page.
    screens.get(0).pause().stop().destroy();
    AppData.restart();
    screens.add(Robolectric.buildActivity(StopwatchActivity.class).setup());
    int page = pageOf(IntervalsPane.class);
    // With Settings' lap on stop, Stop ends the second lap.
    AppUtils.lapOnStop = true;
    press("Start");
    for (int i = 0; i < 200; i++) {
      fix(i * 3.4, 20);
      if (i == 100) {
        press("Lap");
      }
    }
    press("Stop");
    find(top().getWindow().getDecorView(), ViewPager.class).setCurrentItem(page, false);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    List<List<String>> rows = splitRows(page);
    // Label and value pairs: the lap, its run time, ...
    assertEquals(2, rows.size());
    assertEquals(RunModel.getElapsedTime(), seconds(rows.get(0).get(3)) + seconds(rows.get(1).get(3)), 1.5);
    // ..., the total run time to the lap's end: the last lap's is the run's.
    List<String> last = rows.get(1);
    assertEquals(RunModel.getElapsedTime(), seconds(last.get(last.indexOf(RunModel.getCurrentActivity().getPrefixedLabel("Total%sTimeLower")) + 1)), 1.5);
  }

  /**
   * With a heart-rate strap, a speed and cadence sensor and a power meter added, and the phone's
   * step counter, each of their pages shows every figure: the average power is the mean of the
   * watts, and a split's steps are the steps taken in it.
   */
  @Test
  public void sensorPagesShowEveryFigure() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    BluetoothGattCharacteristic beats = link("00:11:22:33:44:55", BleUuids.HEART_RATE_SERVICE, BleUuids.HEART_RATE_MEASUREMENT, null);
    // Wheel and crank data, as the features it is read for say.
    BluetoothGattCharacteristic revolutions = link("00:11:22:33:44:66", BleUuids.CYCLING_SPEED_AND_CADENCE_SERVICE, BleUuids.cscMeasurementUuid, BleUuids.cscFeatureUuid);
    BluetoothGattCharacteristic watts = link("00:11:22:33:44:77", BleUuids.CYCLING_POWER_SERVICE, BleUuids.MEASUREMENT, null);
    press("Start");
    for (int i = 0; i < 500; i++) {
      send(beats, 0, 120 + i % 20);
      int time = i * 1024;
      send(revolutions, 3, 2 * i, 2 * i >> 8, 0, 0, time, time >> 8, i, i >> 8, time, time >> 8);
      int power = i < 250 ? 100 : 300;
      send(watts, 0, 0, power, power >> 8);
      shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter)
          .setValues(new float[] {1000 + 3 * i}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
      fix(i * 3.4, 20);
    }
    List pages = StopwatchPageList.getInstance().getPages();
    Map<MetricField, String> shown = new HashMap<>();
    int page = 0;
    for (RunLayout layout : new RunLayout[] {RunLayout.HeartRateStatsAndGraph, RunLayout.StepCadenceStatsAndGraph,
        RunLayout.CycleCadenceStatsAndGraph, RunLayout.PowerStatsAndGraph}) {
      page = 0;
      while (((StopwatchPage) pages.get(page)).getPageType() != layout) {
        page++;
      }
      StatsPane pane = (StatsPane) ((StopwatchPage) pages.get(page)).getPanes().get(0);
      List<String> cells = cells(page);
      for (int i = 0; i < pane.statCount(); i++) {
        MetricField metric = pane.statAt(i).getMetric();
        if (metric != MetricField.None) {
          assertTrue(metric + ": " + cells.subList(3 * i, 3 * i + 3), cells.get(3 * i + 1).matches("[0-9.]+"));
          shown.put(metric, cells.get(3 * i + 1));
        }
      }
    }
    assertEquals(23, shown.size());
    // 100 W, then as long at 300 W: 200 on average (the adjusted power is higher).
    assertEquals(200, Integer.parseInt(shown.get(MetricField.AveragePower)), 2);
    // Three steps a second since the mile's split.
    double split = ActivityStore.getDistanceSeries(RunModel.getRunId()).timeAtDistance(1609.344);
    assertEquals(3 * (RunModel.getElapsedTime() - split), Integer.parseInt(shown.get(MetricField.CurrentSplitSteps)), 15);
    // A peak power picked for the power page: the best 20 seconds, at 300 W.
    grid(page).setCellMetric(MetricField.PeakPower20Sec, ColorChoice.BlackOrWhite, 0);
    fix(north + 3.4, altitude);
    assertEquals("300", cells(page).get(1));
  }

  /**
   * A BLE sensor found on the add screen and added, as StartUpTest adds one; the sensor answers
   * the app's read of its features (wheel and crank data) where it has them.
   */
  private BluetoothGattCharacteristic link(String address, String service, String measurement, String features) throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    BluetoothAdapter adapter = BluetoothHelper.getAdapter();
    shadowOf(adapter).setEnabled(true);
    new BluetoothPermission().onPermissionsGranted();
    DeviceManager.setBluetoothEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
    shadowOf(device).setName("Sensor " + address);
    screens.get(screens.size() - 1).pause();
    screens.add(Robolectric.buildActivity(DeviceAddActivity.class).setup());
    for (ScanCallback callback : shadowOf(BluetoothHelper.getLeScanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
    }
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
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
    gatts.put(characteristic, gatt);
    if (read != null) {
      gatts.put(read, gatt);
      byte[] value = {3, 0};
      read.setValue(value);
      shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, read, value, BluetoothGatt.GATT_SUCCESS);
    }
    // Yes on the add screen's dialog
    DeviceManager.addDevice(BleManager.findDevice(address));
    back();
    return characteristic;
  }

  /** A notification of the sensor, its bytes given as ints. */
  private void send(BluetoothGattCharacteristic characteristic, int... bytes) {
    byte[] value = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      value[i] = (byte) bytes[i];
    }
    characteristic.setValue(value);
    shadowOf(gatts.get(characteristic)).getGattCallback().onCharacteristicChanged(gatts.get(characteristic), characteristic, value);
  }

  private static SensorManager sensors() {
    return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
  }

  /** The Stopwatch page whose first pane is of the given type. */
  private static int pageOf(Class<?> paneType) {
    List pages = StopwatchPageList.getInstance().getPages();
    int page = 0;
    while (!paneType.isInstance(((StopwatchPage) pages.get(page)).getPanes().get(0))) {
      page++;
    }
    return page;
  }

  private List<List<String>> splitRows(int page) {
    Object shown = StopwatchPageList.getInstance().getPages().get(page);
    List<List<String>> rows = new ArrayList<>();
    for (Fragment fragment : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
      if (fragment instanceof PageFragment && ((PageFragment) fragment).getPage() == shown) {
        ListView list = find(fragment.getView(), ListView.class);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
          List<String> texts = new ArrayList<>();
          texts(list.getAdapter().getView(i, null, list), texts);
          rows.add(texts);
        }
      }
    }
    return rows;
  }

  private static int seconds(String time) {
    String[] parts = time.split(":");
    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
  }

  private Activity top() {
    return (Activity) screens.get(screens.size() - 1).get();
  }

  /** The options menu item with that title, as the action bar hands it on. */
  private void menu(String key) {
    org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(top());
    top().onCreateOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(AppUtils.localize(key))) {
        ((org.robolectric.fakes.RoboMenuItem) menu.getItem(i)).click();
      }
    }
    opened();
  }

  /** The screen that the top one started, set up over it as Android does. */
  private void opened() {
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertNotNull(next);
    ActivityController<?> below = screens.get(screens.size() - 1);
    below.pause();
    try {
      screens.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    below.stop();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
  }

  /** Back from the top screen to the one below it. */
  private void back() {
    ActivityController<?> top = screens.remove(screens.size() - 1);
    top.pause();
    screens.get(screens.size() - 1).restart().start().resume();
    top.stop().destroy();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
  }

  /** Taps the table row that shows the text. */
  private void row(String text) {
    row(top().getWindow().getDecorView(), text);
  }

  private static void row(View screen, String text) {
    ListView list = find(screen, ListView.class);
    int position = position(list, text);
    list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
  }

  /** Flips the switch of the table row that shows the text. */
  private void toggle(String text) {
    ListView list = find(top().getWindow().getDecorView(), ListView.class);
    find(list.getAdapter().getView(position(list, text), null, list), CompoundButton.class).performClick();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
  }

  private static int position(ListView list, String text) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      List<String> texts = new ArrayList<>();
      texts(list.getAdapter().getView(i, null, list), texts);
      if (texts.contains(text)) {
        return i;
      }
    }
    throw new AssertionError("no row " + text);
  }

  private void press(String label) {
    for (View button : views(top().getWindow().getDecorView(), TextView.class)) {
      if (label.contentEquals(((TextView) button).getText())) {
        button.performClick();
        return;
      }
    }
    throw new AssertionError("no button " + label);
  }

  /** Label, value and unit of each cell of the statistics on a page, in the order of its pane's stats. */
  private List<String> cells(int page) throws Exception {
    List<String> texts = new ArrayList<>();
    texts(grid(page), texts);
    return texts;
  }

  private RunDataGrid grid(int page) throws Exception {
    ViewPager pager = find(top().getWindow().getDecorView(), ViewPager.class);
    if (pager.getCurrentItem() != page) {
      // A page that comes into view gets its figures with the next fix.
      pager.setCurrentItem(page, false);
      fix(north + 3.4, altitude);
    }
    Object shown = StopwatchPageList.getInstance().getPages().get(page);
    for (Fragment fragment : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
      if (fragment instanceof PageFragment && ((PageFragment) fragment).getPage() == shown) {
        return find(fragment.getView(), RunDataGrid.class);
      }
    }
    throw new AssertionError("page " + page + " is not shown");
  }

  /**
   * Advances the device clock a second and hands a fix to the fused client's callback, stamped
   * with it, as Play services would.
   */
  private void fix(double metresNorth, double metres) throws Exception {
    north = metresNorth;
    altitude = metres;
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    Location location = new Location("fused");
    location.setLatitude(51.5 + metresNorth / 111195.0);
    // A gentle bend: a straight line keeps its middle fixes back from the track until it ends.
    location.setLongitude(-0.1 + bend * Math.sin(metresNorth / 50.0) / 69000.0);
    location.setAccuracy(5f);
    location.setAltitude(metres);
    location.setVerticalAccuracyMeters(3f);
    location.setTime(ShadowSystem.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    Field controllerField = RunModel.class.getDeclaredField("locationController");
    controllerField.setAccessible(true);
    Field callbackField = LocationControllerFusedClient.class.getDeclaredField("locationCallback");
    callbackField.setAccessible(true);
    LocationCallback callback = (LocationCallback) callbackField.get(controllerField.get(null));
    callback.onLocationResult(LocationResult.create(Arrays.asList(location)));
  }

  private static <T> List<View> views(View view, Class<T> type) {
    List<View> found = new ArrayList<>();
    if (type.isInstance(view)) {
      found.add(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        found.addAll(views(((ViewGroup) view).getChildAt(i), type));
      }
    }
    return found;
  }

  private static void texts(View view, List<String> texts) {
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  private static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
