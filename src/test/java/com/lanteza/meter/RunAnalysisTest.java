package com.lanteza.meter;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A GPX run opened with the app, from the launcher: its analysis and its trim. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RunAnalysisTest extends LauncherScreens {

  /** Analysis, Zones: a GPX run with heart rates and no laps lists its heart-rate zones. */
  @Test
  public void zonesListTheHeartRateZonesOfAnImportedRun() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    importGpx("zones.gpx", new int[] {400, 400, 400, 400, 400, 400, 400}, new int[] {100, 100, 100, 140, 150, 160, 179});
    row("1:00");
    row("Analyze");
    tab("Zones");
    // Its first zone, of 90 to 108 bpm, holds 20 of its 60 s.
    String zones = texts(top().getWindow().getDecorView());
    assertTrue(zones, zones.contains("Heart rate\nRange\n90\u2013108 bpm\nrun time\n0:20 (33%)\n"));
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

  /** Opens a GPX file with the app, points 10 s apart with these heights and heart rates; then History. */
  private void importGpx(String name, int[] heights, int[] heartRates) throws Exception {
    StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\" creator=\"test\" xmlns:gpxtpx="
        + "\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"><trk><trkseg>");
    for (int i = 0; i < heights.length; i++) {
      gpx.append(String.format(Locale.US, "<trkpt lat=\"%.4f\" lon=\"8.5\"><ele>%d</ele><time>2024-05-03T07:00:%02dZ</time>"
          + "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>%d</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions>"
          + "</trkpt>", 47.0 + i * 0.0003, heights[i], i * 10, heartRates[i]));
    }
    File file = new File(Files.createTempDirectory("import").toFile(), name);
    Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));
    open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(RuntimeEnvironment.getApplication(), SplashImportActivity.class));
    int before = ExchangeFixture.lastRunId();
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
