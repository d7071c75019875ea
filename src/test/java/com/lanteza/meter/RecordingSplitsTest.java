package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A recording from the launcher's Stopwatch, 30 s at 3 m/s, Lap, then 4 m/s: the split and the
 * laps as its pages show them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RecordingSplitsTest extends LauncherScreens {
  private Activity stopwatch;

  /** With Pro, whose next start adds the Intervals page, and the plain Run activity: 110 s. */
  private void record() throws Exception {
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    MeterApplication.restartApp(top(), getClass().getSimpleName());
    stopwatch = runClock(10);
    Activity2.selectActivity(1);
    press(stopwatch, "Start");
    double north = 0;
    for (int second = 1; second <= 110; second++) {
      north += second <= 30 ? 3 : 4;
      RecordingApp.fix(north, 5f);
      if (second == 30) {
        press(stopwatch, "Lap");
      }
    }
  }

  /** In its first split, the split under way has covered what the run has, at the run's pace. */
  @Test
  public void theSplitUnderWayReadsTheRunsFigures() throws Exception {
    record();
    RunDataGrid grid = (RunDataGrid)find(stopwatch.getWindow().getDecorView(), RunDataGrid.class);
    MetricField[] cells = {MetricField.Distance, MetricField.CurrentSplitDistance, MetricField.AveragePace, MetricField.CurrentSplitAveragePace};
    for (int i = 0; i < cells.length; i++) {
      grid.setCellMetric(cells[i], ColorChoice.BlackOrWhite, i);
    }
    RecordingApp.fix(414, 5f);
    // Label, value and unit (or the part) of each cell.
    List<String> shown = Arrays.asList(texts(grid).split("\n"));
    assertEquals(shown.get(1), shown.get(4));
    assertEquals(shown.get(7), shown.get(10));
  }

  /** The first lap, after Stop, is the 87 m that the run covered in its 30 s. */
  @Test
  public void theIntervalsPageShowsTheFirstLapsOwnDistanceAndPace() throws Exception {
    record();
    press(stopwatch, "Stop");
    ViewPager pages = (ViewPager)find(stopwatch.getWindow().getDecorView(), ViewPager.class);
    pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
    runClock(2);
    List<String> shown = Arrays.asList(texts(pages).split("\n"));
    List<String> lap = shown.subList(shown.indexOf("Interval 1"), shown.size());
    assertEquals("0.05 mi", lap.get(lap.indexOf("Distance") + 1));
    assertEquals("9:15 /mi", lap.get(lap.indexOf("Average pace") + 1));
  }
}
