package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The run's own figures on the screens that list and show runs: history, run info, analysis,
 * trim, calendar, competitors and routes, reached from the launcher with two imported GPX runs; and
 * the imports and CSV exports that the user starts there and in the advanced settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RunHistoryScreensTest {
    private MeterServer server;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int first;
    /** The intents that the app sent to other apps: a file to open, a share. */
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
        for (String step : new String[] {"setupWelcomeFree", "setupBuyElite", "setupBattery"}) {
            DoneFlagStore.markDone(step);
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the setup screen that the first start asked for: its steps are marked done
        }
        open(MainSection.History);
        first = importFile(gpx("first.gpx", 1, 390, 1390, false));
        importFile(gpx("second.gpx", 2, 290, 1240, true));
        open(MainSection.History);
    }

    @After
    public void stop() {
        // The screens left are closed, as when the app's task is removed, so that the next start
        // finds no tab screen alive and opens its own.
        for (int k = screens.size() - 1; k >= 0; k--) {
            if (k == screens.size() - 1) {
                screens.get(k).pause().stop();
            }
            screens.get(k).destroy();
        }
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void historyRowsShowEachRunsTimeDistanceActivityAndSpeed() {
        String activity = ActivityStore.getActivity(first).getName();
        List<String> rows = texts();
        assertTrue(rows.toString(), rows.containsAll(List.of("6:30", "0.86 mi", "4:50", "0.77 mi", activity)));
        // The calendar's table of a day lists its run with its activity and speed.
        open(MainSection.Calendar);
        tap("1");
        List<String> day = texts();
        assertTrue(day.toString(), day.containsAll(List.of("0.86 mi", activity, "7:32 /mi")));
    }

    @Test
    public void anOpenHistoryListShowsARunImportedIntoIt() throws Exception {
        importFile(gpx("third.gpx", 3, 200, 800, false));
        assertTrue(texts().toString(), texts().contains("3:20"));
    }

    @Test
    public void runInfoShowsARunsFiguresAndAPathItsShortList() throws Exception {
        tap("6:30");
        List<String> info = texts();
        assertTrue(info.toString(), info.containsAll(List.of("Activity", "run time", "0:06:30", "Average pace", "Analyze")));
        // An import's fastest pace comes from its track's speeds: an even pace here, 7:32 /mi.
        assertEquals(following(info, "Average pace"), following(info, "Fastest pace"));
        // A track without heights climbs nothing, as a recording without them.
        assertEquals("0 ft", following(info, "Ascent"));

        int recorded = record();
        open(MainSection.History);
        tap("0:41");
        String fastest = AppUtils.formatPace(ActivityStore.getActivity(recorded).getUnits(), 1 / 3.7, true);
        assertEquals(fastest, following(texts(), "Fastest pace"));

        // A route without times is a path: its run info has the short list.
        importFile(file("lake.gpx", "<gpx version=\"1.1\" creator=\"test\"><rte><rtept lat=\"47.0\" lon=\"8.5\"/>"
                + "<rtept lat=\"47.001\" lon=\"8.5\"/><rtept lat=\"47.002\" lon=\"8.5\"/></rte></gpx>"));
        open(MainSection.Routes);
        tap("Paths");
        // The route that the import made bears the same name on the summary page beside it.
        tap(find(((androidx.fragment.app.FragmentActivity) top()).getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof PathsListFragment).findFirst().get().getView(), "lake.gpx"));
        info = texts();
        assertTrue(info.toString(), info.containsAll(List.of("Name", "Date", "Distance", "Notes")));
        assertTrue(info.toString(), !info.contains("run time") && !info.contains("Activity"));
    }

    @Test
    public void analyzeShowsSplitsLapsAndTheZonesOfARecordedRun() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        tap("6:30");
        tap("Analyze");
        List<String> splits = texts();
        assertEquals("1", following(splits, "Split"));
        assertEquals("6:30", following(splits, "run time"));

        linkStrap();
        record();
        open(MainSection.History);
        tap("0:41");
        // The strap's beats, from 110 to 190 bpm, are the recorded run's heart rates; each beat
        // counts for the second since the one before, so the average is that of 112 to 190.
        List<String> info = texts();
        assertEquals("190 bpm", following(info, "Max heart rate"));
        assertEquals("151 bpm", following(info, "Avg heart rate"));
        tap("Analyze");
        assertEquals("0:41", following(texts(), "run time"));
        tap("Laps / intervals");
        List<String> laps = texts();
        assertTrue(laps.toString(), laps.containsAll(List.of("Interval 1", "Interval 2")));
        // The last lap ends with the run: its total distance is the run's, 148 m.
        assertEquals("0.09 mi", following(laps.subList(laps.indexOf("Interval 2"), laps.size()), "Total distance"));
        tap("Zones");
        // Beats from 110 to 190 bpm: 7 s of the 41 in the zone of 108 to 126 bpm.
        List<String> zones = texts();
        assertTrue(zones.contains("Heart rate"));
        assertEquals("0:07 (18%)", zones.get(zones.indexOf("108\u2013126 bpm") + 2));
    }

    /** A split holds the split length, its share of the step that crosses its end too, and the splits add up to the run. */
    @Test
    public void aGpxRunsSplitsHoldTheSplitLengthAndAddUpToTheRun() throws Exception {
        importFile(gpx("long.gpx", 4, 330, 2678, false));
        open(MainSection.History);
        tap("5:30");
        String distance = following(texts(), "Distance");
        tap("Analyze");
        List<String> splits = texts();
        assertEquals("1.00 mi", following(splits, "Distance"));
        assertEquals(distance, splits.get(splits.lastIndexOf("Total distance") + 1));
    }

    /** A run's one split, as its laps and exports count it, burns as run info says: one estimate of its climb. */
    @Test
    public void aRunsCaloriesAreThoseOfItsOneSplit() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        tap("4:50");
        String calories = following(texts(), "Calories");
        tap("Analyze");
        assertEquals(calories, following(texts(), "Calories"));
    }

    @Test
    public void trimmingARunChangesItsTimeAndDistanceEverywhere() {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        tap("6:30");
        tap("Trim run");
        tap("End");
        List<NumberPicker> pickers = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
        pickers.get(1).setValue(5);
        pickers.get(2).setValue(0);
        tap("OK");
        top().onBackPressed();
        settle(1);
        List<String> info = texts();
        assertEquals("0:05:00", following(info, "run time"));
        assertEquals("0.66 mi", following(info, "Distance"));
        // The calories are those of the 5 minutes kept, as Analyze's split counts them.
        assertEquals("71 kcal", following(info, "Calories"));
        open(MainSection.History);
        List<String> history = texts();
        assertTrue(history.containsAll(List.of("5:00", "0.66 mi")));
        // The summary's totals: 5:00 and 4:50, 0.66 and 0.77 mi.
        assertEquals("1.43 mi", following(history, "Distance"));
        assertEquals("0:09:50", following(history, "run time"));
        open(MainSection.Calendar);
        tap("1");
        assertTrue(texts().contains("0.66 mi"));
    }

    @Test
    public void theCalendarStartsItsWeeksOnTheChosenDay() {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        open(MainSection.Settings);
        tap("Calendar");
        tap("First day of the week");
        tap("Monday");
        open(MainSection.Calendar);
        List<String> month = texts();
        int monday = month.indexOf("Mon");
        assertTrue(month.toString(), monday >= 0);
        assertEquals(List.of("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"), month.subList(monday, monday + 7));
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), month.get(monday + 7));
    }

    @Test
    public void competitorsOpenWithTheirIconsAndAllCompetitorsListsTheirRuns() {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        int competitor = Competitor.insertCompetitor(1, "Alex", "AL", 0);
        ActivityStore.updateCompetitor(competitor, first);
        ActivityStore.notifyRunChanged(first);
        open(MainSection.Competitors);
        for (String name : new String[] {"Me", "Alex"}) {
            View row = (View) locate(name).getParent();
            assertTrue(name, views(row, ImageView.class).get(0).getDrawable() != null);
        }

        open(MainSection.Routes);
        tap("All");
        tap("Competitors");
        assertTrue(texts().containsAll(List.of("Alex", "6:30")));
    }

    @Test
    public void aRouteCanBeRenamed() {
        open(MainSection.Routes);
        tap("first.gpx");
        tap("Route settings");
        tap("Name");
        EditText name = (EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "first.gpx");
        name.setText("Lake loop");
        tap("OK");
        tap("Save");
        assertEquals("Lake loop", RouteStore.getRouteName(RecordingApp.count("SELECT routeID FROM run WHERE runID=" + first)));
        open(MainSection.Routes);
        // Each route's row shows its name, and its run count beside it: two runs in all.
        List<String> routes = texts();
        assertEquals("2", following(routes, "All"));
        assertEquals("1", following(routes, "Lake loop"));
    }

    /** The other tables that are built at start, as route settings is, open with their rows. */
    @Test
    public void theTestTableAndAnEmailUpdateMessageOpenWithTheirRows() {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        open(MainSection.Test);
        assertTrue(texts().toString(), texts().containsAll(List.of("CELLSTYLE", "Value1", "Detail")));
        open(MainSection.EmailUpdates);
        tap("When to send");
        tap("When started");
        assertEquals(EmailUpdatesMessageDetailActivity.class, top().getClass());
        assertTrue(texts().toString(), texts().containsAll(List.of("When started", "STATISTICS")));
    }

    @Test
    public void aPastRunsMapShowsItsCompetitorWhereTheyWereAtItsEnd() {
        int second = ExchangeFixture.lastRunId();
        int route = RecordingApp.count("SELECT routeID FROM run WHERE runID=" + first);
        RouteStore.updateRoute(route, "first.gpx", false, true, true, true, false, 0.0, 0.0, false);
        ActivityStore.setRouteId(route, second);
        ActivityStore.updateCompetitor(Competitor.insertCompetitor(1, "Alex", "AL", 0), second);
        ActivityStore.notifyRunChanged(second);
        // The map's icons as run info puts them on the run's map (Google Maps draws no map here):
        // the competitor's 290 s run had ended at the first run's 390 s.
        RunChartSeries chart = new RunChartSeries();
        SessionReset.applyChart(first, chart, false);
        assertEquals(1, chart.getIcons().size());
        assertEquals("icon_competitor", chart.getIcons().get(0).getName());
        assertEquals(47.0 + 1240 / 111195.0, chart.getIcons().get(0).getRange().yValue, 1e-4);
    }

    @Test
    public void aTcxFileOpenedWithTheAppShowsItsTimeDistanceHeartRatesAndLaps() throws Exception {
        StringBuilder tcx = new StringBuilder("<?xml version=\"1.0\"?><TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/"
                + "TrainingCenterDatabase/v2\"><Activities><Activity Sport=\"Running\"><Id>2024-05-01T07:00:00Z</Id>");
        for (int lap = 0; lap < 2; lap++) { // 30 s and 20 s of timer time, 30 s stopped between
            tcx.append(String.format(Locale.US, "<Lap StartTime=\"2024-05-01T07:0%d:00Z\"><TotalTimeSeconds>%d</TotalTimeSeconds>"
                    + "<DistanceMeters>%d</DistanceMeters><Calories>%d</Calories><AverageHeartRateBpm><Value>125</Value></AverageHeartRateBpm><Track>",
                    lap, 30 - lap * 10, 60 - lap * 20, 20 + lap));
            for (int i = lap * 4; i < 4 + lap * 3; i++) {
                int second = i < 4 ? i * 10 : 60 + (i - 4) * 10;
                tcx.append(String.format(Locale.US, "<Trackpoint><Time>2024-05-01T07:%02d:%02dZ</Time><Position><LatitudeDegrees>%.4f"
                        + "</LatitudeDegrees><LongitudeDegrees>8.5</LongitudeDegrees></Position><HeartRateBpm><Value>%d</Value>"
                        + "</HeartRateBpm></Trackpoint>", second / 60, second % 60, 47.0 + i * 0.0002, 120 + i * 3));
            }
            tcx.append("</Track></Lap>");
        }
        importFile(file("run.tcx", tcx.append("</Activity></Activities></TrainingCenterDatabase>").toString()));
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        open(MainSection.History);
        tap("0:50");
        List<String> info = texts();
        assertEquals(List.of("0:00:50", "0:00:30", "0.07 mi", "138 bpm", "130 bpm"), List.of(following(info, "run time"),
                following(info, "Stopped time"), following(info, "Distance"), following(info, "Max heart rate"), following(info, "Avg heart rate")));
        tap("Analyze");
        // The split's run time leaves out its 30 s stopped, as run info's does.
        List<String> split = texts();
        assertEquals(List.of("0:50", "0:30"), List.of(following(split, "run time"), following(split, "Stopped time")));
        tap("Laps / intervals");
        String laps = String.join("|", texts());
        // Each lap keeps the calories that the file gives: on the page, in its CSV and in the run's TCX export.
        assertTrue(laps, laps.contains("Interval|1|run time|0:30|Stopped time|0:00|Distance|0.04 mi|Average pace|13:25 /mi"
                + "|Fastest pace|12:04 /mi|Calories|20 kcal"));
        assertTrue(laps, laps.contains("Interval|2|run time|0:20|Stopped time|0:30|Distance|0.02 mi|Average pace|13:25 /mi"
                + "|Fastest pace|12:04 /mi|Calories|21 kcal"));
        List<String> csv = openInCsv();
        assertTrue(csv.toString(), List.of(csv.get(1).split(";")).contains("\"20 kcal\"")
                && List.of(csv.get(2).split(";")).contains("\"21 kcal\""));
        open(MainSection.History);
        tap("0:50");
        String export = Files.readString(runInfoOpenIn("TCX file"));
        assertTrue(export, export.contains("<Calories>20</Calories>") && export.contains("<Calories>21</Calories>"));
    }

    @Test
    public void anImportedGpxRunShowsItsClimbCaloriesAndHeartRates() throws Exception {
        StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\" creator=\"test\" xmlns:gpxtpx="
                + "\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"><trk><trkseg>");
        for (int i = 0; i < 10; i++) { // 120 m up in 20 m steps, then 60 m down
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.4f\" lon=\"8.5\"><ele>%d</ele><time>2024-05-03T07:00:%02dZ</time>"
                    + "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>%d</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions>"
                    + "</trkpt>", 47.0 + i * 0.0005, i < 7 ? 400 + i * 20 : 520 - (i - 6) * 20, i * 5, 120 + i * 3));
        }
        importFile(file("hills.gpx", gpx.append("</trkseg></trk></gpx>").toString()));
        open(MainSection.History);
        tap("0:45");
        List<String> info = texts();
        assertEquals(List.of("394 ft", "197 ft", "14 kcal", "147 bpm", "135 bpm"), List.of(following(info, "Ascent"),
                following(info, "Descent"), following(info, "Calories"), following(info, "Max heart rate"), following(info, "Avg heart rate")));
        // The history's summary of the run's week.
        open(MainSection.History);
        List<String> summary = texts();
        summary = summary.subList(summary.indexOf("Week of April 28, 2024"), summary.size());
        assertEquals(List.of("394 ft", "197 ft", "14 kcal"), List.of(following(summary, "Ascent"), following(summary, "Descent"),
                following(summary, "Calories")));
    }

    @Test
    public void importUrlNamesTheRouteAfterTheServedFile() throws Exception {
        byte[] track = Files.readAllBytes(gpx("served.gpx", 5, 100, 300, false).toPath());
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/tracks/lake.gpx", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        http.start();
        int before = ExchangeFixture.lastRunId();
        try {
            open(MainSection.Settings);
            tap("Advanced");
            tap("Import URL");
            tap("URL");
            views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0)
                    .setText("http://localhost:" + http.getAddress().getPort() + "/tracks/lake.gpx");
            tap("OK");
            tapLast("Import");
            ExchangeFixture.await(() -> ExchangeFixture.lastRunId() != before);
        } finally {
            http.stop(0);
        }
        settle(1);
        open(MainSection.Routes);
        assertTrue(texts().toString(), texts().contains("lake.gpx"));
    }

    @Test
    public void exportWorkoutsAsCsvHoldsEachRecordedRunsRows() throws Exception {
        int[] runs = {record(), record()};
        Field startDate = ExportWorkoutsActivity.class.getDeclaredField("startDate");
        startDate.setAccessible(true);
        startDate.set(null, null); // the screen's first use in this JVM: its range spans every workout
        open(MainSection.Settings);
        tap("Advanced");
        tap("Export workouts");
        tap("File format");
        tap("CSV format");
        tapLast("Export workouts");
        Intent picker = shadowOf(top()).getNextStartedActivityForResult().intent;
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "workouts.zip");
        shadowOf(top()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        settle(5);
        tap("OK");

        // The imported runs have no location records, and so no CSV.
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
                assertTrue(lines.length > 40 && lines[0].startsWith("sequenceID"));
                entries.add(entry.getName().replaceFirst(".*/", ""));
            }
        }
        assertEquals(List.of(ActivityStore.buildFileName(runs[0], "csv", ActivityTab.Run),
                ActivityStore.buildFileName(runs[1], "csv", ActivityTab.Run)), entries);
    }

    @Test
    public void runInfoAndZonesOpenTheirCsvFiles() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        record();
        open(MainSection.History);
        tap("0:41");
        List<String> locations = Files.readAllLines(runInfoOpenIn("CSV file"));
        assertTrue(locations.size() > 40 && locations.get(0).startsWith("sequenceID"));

        // The zones of the run with heart rates: a header and a row for each zone.
        open(MainSection.History);
        tap("4:50");
        tap("Analyze");
        tap("Zones");
        List<String> zones = openInCsv();
        assertTrue(zones.toString(), zones.size() > 1 && zones.get(1).contains("bpm"));
        assertColumnsAgree(zones);

        // The recorded run's splits and intervals: its lap and the rest.
        open(MainSection.History);
        tap("0:41");
        tap("Analyze");
        tap("Splits");
        assertColumnsAgree(openInCsv());
        tap("Laps / intervals");
        List<String> intervals = openInCsv();
        assertTrue(intervals.toString(), intervals.size() == 3);
        assertColumnsAgree(intervals);
    }

    /** Analyze's splits page opens its CSV file with each column's header in words and units. */
    @Test
    public void analyzeSplitsCsvHeadersAreWords() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        tap("6:30");
        tap("Analyze");
        List<String> splits = openInCsv();
        String header = splits.get(0);
        assertTrue(header, header.startsWith("Name;Time;") && header.contains(";Latitude;Longitude;\"Elevation (ft)\";")
                && header.endsWith(";\"Total distance (mi)\""));
        assertColumnsAgree(splits);
        tap("Laps / intervals");
        assertColumnsAgree(openInCsv());
    }

    /** A copy, read through the app's content provider, of the file that run info's Open in writes for the item of that name. */
    private Path runInfoOpenIn(String item) throws Exception {
        tap("Open in");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(item)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        settle(2);
        return RunExportTest.copyOf(sent.get(sent.size() - 1).getData());
    }

    /** The lines of the CSV file that the screen's Share, Open in opens. */
    private List<String> openInCsv() throws Exception {
        SubMenu share = shadowOf(top()).getOptionsMenu().getItem(0).getSubMenu();
        for (int i = 0; i < share.size(); i++) {
            if (share.getItem(i).getTitle().toString().equals("Open in")) {
                ((MenuBuilder) share).performItemAction(share.getItem(i), 0);
            }
        }
        settle(2);
        return Files.readAllLines(RunExportTest.copyOf(sent.get(sent.size() - 1).getData()));
    }

    /**
     * Each row of an analysis CSV has a field under each header field: calories under Calories,
     * and seconds under the average pace's seconds, as under the time's.
     */
    private static void assertColumnsAgree(List<String> lines) {
        List<String> header = List.of(lines.get(0).split(";", -1));
        for (String line : lines.subList(1, lines.size())) {
            String[] row = line.split(";", -1);
            assertEquals(line, header.size(), row.length);
            assertTrue(line, row[header.indexOf("Calories")].endsWith(" kcal\"")
                    && row[header.indexOf("\"Average pace (secs)\"")].matches("\\d+\\.\\d"));
        }
    }

    /** Activities, an activity, its Summary: its CSV file has each column's header in words and units. */
    @Test
    public void anActivitysSummaryCsvHeadersAreWords() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        open(MainSection.Activities);
        tap("Run intervals");
        tap("Summary");
        String header = openInCsv().get(0);
        assertTrue(header, header.startsWith("Activity;Count;") && header.contains(";\"Average distance (mi)\";")
                && header.endsWith(";\"Peak power 1 hr\"") && !header.contains("CSVHeader"));
    }

    /** Activities, an activity, its Summary: its CSV file writes each power figure of its runs under its own header. */
    @Test
    public void anActivitysSummaryCsvWritesEachPowerUnderItsHeader() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        int run = UserActivity.getActivities(false).stream().filter(activity -> activity.getName().equals("Run")).findFirst().get().getId();
        SQLStatement power = new SQLStatement("UPDATE run SET activityID=?, maxPower=500,"
                + " peakPower20Sec=420, peakPower1Min=380, peakPower5Min=330, peakPower10Min=310, peakPower20Min=290, peakPower1Hr=260");
        power.bindInt(run);
        power.step();
        power.close();
        RunCache.invalidate();
        open(MainSection.Activities);
        tap("Run");
        tap("Summary");
        assertEquals("{Maximum power=500, Peak power 20 sec=420, Peak power 1 hr=260}",
                columns(openInCsv(), "Maximum power", "Peak power 20 sec", "Peak power 1 hr"));
    }

    /** Settings, Shoes, Summary: its CSV file writes a pair's average heart rate and cycle cadence each under its own header. */
    @Test
    public void theShoesSummaryCsvWritesHeartRateAndCadenceUnderTheirHeaders() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        Shoes shoes = new Shoes();
        shoes.setName("Trail");
        shoes.create();
        SQLStatement rates = new SQLStatement("UPDATE run SET shoesID=?, avgHeartRate=150, avgCrankRPM=80 WHERE runID=?");
        rates.bindInt(shoes.getId());
        rates.bindInt(first);
        rates.step();
        rates.close();
        RunCache.invalidate();
        open(MainSection.Settings);
        tap(AppUtils.localize("ShoesPlu"));
        tap("Summary");
        assertEquals("{Average heart rate=150, Average cycle cadence=80}",
                columns(openInCsv(), "Average heart rate", "Average cycle cadence"));
    }

    /** Routes, Summary: its CSV file writes a route's calories under Calories, and its times in seconds under their seconds. */
    @Test
    public void theRoutesSummaryCsvWritesCaloriesAndSecondsUnderTheirHeaders() throws Exception {
        AppState.provision(new AppState(ProductId.EliteFromFree, (short) 0));
        open(MainSection.Routes);
        tap("Summary");
        assertEquals("{Calories=92 kcal, Average calories=92 kcal, Run time (secs)=290.0, Average run time (secs)=290.0}",
                columns(openInCsv(), "Calories", "Average calories", "Run time (secs)", "Average run time (secs)"));
    }

    /** The values of the CSV's first run under the headers named, in that order. */
    private static String columns(List<String> csv, String... names) {
        List<String> header = List.of(csv.get(0).replace("\"", "").split(";", -1));
        String[] row = csv.get(1).replace("\"", "").split(";", -1);
        Map<String, String> values = new LinkedHashMap<>();
        for (String name : names) {
            values.put(name, row[header.indexOf(name)]);
        }
        return values.toString();
    }

    /** The views of the type under the view, itself included, that show. */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            views.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return views;
    }

    /** The text that follows the label on the screen: a row's value. */
    private static String following(List<String> texts, String label) {
        int index = texts.indexOf(label);
        assertTrue(label, index >= 0);
        return texts.get(index + 1);
    }

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic measurement;

    /** Links a BLE heart-rate strap, as the sensor add screen does. */
    private void linkStrap() {
        String address = "00:11:22:33:44:55";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothHelper.getAdapter();
        shadowOf(adapter).setEnabled(true);
        new BluetoothPermission().onPermissionsGranted();
        DeviceManager.setBluetoothEnabled(true);
        BluetoothDevice strap = adapter.getRemoteDevice(address);
        shadowOf(strap).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(strap).setName("Chest strap");
        Robolectric.buildActivity(DeviceAddActivity.class).setup();
        for (ScanCallback callback : shadowOf(BluetoothHelper.getLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(strap, null, -50, 0));
        }
        ExchangeFixture.idle(1);
        gatt = shadowOf(strap).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUuids.HEART_RATE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.HEART_RATE_MEASUREMENT), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ExchangeFixture.idle(1);
        DeviceManager.addDevice(BleManager.findDevice(address));
    }

    /** Records a run as the stopwatch's Start, Lap, Stop and Done do: 40 s, a lap after 20 s. */
    private int record() throws Exception {
        RunModel.startRun(true, false, true, null);
        int runId = RunModel.getRunId();
        for (int i = 0; i <= 40; i++) {
            if (gatt != null) {
                byte[] value = {0, (byte) (110 + 2 * i)};
                measurement.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
            }
            RecordingApp.fix(i * 3.7, 5f);
            if (i == 20) {
                RunState.recordLapInterval(null, true);
            }
        }
        RunModel.stopRun(true, false, null);
        RunModel.finishRun(false, false, false);
        settle(1);
        return runId;
    }

    /** Opens the file with the app, as a file manager does; the id of the run it made. */
    private int importFile(File file) {
        int before = ExchangeFixture.lastRunId();
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(RuntimeEnvironment.getApplication(), SplashImportActivity.class));
        for (int i = 0; i < 30 && ExchangeFixture.lastRunId() == before; i++) {
            settle(1);
        }
        assertTrue(ExchangeFixture.lastRunId() != before);
        settle(1);
        tap("OK"); // on "Import succeeded"
        return ExchangeFixture.lastRunId();
    }

    /**
     * A GPX track of points 10 s apart, heading north, on the given day of this month; with
     * heights, up a hill and down again, and heart rates if asked.
     */
    private static File gpx(String name, int dayOfMonth, int seconds, double meters, boolean extras) throws IOException {
        String day = String.format(Locale.US, "%1$tY-%1$tm-%2$02d", System.currentTimeMillis(), dayOfMonth);
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">\n<trk><trkseg>\n");
        int points = seconds / 10 + 1;
        for (int i = 0; i < points; i++) {
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"8.5\">", 47.0 + i * meters / (points - 1) / 111195.0));
            if (extras) {
                gpx.append(String.format(Locale.US, "<ele>%d</ele>", 400 + 10 * Math.min(i, points - 1 - i)));
            }
            gpx.append(String.format(Locale.US, "<time>%sT07:%02d:%02dZ</time>", day, i * 10 / 60, i * 10 % 60));
            if (extras) {
                gpx.append(String.format(Locale.US, "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>%d</gpxtpx:hr>"
                        + "</gpxtpx:TrackPointExtension></extensions>", 120 + i));
            }
            gpx.append("</trkpt>\n");
        }
        return file(name, gpx.append("</trkseg></trk></gpx>\n").toString());
    }

    /**
     * A file outside the app's folder, as a download is; in a folder of its own, as other test
     * runs on the machine write files of the same names.
     */
    private static File file(String name, String text) throws IOException {
        File file = new File(Files.createTempDirectory("import").toFile(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Opens a tab as its drawer item does. */
    private Activity open(MainSection section) {
        MeterApplication.openTab(section, screens.isEmpty() ? null : top(), true);
        settle(2);
        return top();
    }

    /**
     * Runs the clock a second at a time, starting each screen that the app asks for and closing
     * those that finish, as Android does.
     */
    private void settle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ExchangeFixture.idle(1);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals("com.lanteza.meter")) {
                    start(next);
                } else {
                    sent.add(next);
                }
            }
            boolean closed = false;
            for (int k = screens.size() - 1; k >= 0; k--) {
                if (screens.get(k).get().isFinishing()) {
                    boolean wasTop = k == screens.size() - 1;
                    screens.remove(k).pause().stop().destroy();
                    closed |= wasTop;
                }
            }
            if (closed && !screens.isEmpty()) {
                screens.get(screens.size() - 1).restart().resume();
            }
        }
    }

    /**
     * Starts a screen: the one below pauses, the new one is set up, then the one below stops; a
     * new task closes the screens below.
     */
    private void start(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            screens.forEach(screen -> screen.get().finish());
        }
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Taps the row or control that shows the text, on the screen or its open dialog. */
    private void tap(String text) {
        View view = locate(text);
        assertTrue(text, view != null);
        tap(view);
    }

    /** Taps the last view that shows the text: a row that bears the screen's title. */
    private void tapLast(String text) {
        tap(views(top().getWindow().getDecorView(), TextView.class).stream().filter(view -> text.contentEquals(view.getText()))
                .reduce((first, last) -> last).get());
    }

    private void tap(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle(1);
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle(1);
    }

    /** The view that shows the text, on the open dialog or else the screen, its lists scrolled to it. */
    private View locate(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View view = find(root, text);
        for (ListView list : views(root, ListView.class)) {
            for (int position = 0; view == null && position < list.getCount(); position++) {
                list.setSelection(position);
                ShadowLooper.idleMainLooper();
                view = find(root, text);
            }
        }
        return view;
    }

    private static TextView find(View root, String text) {
        return views(root, TextView.class).stream().filter(view -> text.contentEquals(view.getText())).findFirst().orElse(null);
    }

    /** The texts of the screen, its lists scrolled from top to bottom. */
    private List<String> texts() {
        View root = top().getWindow().getDecorView();
        List<TextView> shown = views(root, TextView.class);
        for (ListView list : views(root, ListView.class)) {
            for (int position = 0; position < list.getCount(); position++) {
                list.setSelection(position);
                ShadowLooper.idleMainLooper();
                shown.addAll(views(list.getChildAt(0), TextView.class));
            }
        }
        List<String> texts = new ArrayList<>();
        shown.forEach(view -> texts.add(view.getText().toString()));
        return texts;
    }
}
