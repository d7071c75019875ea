package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/** The recording across a restart of the app: a run left recording is taken back, stopped; a reviewed one is let go. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RunModelTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  @Test
  public void aRunLeftRecordingContinuesStoppedAfterARestart() {
    UserActivity.selectActivity(1);
    RunModel.startRun(true, false, true, null);
    int runId = RunModel.getRunId();
    ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
    RunModel.adjustDistance(1000);

    AppData.restart();
    assertEquals(RecordingState.Stopped, RunModel.getState());
    assertEquals(runId, RunModel.getRunId());
    assertEquals(1000, RunModel.getDistance(), 0.01);
    assertEquals(300, RunModel.getElapsedTime(), 5);

    RunModel.startRun(true, false, true, null);
    ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
    RunModel.finishRun(false, false, false);
    assertEquals(400, ActivityStore.loadRun(runId).getDuration(), 5);
  }

  /** A run under review when the app restarts is no longer the model's: it shows in the history. */
  @Test
  public void aReviewedRunIsInTheHistoryAfterARestart() {
    UserActivity.selectActivity(1);
    int runId = AppData.record(600, 2000);
    RunModel.startReview(runId);
    assertEquals(RecordingState.Review, RunModel.getState());

    AppData.restart();
    assertEquals(RecordingState.Ready, RunModel.getState());
    assertEquals(1, new RunSummaryList(-1).getRuns().size());
    // The Stopwatch, ready for the next run, shows none of the reviewed run's distance.
    assertEquals(0, RunModel.getDistance(), 0.01);
  }

  /** A steady climb of 0.2 m a second, 2 m a second on: each second's calories are those of that climb rate. */
  @Test
  public void aSteadyClimbCountsTheCaloriesOfItsClimbRate() throws Exception {
    UserActivity.selectActivity(1);
    RunModel.startRun(true, false, true, null);
    for (int second = 0; second <= 60; second++) {
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      RecordingApp.fixAt(ShadowSystem.currentTimeMillis(), second * 2, 5f, 20 + second * 0.2);
    }
    double perSecond = EnergyCalculator.caloriesFromDistance(RunModel.getDistance() / 60, AppUtils.weight, UserActivity.getSelected().getType(), 0.2);
    assertEquals(60 * perSecond, RunModel.getEnergy(), 0.01 * 60 * perSecond);
  }

  /** Stop marks a lap only with Settings' lap on stop, which is off at first. */
  @Test
  public void aStopMarksALapOnlyWithLapOnStop() {
    UserActivity.selectActivity(1);
    for (int laps = 0; laps < 2; laps++) {
      RunModel.startRun(true, false, true, null);
      ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
      RunModel.stopRun(true, false, null);
      assertEquals(laps, RecordingApp.count("SELECT COUNT(*) FROM runInterval WHERE runID=" + RunModel.getRunId()));
      AppUtils.lapOnStop = true;
    }
  }

  /**
   * On the Stopwatch, a fix at the Start instant, 60 s at 4 m/s, a 20 s stand, Stop, Continue,
   * 10 s, Stop, Done: the one split, read from the stored track, holds the run's own distance.
   */
  @Test
  public void afterStopAndContinueTheSplitReadsTheRunsDistance() throws Exception {
    UserActivity.selectActivity(1);
    ActivityController<StopwatchActivity> stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup();
    RecordingApp.fix(0, 5f);
    LauncherScreens.press(stopwatch.get(), "Start");
    for (int second = 1; second <= 80; second++) {
      RecordingApp.fix(Math.min(second, 60) * 4, 5f);
    }
    LauncherScreens.press(stopwatch.get(), "Stop");
    LauncherScreens.press(stopwatch.get(), "Continue");
    for (int second = 1; second <= 10; second++) {
      RecordingApp.fix(240 + second * 4, 5f);
    }
    LauncherScreens.press(stopwatch.get(), "Stop");
    LauncherScreens.press(stopwatch.get(), "Done");
    int runId = RunModel.getRunId();
    assertEquals(ActivityStore.loadRun(runId).getDistance(), IntervalList.loadSplits(runId).getItem(0).getDistance(), 0.5);
    stopwatch.pause().stop().destroy();
  }

  /**
   * On the Stopwatch, a fix a second before Start, one stamped at the Start instant and handed on
   * just after it, 60 s at 4 m/s, Stop, a fix 5 m on, Continue, one stamped at that instant 5 m
   * on again, 10 s, Stop, Done: the run, its split and its track hold 280 m, and its raw
   * locations start with the run.
   */
  @Test
  public void aFixStampedAtStartOrContinueCountsInTheRunAndItsTrack() throws Exception {
    UserActivity.selectActivity(1);
    ActivityController<StopwatchActivity> stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup();
    RecordingApp.fix(-4, 5f);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    Timestamp pressed = Timestamp.now();
    LauncherScreens.press(stopwatch.get(), "Start");
    RecordingApp.fixAt(pressed.getTime(), 0, 5f);
    for (int second = 1; second <= 60; second++) {
      RecordingApp.fix(second * 4, 5f);
    }
    LauncherScreens.press(stopwatch.get(), "Stop");
    RecordingApp.fix(245, 5f);
    pressed = Timestamp.now();
    LauncherScreens.press(stopwatch.get(), "Continue");
    RecordingApp.fixAt(pressed.getTime(), 250, 5f);
    for (int second = 1; second <= 10; second++) {
      RecordingApp.fix(250 + second * 4, 5f);
    }
    LauncherScreens.press(stopwatch.get(), "Stop");
    LauncherScreens.press(stopwatch.get(), "Done");
    int runId = RunModel.getRunId();
    assertEquals(280, ActivityStore.loadRun(runId).getDistance(), 0.5);
    assertEquals(280, IntervalList.loadSplits(runId).getItem(0).getDistance(), 0.5);
    assertEquals(280, RecordingApp.count("SELECT ROUND(SUM(distanceDelta)) FROM coordinate WHERE runID=" + runId));
    SQLStatement blobs = new SQLStatement("SELECT blob FROM locationBlob WHERE runID=" + runId + " ORDER BY blobID");
    blobs.step();
    AllProcessor.Sample first = new AllProcessor.Sample();
    System.arraycopy(blobs.columnBlob(), 0, first.buffer(), 0, first.recordSize());
    blobs.close();
    assertEquals(0, first.wcTimeOffset(), 0.1);
    stopwatch.pause().stop().destroy();
  }
}
