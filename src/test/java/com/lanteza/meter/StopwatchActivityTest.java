/*
 * Records runs through the Stopwatch buttons. press finds a button by its text, checks that it is
 * visible and clicks it, while RecordingApp hands in positions and counts database rows. Each test
 * builds a fresh Stopwatch, and @After closes it before the app.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/** Recording from the Stopwatch screen: Start, fixes, Lap, Stop, Continue, Done. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class StopwatchActivityTest {
  private ActivityController<StopwatchActivity> stopwatch;
  /**
   * The root view that press and find search for labels.
   */
  private View screen;

  @Before
  public void openStopwatch() throws Exception {
    RecordingApp.open();
    stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup();
    screen = stopwatch.get().getWindow().getDecorView();
  }

  @After
  public void close() throws Exception {
    // The Stopwatch is closed, as when the app's task is removed: left open, it keeps its cells
    // registered for the refresh timer, whose ticks end with this test, and a later start in this
    // JVM would wait for them.
    stopwatch.pause().stop().destroy();
    RecordingApp.close();
  }

  @Test
  public void buttonsRecordARun() throws Exception {
    // Pro is provisioned so that Lap records an interval rather than opening the Upgrade screen.
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    press("Start");
    assertEquals(RecordingState.Running, RunModel.getState());
    int runId = RunModel.getRunId();
    // 31 positions 3 m apart make 30 steps: 30 × 3 = 90 m.
    for (int i = 0; i < 31; i++) {
      RecordingApp.fix(i * 3.0, 5f);
    }
    assertEquals(90.0, RunModel.getDistance(), 0.5);
    assertEquals(3.0, RunModel.getGpsSpeed(), 0.1);
    press("Lap");
    assertEquals(1, RecordingApp.count("SELECT COUNT(*) FROM runInterval WHERE runID=" + runId));
    // The Lap starts a new lap, so its time is back near zero.
    assertEquals(0.0, RunModel.getCurrentLapTime(), 0.5);
    press("Stop");
    assertEquals(RecordingState.Stopped, RunModel.getState());
    double running = RunModel.getElapsedTime();
    // A position handed in while Stopped changes neither the distance nor the running time.
    RecordingApp.fix(200.0, 5f);
    assertEquals(90.0, RunModel.getDistance(), 0.5);
    assertEquals(running, RunModel.getElapsedTime(), 0.01);
    press("Continue");
    assertEquals(RecordingState.Running, RunModel.getState());
    // The first position after Continue does not add the 110 m jump from 90 to 200; only the 3 m
    // step to 203 counts, so the run ends at 93 m.
    RecordingApp.fix(200.0, 5f);
    RecordingApp.fix(203.0, 5f);
    press("Stop");
    press("Done");
    // Done moves the state to Review, and the run is stored with its 93 m.
    assertEquals(RecordingState.Review, RunModel.getState());
    assertEquals(93.0, ActivityStore.loadRun(runId).getDistance(), 0.5);
  }

  /** Stopped again after a ten-minute stop, the label reads the time of the last Stop. */
  @Test
  public void labelReadsTheTimeOfTheLastStop() throws Exception {
    press("Start");
    RecordingApp.fix(0.0, 5f);
    press("Stop");
    // Ten minutes pass between the first Stop and Continue.
    ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
    press("Continue");
    RecordingApp.fix(3.0, 5f);
    press("Stop");
    // The clock is read right after the second Stop, before the second of idling that lets the
    // label refresh.
    Date stopped = new Date(ShadowSystem.currentTimeMillis());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(stopped);
    // The label must match its full text, with the time formatted as the label formats it; the
    // time itself is the assertion message.
    assertNotNull(time, find(screen, AppUtils.format(AppUtils.localize("StoppedAt"), time)));
  }

  @Test
  public void lapUnpaidOpensTheUpgrade() throws Exception {
    press("Start");
    press("Lap");
    // No interval row is written, and the next screen started is Upgrade.
    assertEquals(0, RecordingApp.count("SELECT COUNT(*) FROM runInterval"));
    assertEquals(UpgradeActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }

  /** The Activities picker selects Hike: the activity button shows it before any run. */
  @Test
  public void activityButtonShowsTheActivityJustChosen() {
    String hike = UserActivity.getById(3).getName();
    // Before the selection, no text on the screen reads Hike.
    assertNull(find(screen, hike));
    UserActivity.selectActivity(3);
    // A second of idling lets the screen refresh to the new activity.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertNotNull(find(screen, hike));
  }

  private void press(String label) {
    View button = find(screen, label);
    // The label is the assertion message, so a hidden button names itself.
    assertEquals(label, View.VISIBLE, button.getVisibility());
    button.performClick();
  }

  /**
   * Searches depth first and returns the first TextView whose text equals the label, or null when
   * there is none. contentEquals compares against the CharSequence itself.
   */
  private static View find(View view, String label) {
    if (view instanceof TextView && label.contentEquals(((TextView)view).getText())) {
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
