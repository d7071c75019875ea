package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.EventMesgListener;
import com.garmin.fit.Fit;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs opened with the app or recorded, from the launcher: their analysis, their trim, their
 * weather and the runner's figures that they keep.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RunAnalysisTest extends LauncherScreens {

  /** Analysis, Zones: a GPX run with heart rates and no laps lists its heart-rate zones. */
  @Test
  public void zonesListTheHeartRateZonesOfAnImportedRun() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    importGpx("zones.gpx", 100, 100, 100, 140, 150, 160, 179);
    row("1:00");
    row("Analyze");
    tab("Zones");
    // Its first zone, of 90 to 108 bpm, holds 20 of its 60 s.
    String zones = texts(top().getWindow().getDecorView());
    assertTrue(zones, zones.contains("Heart rate\nRange\n90\u2013108 bpm\nrun time\n0:20 (33%)\n"));
    // Each zone reads its average pace, its distance over its time: 0.02 mi in the 10 s at 140 bpm.
    View zonesList = find(top().getWindow().getDecorView(), "90\u2013108 bpm");
    while (!(zonesList instanceof ListView)) {
      zonesList = (View)zonesList.getParent();
    }
    ListView list = (ListView)zonesList;
    String third = texts(list.getAdapter().getView(2, null, list));
    assertTrue(third, third.contains("126\u2013144 bpm\nrun time\n0:10 (17%)\nStopped time\n0:00\n"
        + "Distance\n0.02 mi\nAverage pace\n8:02 /mi\n"));
    // Its calories come from its heart rates with the runner's VO2max, none stored: 1 kcal.
    assertTrue(third, third.contains("Fastest pace\n8:02 /mi\nCalories\n1 kcal\n"));
  }

  /**
   * A FIT run whose file gives an ascent of 18 m while its heights climb 20 m, all of it between
   * 3:20 and 10:00, 200 m every 100 s up to 3:20 and 459.42 m after: trimmed to that part, once
   * kept empty on the way, it climbs no more than the whole run, and Analyze's splits are that
   * part, of the run's time and distance.
   */
  @Test
  public void aTrimmedRunClimbsNoMoreThanTheWholeRun() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    File file = new File(Files.createTempDirectory("import").toFile(), "hill.fit");
    FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
    long start = 1083996000L; // seconds since the FIT epoch
    FileIdMesg id = new FileIdMesg();
    id.setType(com.garmin.fit.File.ACTIVITY);
    id.setTimeCreated(new DateTime(start));
    encoder.write(id);
    float[] heights = {400, 400, 400, 410, 410, 410, 420, 420, 420, 420};
    for (int i = 0; i < heights.length; i++) {
      RecordMesg record = new RecordMesg();
      record.setTimestamp(new DateTime(start + i * 100));
      record.setPositionLat((int)((47.0 + i * 0.0003) * (1L << 31) / 180.0));
      record.setDistance(i <= 2 ? 200f * i : 400f + 459.42f * (i - 2));
      record.setPositionLong((int)(8.5 * (1L << 31) / 180.0));
      record.setAltitude(heights[i]);
      encoder.write(record);
    }
    SessionMesg session = new SessionMesg();
    session.setTimestamp(new DateTime(start + 900));
    session.setStartTime(new DateTime(start));
    session.setSport(Sport.RUNNING);
    session.setTotalElapsedTime(900f);
    session.setTotalTimerTime(900f);
    session.setTotalAscent(18);
    session.setTotalCalories(100);
    encoder.write(session);
    encoder.close();
    importFile(file);
    row("15:00");
    String whole = texts(top().getWindow().getDecorView());
    assertTrue(whole, whole.contains("Ascent\n59 ft\n") && whole.contains("Calories\n100 kcal\n"));
    row("Trim run");
    trimTo("Start", 200);
    trimTo("End", 100); // before the start: the run is kept empty, and its ascent is not lost
    trimTo("End", 600);
    back();
    runClock(1);
    String trimmed = texts(top().getWindow().getDecorView());
    assertTrue(trimmed, trimmed.contains("run time\n0:06:40\n") && trimmed.contains("Distance\n1.14 mi\n")
        && trimmed.contains("Ascent\n59 ft\n") && trimmed.contains("Calories\n51 kcal\n"));
    // Its splits, a mile and the rest, and its laps' one row are the kept part: 6:40 and 1.14 mi.
    row("Analyze");
    String splits = texts(top().getWindow().getDecorView()) + listTexts();
    assertTrue(splits, splits.contains("Split\n1\nrun time\n5:50\nStopped time\n0:00\nDistance\n1.00 mi\n")
        && splits.contains("Split\n2\nrun time\n0:50\nStopped time\n0:00\nDistance\n0.14 mi\n")
        && splits.contains("Interval 1\nRun\nrun time\n6:40\nStopped time\n0:00\nDistance\n1.14 mi\n"));
  }

  /** Weather entered on run info is still on run info and on History's row after the app starts again. */
  @Test
  public void weatherAddedOnRunInfoIsKeptOverARestart() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    importGpx("weather.gpx", 100, 100);
    row("0:10");
    row("Weather");
    dialogRow("Conditions");
    dialogRow("Heavy rain");
    dialogRow("Temperature");
    ((EditText)find(dialog().getWindow().getDecorView(), EditText.class)).setText("54");
    dialog().findViewById(android.R.id.button1).performClick();
    dialog().findViewById(android.R.id.button1).performClick();
    back();
    assertTrue(listTexts(), listTexts().contains("54 \u2109, Heavy rain\n"));
    MeterApplication.restartApp(top(), getClass().getSimpleName());
    runClock(10);
    MeterApplication.openTab(MainSection.History, top(), true);
    runClock(2);
    assertTrue(listTexts(), listTexts().contains("54 \u2109, Heavy rain\n"));
    row("0:10");
    // Run info's weather row shows its card, which fills in once it is on the screen.
    ListView info = (ListView)find(top().getWindow().getDecorView(), ListView.class);
    int weather = 0;
    while (find(info.getAdapter().getView(weather, null, info), WeatherCardView.class) == null) {
      weather++;
    }
    info.setSelection(weather);
    runClock(1);
    String card = texts(find(top().getWindow().getDecorView(), WeatherCardView.class));
    assertTrue(card, card.contains("54 \u2109, Heavy rain\n"));
  }

  /**
   * A recorded run, 10 s at 5 m/s then 60 s at 3 m/s, trimmed to keep the part at 3 m/s: run
   * info's fastest is that part's.
   */
  @Test
  public void aTrimmedRunsFastestIsTheKeptParts() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    record(10, 60);
    MeterApplication.openTab(MainSection.History, top(), true);
    runClock(2);
    row("1:10");
    String whole = texts(top().getWindow().getDecorView());
    assertTrue(whole, whole.contains("Fastest pace\n5:22 /mi\n"));
    row("Trim run");
    trimTo("Start", 20);
    back();
    runClock(1);
    String trimmed = texts(top().getWindow().getDecorView());
    assertTrue(trimmed, trimmed.contains("Fastest pace\n8:56 /mi\n"));
  }

  /**
   * A recorded run at a steady 3.5 m/s, Lap at 1:30 and 3:00, trimmed to 1:00-4:00: it stores what
   * its track holds over that part, the steps across both ends by their share, and its last lap
   * reads that pace.
   */
  @Test
  public void aTrimmedRunsLastLapReadsItsSteadyPace() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    UserActivity.selectActivity(1);
    Activity stopwatch = top();
    press(stopwatch, "Start");
    for (int second = 1; second <= 300; second++) {
      RecordingApp.fix(second * 3.5, 5f);
      if (second == 90 || second == 180) {
        press(stopwatch, "Lap");
      }
    }
    press(stopwatch, "Stop");
    press(stopwatch, "Done");
    runClock(1);
    MeterApplication.openTab(MainSection.History, top(), true);
    runClock(2);
    row("5:00");
    row("Trim run");
    trimTo("Start", 60);
    trimTo("End", 240);
    back();
    runClock(1);
    assertEquals(630, ActivityStore.loadRun(RunModel.getRunId()).getDistance(), 0.5);
    row("Analyze");
    String laps = rowTexts(find(top().getWindow().getDecorView(), "Interval 1"));
    assertTrue(laps, laps.contains("Interval 3\nLap\nrun time\n1:00\nStopped time\n0:00\nDistance\n0.13 mi\nAverage pace\n7:40 /mi\n"));
  }

  /**
   * 40 s at 3 m/s, Stop, 15 s standing, Continue, 40 s at 4 m/s: Trim run offers the run time, the
   * stop taken out, and a trim to 0:20-1:00 of it keeps 0:40 run time with the stop, its GPX and TCX
   * files ending where its figures do, and its FIT file's timer events within it: started at 0:20,
   * the Stop at 0:40 and Continue at 0:55 of the clock, stopped at 1:15.
   */
  @Test
  public void aTrimOfARunWithAStopIsInRunTime() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    // A real date: FIT times start in 1989, so a run of 1970 would carry none.
    long start = 1767225600000L;
    SystemClock.setCurrentTimeMillis(start);
    UserActivity.selectActivity(1);
    Activity stopwatch = top();
    press(stopwatch, "Start");
    double north = 0;
    for (int second = 1; second <= 95; second++) {
      if (second == 41 || second == 56) {
        press(stopwatch, second == 41 ? "Stop" : "Continue");
      }
      RecordingApp.fix(north += second <= 40 ? 3 : second <= 55 ? 0 : 4, 5f);
    }
    press(stopwatch, "Stop");
    press(stopwatch, "Done");
    runClock(1);
    MeterApplication.openTab(MainSection.History, top(), true);
    runClock(2);
    row("1:20");
    row("Trim run");
    assertTrue(listTexts(), listTexts().contains("End\n0:01:20\n"));
    trimTo("Start", 20);
    trimTo("End", 60);
    back();
    runClock(1);
    String info = listTexts();
    assertTrue(info, info.contains("run time\n0:00:40\nStopped time\n0:00:15\nDistance\n0.08 mi\n") && info.contains("Trim run\n0:00:40\n"));
    int runId = RunModel.getRunId();
    String gpx = RunExportTest.parts(RunExportTest.openInText(runId, "GPXFile"), "<trkseg>", "lat=\"");
    assertEquals(gpx, RunExportTest.parts(RunExportTest.openInText(runId, "TCXFile"), "<Track>", "<LatitudeDegrees>"));
    List<String> events = new ArrayList<>();
    MesgBroadcaster fit = new MesgBroadcaster(new Decode());
    fit.addListener((EventMesgListener)e -> events.add(e.getEvent() + " " + e.getEventType() + " " + (e.getTimestamp().getDate().getTime() - start) / 1000));
    fit.run(Files.newInputStream(RunExportTest.openInFile(runId, "FITFile")));
    assertEquals("[TIMER START 20, TIMER STOP 40, TIMER START 55, TIMER STOP 75]", events.toString());
  }

  /**
   * A TCX run of two laps of 3:20, of 600 and 700 m by the file, a point every 10 s 33.4 m on, with
   * 40 s paused between them, trimmed to 1:00-6:00: its laps on Analyze and in its TCX and FIT files
   * are the kept part, 2:20 and 2:40 with the pause, and add up to its distance.
   */
  @Test
  public void aTrimmedTcxRunsLapsAreItsKeptPart() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    importFile(pausedLapsTcx());
    row("6:40");
    row("Trim run");
    trimTo("Start", 60);
    trimTo("End", 360);
    back();
    runClock(1);
    String info = listTexts();
    assertTrue(info, info.contains("run time\n0:05:00\nStopped time\n0:00:40\nDistance\n0.62 mi\n"));
    row("Analyze");
    String laps = rowTexts(find(top().getWindow().getDecorView(), "Interval"));
    assertTrue(laps, laps.contains("run time\n2:20\nStopped time\n0:00\nDistance\n0.29 mi\n") && laps.contains("run time\n2:40\n"
        + "Stopped time\n0:40\nDistance\n0.33 mi\n") && laps.endsWith("total run time\n5:00\nTotal distance\n0.62 mi\n"));
    int runId = ExchangeFixture.lastRunId();
    Matcher lap = Pattern.compile("<TotalTimeSeconds>([^<]*)<.*\n<DistanceMeters>([^<]*)<").matcher(RunExportTest.openInText(runId, "TCXFile"));
    StringBuilder files = new StringBuilder();
    while (lap.find()) {
      files.append(lap.group(1)).append(" s ").append(lap.group(2)).append(" m, ");
    }
    MesgBroadcaster fit = new MesgBroadcaster(new Decode());
    fit.addListener((LapMesgListener)fitLap -> files.append(String.format(Locale.US, "%.0f/%.0f s %.1f m, ",
        fitLap.getTotalTimerTime(), fitLap.getTotalElapsedTime(), fitLap.getTotalDistance())));
    fit.run(Files.newInputStream(RunExportTest.openInFile(runId, "FITFile")));
    files.append(String.format(Locale.US, "%.1f m", ActivityStore.loadRun(runId).getDistance()));
    assertEquals("140.000 s 467.0 m, 160.000 s 533.7 m, 140/140 s 467.0 m, 160/200 s 533.7 m, 1000.8 m", files.toString());
  }

  /**
   * The TCX run above, untrimmed: the 40 s between its laps is its second lap's stopped time, so
   * that Analyze's laps add up to run info's times, and its TCX and FIT files from Open in reach its
   * end, all 42 points to 7:20, the FIT's second lap 240 s from the first's end.
   */
  @Test
  public void aPauseBetweenTcxLapsIsTheNextLapsStoppedTime() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    importFile(pausedLapsTcx());
    row("6:40");
    row("Analyze");
    String laps = rowTexts(find(top().getWindow().getDecorView(), "Interval"));
    assertTrue(laps, laps.contains("run time\n3:20\nStopped time\n0:00\n") && laps.contains("run time\n3:20\nStopped time\n0:40\n")
        && laps.endsWith("total run time\n6:40\nTotal distance\n0.81 mi\n"));
    int runId = ExchangeFixture.lastRunId();
    String tcx = RunExportTest.openInText(runId, "TCXFile");
    StringBuilder files = new StringBuilder(String.format(Locale.US, "TCX: %d points to %s; FIT:", tcx.split("<LatitudeDegrees>").length - 1,
        tcx.substring(tcx.lastIndexOf("<Time>") + 6, tcx.lastIndexOf("</Time>"))));
    List<RecordMesg> records = new ArrayList<>();
    MesgBroadcaster fit = new MesgBroadcaster(new Decode());
    fit.addListener((LapMesgListener)fitLap -> files.append(String.format(Locale.US, " lap %.0f/%.0f s,", fitLap.getTotalTimerTime(),
        fitLap.getTotalElapsedTime())));
    fit.addListener((RecordMesgListener)records::add);
    fit.run(Files.newInputStream(RunExportTest.openInFile(runId, "FITFile")));
    files.append(String.format(Locale.US, " %d points over %d s", records.size(),
        records.get(records.size() - 1).getTimestamp().getTimestamp() - records.get(0).getTimestamp().getTimestamp()));
    assertEquals("TCX: 42 points to 2024-05-03T07:07:20Z; FIT: lap 200/200 s, lap 200/240 s, 42 points over 440 s", files.toString());
  }

  /**
   * With VO2 max 45.0 and sex Male set in Settings, a new recorded and a new imported run keep
   * them, and the imported run's heart-rate zone, a minute at 179 bpm, takes them for its calories.
   */
  @Test
  public void newRunsKeepTheRunnersVo2MaxAndSex() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    MeterApplication.openTab(MainSection.Settings, top(), true);
    runClock(1);
    row("Sex");
    dialogRow("Male");
    row("Advanced");
    row(AppUtils.localize("SettingsVO2MaxLong"));
    ViewGroup wheels = (ViewGroup)find(dialog().getWindow().getDecorView(), NumberPicker.class).getParent();
    ((NumberPicker)wheels.getChildAt(0)).setValue(4);
    ((NumberPicker)wheels.getChildAt(1)).setValue(5);
    dialog().findViewById(android.R.id.button1).performClick();
    runClock(1);
    MeterApplication.openTab(MainSection.Stopwatch, top(), true);
    runClock(2);
    int recorded = record(10, 0);
    importGpx("zones.gpx", 179, 179, 179, 179, 179, 179, 179);
    for (int runId : new int[] {recorded, ExchangeFixture.lastRunId()}) {
      ActivityStore.ProfileInfo profile = ActivityStore.getProfile(runId);
      assertEquals(45.0, profile.getUserHeartRateMax(), 0.01);
      assertEquals(UserProfile.Male, profile.getUserGender());
    }
    row("1:00");
    row("Analyze");
    tab("Zones");
    String zones = rowTexts(find(top().getWindow().getDecorView(), "Range"));
    assertTrue(zones, zones.contains("Calories\n16 kcal\n"));
  }

  /**
   * A TCX file of two laps of 200 s, of 600 and 700 m, each one Track with a point every 10 s; the
   * first starts at 0:00, the second at 4:00.
   */
  private static File pausedLapsTcx() throws Exception {
    StringBuilder tcx = new StringBuilder("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/"
        + "TrainingCenterDatabase/v2\"><Activities><Activity Sport=\"Running\"><Id>2024-05-03T07:00:00Z</Id>");
    for (int i = 0; i < 42; i++) { // laps at 0:00-3:20 and 4:00-7:20
      int second = i < 21 ? i * 10 : 30 + i * 10;
      tcx.append(i % 21 > 0 ? "" : String.format(Locale.US, "%s<Lap StartTime=\"2024-05-03T07:0%d:00Z\"><TotalTimeSeconds>200"
          + "</TotalTimeSeconds><DistanceMeters>%d</DistanceMeters><Track>", i > 0 ? "</Track></Lap>" : "", i / 21 * 4, 600 + i / 21 * 100))
          .append(String.format(Locale.US, "<Trackpoint><Time>2024-05-03T07:%02d:%02dZ</Time><Position><LatitudeDegrees>%.4f"
          + "</LatitudeDegrees><LongitudeDegrees>8.5</LongitudeDegrees></Position></Trackpoint>", second / 60, second % 60,
          47.0 + (i < 21 ? i : i - 1) * 0.0003));
    }
    File file = new File(Files.createTempDirectory("import").toFile(), "laps.tcx");
    Files.writeString(file.toPath(), tcx.append("</Track></Lap></Activity></Activities></TrainingCenterDatabase>"));
    return file;
  }

  /** Records a run on the Stopwatch with the Run activity, fast seconds at 5 m/s then slow at 3 m/s; Stop, Done. */
  private int record(int fast, int slow) throws Exception {
    UserActivity.selectActivity(1);
    Activity stopwatch = top();
    press(stopwatch, "Start");
    double north = 0;
    for (int second = 1; second <= fast + slow; second++) {
      RecordingApp.fix(north += second <= fast ? 5 : 3, 5f);
    }
    press(stopwatch, "Stop");
    press(stopwatch, "Done");
    runClock(1);
    return RunModel.getRunId();
  }

  /** The texts of every row of the list that holds the view, those past the screen's end too. */
  private static String rowTexts(View view) {
    while (!(view instanceof ListView)) {
      view = (View)view.getParent();
    }
    ListView list = (ListView)view;
    String texts = "";
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      texts += texts(list.getAdapter().getView(i, null, list));
    }
    return texts;
  }

  /** The texts of every row of the top screen's list. */
  private String listTexts() {
    return rowTexts(find(top().getWindow().getDecorView(), ListView.class));
  }

  /** The dialog on top. */
  private static Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; ; i--) {
      if (shown.get(i).isShowing()) {
        return shown.get(i);
      }
    }
  }

  /** Taps the row of the dialog on top that shows the text. */
  private void dialogRow(String text) throws Exception {
    rowIn(dialog().getWindow().getDecorView(), text);
  }

  /** Sets the trim screen's row to that time from the start, with its picker. */
  private void trimTo(String row, int seconds) throws Exception {
    row(row);
    View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    // Hours, minutes and seconds, side by side.
    ViewGroup pickers = (ViewGroup)find(picker, NumberPicker.class).getParent();
    ((NumberPicker)pickers.getChildAt(1)).setValue(seconds / 60);
    ((NumberPicker)pickers.getChildAt(2)).setValue(seconds % 60);
    picker.findViewById(android.R.id.button1).performClick();
    runClock(1);
  }

  /** Selects the screen's tab with that title. */
  private void tab(String title) throws Exception {
    View tab = find(top().getWindow().getDecorView(), title);
    while (!tab.isClickable()) {
      tab = (View)tab.getParent();
    }
    tab.performClick();
    runClock(1);
  }

  /** Opens a GPX file with the app, points 10 s apart with these heart rates; then History. */
  private void importGpx(String name, int... heartRates) throws Exception {
    StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\" creator=\"test\" xmlns:gpxtpx="
        + "\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"><trk><trkseg>");
    for (int i = 0; i < heartRates.length; i++) {
      gpx.append(String.format(Locale.US, "<trkpt lat=\"%.4f\" lon=\"8.5\"><time>2024-05-03T07:00:%02dZ</time>"
          + "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>%d</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions>"
          + "</trkpt>", 47.0 + i * 0.0003, i * 10, heartRates[i]));
    }
    File file = new File(Files.createTempDirectory("import").toFile(), name);
    Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));
    importFile(file);
  }

  /** Opens the file with the app, as a file manager does; then History. */
  private void importFile(File file) throws Exception {
    int before = ExchangeFixture.lastRunId();
    open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(RuntimeEnvironment.getApplication(), SplashImportActivity.class));
    for (int i = 0; i < 30 && ExchangeFixture.lastRunId() == before; i++) {
      runClock(1);
    }
    runClock(1);
    ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
    runClock(1);
    MeterApplication.openTab(MainSection.History, top(), true);
    runClock(2);
  }
}
