/*
 * Checks that the graph choices in GraphsManager, with each spec's reminder and distance intervals
 * and the elevation-smoothing flag, survive AppData.restart, which loads them again. Each test
 * changes the settings in one of three ways: by saving through GraphsManager.save, by writing the
 * settings row directly with SQL, or by flipping the switch on the settings screen. It then
 * restarts and reads the specs back. Helper walks over the view tree gather TextView texts and
 * find the first CheckableSwitch in a row.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The graphs chosen in the settings, with their intervals and flags, as the app keeps them and
 * reads them at its next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class GraphsSettingsTest {
  @Before
  public void startApp() throws Exception {
    TestRun.start();
  }

  @After
  public void stopApp() throws Exception {
    TestRun.stop();
  }

  private static List<GraphType> chosen() {
    List<GraphType> types = new ArrayList<>();
    for (Object spec : GraphsManager.getSpecs()) {
      types.add(((DisplaySettings) spec).graphType);
    }
    return types;
  }

  @Test
  public void chosenGraphsAreKeptAcrossStarts() {
    // Starts from the defaults so that a first spec exists to edit.
    GraphsManager.loadDefaults();
    DisplaySettings first = (DisplaySettings) GraphsManager.getSpecs().get(0);
    first.reminderInterval = ReminderInterval.Minutes10;
    first.distanceInterval = DistanceInterval.Distance5;
    GraphsManager.smoothElevationGraph = true;
    GraphsManager.save();
    // A snapshot of the chosen types taken after the save, to compare with what the restart loads.
    List<GraphType> saved = chosen();
    // Reset in memory after the save, so the final assertion can only pass if the restart reads
    // true back from storage.
    GraphsManager.smoothElevationGraph = false;
    AppData.restart();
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
    // Of this list only 9 and 12 give graph types in the result below; the unknown 99 and the
    // non-number x are skipped, and the space before 12 is accepted.
    statement.bindString("9, 12,99,x");
    statement.step();
    statement.close();
    AppData.restart();
    assertEquals(Arrays.asList(GraphType.SpeedPaceByDistance, GraphType.AltitudeByDistance), chosen());
  }

  private static void texts(View view, List<String> texts) {
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /**
   * Depth-first search that returns the first CheckableSwitch, or null when the subtree has none;
   * the loop condition also ends the search at views that are not groups.
   */
  private static CheckableSwitch switchIn(View view) {
    if (view instanceof CheckableSwitch) {
      return (CheckableSwitch) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      CheckableSwitch found = switchIn(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The smoothing switch, turned on the screen once the graphs were saved, holds at the next start. */
  @Test
  public void smoothingSwitchedOnTheScreenIsKeptAcrossStarts() {
    GraphsManager.loadDefaults();
    boolean before = GraphsManager.smoothElevationGraph;
    TableView table = Robolectric.buildActivity(GraphsSettingsActivity.class).setup().get().getGridView();
    // Each row is built through the adapter with no recycled view, so it can be searched without
    // being on screen.
    for (int i = 0; i < table.getAdapter().getCount(); i++) {
      View row = table.getAdapter().getView(i, null, table);
      List<String> texts = new ArrayList<>();
      texts(row, texts);
      if (texts.contains(AppUtils.localize("SAESmoothElevationGraph"))) {
        // Clicked only in the row that shows the localized smoothing label; nothing else saves
        // before the restart, so the click itself must store the flag.
        switchIn(row).performClick();
      }
    }
    AppData.restart();
    // Compared with the opposite of the starting value, so the test holds whichever default the
    // flag has.
    assertEquals(!before, GraphsManager.smoothElevationGraph);
  }

  @Test
  public void settingsScreenListsTheChosenGraphs() {
    GraphsManager.loadDefaults();
    GraphsSettingsActivity screen = Robolectric.buildActivity(GraphsSettingsActivity.class).setup().get();
    List<String> texts = new ArrayList<>();
    texts(screen.getWindow().getDecorView(), texts);
    for (GraphType type : chosen()) {
      // The title of each chosen type must appear somewhere among the screen's texts.
      assertTrue(type.name(), texts.contains(MetricGraphView.graphTitle(type)));
    }
  }
}
