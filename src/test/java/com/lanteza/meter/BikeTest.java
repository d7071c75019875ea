package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Bikes: the rides recorded on the selected bike add to its distance. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class BikeTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  /** The Cycle activity takes the bike selected in the settings (its own bike is "app setting"). */
  @Test
  public void ridesOnTheSelectedBikeAddToItsDistance() {
    Bike bike = new Bike();
    bike.setName("Road");
    bike.setDistance(1000000);
    bike.saveNew();
    Bike.setSelectedBikeId(bike.getId());
    Activity2.selectActivity(4);
    AppData.record(3600, 30000);

    assertEquals(bike.getId(), Bike.getActiveBikeId());
    assertEquals(1, bike.countRuns());
    assertEquals(1030000, bike.getTotalDistance(), 0.01);
    assertFalse(bike.canDelete());
  }
}
