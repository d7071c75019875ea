/*
 * Checks auto-pause against the stored stop-detection events. RecordingApp.fix hands in positions,
 * and the test compares the running time, the distance and the events written for the run. It does
 * this with stop detection on and with it off.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Auto-pause: with stop detection on, a standstill is taken out of the running time. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class StopDetectorTest {
  @Before
  public void open() throws Exception {
    RecordingApp.open();
  }

  @After
  public void close() throws Exception {
    RecordingApp.close();
  }

  @Test
  public void standstillPausesTheRunningTime() throws Exception {
    AppUtils.stopDetection = true;
    RunModel.startRun(true, false, false, null);
    // Twenty positions 3 m apart end at 57 m; sixty more at 57 m make a standstill.
    for (int i = 0; i < 20; i++) {
      RecordingApp.fix(i * 3.0, 5f);
    }
    for (int i = 0; i < 60; i++) {
      RecordingApp.fix(57.0, 5f);
    }
    // About 20 s counts: the 60 positions spent standing still are left out.
    assertEquals(20.0, RunModel.getElapsedTime(), 1.0);
    for (int i = 1; i < 20; i++) {
      RecordingApp.fix(57.0 + i * 3.0, 5f);
    }
    assertEquals(39.0, RunModel.getElapsedTime(), 1.5);
    // The distance is 57 m before the stop and 19 × 3 = 57 m after it: 114 m.
    assertEquals(114.0, RunModel.getDistance(), 0.5);
    assertEquals(Arrays.asList(AutoEvent.Start, AutoEvent.AutoStop, AutoEvent.AutoStart), events());
  }

  @Test
  public void withoutStopDetectionTheClockRunsOn() throws Exception {
    RunModel.startRun(true, false, false, null);
    for (int i = 0; i < 60; i++) {
      RecordingApp.fix(0.0, 5f);
    }
    assertEquals(60.0, RunModel.getElapsedTime(), 1.0);
    assertEquals(Arrays.asList(AutoEvent.Start), events());
  }

  /**
   * Reads the current run's stored actions in sequenceID order and turns each code into an
   * AutoEvent.
   */
  private static List<AutoEvent> events() {
    List<AutoEvent> events = new ArrayList<>();
    SQLStatement statement = new SQLStatement("SELECT action FROM stopDetection WHERE runID=? ORDER BY sequenceID");
    statement.bindInt(RunModel.getRunId());
    while (statement.step()) {
      events.add(AutoEvent.fromCode(statement.columnInt()));
    }
    statement.close();
    return events;
  }
}
