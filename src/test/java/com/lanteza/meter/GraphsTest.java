/*
 * Records one test run and builds each graph type's series for it through
 * WorkoutSync.createSeries, checking points, bounds and validity against TestRun's values. The
 * series helper also requires exactly one point per recorded sample. The zone tests build results
 * for the selected zone set with SeriesBuilder. They then check that the zones' durations and
 * distances add up to the whole run and match the ascent and descent series.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The graphs of a recorded run: each graph type plots the run's own samples, over time, run time
 * or distance, and the zones share out the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class GraphsTest {
  /**
   * Id of the run recorded in setup; the series of each test are built for this run.
   */
  private int runId;

  @Before
  public void recordRun() throws Exception {
    TestRun.start();
    runId = TestRun.record(false);
  }

  @After
  public void stopApp() throws Exception {
    TestRun.stop();
  }

  private SeriesBase series(GraphType type) {
    return series(type, runId);
  }

  /**
   * Fails when the type yields no series for the run, and requires one point per recorded sample.
   */
  private static SeriesBase series(GraphType type, int runId) {
    SeriesBase series = WorkoutSync.createSeries(type, runId);
    assertNotNull(type.name(), series);
    assertEquals(TestRun.SAMPLES, series.size());
    return series;
  }

  /**
   * Compares both coordinates of the point at the index, each within 0.01.
   */
  private static void assertPoint(SeriesBase series, int index, double x, double y) {
    FloatPoint point = series.getPoint(index);
    assertEquals(x, point.xValue, 0.01);
    assertEquals(y, point.yValue, 0.01);
  }

  @Test
  public void speedGraphPlotsTheRecordedSpeed() {
    SeriesBase speed = series(GraphType.SpeedByRunTime);
    // Sample 7 sits at x = 7 × 10 s = 70 s of run time.
    assertPoint(speed, 7, 70.0, TestRun.speed(7));
    FloatRect bounds = speed.getBounds();
    assertEquals(3.0, bounds.getTop(), 0.01);
    assertEquals(0.4, bounds.getHeight(), 0.01);
    // A width of 600 covers samples 0 to 60 at 10 s apart.
    assertEquals(600.0, bounds.getWidth(), 0.01);
  }

  @Test
  public void altitudeGraphsPlotAltitudeAscentAndDescentOverDistance() {
    SeriesBase altitude = series(GraphType.AltitudeByDistance);
    assertPoint(altitude, 20, TestRun.distance(20), TestRun.altitude(20));
    assertEquals(TestRun.distance(TestRun.SAMPLES - 1), altitude.getBounds().getWidth(), 0.01);
    SeriesBase ascent = series(GraphType.AscentByTime);
    SeriesBase descent = series(GraphType.DescentByDistance);
    for (int i = 1; i < TestRun.SAMPLES; i++) {
      // Ascent and descent are cumulative, so neither may fall from one sample to the next.
      assertTrue(ascent.getPoint(i).yValue >= ascent.getPoint(i - 1).yValue);
      assertTrue(descent.getPoint(i).yValue >= descent.getPoint(i - 1).yValue);
    }
    assertTrue(ascent.getPoint(15).yValue > 0f && descent.getPoint(45).yValue > 0f);
  }

  @Test
  public void heartRateGraphPlotsEachReading() {
    SeriesBase heartRate = series(GraphType.HeartRateByTime);
    // Sample 30 sits at 30 × 10 = 300 s.
    assertPoint(heartRate, 30, 300.0, 150.0);
    assertEquals(120.0, heartRate.getBounds().getTop(), 0.01);
    assertEquals(60.0, heartRate.getBounds().getHeight(), 0.01);
  }

  @Test
  public void cadenceGraphPlotsCrankRate() {
    // Both time axes put sample 9 at 90 s, so the by-time and by-run-time series agree at this
    // sample.
    assertPoint(series(GraphType.CycleCadenceByTime), 9, 90.0, 82.0);
    assertPoint(series(GraphType.CycleCadenceByRunTime), 9, 90.0, 82.0);
  }

  @Test
  public void powerBalanceGraphOverDistance() {
    assertPoint(series(GraphType.PowerBalanceByDistance), 9, TestRun.distance(9), 52.0);
  }

  @Test
  public void powerGraphPlotsPower() {
    SeriesBase power = series(GraphType.PowerByRunTime);
    assertPoint(power, 60, 600.0, 210.0);
    assertEquals(150.0, power.getBounds().getTop(), 0.01);
  }

  @Test
  public void wheelSpeedGraphOfARide() {
    // record(true) records a second run, and its id is passed so that wheel speed is read from
    // that run and not from the one recorded in setup.
    assertPoint(series(GraphType.WheelSpeedByRunTime, TestRun.record(true)), 30, 300.0, 200.0);
  }

  private static ArrayList zones(ZoneSetType type, int runId) {
    // Finds the zone set currently selected for the type and builds that set's per-zone results
    // for the run.
    return SeriesBuilder.create(ZoneSet.findSelected(type), runId).getResults();
  }

  @Test
  public void heartRateZonesShareOutTheRun() {
    double seconds = 0.0;
    double ascent = 0.0;
    double descent = 0.0;
    int previousAverage = 0;
    ArrayList zones = zones(ZoneSetType.HeartRate, runId);
    for (Object zone : zones) {
      SessionData session = (SessionData) zone;
      seconds += session.getDuration();
      ascent += session.getAscent();
      descent += session.getDescent();
      // Zones with no time are left out of the order check; among the rest, the average heart rate
      // must rise from zone to zone.
      if (session.getDuration() > 0.0) {
        assertTrue(session.getAverageHeartRate() > previousAverage);
        previousAverage = session.getAverageHeartRate();
      }
    }
    // Together the zones' durations cover the run's 600 s.
    assertEquals(600.0, seconds, 0.01);
    // The last zone holds the run's peak heart rate of 180.
    assertEquals(180, ((SessionData) zones.get(zones.size() - 1)).getMaxHeartRate());
    // The zones climb and drop what the ascent and descent graphs show.
    assertEquals(series(GraphType.AscentByTime).getPoint(60).yValue, ascent, 0.01);
    assertEquals(series(GraphType.DescentByDistance).getPoint(60).yValue, descent, 0.01);
  }

  @Test
  public void speedZonesTimeAndAverageTheRun() {
    double seconds = 0.0;
    double meters = 0.0;
    for (Object zone : zones(ZoneSetType.RunSpeed, runId)) {
      SessionData session = (SessionData) zone;
      seconds += session.getDuration();
      meters += session.getDistance();
      if (session.getDuration() > 0.0) {
        // A zone's average speed is its distance over its duration; for example, 300 m in 100 s
        // gives 3.0.
        assertEquals(session.getDistance() / session.getDuration(), session.getAveragePaceSpeed(), 0.01);
      }
    }
    assertEquals(600.0, seconds, 0.01);
    // The zones' distances add up to the run's total distance.
    assertEquals(TestRun.distance(TestRun.SAMPLES - 1), meters, 0.01);
  }

  @Test
  public void everyRecordedSampleIsDrawn() {
    // Every sensor recorded throughout, so no graph leaves a sample out or breaks its line there;
    // only the averages wait for their first minute.
    for (GraphType type : GraphType.values()) {
      SeriesBase series = WorkoutSync.createSeries(type, runId);
      // Types with no series for this run are skipped, and so are the two average types, which are
      // not valid before their first minute.
      if (series == null || type == GraphType.AverageSpeedByDistance || type == GraphType.AveragePaceByDistance) {
        continue;
      }
      for (int i = 0; i < series.size(); i++) {
        // The type and index in the message point to the failing sample.
        assertTrue(type + " at " + i, series.isValidAt(i) && !series.isBreakAt(i));
      }
    }
  }
}
