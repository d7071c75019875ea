package com.lanteza.meter;

import java.util.Calendar;

/**
 * A day of the calendar screen (year, month, day of month), without a time of day. Weeks start
 * on the first weekday chosen in the calendar settings.
 */
final class CalendarDate implements Comparable<CalendarDate> {
    private final int year;
    private final int month;
    private final int day;

    CalendarDate(Calendar calendar) {
        this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private CalendarDate(int year, int month, int day) {
        Calendar calendar = AppUtils.newCalendar();
        calendar.clear();
        calendar.set(year, month, day);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    static CalendarDate today() {
        return new CalendarDate(AppUtils.newCalendar());
    }

    int getDay() {
        return day;
    }

    /**
     * Noon of this day in the default zone, in weeks that start on the day chosen in the
     * calendar settings.
     */
    Calendar getCalendar() {
        Calendar calendar = AppUtils.createCalendar(CalendarSettings.getFirstWeekdayOrDefault());
        calendar.clear();
        calendar.set(year, month, day, 12, 0, 0);
        return calendar;
    }

    CalendarDate startOfMonth() {
        return new CalendarDate(year, month, 1);
    }

    CalendarDate previousMonth() {
        return new CalendarDate(year, month - 1, 1);
    }

    CalendarDate nextMonth() {
        return new CalendarDate(year, month + 1, 1);
    }

    CalendarDate addDays(int days) {
        return new CalendarDate(year, month, day + days);
    }

    /**
     * The first day shown in this month's grid: the start of the week that holds the 1st.
     */
    CalendarDate firstGridDay() {
        Calendar calendar = startOfMonth().getCalendar();
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        return new CalendarDate(year, month, 1 - offset);
    }

    /**
     * The number of week rows that this date's month takes in the grid, 4 to 6.
     */
    int getWeekCount() {
        Calendar calendar = startOfMonth().getCalendar();
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return (offset + days + 6) / 7;
    }

    boolean isSameDay(CalendarDate other) {
        return other != null && compareTo(other) == 0;
    }

    boolean isSameMonth(CalendarDate other) {
        return other != null && year == other.year && month == other.month;
    }

    @Override
    public int compareTo(CalendarDate other) {
        if (year != other.year) {
            return year < other.year ? -1 : 1;
        }
        if (month != other.month) {
            return month < other.month ? -1 : 1;
        }
        return Integer.compare(day, other.day);
    }
}
