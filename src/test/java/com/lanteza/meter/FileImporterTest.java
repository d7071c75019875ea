/*
 * Imports GPX, KML, FIT and TCX files, plus one served over HTTP, and checks what lands in the
 * run, sample and interval tables and in the history, path and route stores. Files go in either
 * through ExchangeFixture.importFile, the import screen's path, or through openWithTheApp.
 * openWithTheApp sends an ACTION_VIEW intent to SplashImportActivity, as a file manager does, and
 * runs the clock until a new run id appears. Sample values are chosen so that totals can be worked
 * out by hand. One test walks the history and analysis screens to read the figures shown.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.Fit;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opening track files with the app: each readable file becomes a run of its own in the history,
 * with its samples; what cannot be read makes none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class FileImporterTest extends LauncherScreens {

    @Test
    public void gpxTrackBecomesARunInTheHistory() throws Exception {
        // importFile returns the new highest run id, or -1 when no run was made.
        int runId = ExchangeFixture.importFile(ExchangeFixture.gpxTrack("ride.gpx"));

        RunCache.Run run = RunCache.getRun(runId);
        assertTrue(RunCache.getRuns().contains(run));
        // Ten points 5 s apart give 9 × 5 = 45 s of running.
        assertEquals(45.0, count("SELECT runTime FROM run WHERE runID=?", runId), 0.001);
        // Each step of 0.0001° latitude is about 11.12 m, so nine steps come to 100.1 m.
        assertEquals(100.1, count("SELECT distance FROM run WHERE runID=?", runId), 0.1);
        assertEquals("2024-05-01T07:00:00Z", AppUtils.formatIsoTime(run.getStartTime()));
        assertEquals(10, (int) count("SELECT COUNT(*) FROM coordinate WHERE runID=?", runId));
        assertEquals(10, (int) count("SELECT COUNT(*) FROM altitude WHERE runID=?", runId));
        // Heart rates run from 120 to 129, rising by one each point.
        assertEquals(129, (int) count("SELECT MAX(heartRate) FROM heartRateData WHERE runID=?", runId));
        assertTrue(ActivityStore.isLocalRun(runId));
    }

    @Test
    public void gpxSegmentsAreRunningTimeWithAPauseBetween() throws Exception {
        String points = "<trkseg><trkpt lat=\"47.0\" lon=\"8.5\"><time>2024-05-01T07:00:00Z</time></trkpt>"
                + "<trkpt lat=\"47.001\" lon=\"8.5\"><time>2024-05-01T07:01:00Z</time></trkpt></trkseg>"
                + "<trkseg><trkpt lat=\"47.002\" lon=\"8.5\"><time>2024-05-01T07:03:00Z</time></trkpt>"
                + "<trkpt lat=\"47.003\" lon=\"8.5\"><time>2024-05-01T07:04:30Z</time></trkpt></trkseg>";
        // Two trkseg elements in one trk, two minutes apart, with no elevations or extensions.
        int runId = ExchangeFixture.importFile(ExchangeFixture.write("two.gpx",
                "<gpx version=\"1.1\" creator=\"test\"><trk>" + points + "</trk></gpx>"));

        // The segments last 60 s (0:00–1:00) and 90 s (3:00–4:30), 150 s in all, and the gap from
        // 1:00 to 3:00 is the 120 s of stopped time.
        assertEquals(150.0, count("SELECT runTime FROM run WHERE runID=?", runId), 0.001);
        assertEquals(120.0, count("SELECT stoppedTime FROM run WHERE runID=?", runId), 0.001);
        // Two segments yield four rows of run state.
        assertEquals(4, (int) count("SELECT COUNT(*) FROM runState WHERE runID=?", runId));
    }

    /** Of a track whose first point alone has a temperature, that one reading is kept. */
    @Test
    public void gpxTemperatureOfOnePointIsNotRepeatedOnTheNext() throws Exception {
        StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\" creator=\"test\" xmlns:gpxtpx="
                + "\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"><trk><trkseg>");
        for (int i = 0; i < 3; i++) {
            // Only the first of the three points carries atemp; the others get an empty string.
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.4f\" lon=\"8.5\"><time>2024-05-01T07:00:%02dZ</time>%s</trkpt>", 47.0 + i * 0.0003,
                    i * 10, i > 0 ? "" : "<extensions><gpxtpx:TrackPointExtension><gpxtpx:atemp>21</gpxtpx:atemp></gpxtpx:TrackPointExtension></extensions>"));
        }
        int runId = ExchangeFixture.importFile(ExchangeFixture.write("warm.gpx", gpx.append("</trkseg></trk></gpx>").toString()));

        assertEquals(1, (int) count("SELECT COUNT(*) FROM temperature WHERE runID=?", runId));
    }

    @Test
    public void gpxRouteWithoutTimesBecomesAPathToFollow() throws Exception {
        RunCache.getRuns(); // the history is loaded, as when its screen is open
        // Route points carry no times, and the result must be a path to follow, absent from the
        // loaded history, yet still keyed by a run id with its three coordinates.
        int runId = ExchangeFixture.importFile(ExchangeFixture.write("route.gpx", "<gpx version=\"1.1\" creator=\"test\"><rte>"
                + "<rtept lat=\"47.0\" lon=\"8.5\"/><rtept lat=\"47.001\" lon=\"8.5\"/><rtept lat=\"47.002\" lon=\"8.5\"/></rte></gpx>"));

        // The route import stays out of the history list even though that list was loaded before
        // it.
        assertFalse(RunCache.getRuns().contains(RunCache.getRun(runId)));
        assertTrue(PathStore.getSortedPaths().stream().anyMatch(path -> ((PathStore) path).getRunId() == runId));
        assertEquals(3, (int) count("SELECT COUNT(*) FROM coordinate WHERE runID=?", runId));
    }

    @Test
    public void kmlPathBecomesARun() throws Exception {
        // KML coordinates are longitude, latitude, altitude, and the last point has altitude 0.
        int runId = ExchangeFixture.importFile(ExchangeFixture.write("path.kml",
                "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Lake loop</name>"
                        + "<Placemark><name>Loop</name><LineString><coordinates>8.5,47.0,400 8.5,47.001,410 8.5,47.002,0"
                        + "</coordinates></LineString></Placemark></Document></kml>"));

        assertEquals(3, (int) count("SELECT COUNT(*) FROM coordinate WHERE runID=?", runId));
        // There are three points but only two altitude rows: the last point's 0 is not stored.
        assertEquals(2, (int) count("SELECT COUNT(*) FROM altitude WHERE runID=?", runId));
        // The route takes the Document's name, "Lake loop", not the Placemark's "Loop".
        assertEquals("Lake loop", RouteStore.getRouteName((int) count("SELECT routeID FROM run WHERE runID=?", runId)));
    }

    @Test
    public void fitFileOfACyclingComputerBecomesARideNamedAfterTheFile() throws Exception {
        // A temporary directory keeps the file name exactly ride.fit, which the route name is
        // checked against.
        File file = new File(Files.createTempDirectory("import").toFile(), "ride.fit");
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
        long start = 1083996000L; // 2024-05-01 07:00:00 UTC, in seconds since the FIT epoch
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        id.setManufacturer(Manufacturer.DEVELOPMENT);
        id.setTimeCreated(new DateTime(start));
        encoder.write(id);
        EventMesg timer = new EventMesg();
        timer.setTimestamp(new DateTime(start));
        timer.setEvent(Event.TIMER);
        timer.setEventType(EventType.START);
        encoder.write(timer);
        // Eleven records 10 s apart span 100 s, while heart rate climbs to 140 and power to 210.
        for (int i = 0; i <= 10; i++) {
            RecordMesg record = new RecordMesg();
            record.setTimestamp(new DateTime(start + i * 10));
            // FIT positions are in semicircles: degrees × 2^31 / 180, cast to int.
            record.setPositionLat((int) ((47.0 + i * 0.001) * (1L << 31) / 180.0));
            record.setPositionLong((int) (8.5 * (1L << 31) / 180.0));
            record.setHeartRate((short) (130 + i));
            record.setCadence((short) 85);
            record.setPower(200 + i);
            encoder.write(record);
        }
        SessionMesg session = new SessionMesg();
        session.setTimestamp(new DateTime(start + 100));
        session.setStartTime(new DateTime(start));
        session.setSport(Sport.CYCLING);
        session.setTotalElapsedTime(100f);
        session.setTotalTimerTime(100f);
        // The session marks the sport as cycling and sets both its elapsed and timer times to 100
        // s.
        encoder.write(session);
        encoder.close();

        // The file goes in by intent, as from a file manager, not through the import screen.
        int runId = openWithTheApp(file);

        assertEquals("ride.fit", RouteStore.getRouteName((int) count("SELECT routeID FROM run WHERE runID=?", runId)));
        // The session's CYCLING sport comes back as the Cycle activity type.
        assertEquals(ActivityKind.Cycle, UserActivity.getById((int) count("SELECT activityID FROM run WHERE runID=?", runId)).getType());
        assertEquals(100.0, count("SELECT runTime FROM run WHERE runID=?", runId), 0.001);
        assertEquals(11, (int) count("SELECT COUNT(*) FROM coordinate WHERE runID=?", runId));
        assertEquals(140, (int) count("SELECT MAX(heartRate) FROM heartRateData WHERE runID=?", runId));
        assertEquals(210, (int) count("SELECT MAX(power) FROM sensorData WHERE runID=?", runId));
    }

    @Test
    public void filesThatCannotBeReadMakeNoRun() throws Exception {
        // Plain text, truncated GPX and bytes that are not FIT each return -1, and the highest run
        // id stays as it was.
        int lastRunId = ExchangeFixture.lastRunId();
        assertEquals(-1, ExchangeFixture.importFile(ExchangeFixture.write("notes.txt", "lat,lon\n47,8\n")));
        assertEquals(-1, ExchangeFixture.importFile(ExchangeFixture.write("broken.gpx", "<gpx><trk><trkseg><trkpt lat=\"47\"")));
        assertEquals(-1, ExchangeFixture.importFile(ExchangeFixture.write("broken.fit", "not a fit file")));
        assertEquals(lastRunId, ExchangeFixture.lastRunId());
    }

    @Test
    public void tcxActivityBecomesARunWithItsHeartRatesLapsAndCalories() throws Exception {
        StringBuilder tcx = new StringBuilder("<?xml version=\"1.0\"?><TrainingCenterDatabase"
                + " xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"><Activities><Activity Sport=\"Running\">"
                + "<Id>2024-05-01T07:00:00Z</Id>");
        int[][] laps = {{0, 30, 0, 4, 20}, {60, 20, 4, 7, 21}}; // start, timer seconds, first and end point, calories
        for (int[] lap : laps) {
            // Each lap's distance is twice its timer seconds, 60 m and 40 m, and these come back
            // as importDistance.
            tcx.append(String.format(Locale.US, "<Lap StartTime=\"2024-05-01T07:0%d:00Z\"><TotalTimeSeconds>%d</TotalTimeSeconds>"
                    + "<DistanceMeters>%d</DistanceMeters><Calories>%d</Calories><AverageHeartRateBpm><Value>125</Value></AverageHeartRateBpm>"
                    + "<MaximumHeartRateBpm><Value>138</Value></MaximumHeartRateBpm><TriggerMethod>Distance</TriggerMethod><Track>",
                    lap[0] / 60, lap[1], lap[1] * 2, lap[4]));
            for (int i = lap[2]; i < lap[3]; i++) {
                // Points 0–3 fall at 0:00–0:30 in lap one, and points 4–6 at 1:00–1:20 in lap two.
                int second = i < 4 ? i * 10 : 60 + (i - 4) * 10;
                tcx.append(String.format(Locale.US, "<Trackpoint><Time>2024-05-01T07:%02d:%02dZ</Time><Position><LatitudeDegrees>%.4f"
                        + "</LatitudeDegrees><LongitudeDegrees>8.5</LongitudeDegrees></Position><AltitudeMeters>%d</AltitudeMeters>"
                        + "<DistanceMeters>%d</DistanceMeters><HeartRateBpm><Value>%d</Value></HeartRateBpm></Trackpoint>",
                        second / 60, second % 60, 47.0 + i * 0.0002, 400 + i, i * 22, 120 + i * 3));
            }
            tcx.append("</Track></Lap>");
        }
        File file = new File(Files.createTempDirectory("import").toFile(), "run.tcx");
        Files.writeString(file.toPath(), tcx.append("</Activity></Activities></TrainingCenterDatabase>"));
        int runId = openWithTheApp(file);

        RunCache.Run run = RunCache.getRun(runId);
        // The start is the first lap's start, which is also the Id time.
        assertEquals("2024-05-01T07:00:00Z", AppUtils.formatIsoTime(run.getStartTime()));
        assertEquals(ActivityKind.Run, UserActivity.getById((int) count("SELECT activityID FROM run WHERE runID=?", runId)).getType());
        // Run time is the sum of the laps' timer seconds, 30 + 20 = 50 s, and the gap from 0:30 to
        // 1:00 is 30 s of stopped time.
        assertEquals(50.0, count("SELECT runTime FROM run WHERE runID=?", runId), 0.001);
        assertEquals(30.0, count("SELECT stoppedTime FROM run WHERE runID=?", runId), 0.001);
        // Five in-lap steps of 0.0002°, about 22.24 m each, give 111.2 m; the step across the
        // pause is not added.
        assertEquals(111.2, count("SELECT distance FROM run WHERE runID=?", runId), 0.1);
        // Calories are the laps' 20 + 21.
        assertEquals(41.0, count("SELECT calories FROM run WHERE runID=?", runId), 0.0);
        assertEquals(7, (int) count("SELECT COUNT(*) FROM coordinate WHERE runID=?", runId));
        assertEquals(7, (int) count("SELECT COUNT(*) FROM altitude WHERE runID=?", runId));
        assertEquals(7, (int) count("SELECT COUNT(*) FROM heartRateData WHERE runID=?", runId));
        assertEquals(138, (int) count("SELECT MAX(heartRate) FROM heartRateData WHERE runID=?", runId));
        // Each lap row holds its end as a time offset (30 s, then 60 + 20 = 80 s), its timer
        // seconds, distance, average and maximum heart rate, interval type and calories.
        assertEquals("30 30 60 125 138 2 20|80 20 40 125 138 2 21", rows("SELECT timeOffset, runTimeDelta, importDistance, importAvgHeartRate,"
                + " importMaxHeartRate, intervalTypeID, importCalories FROM runInterval WHERE runID=? ORDER BY sequenceID", runId, 7));
    }

    /** A TCX ride of two Tracks 60 s apart, moved 44.5 m in the pause: its distance is that of its riding time. */
    @Test
    public void aTcxRidesPauseBetweenTracksAddsNoDistance() throws Exception {
        StringBuilder tcx = new StringBuilder("<?xml version=\"1.0\"?><TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/"
                + "TrainingCenterDatabase/v2\"><Activities><Activity Sport=\"Biking\"><Id>2024-05-01T07:00:00Z</Id>"
                + "<Lap StartTime=\"2024-05-01T07:00:00Z\"><TotalTimeSeconds>60</TotalTimeSeconds>"
                + "<AverageHeartRateBpm><Value>125</Value></AverageHeartRateBpm><Track>");
        for (int i = 0; i < 8; i++) { // 22.2 m every 10 s, Tracks at 0:00-0:30 and 1:30-2:00
            // Points 4–7 fall at 50 + i × 10 = 90–120 s, and from point 4 on the latitude index is
            // i + 1, so the step across the pause spans two steps, 44.5 m.
            int second = i < 4 ? i * 10 : 50 + i * 10;
            tcx.append(i == 4 ? "</Track><Track>" : "").append(String.format(Locale.US, "<Trackpoint><Time>2024-05-01T07:%02d:%02dZ"
                    + "</Time><Position><LatitudeDegrees>%.4f</LatitudeDegrees><LongitudeDegrees>8.5</LongitudeDegrees></Position>"
                    + "<HeartRateBpm><Value>%d</Value></HeartRateBpm></Trackpoint>", second / 60, second % 60, 47.0 + (i < 4 ? i : i + 1) * 0.0002,
                    120 + i * 3));
        }
        File file = new File(Files.createTempDirectory("import").toFile(), "ride.tcx");
        Files.writeString(file.toPath(), tcx.append("</Track></Lap></Activity></Activities></TrainingCenterDatabase>"));
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        openWithTheApp(file);
        runClock(1);
        // android.R.id.button1 is the positive button of the dialog shown after the file is
        // opened.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.button1).performClick();
        runClock(1);
        MeterApplication.openTab(MainSection.History, top(), true);
        runClock(2);
        // The history row is picked by its 1:00 ride time.
        row("1:00");
        // Six in-track steps of about 22.24 m make 133.4 m, or 0.08 mi. Over 60 s of riding that
        // is 2.22 m/s, or 5.0 mph, and the 60 s pause counts as stopped time.
        String figures = "ride time\n1:00\nStopped time\n1:00\nDistance\n0.08 mi\nAverage speed\n5.0 mph\nFastest speed\n5.0 mph\n";
        String info = texts(top().getWindow().getDecorView());
        assertTrue(info, info.contains("Distance\n0.08 mi\nAverage speed\n5.0 mph\nFastest speed\n5.0 mph\n"));
        // From the run's summary, Analyze opens the analysis screen with its tabs.
        row("Analyze");
        View tab = find(top().getWindow().getDecorView(), "Laps / intervals");
        // The tab's label is not itself clickable, so the walk climbs to the nearest clickable
        // ancestor.
        while (!tab.isClickable()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        runClock(1);
        String analysis = texts(top().getWindow().getDecorView());
        // The single split and the single interval must both show the whole ride's figures.
        assertTrue(analysis, analysis.contains("Split\n1\n" + figures) && analysis.contains("Interval\n1\n" + figures));
        // The maximum, 141, is the last point's 120 + 7 × 3, and the average of 125 is the lap's.
        assertTrue(analysis, analysis.contains("Max heart rate\n141 bpm\nAvg heart rate\n125 bpm"));
    }

    @Test
    public void importedGpxRunGetsItsAscentDescentCaloriesAndHeartRates() throws Exception {
        AppUtils.storeWeight(70.0);
        int[] heights = {400, 420, 440, 460, 450, 430, 435};
        StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\" creator=\"test\" xmlns:gpxtpx="
                + "\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"><trk><trkseg>");
        for (int i = 0; i < heights.length; i++) {
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.4f\" lon=\"8.5\"><ele>%d</ele><time>2024-05-01T07:00:%02dZ</time>"
                    + "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>%d</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions>"
                    + "</trkpt>", 47.0 + i * 0.0003, heights[i], i * 10, 100 + i * 10));
        }
        // Heights rise to 460 and fall to 430 before a small final rise, while heart rate climbs
        // by 10 each point to 160.
        int runId = ExchangeFixture.importFile(ExchangeFixture.write("hills.gpx", gpx.append("</trkseg></trk></gpx>").toString()));

        // Three rises of 20 give 60, and the last rise of 5 m, from 430 to 435, is not counted;
        // falls of 10 and 20 give the descent of 30.
        assertEquals(60.0, count("SELECT ascent FROM run WHERE runID=?", runId), 0.001);
        assertEquals(30.0, count("SELECT descent FROM run WHERE runID=?", runId), 0.001);
        assertEquals(135, (int) count("SELECT avgHeartRate FROM run WHERE runID=?", runId));
        assertEquals(160, (int) count("SELECT maxHeartRate FROM run WHERE runID=?", runId));
        double distance = count("SELECT distance FROM run WHERE runID=?", runId);
        // The seven points span 60 s, so the expected calories are the calculator's figure for a
        // sixtieth of the distance, times 60, at the 70 kg weight stored above.
        assertEquals(EnergyCalculator.caloriesFromDistance(distance / 60.0, AppUtils.weight, ActivityKind.Run, 1.0) * 60.0,
                count("SELECT calories FROM run WHERE runID=?", runId), 0.001);
    }

    @Test
    public void fileFromAUrlIsNamedAfterTheServedFile() throws Exception {
        byte[] track = Files.readAllBytes(ExchangeFixture.gpxTrack("served.gpx").toPath());
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/tracks/lake.gpx", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        http.start();
        int lastRunId = ExchangeFixture.lastRunId();
        try {
            ImportURLActivity screen = Robolectric.buildActivity(ImportURLActivity.class).setup().get();
            // Cell 0 opens the URL dialog, whose EditText takes the address and whose positive
            // button confirms it.
            screen.onCellSelected(0, 0, null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            find(dialog.getWindow().getDecorView()).setText("http://localhost:" + http.getAddress().getPort() + "/tracks/lake.gpx");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Cell 1 starts the download, and because the import runs in the background, await
            // keeps idling until a new run id appears.
            screen.onCellSelected(1, 0, null);
            ExchangeFixture.await(() -> ExchangeFixture.lastRunId() != lastRunId);
        } finally {
            // The server is stopped even when waiting times out.
            http.stop(0);
        }

        int runId = ExchangeFixture.lastRunId();
        // The route is named after the last segment of the URL path.
        assertEquals("lake.gpx", RouteStore.getRouteName((int) count("SELECT routeID FROM run WHERE runID=?", runId)));
        assertEquals(10, (int) count("SELECT COUNT(*) FROM coordinate WHERE runID=?", runId));
    }

    /** Opens the file with the app, as a file manager does; the id of the run it made. */
    private int openWithTheApp(File file) throws Exception {
        int before = ExchangeFixture.lastRunId();
        // setClass aims the view intent directly at the import splash screen.
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(RuntimeEnvironment.getApplication(), SplashImportActivity.class));
        // The clock steps up to 30 times; if no run appears, the unchanged last id is returned.
        for (int i = 0; i < 30 && ExchangeFixture.lastRunId() == before; i++) {
            runClock(1);
        }
        return ExchangeFixture.lastRunId();
    }

    /**
     * Searches depth-first and returns the first EditText found, or null when there is none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The rows of a query, each its values formatted as whole numbers and joined by spaces. */
    private static String rows(String sql, int runId, int columns) {
        StringBuilder rows = new StringBuilder();
        SQLStatement statement = new SQLStatement(sql);
        // The run id binds to the query's only placeholder.
        statement.bindInt(runId);
        while (statement.step()) {
            rows.append(rows.length() > 0 ? "|" : "");
            for (int i = 0; i < columns; i++) {
                // Each columnDouble call reads the next column, and each value is rounded to a
                // whole number.
                rows.append(i > 0 ? " " : "").append(Math.round(statement.columnDouble()));
            }
        }
        statement.close();
        return rows.toString();
    }

    /**
     * Returns the first column of the first row as a double, for counts and plain values alike,
     * with the run id filling the single placeholder.
     */
    private static double count(String sql, int runId) {
        SQLStatement statement = new SQLStatement(sql);
        statement.bindInt(runId);
        statement.step();
        double value = statement.columnDouble();
        statement.close();
        return value;
    }
}
