/*
 * Sets up a text-to-speech engine and short media clips, opens the recording app with a
 * provisioned product, then records runs through RecordingApp.fix. Each fix adds a second at the
 * given cumulative metres. Announcements.announce builds its words from the selected fields.
 * spoken() and heard() run the looper, bring each new TextToSpeech instance up, collect what it
 * was asked to say and finish the utterance, so the next announcement can go ahead. The seen field
 * lets heard() report each instance only once.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Voice announcements built from the run's values and spoken through the text-to-speech engine. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class AnnouncementsTest {
  @Before
  public void open() throws Exception {
    // The device has a speech engine; its clips play for 0.4 s.
    ResolveInfo engine = new ResolveInfo();
    engine.serviceInfo = new ServiceInfo();
    engine.serviceInfo.packageName = "com.example.tts";
    engine.serviceInfo.name = "Engine";
    engine.serviceInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    RecordingApp.open();
    // Provisioned as the Pro product.
    AppState.provision(new AppState(ProductId.Pro, (short)0));
    Announcements.setEnabled(true);
  }

  @After
  public void close() throws Exception {
    RecordingApp.close();
  }

  @Test
  public void timeAnnouncementSpeaksTheRunsValues() throws Exception {
    Announcements.setItemList(MetricField.toCsv(new MetricField[] {MetricField.RunTime, MetricField.Distance}), AnnouncementTrigger.Time);
    RunModel.startRun(true, false, false, null);
    for (int i = 0; i < 61; i++) {
      // 61 fixes 3 m apart give 60 s and 180 m. 180 / 1609.344 is 0.1118, spoken as 0.11 miles.
      RecordingApp.fix(i * 3.0, 5f);
    }
    Announcements.announce(AnnouncementTrigger.Time, false);
    String said = String.join("|", spoken());
    assertTrue(said, said.startsWith("Run time, 1 minute") && said.endsWith(", Distance, 0.11 miles"));
  }

  @Test
  public void anAnnouncementsClipPlaysAtFullVolume() throws Exception {
    Announcements.setItemList(MetricField.toCsv(new MetricField[] {MetricField.Distance}), AnnouncementTrigger.Time);
    RunModel.startRun(true, false, false, null);
    Announcements.announce(AnnouncementTrigger.Time, false);
    // Reads the static audioPlayer of AudioListPlayer and the MediaPlayer inside it by reflection,
    // so the test can check its volume after the announcement.
    java.lang.reflect.Field clip = AudioListPlayer.class.getDeclaredField("audioPlayer");
    clip.setAccessible(true);
    java.lang.reflect.Field player = AudioPlayer.class.getDeclaredField("player");
    player.setAccessible(true);
    android.media.MediaPlayer playing = (android.media.MediaPlayer) player.get(clip.get(null));
    assertEquals(1.0f, shadowOf(playing).getLeftVolume(), 0f);
  }

  @Test
  public void paceIsTheInverseOfTheSpeed() throws Exception {
    Announcements.setItemList(MetricField.toCsv(new MetricField[] {MetricField.Pace}), AnnouncementTrigger.Time);
    RunModel.startRun(true, false, false, null);
    // 11 fixes give 30 m in 10 s, that is 3 m/s.
    for (int i = 0; i < 11; i++) {
      RecordingApp.fix(i * 3.0, 5f);
    }
    Announcements.announce(AnnouncementTrigger.Time, false);
    String said = String.join("|", spoken());
    // 3 m/s is 8 minutes 56 seconds a mile
    assertTrue(said, said.startsWith("Pace, 8 ") && said.contains(" 56 ") && said.endsWith(" per mile"));
  }

  @Test
  public void stoppedRunIsAnnouncedAsStopped() throws Exception {
    Announcements.setItemList(MetricField.toCsv(new MetricField[] {MetricField.Distance}), AnnouncementTrigger.Time);
    RunModel.startRun(true, false, false, null);
    RecordingApp.fix(0.0, 5f);
    RecordingApp.fix(3.0, 5f);
    // After two fixes the run has covered 3 m, which rounds to 0 miles.
    RunModel.stopRun(true, false, null);
    Announcements.announce(AnnouncementTrigger.Time, false);
    assertEquals(List.of("Stopped", "Distance, 0 miles"), spoken());
  }

  /** Total time is the running time and the time stopped: a minute's stop shows in it. */
  @Test
  public void totalTimeCountsTheTimeStopped() throws Exception {
    Announcements.setItemList(MetricField.toCsv(new MetricField[] {MetricField.TotalTime}), AnnouncementTrigger.Time);
    RunModel.startRun(true, false, false, null);
    RecordingApp.fix(0.0, 5f);
    RunModel.stopRun(true, false, null);
    // Stays stopped for a minute of looper time before resuming.
    ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
    RunModel.startRun(true, false, false, null);
    RecordingApp.fix(3.0, 5f);
    Announcements.announce(AnnouncementTrigger.Time, false);
    // The minute stopped plus the 2 s from the two fixes.
    assertEquals(List.of("Total time, 1 minute 2 seconds"), spoken());
  }

  @Test
  public void disabledAnnouncementsSayNothing() throws Exception {
    Announcements.setEnabled(false);
    RunModel.startRun(true, false, false, null);
    Announcements.announce(AnnouncementTrigger.Time, false);
    assertEquals(List.of(), spoken());
  }

  /**
   * On a route, the competitor's run went 0.5 m/s; the recording goes 3 m/s for 100 s: it is
   * 250 m ahead, and the competitor reaches its 300 m at 600 s, 500 s after it.
   */
  @Test
  public void aRecordingAheadOfItsCompetitorIsAnnouncedAhead() throws Exception {
    int routeId = RouteStore.insertRoute("Park loop", true, false, true, true, false, 0, 0, false);
    RouteStore.selectRoute(routeId, false);
    int other = ActivityStore.saveRun(routeId, 1, Timestamp.now(), 1000, 0, 500, 0, 0, 0, 0, false, false, false, false, -1, -1, false);
    // 101 rows 10 s apart, each adding 5 m after the first, make 500 m in 1000 s. These match the
    // duration and distance saved above.
    double[][] track = new double[101][];
    for (int i = 0; i <= 100; i++) {
      track[i] = new double[] {i * 10.0, i == 0 ? 0.0 : 5.0};
    }
    AppData.addTrack(other, track);
    ActivityStore.updateCompetitor(Competitor.insertCompetitor(0, "Sam", "S", 0), other);
    Announcements.setItemList(MetricField.toCsv(new MetricField[] {MetricField.FromCompetitorsTime, MetricField.FromCompetitorsDistance}), AnnouncementTrigger.Time);
    RunModel.startRun(true, false, false, null);
    for (int i = 0; i <= 100; i++) {
      // 101 fixes 3 m apart make 300 m at 100 s, when the competitor has covered 50 m. The lead is
      // 250 m, spoken as 0.16 miles, and 500 s is spoken as 8 minutes and some seconds.
      RecordingApp.fix(i * 3.0, 5f);
    }
    Announcements.announce(AnnouncementTrigger.Time, false);
    String said = String.join("|", spoken());
    String ahead = AppUtils.getString("AnnouncementWordRaceAheadCompetitor");
    assertTrue(said, said.startsWith(ahead + ", 8 minutes ") && said.endsWith(", " + ahead + ", 0.16 miles"));
  }

  /**
   * The Run activity's pace target is 7 to 8 minutes a mile; GPS alone gives 3 m/s (8:56 a mile)
   * for 30 s, then 5 m/s (5:22): go faster, and once the speed has caught up, go slower.
   */
  @Test
  public void aPaceTargetAlertsOnAGpsOnlyRun() throws Exception {
    UserActivity run = UserActivity.getById(1);
    // The targets are in seconds per metre: 420 and 480 s over a mile are 7 and 8 minutes a mile.
    run.setPaceMinTarget(420 / 1609.344);
    run.setPaceMaxTarget(480 / 1609.344);
    run.saveToDatabase();
    Announcements.setTarget(TargetMode.Short);
    RunModel.startRun(true, false, false, null);
    List<String> said = new ArrayList<>();
    double metres = 0.0;
    for (int second = 0; second < 200; second++) {
      metres += second < 30 ? 3.0 : 5.0;
      RecordingApp.fix(metres, 5f);
      // Collects speech after every fix, since each alert starts its own utterance during the run.
      said.addAll(heard());
    }
    // The first alert comes in the 3 m/s stretch, and the last after the 5 m/s has brought the
    // speed up.
    assertEquals("Pace, go faster.", said.get(0));
    assertEquals("Pace, go slower.", said.get(said.size() - 1));
  }

  /**
   * The last TextToSpeech instance whose speech heard() has already taken, so the same instance is
   * not reported twice.
   */
  private TextToSpeech seen;

  /** Lets the engine come up for each utterance and finish it, and returns what was said. */
  private List<String> spoken() {
    List<String> spoken = new ArrayList<>();
    // Thirty one-second steps give the engine and the queued clips time to run, collecting what
    // each new instance says.
    for (int second = 0; second < 30; second++) {
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      spoken.addAll(heard());
    }
    return spoken;
  }

  /** What a new utterance since the last call says, once the engine is up; it is then finished. */
  private List<String> heard() {
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Nothing is reported until there is an instance that has not been handled yet and that has
    // registered its init listener.
    if (tts == null || tts == seen || shadowOf(tts).getOnInitListener() == null) {
      return List.of();
    }
    seen = tts;
    // Reporting a successful init lets the engine speak what was queued; onDone then ends the
    // utterance so announcing can continue.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    List<String> said = new ArrayList<>(shadowOf(tts).getSpokenTextList());
    shadowOf(tts).getUtteranceProgressListener().onDone("utteranceID");
    return said;
  }
}
