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
      RecordingApp.fix(i * 3.0, 5f);
    }
    Announcements.announce(AnnouncementTrigger.Time, false);
    String said = String.join("|", spoken());
    assertTrue(said, said.startsWith("Run time, ") && said.endsWith(", Distance, 0.11 miles"));
  }

  @Test
  public void stoppedRunIsAnnouncedAsStopped() throws Exception {
    Announcements.setItemList(MetricField.toCsv(new MetricField[] {MetricField.Distance}), AnnouncementTrigger.Time);
    RunModel.startRun(true, false, false, null);
    RecordingApp.fix(0.0, 5f);
    RecordingApp.fix(3.0, 5f);
    RunModel.stopRun(true, false, null);
    Announcements.announce(AnnouncementTrigger.Time, false);
    assertEquals(List.of("Stopped", "Distance, 0 miles"), spoken());
  }

  @Test
  public void disabledAnnouncementsSayNothing() throws Exception {
    Announcements.setEnabled(false);
    RunModel.startRun(true, false, false, null);
    Announcements.announce(AnnouncementTrigger.Time, false);
    assertEquals(List.of(), spoken());
  }

  /** Lets the engine come up for each utterance and finish it, and returns what was said. */
  private static List<String> spoken() {
    List<String> spoken = new ArrayList<>();
    TextToSpeech seen = null;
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
}
