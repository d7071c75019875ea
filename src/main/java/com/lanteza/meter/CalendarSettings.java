/*
 * Keeps the calendar export settings in static fields that mirror row key=1 of the calendar table.
 * loadSettings() reads all eight columns in one query and must run before the getters return
 * stored values. Each setter updates its field and then writes that single column back with an
 * UPDATE. Title and note items are CSV lists of MetricField values, which the two MapLink checks
 * parse.
 */
package com.lanteza.meter;

import java.util.ArrayList;

abstract class CalendarSettings
{
    private static boolean syncEnabled;
    private static String calendarTitle;
    private static int calendarType;
    private static String titleItems;
    private static String noteItems;
    private static boolean allDayEnabled;
    private static int availability;
    private static int firstWeekday;

    /**
     * The result is simply AppUtils.calendarSupported.
     */
    static boolean canUseCalendar(boolean calendarPermissionNeeded)
    {
        boolean result = false;

        if(AppUtils.calendarSupported)
        {
            result = true;
        }

        return result;
    }

    static void loadSettings()
    {
        ApplicationLog.logDebug("CalendarSettings init");
        SQLStatement q = new SQLStatement("SELECT syncEnabled, calendarTitle, calendarType, titleItems, noteItems, allDayEnabled, availability, firstWeekday FROM calendar WHERE key=1");
        // The column reads take no index and follow the SELECT list order, so a column added to or
        // moved in the query needs the same change here.
        q.step();
        syncEnabled = q.columnBoolean();
        calendarTitle = q.columnString();
        calendarType = q.columnInt();
        titleItems = q.columnString();
        noteItems = q.columnString();
        allDayEnabled = q.columnBoolean();
        availability = q.columnInt();
        firstWeekday = q.columnInt();
        q.close();

        // "-1" marks an item list that was never set. The default list is built with
        // MetricField.toCsv and saved through the setter, so the table no longer holds the
        // sentinel either.
        if(titleItems.equals("-1"))
        {
            String def = MetricField.toCsv(MetricField.Activity, MetricField.RunTime, MetricField.Distance);
            setTitleItems(def);
        }

        if(noteItems.equals("-1"))
        {
            String def = MetricField.toCsv(MetricField.Route, MetricField.MapLink, MetricField.StoppedTime, MetricField.Distance, MetricField.AverageSpeedPace, MetricField.FastestSpeedPace, MetricField.FromAnyBMWTime, MetricField.Ascent, MetricField.Calories, MetricField.Notes);
            setNoteItems(def);
        }
    }

    /**
     * Only the three string fields are dropped; the flags and numbers keep their values until the
     * next loadSettings().
     */
    static void clearSettings()
    {
        calendarTitle = null;
        titleItems = null;
        noteItems = null;
    }

    static boolean isAllDayEnabled()
    {
        return allDayEnabled;
    }

    /**
     * Items are MetricField values stored as CSV; true as soon as one of them is MapLink.
     */
    static boolean hasMapLinkInNotes()
    {
        String notesStr = getNoteItems();
        ArrayList<Integer> array = AppUtils.integerListFromCsv(notesStr);
        boolean result = false;

        for(int i : array)
        {
            MetricField item = MetricField.fromValue(i);

            if(item == MetricField.MapLink)
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * A stored 0 is treated as unset and reported as 1; any other value passes through unchanged,
     * so 2 stays 2.
     */
    static int getFirstWeekdayOrDefault()
    {
        int weekdays;

        if(firstWeekday == 0)
        {
            weekdays = 1;
        }
        else
        {
            weekdays = firstWeekday;
        }

        return weekdays;
    }

    /**
     * Parses the title CSV into integers, maps each to a MetricField and stops at the first
     * MapLink; an empty list gives false.
     */
    static boolean hasMapLinkInTitles()
    {
        String titlesStr = getTitleItems();
        ArrayList<Integer> array = AppUtils.integerListFromCsv(titlesStr);
        boolean result = false;

        for(int i : array)
        {
            MetricField item = MetricField.fromValue(i);

            if(item == MetricField.MapLink)
            {
                result = true;
                break;
            }
        }

        return result;
    }

    static int getFirstWeekday()
    {
        return firstWeekday;
    }

    static String getNoteItems()
    {
        return noteItems;
    }

    static void setAllDayEnabled(boolean value)
    {
        allDayEnabled = value;
        SQLStatement q = new SQLStatement("UPDATE calendar SET allDayEnabled=? WHERE key=1");
        q.bindBoolean(allDayEnabled);
        q.step();
        q.close();
    }

    static void setFirstWeekday(int value)
    {
        firstWeekday = value;
        SQLStatement q = new SQLStatement("UPDATE calendar SET firstWeekday=? WHERE key=1");
        q.bindInt(firstWeekday);
        q.step();
        q.close();
    }

    static void setSyncEnabled(boolean enabled)
    {
        syncEnabled = enabled;
        SQLStatement q = new SQLStatement("UPDATE calendar SET syncEnabled=? WHERE key=1");
        q.bindBoolean(syncEnabled);
        q.step();
        q.close();
    }

    /**
     * A null argument is stored as an empty string, in both the field and the column.
     */
    static void setTitleItems(String items)
    {
        titleItems = items;

        if(titleItems == null)
        {
            titleItems = "";
        }

        SQLStatement q = new SQLStatement("UPDATE calendar SET titleItems=? WHERE key=1");
        q.bindString(titleItems);
        q.step();
        q.close();
    }

    static void setNoteItems(String items)
    {
        noteItems = items;
        SQLStatement q = new SQLStatement("UPDATE calendar SET noteItems=? WHERE key=1");
        q.bindString(noteItems);
        q.step();
        q.close();
    }

    static boolean isSyncEnabled()
    {
        return syncEnabled;
    }

    static String getTitleItems()
    {
        return titleItems;
    }
}
