/*
 * Feeds 25 fixes of one fixed accuracy through RecordingApp and checks the bar score that RunModel
 * reports: accuracy 5 gives 5 bars and accuracy 300 gives none.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The GPS signal bars that the Stopwatch screen shows, scored from the fixes' accuracy. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class GpsStatusTrackerTest {
  @Before
  public void open() throws Exception {
    RecordingApp.open();
  }

  @After
  public void close() throws Exception {
    RecordingApp.close();
  }

  @Test
  public void accurateFixesGiveFullBars() throws Exception {
    for (int i = 0; i < 25; i++) {
      // Every fix has accuracy 5, and the first argument grows by 3 from one fix to the next.
      RecordingApp.fix(i * 3.0, 5f);
    }
    assertEquals(5, RunModel.getGpsStatus());
  }

  @Test
  public void fixesWithinAFewHundredMetresGiveNoBars() throws Exception {
    for (int i = 0; i < 25; i++) {
      RecordingApp.fix(i * 3.0, 300f);
    }
    assertEquals(0, RunModel.getGpsStatus());
  }
}
