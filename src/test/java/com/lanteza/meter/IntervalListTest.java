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

/** The laps taken during a recording and the splits of a run, as the run's screens read them. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class IntervalListTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  /**
   * The plain Run activity (no interval steps), 100 m every 10 s for 900 s, the run's distance
   * set as it stands at each lap; laps taken at 300 s and 600 s, the last lap closed at the finish.
   */
  private static int recordWithLaps() {
    UserActivity.selectActivity(1);
    RunModel.startRun(true, false, true, null);
    int runId = RunModel.getRunId();
    double[][] track = new double[91][];
    for (int i = 0; i < track.length; i++) {
      track[i] = new double[] {i * 10, i == 0 ? 0 : 100};
    }
    AppData.addTrack(runId, track);
    for (int lap = 0; lap < 2; lap++) {
      ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
      RunModel.adjustDistance(3000 * (lap + 1));
      RunState.recordLapInterval(null, true);
    }
    ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
    RunModel.adjustDistance(9000);
    RunModel.finishRun(false, false, false);
    return runId;
  }

  @Test
  public void lapsTakenWhileRecordingAreReadBack() {
    int runId = recordWithLaps();
    IntervalList laps = IntervalList.load(runId);
    assertEquals(3, laps.getItemCount());
    for (int i = 0; i < 3; i++) {
      assertEquals(300, laps.getItem(i).getRunTime(), 0.5);
      assertEquals(3000, laps.getItem(i).getDistance(), 5);
    }
  }

  @Test
  public void splitsFollowTheActivitysSplitDistance() {
    int runId = recordWithLaps();
    double split = ActivityStore.getActivity(runId).getSplitDistance();
    IntervalList splits = IntervalList.loadSplits(runId);
    assertEquals((int) Math.ceil(9000 / split), splits.getItemCount());
    assertEquals(split, splits.getItem(0).getDistance(), 100);
    assertEquals(split / 10, splits.getItem(0).getRunTime(), 0.5);
    // Trimmed to 1:00-4:00, its last split ends 3:00 of run time into the kept part.
    ActivityStore.setTrim(runId, 60, 240);
    splits = IntervalList.loadSplits(runId);
    assertEquals(180, splits.getItem(splits.getItemCount() - 1).getTotalTime(), 0.5);
  }

  /** With Settings' lap on stop, a stop closes the lap; the time stopped counts in no lap's run time. */
  @Test
  public void aStopClosesTheLapAndItsTimeIsLeftOut() {
    UserActivity.selectActivity(1);
    AppUtils.lapOnStop = true;
    RunModel.startRun(true, false, true, null);
    int runId = RunModel.getRunId();
    AppData.addTrack(runId, new double[][] {{0, 0}, {300, 1000}, {700, 1000}});
    ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
    RunModel.stopRun(true, false, null);
    ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
    RunModel.startRun(true, false, true, null);
    ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
    RunModel.adjustDistance(2000);
    RunModel.finishRun(false, false, false);

    IntervalList laps = IntervalList.load(runId);
    assertEquals(2, laps.getItemCount());
    assertEquals(300, laps.getItem(0).getRunTime(), 0.5);
    assertEquals(300, laps.getItem(1).getTime(), 0.5);
    assertEquals(100, laps.getItem(1).getStoppedTime(), 0.5);
    assertEquals(ActivityStore.loadRun(runId).getDuration(), laps.getItem(0).getRunTime() + laps.getItem(1).getRunTime(), 0.5);
  }
}
