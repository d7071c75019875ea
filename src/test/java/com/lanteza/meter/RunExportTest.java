package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Exports of a run as the run screen and the workouts export write them, each read back: GPX and
 * FIT through the app's own import, TCX and KML as XML, CSV from the workouts export's zip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RunExportTest {
    private MeterServer server;
    private int runId;

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
        runId = ExchangeFixture.importFile(ExchangeFixture.gpxTrack("ride.gpx"));
    }

    @After
    public void stop() {
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void gpxExportImportsAsTheSameTrack() {
        GpxExporter exporter = new GpxExporter(runId, true, false, false);
        int copyId = ExchangeFixture.importFile(exporter.getOutputFile());
        exporter.release();

        assertEquals(samples(runId), samples(copyId));
    }

    @Test
    public void fitExportImportsAsTheSameTrack() {
        RunFitExporter exporter = new RunFitExporter(runId);
        exporter.setOutputToExternal(false);
        assertTrue(exporter.generate());
        int copyId = ExchangeFixture.importFile(exporter.getOutputFile());
        exporter.reset();

        assertEquals(samples(runId), samples(copyId));
    }

    @Test
    public void tcxExportIsWellFormedWithEveryPoint() throws Exception {
        RunTcx exporter = new RunTcx(runId);
        exporter.setExternalStorage(false);
        exporter.setWithExtensions(true);
        assertTrue(exporter.generate());

        List<String> elements = elements(exporter.getFile());
        exporter.reset();
        assertEquals(10, elements.stream().filter("Trackpoint"::equals).count());
        assertEquals(10, elements.stream().filter("HeartRateBpm"::equals).count());
    }

    /** A TCX trackpoint's sensor state comes before its extensions, in the schema's order. */
    @Test
    public void tcxTrackpointHoldsItsElementsInTheSchemasOrder() throws Exception {
        StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\" creator=\"test\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"><trk><trkseg>");
        for (int i = 0; i < 5; i++) {
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.4f\" lon=\"8.5\"><ele>400</ele><time>2024-05-01T07:00:%02dZ</time><extensions>"
                    + "<gpxtpx:TrackPointExtension><gpxtpx:hr>%d</gpxtpx:hr><gpxtpx:cad>%d</gpxtpx:cad></gpxtpx:TrackPointExtension></extensions></trkpt>", 47.0 + i * 0.0001, i * 5, 120 + i, 80 + i));
        }
        RunTcx exporter = new RunTcx(ExchangeFixture.importFile(ExchangeFixture.write("sensors.gpx", gpx.append("</trkseg></trk></gpx>").toString())));
        exporter.setExternalStorage(false);
        exporter.setWithExtensions(true);
        assertTrue(exporter.generate());

        List<String> elements = elements(exporter.getFile());
        exporter.reset();
        assertEquals("Time Position LatitudeDegrees LongitudeDegrees AltitudeMeters DistanceMeters HeartRateBpm Value Cadence SensorState Extensions TPX Speed",
                String.join(" ", elements).split(" Trackpoint ")[2]);
    }

    /** A gzipped TCX export onto a full disk writes no file, throws nothing and reports the failure. */
    @Test
    public void gzippedTcxExportOntoAFullDiskWritesNoFile() throws Exception {
        File target = new File(AppUtils.getExportDirectory(false), ActivityStore.buildFileName(runId, "tcx", ActivityTab.Run));
        java.nio.file.Files.createSymbolicLink(target.toPath(), new File("/dev/full").toPath());
        RunTcx exporter = new RunTcx(runId);
        exporter.setExternalStorage(false);
        exporter.setGzip(true);

        assertFalse(exporter.generate());
        assertNull(exporter.getFile());
        assertTrue(!target.exists() && !new File(target.getPath() + ".gz").exists());
    }

    /** The sensor table of a TCX export holds the cadence samples that a GPX import stored, each at its time. */
    @Test
    public void tcxSensorTableHoldsTheStoredCadence() throws Exception {
        StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\" creator=\"test\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"><trk><trkseg>");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.4f\" lon=\"8.5\"><time>2024-05-01T07:00:%02dZ</time><extensions>"
                    + "<gpxtpx:TrackPointExtension><gpxtpx:cad>%d</gpxtpx:cad></gpxtpx:TrackPointExtension></extensions></trkpt>", 47.0 + i * 0.0001, i * 5, 80 + i));
            // time, wheel rpm, wheel revolutions, crank rpm, power, power balance as stored: the file has only cadence
            expected.add(String.format(Locale.US, "%.3f,-1,0,%d,-1,-1", i * 5.0, 80 + i));
        }
        int cadenceId = ExchangeFixture.importFile(ExchangeFixture.write("cadence.gpx", gpx.append("</trkseg></trk></gpx>").toString()));
        RunTcx exporter = new RunTcx(cadenceId);
        exporter.setExternalStorage(false);
        exporter.setWithExtensions(true);
        assertTrue(exporter.generate());
        String tcx = java.nio.file.Files.readString(exporter.getFile().toPath());
        exporter.reset();

        String table = tcx.substring(tcx.indexOf("<lanteza:sensorData2Table>\n") + 27, tcx.indexOf("</lanteza:sensorData2Table>"));
        assertEquals(expected, List.of(table.split("\n")));
    }

    /** A recorded run with a lap comes back from its TCX copy with its own time: no pause between its laps. */
    @Test
    public void tcxExportOfARunWithALapImportsWithItsTime() throws Exception {
        UserActivity.selectActivity(1);
        RunModel.startRun(true, false, true, null);
        int recorded = RunModel.getRunId();
        for (int i = 0; i < 20; i++) {
            RecordingApp.fix(i * 3.0, 5f);
            if (i == 10) {
                RunState.recordLapInterval(null, true);
            }
        }
        RunModel.finishRun(false, false, false);
        RunTcx exporter = new RunTcx(recorded);
        exporter.setExternalStorage(false);
        assertTrue(exporter.generate());
        int copyId = ExchangeFixture.importFile(exporter.getFile());
        exporter.reset();

        assertEquals(times(recorded), times(copyId));
        assertEquals(2, RecordingApp.count("SELECT COUNT(*) FROM runInterval WHERE runID=" + copyId));
    }

    /** A standstill that stop detection took out of a run, and a pause, are out of its exported laps' times too. */
    @Test
    public void tcxLapsOfARunWithAStopAndAPauseHoldItsRunTime() throws Exception {
        UserActivity.selectActivity(1);
        AppUtils.stopDetection = true;
        RunModel.startRun(true, false, true, null);
        int recorded = RunModel.getRunId();
        for (int i = 0; i < 80; i++) {
            RecordingApp.fix(Math.min(i, 20) * 3.0, 5f);
        }
        RunModel.stopRun(true, false, null);
        ExchangeFixture.idle(100);
        RunModel.startRun(true, false, true, null);
        for (int i = 1; i < 10; i++) {
            RecordingApp.fix(60.0 + i * 3.0, 5f);
        }
        RunModel.finishRun(false, false, false);
        RunTcx exporter = new RunTcx(recorded);
        exporter.setExternalStorage(false);
        assertTrue(exporter.generate());
        String tcx = new String(java.nio.file.Files.readAllBytes(exporter.getFile().toPath()), StandardCharsets.UTF_8);
        exporter.reset();

        double lapTimes = 0;
        for (String lap : tcx.split("<TotalTimeSeconds>")) {
            lapTimes += lap.startsWith("<") ? 0 : Double.parseDouble(lap.substring(0, lap.indexOf('<')));
        }
        String[] times = times(recorded).split(" ");
        assertEquals(times[0], String.format(Locale.US, "%.0f", lapTimes));
        assertTrue(Double.parseDouble(times[1]) > 150);
    }

    /** With laps exported as "intervals or run", a run without laps is exported as one lap. */
    @Test
    public void exportsOfARunWithoutLapsHoldItAsOneLap() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        SettingsAdvancedActivity settings = Robolectric.buildActivity(SettingsAdvancedActivity.class).setup().get();
        ExchangeFixture.idle(1);
        TableView rows = settings.getGridView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView label = find(row, TextView.class);
            if (label != null && label.getText().toString().equals(AppUtils.localize("SettingsExportLaps"))) {
                rows.performItemClick(row, i, i);
            }
        }
        ListView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        shadowOf(choices).clickFirstItemContainingText(AppUtils.localize("SettingsExportLapsIntervalsOrRun"));
        RunTcx tcx = new RunTcx(runId);
        tcx.setExternalStorage(false);
        assertTrue(tcx.generate());
        List<String> elements = elements(tcx.getFile());
        tcx.reset();
        RunFitExporter fit = new RunFitExporter(runId);
        fit.setOutputToExternal(false);
        assertTrue(fit.generate());
        int copyId = ExchangeFixture.importFile(fit.getOutputFile());
        fit.reset();

        assertEquals(RunMode.IntervalsOrRun, AppUtils.tcxLaps);
        assertEquals(1, elements.stream().filter("Lap"::equals).count());
        assertEquals(10, elements.subList(elements.indexOf("Lap"), elements.size()).stream().filter("Trackpoint"::equals).count());
        assertEquals(1, RecordingApp.count("SELECT COUNT(*) FROM runInterval WHERE runID=" + copyId));
    }

    @Test
    public void kmlExportIsWellFormedAndImportsAsTheSamePath() throws Exception {
        RunKmlWriter writer = new RunKmlWriter(runId, ActivityContext.OnDone, true, false, false);
        assertTrue(elements(writer.getOutputFile()).contains("LineString"));
        int copyId = ExchangeFixture.importFile(writer.getOutputFile());
        writer.release();

        assertEquals(positions(runId), positions(copyId));
    }

    @Test
    public void kmlExportHoldsEachSplitsOwnFigures() throws Exception {
        RunKmlWriter writer = new RunKmlWriter(runId, ActivityContext.OnDone, true, false, false);
        String kml = new String(java.nio.file.Files.readAllBytes(writer.getOutputFile().toPath()), StandardCharsets.UTF_8);
        writer.release();
        String json = kml.substring(kml.indexOf("{\"jsonVersion\""), kml.indexOf("]]></lanteza:json>"));
        org.json.JSONObject split = new org.json.JSONObject(json).getJSONArray("splitArray").getJSONObject(0);

        // The track's one split: 45 s and its whole distance, beats from 121 to 129 after its start.
        assertEquals(45.0, split.getDouble("runTime"), 0.01);
        assertEquals(0.0, split.getDouble("stoppedTime"), 0.01);
        assertEquals(RecordingApp.count("SELECT CAST(distance AS INTEGER) FROM run WHERE runID=" + runId), (int) split.getDouble("distance"));
        assertEquals(129, split.getInt("maxHeartRate"));
        assertEquals(125, split.getInt("avgHeartRate"));
    }

    @Test
    public void csvExportOfARunWithoutLocationRecordsWritesNoFile() {
        CsvExporter exporter = new CsvExporter(runId, false, false);

        assertNull(exporter.getOutputFile());
    }

    @Test
    public void csvExportOfRecordedRunsHoldsEachRunsRows() throws Exception {
        UserActivity.selectActivity(1);
        int first = record(10);
        int second = record(6);
        firstUse();
        ExportWorkoutsActivity screen = Robolectric.buildActivity(ExportWorkoutsActivity.class).setup().get();
        ExchangeFixture.idle(1);

        screen.onCellSelected(0, 2, null);
        ListView formats = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        shadowOf(formats).clickFirstItemContainingText(AppUtils.localize("CSVFormat"));
        screen.onCellSelected(1, 0, null);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "workouts.zip");
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        ExchangeFixture.idle(5);

        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
                entries.add(entry.getName().replaceFirst(".*/", "") + " " + lines[0].substring(0, 10) + " " + (lines.length - 1));
            }
        }
        assertEquals(List.of(ActivityStore.buildFileName(first, "csv", ActivityTab.Run) + " sequenceID " + records(first),
                ActivityStore.buildFileName(second, "csv", ActivityTab.Run) + " sequenceID " + records(second)), entries);
        assertTrue(records(first) >= 10 && records(second) >= 6);
        firstUse();
    }

    /**
     * Run info's Open in row writes a recorded run's locations as GPX, typed by the run's activity,
     * and hands it through the app's content provider, readable by the app that opens it.
     */
    @Test
    public void openInWritesTheLocationsGpxOfARecordedRun() throws Exception {
        UserActivity.selectActivity(1);
        int recorded = record(5);
        Intent open = runInfoChoice(recorded, "OpenIn", "GPXLocationsFile");
        assertEquals("content", open.getData().getScheme());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File gpx = copyOf(open.getData()).toFile();
        String text = new String(java.nio.file.Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        assertEquals(ActivityStore.buildFileName(recorded, "gpx", ActivityTab.Locations), gpx.getName());
        assertTrue(text.contains("<type><![CDATA[" + UserActivity.getById(1).getName() + "]]></type>"));
        assertTrue(text.contains("<keywords>run, version " + AppUtils.getAppVersion() + "</keywords>"));
        assertEquals(6, elements(gpx).stream().filter("trkpt"::equals).count());
    }

    /**
     * On the Stopwatch, 60 s at 3 m/s, a 20 s stand, Stop, 15 m walked while stopped, Continue,
     * 30 s at 4 m/s, Stop, Done: run info's GPX file and the TCX uploaded to Strava hold a segment
     * for each part, their positions adding up to the run's distance.
     */
    @Test
    public void gpxFileAndStravaUploadOfARunWithAStopHoldEachPart() throws Exception {
        UserActivity.selectActivity(1);
        ActivityController<StopwatchActivity> stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup();
        ExchangeFixture.idle(1);
        LauncherScreens.press(stopwatch.get(), "Start");
        for (int second = 1; second <= 80; second++) {
            RecordingApp.fix(Math.min(second, 60) * 3.0, 5f);
        }
        LauncherScreens.press(stopwatch.get(), "Stop");
        for (int second = 1; second <= 15; second++) {
            RecordingApp.fix(180.0 + second, 5f);
        }
        LauncherScreens.press(stopwatch.get(), "Continue");
        for (int second = 1; second <= 30; second++) {
            RecordingApp.fix(195.0 + second * 4.0, 5f);
        }
        LauncherScreens.press(stopwatch.get(), "Stop");
        LauncherScreens.press(stopwatch.get(), "Done");
        stopwatch.pause().stop().destroy();
        int recorded = RunModel.getRunId();
        String distance = String.format(Locale.US, "2 parts, %.0f m", ActivityStore.loadRun(recorded).getDistance());
        assertEquals(distance, parts(openInText(recorded, "GPXFile"), "<trkseg>", "lat=\""));

        assertEquals(distance, parts(stravaUpload(recorded), "<Track>", "<LatitudeDegrees>"));
    }

    /**
     * The ride trimmed to 0:10-0:30, as the trim screen saves it: its GPX and TCX files from run
     * info's Open in and the TCX uploaded to Strava hold the kept part alone, four of its 11 m steps,
     * and so does a TCX exported with no laps.
     */
    @Test
    public void aTrimmedRunsFilesHoldItsKeptPart() throws Exception {
        ActivityStore.setTrim(runId, 10, 30);
        assertEquals("1 parts, 44 m", parts(openInText(runId, "GPXFile"), "<trkseg>", "lat=\""));
        assertEquals("1 parts, 44 m", parts(openInText(runId, "TCXFile"), "<Track>", "<LatitudeDegrees>"));
        assertEquals("1 parts, 44 m", parts(stravaUpload(runId), "<Track>", "<LatitudeDegrees>"));
        AppUtils.tcxLaps = RunMode.None;
        assertEquals("1 parts, 44 m", parts(openInText(runId, "TCXFile"), "<Track>", "<LatitudeDegrees>"));
    }

    /** Links Strava through the server stand-in, uploads the run and returns the file that Strava received. */
    private String stravaUpload(int runId) throws Exception {
        StravaIntegration.setStravaEnabled(true);
        StravaIntegration.startAuthorization(RuntimeEnvironment.getApplication());
        android.os.Bundle page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras();
        String state = page.keySet().stream().map(key -> Uri.parse(String.valueOf(page.get(key)))
                .getQueryParameter("state")).filter(java.util.Objects::nonNull).findFirst().get();
        MeterApplication.setLaunchUri(Uri.parse("sampleapp-default://default.example/oauth/strava/default/?code="
                + server.stravaAuthorizationCode("Ann", "Lee") + "&state=" + state));
        StravaIntegration.handleOpenUrl();
        ExchangeFixture.await(StravaIntegration::canUpload);
        StravaIntegration.queueUpload(runId);
        ExchangeFixture.await(() -> server.getStravaUploads().size() == 1);
        StravaIntegration.clearTokens();
        return new String(server.getStravaUploads().get(0), StandardCharsets.UTF_8);
    }

    /** The parts of the file's text that start with the tag, and the metres north that their latitudes step within each. */
    static String parts(String text, String tag, String latitude) {
        String[] parts = text.split(tag);
        double metres = 0;
        for (int i = 1; i < parts.length; i++) {
            java.util.regex.Matcher found = java.util.regex.Pattern.compile(latitude + "([0-9.]+)").matcher(parts[i]);
            for (double last = found.find() ? Double.parseDouble(found.group(1)) : 0; found.find(); last = Double.parseDouble(found.group(1))) {
                metres += Math.abs(Double.parseDouble(found.group(1)) - last) * 111195.0;
            }
        }
        return String.format(Locale.US, "%d parts, %.0f m", parts.length - 1, metres);
    }

    /** Run info's Email row mails a file's link for its URL choices. */
    @Test
    public void emailOfAFileUrlCarriesItsLink() throws Exception {
        UserActivity.selectActivity(1);
        int recorded = record(5);
        Intent email = runInfoChoice(recorded, "Email", "GPXFileURL").getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("\n" + ActivityStore.buildUrl(recorded, "https", "gpx", ActivityTab.Run) + "\n"));
    }

    /** Run info's Open in writes the run's CSV and its locations' CSV each under its own name, as their links name them. */
    @Test
    public void openInWritesTheRunCsvApartFromTheLocationsCsv() throws Exception {
        UserActivity.selectActivity(1);
        int recorded = record(5);
        assertEquals(ActivityStore.buildFileName(recorded, "csv", ActivityTab.Run),
                runInfoChoice(recorded, "OpenIn", "CSVFile").getData().getLastPathSegment());
        assertEquals(ActivityStore.buildFileName(recorded, "csv", ActivityTab.Locations),
                runInfoChoice(recorded, "OpenIn", "CSVLocationsFile").getData().getLastPathSegment());
    }

    /** Run info's Share of the Map link shares the uploaded map's link, not a path on the phone. */
    @Test
    public void shareOfTheMapLinkSharesItsLink() throws Exception {
        UserActivity.selectActivity(1);
        int recorded = record(5);
        Intent share = runInfoChoice(recorded, "Share", AppUtils.getFieldTitle(MetricField.MapLink, UserActivity.getById(1).getTerms()))
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + ActivityStore.buildLink(recorded, "https", "kml", ActivityTab.Run)));
    }

    /** Run info's Share of the GPX file hands the file through the app's content provider, readable by the app it goes to. */
    @Test
    public void shareOfTheGpxFileHandsItThroughTheContentProvider() throws Exception {
        UserActivity.selectActivity(1);
        int recorded = record(5);
        Intent share = runInfoChoice(recorded, "Share", "GPXFileAttachment").getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", file.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(elements(copyOf(file).toFile()).contains("trkpt"));
    }

    /** The Stopwatch menu's Workout explorer opens the latest run's KML file once the server took its upload. */
    @Test
    public void workoutExplorerOpensTheUploadedRunsKmlFile() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        ActivityController<StopwatchMenuActivity> controller = Robolectric.buildActivity(StopwatchMenuActivity.class).setup();
        StopwatchMenuActivity screen = controller.get();
        ExchangeFixture.idle(1);
        TableView rows = screen.getGridView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View view = rows.getAdapter().getView(i, null, rows);
            TextView label = find(view, TextView.class);
            if (label != null && label.getText().toString().equals(AppUtils.localize("WorkoutExplorer"))) {
                rows.performItemClick(view, i, i);
            }
        }
        String kml = ActivityStore.buildFileName(RunModel.getRunId(), "kml", ActivityTab.Run);
        EventHub.publish("UploadSucceededNotification", new org.json.JSONObject().put("Output", kml));
        ExchangeFixture.idle(1);
        Uri data = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals("content", data.getScheme());
        assertEquals(kml, data.getLastPathSegment());
        assertTrue(elements(copyOf(data).toFile()).contains("LineString"));
        controller.pause().stop().destroy();
    }

    /** The text of the file that run info's Open in writes for the item. */
    static String openInText(int runId, String item) throws Exception {
        return java.nio.file.Files.readString(openInFile(runId, item));
    }

    /** A copy, read through the app's content provider, of the file that run info's Open in writes for the item. */
    static java.nio.file.Path openInFile(int runId, String item) throws Exception {
        return copyOf(runInfoChoice(runId, "OpenIn", item).getData());
    }

    /** A copy of the file that the app's content link names, read through the app's content provider. */
    static java.nio.file.Path copyOf(Uri uri) throws Exception {
        java.nio.file.Path copy = java.nio.file.Files.createTempDirectory("shared").resolve(uri.getLastPathSegment());
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            java.nio.file.Files.copy(in, copy);
        }
        return copy;
    }

    /** Opens run info on the run, picks the item from the row's menu, and returns the screen the app opened. */
    private static Intent runInfoChoice(int runId, String row, String item) {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
        intent.setRunIndex(0);
        intent.setRunIds(new ArrayList<>(List.of(runId)));
        intent.start(RuntimeEnvironment.getApplication());
        RunInfoActivity screen = Robolectric.buildActivity(RunInfoActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ExchangeFixture.idle(1);

        TableView rows = screen.getGridView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View view = rows.getAdapter().getView(i, null, rows);
            TextView label = find(view, TextView.class);
            if (label != null && label.getText().toString().equals(AppUtils.localize(row))) {
                rows.performItemClick(view, i, i);
            }
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(AppUtils.localize(item))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        ExchangeFixture.idle(2);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Records a run as the stopwatch does, with one fix a second heading north. */
    private static int record(int fixes) throws Exception {
        RunModel.startRun(true, false, true, null);
        int runId = RunModel.getRunId();
        for (int i = 0; i < fixes; i++) {
            RecordingApp.fix(i * 3.0, 5f);
        }
        RunModel.finishRun(false, false, false);
        return runId;
    }

    /** How many locations the recording kept for the run. */
    private static int records(int runId) {
        SQLStatement statement = new SQLStatement("SELECT SUM(LENGTH(blob)) FROM locationBlob WHERE runID=?");
        statement.bindInt(runId);
        statement.step();
        int records = statement.columnInt() / new AllProcessor.Sample().recordSize();
        statement.close();
        return records;
    }

    /**
     * The screen keeps its range and format for the app's life, which here is the JVM's: the
     * screen's first use is restored, so that its range spans every workout.
     */
    private static void firstUse() throws Exception {
        Field startDate = ExportWorkoutsActivity.class.getDeclaredField("startDate");
        startDate.setAccessible(true);
        startDate.set(null, null);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void exportsOfAPausedRunKeepThePause() throws Exception {
        int pausedId = ExchangeFixture.importFile(ExchangeFixture.write("two.gpx", "<gpx version=\"1.1\" creator=\"test\"><trk>"
                + "<trkseg><trkpt lat=\"47.0\" lon=\"8.5\"><ele>400</ele><time>2024-05-01T07:00:00Z</time></trkpt>"
                + "<trkpt lat=\"47.003\" lon=\"8.5\"><ele>401</ele><time>2024-05-01T07:01:00Z</time></trkpt></trkseg>"
                + "<trkseg><trkpt lat=\"47.006\" lon=\"8.5\"><ele>402</ele><time>2024-05-01T07:03:00Z</time></trkpt>"
                + "<trkpt lat=\"47.009\" lon=\"8.5\"><ele>403</ele><time>2024-05-01T07:04:30Z</time></trkpt></trkseg></trk></gpx>"));
        GpxExporter gpx = new GpxExporter(pausedId, true, false, false);
        assertEquals(2, elements(gpx.getOutputFile()).stream().filter("trkseg"::equals).count());
        gpx.release();

        RunFitExporter fit = new RunFitExporter(pausedId);
        fit.setOutputToExternal(false);
        assertTrue(fit.generate());
        int copyId = ExchangeFixture.importFile(fit.getOutputFile());
        fit.reset();
        assertEquals("150 120", times(pausedId));
        assertEquals("150 120", times(copyId));
    }

    /** The run time and stopped time of a run, in seconds. */
    private static String times(int runId) {
        SQLStatement statement = new SQLStatement("SELECT runTime, stoppedTime FROM run WHERE runID=?");
        statement.bindInt(runId);
        statement.step();
        String times = String.format(Locale.US, "%.0f %.0f", statement.columnDouble(), statement.columnDouble());
        statement.close();
        return times;
    }

    /** Each coordinate as "time latitude longitude", and each heart rate as "time rate". */
    private static List<String> samples(int runId) {
        List<String> samples = new ArrayList<>();
        SQLStatement statement = new SQLStatement("SELECT timeOffset, latitude, longitude FROM coordinate WHERE runID=? ORDER BY sequenceID");
        statement.bindInt(runId);
        while (statement.step()) {
            samples.add(String.format(Locale.US, "%.0f %.5f %.5f", statement.columnDouble(), statement.columnDouble(), statement.columnDouble()));
        }
        statement.close();
        statement = new SQLStatement("SELECT timeOffset, heartRate FROM heartRateData WHERE runID=? ORDER BY sequenceID");
        statement.bindInt(runId);
        while (statement.step()) {
            samples.add(String.format(Locale.US, "%.0f %d", statement.columnDouble(), statement.columnInt()));
        }
        statement.close();
        return samples;
    }

    private static List<String> positions(int runId) {
        List<String> positions = new ArrayList<>();
        for (String sample : samples(runId)) {
            String[] fields = sample.split(" ");
            if (fields.length == 3) {
                positions.add(fields[1] + " " + fields[2]);
            }
        }
        return positions;
    }

    /** The local names of the file's elements in order; a file that is not well-formed XML fails. */
    private static List<String> elements(File file) throws Exception {
        List<String> names = new ArrayList<>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(file, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                names.add(localName);
            }
        });
        return names;
    }
}
