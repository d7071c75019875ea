package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The history by period: each group starts where its period starts and is named by it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class TimelineBuilderTest {
    private static final int YEAR = 2001;
    private final List<Integer> runIds = new ArrayList<>();

    private static Timestamp day(int month, int day, int hour) {
        Calendar calendar = AppUtils.newCalendar();
        calendar.clear();
        calendar.set(YEAR, month, day, hour, 0);
        return new Timestamp(calendar);
    }

    /** The entries of the test's year; other tests may have left runs of their own. */
    private static List<RunListBase.RunSummary> entries(StatsPeriod period, boolean calendarOrder) {
        List<RunListBase.RunSummary> found = new ArrayList<>();
        for (RunListBase.RunSummary entry : new TimelineBuilder(period, calendarOrder).runs) {
            if (entry.calendar.get(Calendar.YEAR) == YEAR) {
                found.add(entry);
            }
        }
        return found;
    }

    @Before
    public void recordRuns() throws Exception {
        AppData.start();
        // No run is being recorded, whatever an earlier test in this sandbox left.
        RunModel.resetModel();
        // Sunday 6 May, Tuesday 8 May and Sunday 13 May 2001; weeks start on Sunday by default.
        for (Timestamp start : new Timestamp[] {day(Calendar.MAY, 6, 8), day(Calendar.MAY, 8, 18), day(Calendar.MAY, 13, 8)}) {
            runIds.add(ActivityStore.saveRun(-1, UserActivity.getSelected().getId(), start, 1800, 0, 5000, 0, 0, 0, 0, false, false, false, false, -1, -1, false));
        }
        RunCache.invalidate();
    }

    @After
    public void stop() throws Exception {
        for (int runId : runIds) {
            ActivityStore.deleteRun(runId, "test");
        }
        AppData.stop();
    }

    /**
     * Weeks, months and years start on their first day and are named by it; the calendar view's
     * order runs forward in time. (CalendarTest covers the weekly and monthly totals.)
     */
    @Test
    public void periodsAreAlignedNamedAndOrdered() {
        List<RunListBase.RunSummary> weeks = entries(StatsPeriod.Weeks, true);
        assertEquals(day(Calendar.MAY, 6, 0), weeks.get(0).period);
        assertEquals(day(Calendar.MAY, 13, 0), weeks.get(1).period);
        assertEquals("May 13, 2001", weeks.get(1).tag);
        List<RunListBase.RunSummary> months = entries(StatsPeriod.Months, false);
        assertEquals(day(Calendar.MAY, 1, 0), months.get(0).period);
        assertEquals("May 2001", months.get(0).tag);
        RunListBase.RunSummary year = entries(StatsPeriod.Years, false).get(0);
        assertEquals(day(Calendar.JANUARY, 1, 0), year.period);
        assertEquals("2001", year.tag);
    }
}
