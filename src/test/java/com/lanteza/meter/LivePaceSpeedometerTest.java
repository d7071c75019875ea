package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The live speed of a recording, from its GPS fixes: distance over time in moving windows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class LivePaceSpeedometerTest {
  private final Timestamp start = Timestamp.now();
  private LivePaceSpeedometer speedometer;

  @Before
  public void startRecording() throws Exception {
    TestRun.start();
    speedometer = new LivePaceSpeedometer();
    speedometer.onStart(0, start, start, null, 0.0);
  }

  @After
  public void stopApp() throws Exception {
    TestRun.stop();
  }

  /** A fix 30 m further north for each 10 s, so 3 m/s. */
  private void fix(int second, int meters) {
    speedometer.onLocation(new CoordinateConverter(45.0 + meters / 111195.0, 7.0, 0f, 100f, 5f, start.at(second), 0f, 0f), RecordingState.Running);
  }

  @Test
  public void speedFollowsTheFixes() {
    for (int i = 0; i <= 6; i++) {
      fix(i * 10, i * 30);
    }
    assertEquals(3.0, speedometer.getRateMin(), 0.05);
    assertEquals(3.0, speedometer.getRateMax(), 0.05);
  }

  @Test
  public void standingStillAndStaleFixes() {
    fix(0, 0);
    fix(10, 30);
    // The same place 10 s later counts as standing still; a fix from before the last one is
    // dropped. The speed is the window's: 30 m in 20 s.
    fix(20, 30);
    fix(15, 300);
    assertEquals(1.5, speedometer.getRateMin(), 0.01);
    assertEquals(3.0, speedometer.getRateMax(), 0.05);
  }
}
