package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** An interval workout: the steps of the Run intervals activity end on time and are the run's laps. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RunStateTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  /** Warm-up 300 s, four rounds of 90 s fast and 60 s slow, cool-down 300 s; the 10 s after it are a lap. */
  @Test
  public void theStepsOfAnIntervalWorkoutBecomeItsLaps() {
    UserActivity.selectActivity(10001);
    // With Settings' lap on stop, Done's stop closes the last lap.
    AppUtils.lapOnStop = true;
    RunModel.startRun(true, false, true, null);
    int runId = RunModel.getRunId();
    for (int second = 0; second < 1210; second++) {
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
    RunModel.finishRun(false, false, false);

    IntervalList laps = IntervalList.load(runId);
    assertEquals(11, laps.getItemCount());
    double[] times = {300, 90, 60, 90, 60, 90, 60, 90, 60, 300, 10};
    for (int i = 0; i < times.length; i++) {
      assertEquals(times[i], laps.getItem(i).getRunTime(), 1);
    }
    assertEquals("Warm Up", laps.getItem(0).getName());
    assertEquals("Run Fast", laps.getItem(1).getName());
    assertEquals("Run Slow", laps.getItem(8).getName());
    assertEquals("Cool Down", laps.getItem(9).getName());
    assertEquals("Lap", laps.getItem(10).getName());
  }
}
