/*
 * Checks three rules for shoes. Runs recorded in the selected shoes add to their distance. Runs of
 * unnamed shoes pass to Lost and Found when the app next starts. Shoes selected while a run is
 * recording take that run. Each test runs between AppData.start and AppData.stop, and newShoes
 * stores shoes with a name and a starting distance before they are used.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Shoes: the runs recorded in them add to their distance; unnamed shoes go to Lost and Found. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class ShoesTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  private static Shoes newShoes(String name, double initialDistance) {
    Shoes shoes = new Shoes();
    shoes.setName(name);
    shoes.setInitialDistance(initialDistance);
    // Name and initial distance are set before create, so the stored shoes carry both.
    shoes.create();
    return shoes;
  }

  /** The Run activity takes the shoes selected in the settings (its own shoes are "app setting"). */
  @Test
  public void runsInTheSelectedShoesAddToTheirDistance() {
    Shoes shoes = newShoes("Trail", 100000);
    Shoes.setSelectedShoesId(shoes.getId());
    // Activity 1 takes its shoes from the settings, so the selection above decides which shoes get
    // the run.
    UserActivity.selectActivity(1);
    AppData.record(1800, 5000);

    assertEquals(1, shoes.countRuns());
    // The 5000 m run adds to the 100000 m start: 100000 + 5000 = 105000.
    assertEquals(105000, shoes.getTotalDistance(), 0.01);
    // Shoes that have a run are kept, so deleteIfUnused answers false.
    assertFalse(shoes.deleteIfUnused());
  }

  @Test
  public void runsOfUnnamedShoesMoveToLostAndFoundAtTheNextStart() {
    Shoes unnamed = newShoes("", 0);
    Shoes.setSelectedShoesId(unnamed.getId());
    UserActivity.selectActivity(1);
    int runId = AppData.record(600, 2000);

    // The move happens at the next start, so the app is restarted before anything is checked.
    AppData.restart();
    assertNull(Shoes.findById(unnamed.getId()));
    Shoes lostAndFound = Shoes.findByName(AppUtils.getString("LostAndFound"));
    assertEquals(lostAndFound.getId(), ActivityStore.loadRun(runId).getShoesId());
    assertEquals(2000, lostAndFound.getTotalDistance(), 0.01);
  }

  /** Shoes selected while a run is recording become that run's shoes. */
  @Test
  public void shoesChangedDuringARunTakeTheRun() {
    Shoes first = newShoes("Road", 0);
    Shoes second = newShoes("Trail", 0);
    Shoes.setSelectedShoesId(first.getId());
    UserActivity.selectActivity(1);
    RunModel.startRun(true, false, true, null);
    int runId = RunModel.getRunId();
    // The switch comes after startRun and before the distance is added, so it tests a mid-run
    // change.
    Shoes.setSelectedShoesId(second.getId());
    RunModel.adjustDistance(3000);
    RunModel.finishRun(false, false, false);

    // The whole 3000 m run goes to the second shoes, and none to the first.
    assertEquals(second.getId(), ActivityStore.loadRun(runId).getShoesId());
    assertEquals(0, first.countRuns());
    assertEquals(3000, second.getTotalDistance(), 0.01);
  }
}
