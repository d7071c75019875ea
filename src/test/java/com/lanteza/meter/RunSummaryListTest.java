/*
 * Records runs under a chosen activity, and later a route, then builds the history totals and
 * checks their rows. Each record takes the activity or route selected just before it, so the order
 * of the select and record calls sets which row a run is summed into.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** History totals: one row an activity, or one row a route, summing the runs recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RunSummaryListTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  /**
   * Matches rows by the id of the activity linked to the summary, so the test does not depend on
   * row order; with no match it fails naming the id.
   */
  private static RunListBase.RunSummary rowOf(RunListBase list, int activityId) {
    for (Object row : list.getRuns()) {
      RunListBase.RunSummary summary = (RunListBase.RunSummary) row;
      if (summary.getStartLinked().getId() == activityId) {
        return summary;
      }
    }
    throw new AssertionError("no row for activity " + activityId);
  }

  @Test
  public void totalsSumTheRunsOfEachActivity() {
    UserActivity.selectActivity(1);
    AppData.record(1800, 5000);
    AppData.record(1200, 4000);
    UserActivity.selectActivity(4);
    AppData.record(3600, 30000);

    // Two activities were recorded, so two rows: activity 1 sums 1800 + 1200 = 3000 and 5000 +
    // 4000 = 9000.
    RunSummaryList totals = new RunSummaryList(-1);
    assertEquals(2, totals.getRuns().size());
    RunListBase.RunSummary runs = rowOf(totals, 1);
    assertEquals(2, runs.recordCount);
    assertEquals(3000, runs.totalTime, 0.5);
    assertEquals(9000, runs.totalDistance, 0.01);
    assertEquals(1, rowOf(totals, 4).recordCount);
  }

  @Test
  public void routeTotalsKeepTheRunsOnNoRouteApart() {
    UserActivity.selectActivity(1);
    AppData.record(600, 2000);
    // The first run was recorded before this route was selected, so it stays on no route (trackId
    // 0).
    int routeId = RouteStore.insertRoute("Canal", false, false, true, true, false, 0, 0, false);
    RouteStore.selectRoute(routeId, false);
    AppData.record(900, 3000);
    AppData.record(900, 3000);

    RunSummaryList byRoute = new RunSummaryList(-1, true);
    assertEquals(2, byRoute.getRuns().size());
    // Rows are read by index, so the no-route row is expected first and the route's row, 3000 +
    // 3000 = 6000, second.
    RunListBase.RunSummary first = (RunListBase.RunSummary) byRoute.getRuns().get(0);
    RunListBase.RunSummary second = (RunListBase.RunSummary) byRoute.getRuns().get(1);
    assertEquals(0, first.trackId);
    assertEquals(routeId, second.trackId);
    assertEquals(2, second.recordCount);
    assertEquals(6000, second.totalDistance, 0.01);
  }
}
