package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The graphs chosen in the settings, with their intervals and flags, as the app keeps them and
 * reads them at its next start.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphsSettingsTest {
  @Before
  public void startApp() {
    TestRun.start();
  }

  private static List<GraphType> chosen() {
    List<GraphType> types = new ArrayList<>();
    for (Object spec : GraphsManager.getSpecs()) {
      types.add(((DisplaySettings) spec).graphType);
    }
    return types;
  }

  private static void restart() {
    GraphsManager.reset();
    AppPropertiesStore.clear();
    AppPropertiesStore.load();
    GraphsManager.init();
  }

  @Test
  public void chosenGraphsAreKeptAcrossStarts() {
    GraphsManager.loadDefaults();
    DisplaySettings first = (DisplaySettings) GraphsManager.getSpecs().get(0);
    first.reminderInterval = ReminderInterval.Minutes10;
    first.distanceInterval = DistanceInterval.Distance5;
    GraphsManager.smoothElevationGraph = true;
    GraphsManager.save();
    List<GraphType> saved = chosen();
    GraphsManager.smoothElevationGraph = false;
    restart();
    assertEquals(saved, chosen());
    first = (DisplaySettings) GraphsManager.getSpecs().get(0);
    assertEquals(ReminderInterval.Minutes10, first.reminderInterval);
    assertEquals(DistanceInterval.Distance5, first.distanceInterval);
    assertTrue(GraphsManager.smoothElevationGraph);
  }

  @Test
  public void settingsRowListsTheGraphsUntilTheyAreSaved() {
    // Unknown and unreadable ids in the list are left out.
    SQLStatement statement = new SQLStatement("UPDATE settings SET graphViewDisplayIDs=? WHERE key=1");
    statement.bindString("9, 12,99,x");
    statement.step();
    statement.close();
    restart();
    assertEquals(Arrays.asList(GraphType.SpeedPaceByDistance, GraphType.AltitudeByDistance), chosen());
  }
}
