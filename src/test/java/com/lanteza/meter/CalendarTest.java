package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The calendar: runs totalled a week or a month, and a dated plan's workouts on their days. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class CalendarTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  private static Timestamp day(String date) {
    return SQLStatement.parseDateFromUtcString(date + " 12:00:00.000");
  }

  /** Runs of the Run activity on Tuesday 3 and Thursday 5 March 2026, and Tuesday 10 March. */
  private static void saveRuns() {
    for (String date : new String[] {"2026-03-03", "2026-03-05", "2026-03-10"}) {
      ActivityStore.saveRun(0, 1, day(date), 1500, 0, 5000, 0, 0, 0, 0, false, false, false, false, 0, 0, false);
    }
  }

  /**
   * The app's start gives the calendar events their default items, kept for the next start: the
   * title the activity, time and distance; the notes the run's details, with its map link.
   */
  @Test
  public void aStartGivesTheCalendarItsTitleAndNoteItems() {
    AppData.restart();
    assertEquals(MetricField.toCsv(MetricField.Activity, MetricField.RunTime, MetricField.Distance), CalendarSettings.getTitleItems());
    assertTrue(CalendarSettings.hasMapLinkInNotes());
  }

  /** The phone's calendar: one calendar that the app may write to, and the events it is given. */
  public static final class PhoneCalendar extends ContentProvider {
    final List<ContentValues> events = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      MatrixCursor calendars = new MatrixCursor(new String[] {"_id"});
      calendars.addRow(new Object[] {1L});
      return calendars;
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
      events.add(values);
      return ContentUris.withAppendedId(uri, events.size());
    }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    @Override public String getType(Uri uri) { return null; }
  }

  /**
   * With calendar sync on, a run's notes edited in run info give its event the items that
   * Settings → Calendar shows: the title the activity, time and distance, the notes the details.
   */
  @Test
  public void aRunsEventCarriesTheTitleAndNoteItems() {
    PhoneCalendar calendar = Robolectric.setupContentProvider(PhoneCalendar.class, "com.android.calendar");
    CalendarSettings.setSyncEnabled(true);
    int runId = ActivityStore.saveRun(0, 1, day("2026-03-03"), 1500, 0, 5000, 0, 0, 0, 0, false, false, false, false, 0, 0, false);
    editNotes(runId, "Lake loop");
    assertTrue("a run without an event gets none from an edit", calendar.events.isEmpty());
    ActivityStore.syncCalendarEvent(runId, false, false); // as a new run is synced when it is saved
    editNotes(runId, "Hill loop");

    ContentValues event = calendar.events.get(calendar.events.size() - 1);
    assertEquals("Activity: Run, Run time: 25:00, Distance: 3.11 mi", event.getAsString(Events.TITLE));
    String notes = event.getAsString(Events.DESCRIPTION);
    assertTrue(notes, notes.contains("\nDistance: 3.11 mi\nAverage speed pace: 7.5 mph (8:03 /mi)\n"));
    assertTrue(notes, notes.endsWith("\nNotes: Hill loop"));
  }

  /** In run info, the menu's Edit, then the Notes row, the text typed and OK. */
  private static void editNotes(int runId, String text) {
    RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
    intent.setRunIndex(0);
    intent.setRunIds(new ArrayList<>(List.of(runId)));
    ActivityController<RunInfoActivity> info = Robolectric.buildActivity(RunInfoActivity.class, intent.getIntent()).setup();
    RoboMenu menu = new RoboMenu(info.get());
    info.get().onCreateOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (AppUtils.localize("Edit").contentEquals(menu.getItem(i).getTitle())) {
        ((RoboMenuItem) menu.getItem(i)).click();
      }
    }
    TableView rows = info.get().getGridView();
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      View row = rows.getAdapter().getView(i, null, rows);
      if (LauncherScreens.find(row, AppUtils.localize("notesLabel")) != null) {
        rows.performItemClick(row, i, i);
      }
    }
    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ((EditText) LauncherScreens.find(dialog, EditText.class)).setText(text);
    LauncherScreens.find(dialog, "OK").performClick();
    info.pause().stop().destroy();
  }

  /** The period lists show the latest period first. */
  @Test
  public void weeksAndMonthsTotalTheirRuns() {
    saveRuns();
    TimelineBuilder weeks = new TimelineBuilder(StatsPeriod.Weeks, false);
    assertEquals(2, weeks.getRuns().size());
    RunListBase.RunSummary latest = (RunListBase.RunSummary) weeks.getRuns().get(0);
    RunListBase.RunSummary earlier = (RunListBase.RunSummary) weeks.getRuns().get(1);
    assertEquals(1, latest.recordCount);
    assertEquals(2, earlier.recordCount);
    assertEquals(10000, earlier.totalDistance, 0.01);
    assertEquals(3000, earlier.totalTime, 0.01);
    assertEquals(1, earlier.index);

    TimelineBuilder months = new TimelineBuilder(StatsPeriod.Months, false);
    assertEquals(1, months.getRuns().size());
    assertEquals(3, ((RunListBase.RunSummary) months.getRuns().get(0)).recordCount);
  }

  /** A week's summary shows its rides' time-weighted average power and adjusted power. */
  @Test
  public void theWeeksSummaryAveragesItsPower() {
    saveRuns();
    SQLStatement power = new SQLStatement("UPDATE run SET maxPower=400, avgPower=200, adjustedPower=220");
    power.step();
    power.close();
    RunCache.invalidate();
    CalendarPeriodAdapter summary = new CalendarPeriodAdapter(RuntimeEnvironment.getApplication(), StatsPeriod.Weeks);
    summary.loadDataSource();
    TextPairList rows = summary.getRowContent(1, 0);
    assertEquals("200 W", rows.getValues().get(rows.getLabels().indexOf("Avg power")));
    assertEquals("220 W", rows.getValues().get(rows.getLabels().indexOf("Adjusted power")));
  }

  /**
   * A run recorded in Tokyo on Monday 2 March at 07:00 (Sunday 1 March, 22:00 here) falls in the
   * week and month of its own date, as on the calendar's grid and in the period's run list.
   */
  @Test
  public void aRunFallsInThePeriodsOfItsOwnDate() {
    CalendarSettings.setFirstWeekday(java.util.Calendar.MONDAY);
    ActivityStore.saveRun(0, 1, SQLStatement.parseDateFromUtcString("2026-03-01 22:00:00.000"), 1500, 0, 5000, 0, 0, 0, 0, false, false, false, false, 0, 0, false);
    ActivityStore.saveRun(0, 1, SQLStatement.parseDateFromUtcString("2026-03-31 15:30:00.000"), 1500, 0, 5000, 0, 0, 0, 0, false, false, false, false, 0, 0, false);
    SQLStatement zone = new SQLStatement("UPDATE run SET startTimeZone='Asia/Tokyo'");
    zone.step();
    zone.close();
    RunCache.invalidate();
    assertEquals("March 2, 2026", ((RunListBase.RunSummary) new TimelineBuilder(StatsPeriod.Weeks, true).getRuns().get(0)).tag);
    assertEquals("April 2026", ((RunListBase.RunSummary) new TimelineBuilder(StatsPeriod.Months, false).getRuns().get(0)).tag);
  }

  /** Without the Plans feature only the plan's first seven days show: the 5K plan's days 1, 3 and 5. */
  @Test
  public void aDatedPlanShowsItsFirstWeekOnTheCalendar() {
    TrainingPlans plan = TrainingPlans.getPlanById(10000);
    plan.setStartDate(day("2026-03-02"));
    plan.setScheduleMode(CalendarStart.StartDate);
    plan.save();

    int planDays = 0;
    for (Object row : new TimelineBuilder(StatsPeriod.Calendar, false).getRuns()) {
      RunListBase.RunSummary entry = (RunListBase.RunSummary) row;
      if (entry.flagged) {
        planDays++;
        assertTrue(entry.period.secondsSince(day("2026-03-02")) <= 6 * 86400);
      }
    }
    assertEquals(3, planDays);
  }
}
