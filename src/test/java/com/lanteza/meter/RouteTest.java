package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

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

  /** Settings → Stopwatch → Default route path → Paths → "River path": the default path, not the selected one. */
  @Test
  public void aPathPickedAsTheDefaultIsStoredAndShown() {
    int pathId = AppData.record(600, 2000);
    SQLStatement update = new SQLStatement("UPDATE run SET pathOnly=1, pathname='River path' WHERE runID=?");
    update.bindInt(pathId);
    update.step();
    update.close();
    PathStore.invalidatePaths();
    ActivityController<StopwatchSettingsActivity> settings = Robolectric.buildActivity(StopwatchSettingsActivity.class).setup();
    click(settings.get().getWindow().getDecorView(), AppUtils.getString("SettingsDefaultRoutePath"));
    settings.pause();
    ActivityController<SelectRoutePathActivity> picker = Robolectric.buildActivity(SelectRoutePathActivity.class,
        shadowOf(settings.get()).getNextStartedActivity()).setup();
    settings.stop();
    click(picker.get().getWindow().getDecorView(), "River path");
    picker.pause();
    settings.restart().resume();
    picker.stop().destroy();
    ShadowLooper.idleMainLooper();

    assertEquals(pathId, AppUtils.defaultPathId);
    assertFalse(PathStore.getSelectedPathId() == pathId);
    SQLStatement stored = new SQLStatement("SELECT defaultPathID FROM settings WHERE key=1");
    stored.step();
    assertEquals(pathId, stored.columnInt());
    stored.close();
    assertNotNull(find(settings.get().getWindow().getDecorView(), "River path"));
  }

  /** Taps the list row that shows the label, as a finger does. */
  private static void click(View screen, String label) {
    View row = find(screen, label);
    while (!(row.getParent() instanceof ListView)) {
      row = (View)row.getParent();
    }
    ListView list = (ListView)row.getParent();
    list.performItemClick(row, list.getPositionForView(row), 0);
  }

  private static View find(View view, String label) {
    if (view instanceof TextView && label.contentEquals(((TextView)view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        View found = find(((ViewGroup)view).getChildAt(i), label);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
