/*
 * Robolectric tests of bike distance. Each test runs against an app that AppData starts before it
 * and releases after it. They record a one-hour, 30,000 m ride with activity 4 (Cycle) and check
 * which bike gets the distance. The second test drives the activity settings screen: it clicks the
 * bike row, returns a bike-list result that picks Gravel, and then records. find searches the view
 * tree for a label.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
    // The starting 1,000,000 m plus the recorded 30,000 m gives the 1,030,000 asserted below.
    bike.setDistance(1000000);
    bike.saveNew();
    Bike.setSelectedBikeId(bike.getId());
    UserActivity.selectActivity(4);
    // record runs the clock for 3600 s and sets the run's distance to 30,000 m before finishing
    // it.
    AppData.record(3600, 30000);

    assertEquals(bike.getId(), Bike.getActiveBikeId());
    assertEquals(1, bike.countRuns());
    assertEquals(1030000, bike.getTotalDistance(), 0.01);
    // Once a run is counted on the bike, the bike can no longer be deleted.
    assertFalse(bike.canDelete());
  }

  /** Cycle → Settings → Bike → "Gravel": the Cycle rides go to that bike, not to the selected one. */
  @Test
  public void aBikePickedInTheActivitySettingsTakesItsRides() {
    AppState.provision(new AppState(ProductId.EliteAndroid, (short)0));
    Bike road = new Bike();
    road.setName("Road");
    road.saveNew();
    Bike.setSelectedBikeId(road.getId());
    Bike gravel = new Bike();
    gravel.setName("Gravel");
    gravel.saveNew();
    ActivitySettingsActivity.ActivitySettingsIntent settings = new ActivitySettingsActivity.ActivitySettingsIntent();
    settings.setActivityId(4);
    settings.setModal(true);
    ActivityController<ActivitySettingsActivity> controller = Robolectric.buildActivity(ActivitySettingsActivity.class, settings.getIntent()).setup();
    ActivitySettingsActivity screen = controller.get();

    View row = find(screen.getWindow().getDecorView(), AppUtils.getString("BikeSng"));
    // The label's TextView sits inside the row, so this walks up to the ListView's direct child,
    // the view that performItemClick and getPositionForView expect.
    while (!(row.getParent() instanceof ListView)) {
      row = (View)row.getParent();
    }
    ListView list = (ListView)row.getParent();
    list.performItemClick(row, list.getPositionForView(row), 0);
    // Pausing and stopping, then restarting after the result, follows the lifecycle of a screen
    // covered by the bike list.
    controller.pause().stop();
    BikesListActivity.BikeSelectionExtras picked = new BikesListActivity.BikeSelectionExtras();
    picked.setSelectedBikeId(gravel.getId());
    // The result answers the request that the row click started, with RESULT_OK and Gravel's id.
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked.getIntent());
    controller.restart().resume();
    // Idling runs the UI work that the result posted, before the tree is searched for "Gravel".
    ShadowLooper.idleMainLooper();
    assertNotNull(find(screen.getWindow().getDecorView(), "Gravel"));

    UserActivity.selectActivity(4);
    AppData.record(3600, 30000);
    // Gravel started with no distance, so its total is exactly the ride's 30,000 m.
    assertEquals(30000, gravel.getTotalDistance(), 0.01);
    assertEquals(0, road.countRuns());
  }

  /**
   * Depth-first search that returns the first TextView whose text equals the label, or null if
   * none does; contentEquals compares characters, so styled text matches too.
   */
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
