/*
 * Checks routes and paths against app data that AppData.start and AppData.stop open and close
 * around every test. Runs recorded while a route is selected are counted and ranked by time, and
 * deleting a route takes its runs and its selection with it. A path picked as the default through
 * Settings' list is stored in the settings row and shown on return. A live recording is compared
 * aloud with the route's stored runs. The helpers tap list rows by their label and drive
 * Robolectric's text-to-speech shadow.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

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
    // Selecting the route is what lets the runs that AppData.record adds next count toward it, as
    // the count of 3 below checks.
    RouteStore.selectRoute(routeId, false);
    return routeId;
  }

  @Test
  public void runsOnTheSelectedRouteAreRankedBestToWorst() {
    int routeId = newRoute();
    // All three cover 5000 m, so time alone ranks them: 1000 s is best, 1100 s the median and 1200
    // s the worst. They are recorded out of that order, so the ranking cannot come from insertion
    // order.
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
    // The selection must no longer point at the deleted route.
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
    // The row is changed with raw SQL, so PathStore is told to drop what it holds before the
    // picker lists the paths.
    PathStore.invalidatePaths();
    ActivityController<StopwatchSettingsActivity> settings = Robolectric.buildActivity(StopwatchSettingsActivity.class).setup();
    click(settings.get().getWindow().getDecorView(), AppUtils.getString("SettingsDefaultRoutePath"));
    // The steps follow Android's order for one screen starting another: settings pauses, the
    // picker starts, and settings stops once the picker is up. The picker then pauses before
    // settings restarts and resumes.
    settings.pause();
    ActivityController<SelectRoutePathActivity> picker = Robolectric.buildActivity(SelectRoutePathActivity.class,
        shadowOf(settings.get()).getNextStartedActivity()).setup();
    settings.stop();
    click(picker.get().getWindow().getDecorView(), "River path");
    picker.pause();
    // Settings comes back through restart and resume, which is when it shows the chosen name that
    // the last assertion looks for.
    settings.restart().resume();
    picker.stop().destroy();
    ShadowLooper.idleMainLooper();

    assertEquals(pathId, AppUtils.defaultPathId);
    // Picking a default path must not change the selected path.
    assertFalse(PathStore.getSelectedPathId() == pathId);
    SQLStatement stored = new SQLStatement("SELECT defaultPathID FROM settings WHERE key=1");
    stored.step();
    assertEquals(pathId, stored.columnInt());
    stored.close();
    assertNotNull(find(settings.get().getWindow().getDecorView(), "River path"));
  }

  /**
   * Three runs of the route, 10 m each 3.0 s (best), 3.5 s (median) and 4.0 s (worst); the
   * recording goes 3 m/s for 100 s: 11 s and 37 m behind the best, and nearest to the median,
   * which reaches 300 m at 105 s.
   */
  @Test
  public void aRecordingIsAnnouncedAheadOrBehindTheRouteRuns() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    int routeId = newRoute();
    // Each track has 201 points, one every step seconds and 10 m apart after the first, so it
    // covers 2000 m in 200 × step s. With step 3.0 that is 2000 m in 600 s, matching the duration
    // given to AppData.record.
    for (double step : new double[] {4.0, 3.0, 3.5}) {
      int runId = AppData.record(step * 200, 2000);
      double[][] track = new double[201][];
      for (int i = 0; i < track.length; i++) {
        track[i] = new double[] {i * step, i > 0 ? 10 : 0};
      }
      AppData.addTrack(runId, track);
    }
    ResolveInfo engine = new ResolveInfo();
    engine.serviceInfo = new ServiceInfo();
    engine.serviceInfo.packageName = "com.example.tts";
    engine.serviceInfo.name = "Engine";
    engine.serviceInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
    // Without a resolvable engine service, TextToSpeech would find nothing to bind to.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
    // Every sound clip reports a 400 ms length, so playback can finish instead of stalling the
    // queue.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    Announcements.setEnabled(true);
    Announcements.setItemList(MetricField.toCsv(new MetricField[] {MetricField.FromAnyBMWTime, MetricField.FromBestDistance}), AnnouncementTrigger.Time);
    RunModel.startRun(true, false, true, null);
    assertEquals(routeId, RunModel.getRouteId());
    // There are 101 fixes, each a second apart and 3 m further on, so the recording reaches 300 m.
    for (int i = 0; i <= 100; i++) {
      RecordingApp.fix(i * 3.0, 5f);
    }
    Announcements.announce(AnnouncementTrigger.Time, false);
    String said = String.join("|", spoken());
    assertTrue(said, said.contains("ahead of your median by 4 seconds") && said.contains("behind your best by 0.02 miles"));
  }

  /** Lets the speech engine come up for each utterance and finish it, and returns what was said. */
  private static List<String> spoken() {
    List<String> spoken = new ArrayList<>();
    TextToSpeech seen = null;
    // The loop gives up to 30 s of main-looper time. Each new TextToSpeech instance gets its init
    // success and its utterance done exactly once, since seen skips one already handled. Its
    // spoken text is read between those two calls.
    for (int second = 0; second < 30; second++) {
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
      if (tts != null && tts != seen && shadowOf(tts).getOnInitListener() != null) {
        seen = tts;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        spoken.addAll(shadowOf(tts).getSpokenTextList());
        shadowOf(tts).getUtteranceProgressListener().onDone("utteranceID");
      }
    }
    return spoken;
  }

  /** Taps the list row that shows the label, as a finger does. */
  private static void click(View screen, String label) {
    View row = find(screen, label);
    // This climbs from the label to the ListView's direct child, because performItemClick needs
    // that row and its position. It fails with a NullPointerException if no view shows the label.
    while (!(row.getParent() instanceof ListView)) {
      row = (View)row.getParent();
    }
    ListView list = (ListView)row.getParent();
    list.performItemClick(row, list.getPositionForView(row), 0);
  }

  /**
   * The search is depth-first and returns the first match in child order. contentEquals compares
   * characters, so a styled text still matches its plain label.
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
