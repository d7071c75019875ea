/*
 * Shows the runs of one summary activity that fall in a single day, week, month or year, and
 * builds the export file name and subject for that period. onCreate reads the period type, date,
 * period start and activity from the fragment arguments through HistoryArguments, then picks the
 * date format that matches the period type. clearRuns refills the list. It walks the cached runs,
 * keeps the user's own runs whose activity rolls up to the chosen summary activity, moves each
 * start time back to the start of its period, and keeps the run when year, month and day equal the
 * stored period start.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The history main view controller
 */
public final class HistoryFragment extends RunHistoryFragment
{
    /**
     * Start of the selected period, read back from a stored timestamp; clearRuns compares only its
     * YEAR, MONTH and DAY_OF_MONTH fields, and it is null when no value (or 0) was stored.
     */
    private Calendar dateComponents;
    private String spanTitle;
    private String activityName;
    /**
     * Decides the date format, the export name prefix and the subject word, and how clearRuns
     * moves run start times back to a period start.
     */
    private StatsPeriod spanUnit;
    private Timestamp date;
    /**
     * A run matches when its activity's summary root id, or its own id if it has no root, equals
     * this value.
     */
    private int summaryActivityId;
    /**
     * Stays null when spanUnit is None; the export methods never use it in that case, because
     * their switches have no None branch.
     */
    private DateFormat dateFormat;

    @Override String getHeaderTitle() { return spanTitle;  }

    //region Lifecycle

    @Override public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        HistoryArguments args = new HistoryArguments(getArguments());
        spanUnit = args.getSpanUnit();
        date = args.getDate();
        dateComponents = args.getDateComponents();
        summaryActivityId = args.getSummaryActivityId();
        activityName = UserActivity.getById(summaryActivityId).getName();
        spanTitle = args.getSpanTitle();

        // Days and Weeks share the full-date pattern, so a week is shown by the date of its first
        // day.
        switch (spanUnit)
        {
            case None: break;

            case Days:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", AppUtils.defaultLocale);
                break;

            case Weeks:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", AppUtils.defaultLocale);
                break;

            case Months:
                dateFormat = new SimpleDateFormat("yyyy-MM", AppUtils.defaultLocale);
                break;

            case Years:
                dateFormat = new SimpleDateFormat("yyyy", AppUtils.defaultLocale);
                break;
        }
    }

    //endregion

    //region RunHistoryFragment implementation

    @Override String getExportFileName()
    {
        // Stays null for None, so the method returns null instead of a name.
        String fileName = null;

        switch (spanUnit)
        {
            case Days:
                // With activity "Trail Run", this gives "Day-<yyyy-MM-dd>-Trail Run.csv", which
                // the replace below turns into "...-Trail-Run.csv".
                fileName = AppUtils.format("Day-%s-%s.%s", dateFormat.format(date), activityName, "csv");
                break;

            case Weeks:
                fileName = AppUtils.format("Week-%s-%s.%s", dateFormat.format(date), activityName, "csv");
                break;

            case Months:
                fileName = AppUtils.format("Month-%s-%s.%s", dateFormat.format(date), activityName, "csv");
                break;

            case Years:
                fileName = AppUtils.format("Year-%s-%s.%s", dateFormat.format(date), activityName, "csv");
                break;
        }

        if (fileName != null)
        {
            // Every space is turned into a hyphen, including those in the activity name and the
            // formatted date.
            return fileName.replace(" ", "-");
        }

        return null;
    }

    @Override String getExportSubject()
    {
        // Stays null for None, so callers get no subject for an unset period.
        String subject = null;

        switch (spanUnit)
        {
            case Days:
                // Joins the app name, the localized word for the period, the formatted date and
                // the activity name, separated by single spaces.
                subject = AppUtils.format("%s %s %s %s", AppUtils.getAppName(), AppUtils.getString("CalendarDay"), dateFormat.format(date), activityName);
                break;

            case Weeks:
                subject = AppUtils.format("%s %s %s %s", AppUtils.getAppName(), AppUtils.getString("CalendarWeek"), dateFormat.format(date), activityName);
                break;

            case Months:
                subject = AppUtils.format("%s %s %s %s", AppUtils.getAppName(), AppUtils.getString("CalendarMonth"), dateFormat.format(date), activityName);
                break;

            case Years:
                subject = AppUtils.format("%s %s %s %s", AppUtils.getAppName(), AppUtils.getString("CalendarYear"), dateFormat.format(date), activityName);
                break;
        }

        return subject;
    }

    @Override void clearRuns()
    {
        // The base class runs first; only after that are the runs of this period added through
        // addRunIfValid.
        super.clearRuns();

        // Uses the user's configured first weekday, so startOfWeek snaps to the week start that
        // the user sees.
        Calendar cal = AppUtils.createCalendar(CalendarSettings.getFirstWeekdayOrDefault());

        ArrayList<RunCache.Run> runs = RunCache.getRuns();

        // Goes from the last cached run down to the first, so addRunIfValid gets runs in reverse
        // cache order.
        for (int i = runs.size() - 1; i >= 0; i--)
        {
            RunCache.Run run = runs.get(i);
            // Only runs with competitor id 0 are considered; runs tied to a competitor are
            // skipped.
            if (run.getCompetitorId() == 0)
            {
                UserActivity activity = UserActivity.getById(run.getActivityId());
                UserActivity summaryActivity = activity.getSummaryRoot();
                // A run of a child activity counts under its summary root, so sub-activities show
                // up in the root's history.
                int summaryID = summaryActivity != null ? summaryActivity.getId() : activity.getId();

                // Process the run only if it's from the activity under consideration.
                if (summaryActivityId == summaryID)
                {
                    // The time zone is set per run, so period boundaries and the compared date
                    // fields come from the run's own zone.
                    cal.setTimeZone(run.getTimeZone());
                    Timestamp startTime = run.getStartTime();
                    // A run with no start time is treated as starting now.
                    if (startTime == null) startTime = Timestamp.now();

                    // For example, with Months a run on the 17th moves to the 1st of its month,
                    // which then equals dateComponents when the list is for that month; Days needs
                    // no move, because the day itself is compared.
                    if (spanUnit == StatsPeriod.Weeks) { startTime = AppUtils.startOfWeek(cal, startTime); }
                    else if (spanUnit == StatsPeriod.Months) { startTime = AppUtils.startOfMonth(cal, startTime); }
                    else if (spanUnit == StatsPeriod.Years) { startTime = AppUtils.startOfYear(cal, startTime); }

                    cal.setTime(startTime);

                    // Check if the date components match. If they do, add the run to the run list.
                    if (cal.get(Calendar.YEAR) == dateComponents.get(Calendar.YEAR) &&
                            cal.get(Calendar.MONTH) == dateComponents.get(Calendar.MONTH) &&
                            cal.get(Calendar.DAY_OF_MONTH) == dateComponents.get(Calendar.DAY_OF_MONTH))
                    {
                        addRunIfValid(new ActionEvent(HistoryType.AllRuns, run.getRunId()));
                    }
                }
            }
        }

        // Runs after all matching runs have been added, so the run states reflect the refilled
        // list.
        updateRunStates();
    }

    //endregion

    /**
     * Arguments for this fragment.
     */
    final static class HistoryArguments extends ModalArguments
    {
        static String getName() { return AppUtils.getString("History"); }

        Timestamp getDate()
        {
            Timestamp date = null;

            // A missing key and a stored 0 both yield null, because 0 is the default and doubles
            // as "unset".
            double d = arguments.getDouble(key("date"), 0);
            if (d != 0)
            {
                date = Timestamp.fromDouble(d);
            }

            return date;
        }

        Calendar getDateComponents()
        {
            Calendar dateComponents = null;

            // Uses the same 0-means-unset rule as getDate.
            double d = arguments.getDouble(key("dateComponents"), 0);
            if (d != 0)
            {
                Timestamp time = Timestamp.fromDouble(d);
                // A plain calendar from newCalendar is used here instead of the first-weekday one;
                // only its year, month and day are read later.
                dateComponents = AppUtils.newCalendar();
                dateComponents.setTime(time);
            }

            return dateComponents;
        }

        StatsPeriod getSpanUnit()
        {
            // A missing key yields None, which makes the export methods return null.
            int unitValue = arguments.getInt(key("span"), StatsPeriod.None.getValue());
            return StatsPeriod.fromValue(unitValue);
        }

        String getSpanTitle()
        {
            return arguments.getString(key("spanTitle"));
        }

        int getSummaryActivityId()
        {
            return arguments.getInt(key("summaryActivityID"), 0);
        }

        void setDate(Timestamp newDate)
        {
            // Timestamps are stored as doubles under the same keys that the getters read; a
            // timestamp whose double is 0 reads back as null.
            double d = newDate.toDouble();
            arguments.putDouble(key("date"), d);
        }

        void setDateComponents(Calendar newComponents)
        {
            // The calendar is converted to a Timestamp and then to a double, so getDateComponents
            // rebuilds a calendar from that instant.
            Timestamp date = new Timestamp(newComponents);
            double d = date.toDouble();
            arguments.putDouble(key("dateComponents"), d);
        }

        void setSpanUnit(StatsPeriod unit)
        {
            arguments.putInt(key("span"), unit.getValue());
        }

        void setSpanTitle(String title)
        {
            arguments.putString(key("spanTitle"), title);
        }

        void setSummaryActivityId(int activityId)
        {
            arguments.putInt(key("summaryActivityID"), activityId);
        }

        //region Constructors

        HistoryArguments() { }

        HistoryArguments(Bundle args)
        {
            super(args);
        }

        //endregion
    }
}
