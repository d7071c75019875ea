/*
 * Records a run through RunModel while the shadow main looper stands in for elapsed time, then
 * reads it back through ActivityStore. Another test saves a run directly and reads its distance
 * over time. AppData.start() and stop() bracket each test, so every test begins with fresh app
 * data.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A recorded run saved to the run table and read back, and the distance read from its track. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class ActivityStoreTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  @Test
  public void recordedRunIsSavedAndReadBack() {
    Timestamp begin = Timestamp.now();
    // The looper idles for 600 s, stays stopped for 60 s, then resumes the same run for another
    // 300 s. Duration is 600 + 300 = 900 s, and the 60 s stop counts as pause.
    RunModel.startRun(true, false, true, null);
    int runId = RunModel.getRunId();
    ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
    RunModel.stopRun(true, false, null);
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    RunModel.startRun(true, false, true, null);
    ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
    // The distance is set directly, since no fixes were recorded.
    RunModel.adjustDistance(2500);
    RunModel.finishRun(false, false, false);

    ActivityStore run = ActivityStore.loadRun(runId);
    assertNotNull(run);
    assertEquals(900, run.getDuration(), 0.01);
    assertEquals(60, run.getPauseSeconds(), 0.01);
    assertEquals(2500, run.getDistance(), 0.01);
    assertEquals(begin.secondsSince(run.getStartTimestamp()), 0, 0.001);
    assertEquals(UserActivity.getSelected().getId(), run.getActivityId());
    // Finishing leaves the recorder ready for a new run.
    assertEquals(RecordingState.Ready, RunModel.getState());

    ActivityStore.deleteRun(runId, "test");
    assertFalse(ActivityStore.exists(runId));
  }

  /** Callers read the distance at a time of the run (laps, splits, exports): the track's distance, not the stops. */
  @Test
  public void distanceSeriesGivesTheTrackDistanceOverTime() {
    Timestamp begin = Timestamp.now();
    // A duration of 20 and a distance of 200 match the track below: the last row is at 20 s, and
    // the distances sum to 200.
    int runId = ActivityStore.saveRun(-1, UserActivity.getSelected().getId(), begin, 20, 0, 200, 0, 0, 0, 0, false, false, false, false, -1, -1, false);
    // Each row is the time in seconds and the metres covered since the previous row, so the run is
    // at 100 m after 10 s and 200 m after 20 s.
    AppData.addTrack(runId, new double[][] {{0, 0}, {10, 100}, {20, 100}});
    DistanceSeries series = ActivityStore.getDistanceSeries(runId);
    assertNotNull(series);
    // Halfway between 10 s and 20 s, at 15 s, the distance lies halfway between 100 m and 200 m,
    // which is 150 m. Halfway to the first row, 50 m is reached at 5 s.
    assertEquals(150, series.distanceAt(15), 0.01);
    assertEquals(5, series.timeAtDistance(50), 0.01);
  }
}
