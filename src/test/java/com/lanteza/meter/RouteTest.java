package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Routes: runs recorded on the selected route, ranked best to worst, and a route deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RouteTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  private static int newRoute() {
    int routeId = RouteStore.insertRoute("Park loop", true, false, true, true, false, 0, 0, false);
    RouteStore.selectRoute(routeId, false);
    return routeId;
  }

  @Test
  public void runsOnTheSelectedRouteAreRankedBestToWorst() {
    int routeId = newRoute();
    int slow = AppData.record(1200, 5000);
    int fast = AppData.record(1000, 5000);
    int middle = AppData.record(1100, 5000);

    assertEquals(3, RouteStore.countRuns(routeId, -3, true));
    SparseArray<ComparisonRank> ranks = RouteStore.getRankings(routeId, true);
    assertEquals(ComparisonRank.Best, ranks.get(fast));
    assertEquals(ComparisonRank.Median, ranks.get(middle));
    assertEquals(ComparisonRank.Worst, ranks.get(slow));
  }

  @Test
  public void deletingARouteDeletesItsRunsAndItsSelection() {
    int routeId = newRoute();
    int runId = AppData.record(600, 2000);
    RouteStore.deleteRoute(routeId);

    assertFalse(ActivityStore.exists(runId));
    assertNull(RouteStore.getRoute(routeId));
    assertEquals(0, RouteStore.countRuns(routeId, -3, true));
    assertFalse(RouteStore.getSelectedRouteId() == routeId);
  }
}
