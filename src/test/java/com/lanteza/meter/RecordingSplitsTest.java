package com.lanteza.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A recording from the launcher's Stopwatch, 30 s at 3 m/s, Lap, then 4 m/s: the split and the
 * laps as its pages show them, the plan's timed laps among them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RecordingSplitsTest extends LauncherScreens {
  private Activity stopwatch;

  /**
   * With Pro, whose next start adds the Intervals page, and the 5K plan's first workout, whose
   * steps after the Lap close laps at 1:30, 3:00 and 4:00: standing that many seconds from Start,
   * with a fix there before it, moving for that many seconds, then a stand of that many; Settings'
   * stop detection takes the stands out of the run time.
   */
  private void record(int still, int moving, int stand) throws Exception {
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    MeterApplication.restartApp(top(), getClass().getSimpleName());
    stopwatch = runClock(10);
    UserActivity.selectActivity(((UserActivity)TrainingPlans.getPlanById(10000).getActivities().get(1)).getId());
    AppUtils.stopDetection = still + stand > 0;
    if (still > 0) {
      RecordingApp.fix(0, 5f);
    }
    press(stopwatch, "Start");
    double north = 0;
    for (int second = 1 - still; second <= moving + stand; second++) {
      north += second < 1 ? 0 : second <= 30 ? 3 : second <= moving ? 4 : 0;
      RecordingApp.fix(north, 5f);
      if (second == 30) {
        press(stopwatch, "Lap");
      }
    }
  }

  /** In its first split, the split under way has covered what the run has, at the run's pace. */
  @Test
  public void theSplitUnderWayReadsTheRunsFigures() throws Exception {
    record(0, 110, 0);
    RunDataGrid grid = (RunDataGrid)find(stopwatch.getWindow().getDecorView(), RunDataGrid.class);
    MetricField[] cells = {MetricField.Distance, MetricField.CurrentSplitDistance, MetricField.AveragePace, MetricField.CurrentSplitAveragePace,
        MetricField.FastestPace, MetricField.CurrentSplitFastestPace};
    for (int i = 0; i < cells.length; i++) {
      grid.setCellMetric(cells[i], ColorChoice.BlackOrWhite, i);
    }
    RecordingApp.fix(414, 5f);
    // Label, value and unit (or the part) of each cell.
    List<String> shown = Arrays.asList(texts(grid).split("\n"));
    assertEquals(shown.get(1), shown.get(4));
    assertEquals(shown.get(7), shown.get(10));
    assertEquals(shown.get(13), shown.get(16));
  }

  /**
   * In review, after Stop and Done: the one split holds the run's distance and calories at once,
   * as what Done sends reads it; the first lap is the 88 m that the run's track covers in its 30 s.
   */
  @Test
  public void theIntervalsPageShowsTheFirstLapsOwnDistanceAndPace() throws Exception {
    record(0, 110, 0);
    press(stopwatch, "Stop");
    press(stopwatch, "Done");
    ActivityStore run = ActivityStore.loadRun(RunModel.getRunId());
    IntervalItem split = IntervalList.loadSplits(RunModel.getRunId()).getItem(0);
    assertEquals(run.getDistance(), split.getDistance(), 0.5);
    assertEquals(run.getCalories(), split.getCalories(), 0.01);
    ViewPager pages = (ViewPager)find(stopwatch.getWindow().getDecorView(), ViewPager.class);
    pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
    runClock(2);
    List<String> shown = Arrays.asList(texts(pages).split("\n"));
    List<String> lap = shown.subList(shown.indexOf("Interval 1"), shown.size());
    assertEquals("0.05 mi", lap.get(lap.indexOf("Distance") + 1));
    assertEquals("9:07 /mi", lap.get(lap.indexOf("Average pace") + 1));
  }

  /**
   * In review, after a stand that stop detection takes out, Stop and Done: the one split is the
   * run, of its run time, pace and calories, and the laps add up to its calories; no part is
   * slower at its fastest than on average.
   */
  @Test
  public void inReviewTheSplitIsTheRunAndTheLapsAddUpToIt() throws Exception {
    record(0, 110, 30);
    press(stopwatch, "Stop");
    press(stopwatch, "Done");
    int runId = RunModel.getRunId();
    ActivityStore run = ActivityStore.loadRun(runId);
    ViewPager pages = (ViewPager)find(stopwatch.getWindow().getDecorView(), ViewPager.class);
    for (int page = 0; !texts(pages).contains("Splits\nSplit\n"); page++) {
      pages.setCurrentItem(page, false);
      runClock(1);
    }
    List<String> shown = Arrays.asList(texts(pages).split("\n"));
    List<String> split = shown.subList(shown.indexOf("Splits"), shown.size());
    String runTime = TimeFormat.format(run.getDuration(), false);
    assertEquals(runTime, split.get(split.indexOf("run time") + 1));
    assertEquals(runTime, split.get(split.indexOf("total run time") + 1));
    assertEquals(AppUtils.formatPace(DistanceUnit.Miles, run.getDuration() / run.getDistance(), true), split.get(split.indexOf("Average pace") + 1));
    assertEquals(AppUtils.formatCalories(run.getCalories(), false), split.get(split.indexOf("Calories") + 1));
    assertFasterAtItsFastest(split);
    IntervalList intervals = IntervalList.load(runId);
    double calories = 0;
    pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
    runClock(2);
    ListView laps = (ListView)find(pages, ListView.class);
    for (int i = 0; i < intervals.getItemCount(); i++) {
      calories += intervals.getItem(i).getCalories();
      laps.setSelection(i);
      runClock(1);
      assertFasterAtItsFastest(Arrays.asList(texts(laps).split("\n")));
    }
    assertEquals(run.getCalories(), calories, 0.01);
  }

  /**
   * 40 s standing from Start, 30 s at 3 m/s, Lap, 30 s at 4 m/s: stop detection's stop begins at
   * the run's start, and the split and the laps add up to the run's distance, run time, stopped
   * time and calories, the 0:41 stopped in the first lap.
   */
  @Test
  public void aStopFromTheStartIsInTheSplitAndTheFirstLap() throws Exception {
    SystemClock.setCurrentTimeMillis(1_750_000_000_000L);
    record(40, 60, 0);
    press(stopwatch, "Stop");
    press(stopwatch, "Done");
    int runId = RunModel.getRunId();
    ActivityStore run = ActivityStore.loadRun(runId);
    for (IntervalList parts : new IntervalList[] {IntervalList.loadSplits(runId), IntervalList.load(runId)}) {
      double[] sums = new double[4];
      for (int i = 0; i < parts.getItemCount(); i++) {
        IntervalItem part = parts.getItem(i);
        double[] figures = {part.getDistance(), part.getRunTime(), part.getStoppedTime(), part.getCalories()};
        Arrays.setAll(sums, f -> sums[f] + figures[f]);
      }
      assertArrayEquals(new double[] {run.getDistance(), run.getDuration(), run.getStoppedTime(), run.getCalories()}, sums, 0.1);
    }
    ViewPager pages = (ViewPager)find(stopwatch.getWindow().getDecorView(), ViewPager.class);
    pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
    runClock(2);
    List<String> lap = Arrays.asList(texts(find(pages, ListView.class)).split("\n"));
    assertEquals("0:41", lap.get(lap.indexOf("Stopped time") + 1));
  }

  /**
   * A run of 5:02, trimmed to 1:00-4:00 as the trim screen saves it: its laps are those of the kept
   * part, cut to it, and add up to its run time and distance; the last ends 3:00 into it.
   */
  @Test
  public void aTrimmedRunsLapsAreCutToItsKeptPart() throws Exception {
    record(0, 302, 0);
    press(stopwatch, "Stop");
    press(stopwatch, "Done");
    int runId = RunModel.getRunId();
    ActivityStore.setTrim(runId, 60, 240);
    ActivityStore run = ActivityStore.loadRun(runId);
    IntervalList laps = IntervalList.load(runId);
    double time = 0;
    double distance = 0;
    for (int i = 0; i < laps.getItemCount(); i++) {
      time += laps.getItem(i).getRunTime();
      distance += laps.getItem(i).getDistance();
    }
    assertEquals(run.getDuration(), time, 0.5);
    assertEquals(run.getDistance(), distance, 0.5);
    assertEquals(180, laps.getItem(laps.getItemCount() - 1).getTotalTime(), 0.5);
  }

  /**
   * While recording the plan's workout, Lap at 0:30 and 1:00, then 6 m/s, above the Run's outlier
   * limit, so the stored track runs far behind: at 4:20 the Intervals page shows each of the four
   * closed laps with its own row's distance (the third 540 m, not the run's since its start).
   */
  @Test
  public void whileRecordingEachClosedLapReadsItsRow() throws Exception {
    record(0, 0, 0);
    double north = 0;
    for (int second = 1; second <= 260; second++) {
      north += second <= 60 ? 3 : 6;
      RecordingApp.fix(north, 5f);
      if (second == 30 || second == 60) {
        press(stopwatch, "Lap");
      }
    }
    ViewPager pages = (ViewPager)find(stopwatch.getWindow().getDecorView(), ViewPager.class);
    pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
    runClock(1);
    ListView laps = (ListView)find(pages, ListView.class);
    SQLStatement rows = new SQLStatement("SELECT distanceDelta FROM runInterval WHERE runID=? ORDER BY sequenceID");
    rows.bindInt(RunModel.getRunId());
    int i = 0;
    for (; rows.step(); i++) {
      laps.setSelection(i);
      runClock(1);
      List<String> shown = Arrays.asList(texts(laps).split("\n"));
      List<String> lap = shown.subList(shown.indexOf("Interval " + (i + 1)), shown.size());
      assertEquals(AppUtils.formatDistance(DistanceUnit.Miles, rows.columnDouble(), false, true, false), lap.get(lap.indexOf("Distance") + 1));
    }
    rows.close();
    assertEquals(4, i);
  }

  private static void assertFasterAtItsFastest(List<String> part) {
    String average = part.get(part.indexOf("Average pace") + 1);
    String fastest = part.get(part.indexOf("Fastest pace") + 1);
    assertTrue(fastest + " against " + average, seconds(fastest) <= seconds(average));
  }

  /** The seconds of a pace such as 6:42 /mi. */
  private static int seconds(String pace) {
    String[] parts = pace.split("[: ]");
    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
  }
}
