/*
 * Builds the calendar screen's month grid and rebuilds it for each month passed to showMonth. Each
 * day cell is a MeterValueView bound to a CalendarDate and kept in valueViews, which
 * setSelectedDate and contains then scan. Clicks on the arrows and cells go to the listener, which
 * decides what happens next.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Month grid of the calendar screen: a header with the previous and next buttons around the
 * month's name, the weekday names, and one MeterValueView a day for every week row of the month.
 * Days of the neighbouring months fill the first and last rows.
 */
final class CalendarView extends LinearLayout {

    /**
     * Callbacks the screen supplies; the view only reports clicks and never changes month on its
     * own.
     */
    abstract static class CalendarViewListener {
        abstract void onSelect(CalendarView calendar, CalendarDate date);

        abstract void onPrevious(CalendarView calendar);

        abstract void onNext(CalendarView calendar);
    }

    private CalendarViewListener listener;
    private final ThemedTextView titleView;
    private final LinearLayout weekdayRow;
    private final LinearLayout grid;
    /**
     * Empty until showMonth runs, so setSelectedDate and contains do nothing and return false
     * before then.
     */
    private MeterValueView[] valueViews = new MeterValueView[0];

    CalendarView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may never have been set, so a click before setListener is ignored.
                if (listener != null) {
                    listener.onPrevious(CalendarView.this);
                }
            }
        });
        header.addView(previous);
        titleView = new ThemedTextView(context);
        titleView.setStyle(AppUtils.textStyle(18.0F, true));
        titleView.setGravity(Gravity.CENTER);
        // Weight 1 with zero width lets the title take all the width left between the two buttons.
        header.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onNext(CalendarView.this);
                }
            }
        });
        header.addView(next);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        weekdayRow = new LinearLayout(context);
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", LanguageManager.getLocale());
        Calendar calendar = AppUtils.createCalendar(CalendarSettings.getFirstWeekdayOrDefault());
        // Starting on the configured first weekday keeps the labels in the same order as the
        // grid's columns.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        for (int i = 0; i < 7; i++) {
            ThemedTextView label = new ThemedTextView(context);
            label.setStyle(AppUtils.textStyle(12.0F, false));
            label.setTextColor(ThemeColors.secondaryText);
            label.setGravity(Gravity.CENTER);
            label.setText(weekdayFormat.format(calendar.getTime()));
            weekdayRow.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        addView(weekdayRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        // Zero height with weight 1 gives the grid all the height left under the header and the
        // weekday row.
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
    }

    void setListener(CalendarViewListener listener) {
        this.listener = listener;
    }

    MeterValueView[] getValueViews() {
        return valueViews;
    }

    /**
     * Rebuilds the grid for month's weeks. In landscape the weekday names are left out, since the
     * screen gives the calendar less height.
     */
    void showMonth(CalendarDate month, boolean horizontal) {
        // "LLLL" gives the stand-alone month name for the locale, the form used on its own in a
        // title.
        titleView.setText(new SimpleDateFormat("LLLL yyyy", LanguageManager.getLocale()).format(month.getCalendar().getTime()));
        weekdayRow.setVisibility(horizontal ? GONE : VISIBLE);
        // Old rows and their cells are dropped here; valueViews is replaced at the end to match.
        grid.removeAllViews();
        ArrayList views = new ArrayList();
        CalendarDate date = month.firstGridDay();
        // If weeks start on Monday and the 1st is a Wednesday, offset is 2, and a 31-day month
        // needs (2 + 31 + 6) / 7 = 5 rows, so 35 cells.
        int weeks = month.getWeekCount();
        for (int week = 0; week < weeks; week++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int i = 0; i < 7; i++) {
                // Final so the click listener can read the date this cell was bound to.
                final MeterValueView cell = new MeterValueView(getContext());
                cell.build(false);
                // Cells of the neighbouring months are bound with false, so they can be drawn
                // apart from this month's days.
                cell.bind(date, date.isSameMonth(month));
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onSelect(CalendarView.this, cell.getEntry());
                        }
                    }
                });
                row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
                views.add(cell);
                date = date.addDays(1);
            }
            // Each row takes an equal share of the grid's height, whatever the number of weeks.
            grid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
        }
        valueViews = (MeterValueView[]) views.toArray(new MeterValueView[0]);
    }

    /**
     * Marks the selected day, and the days that hold a plan activity not done yet.
     */
    void setSelectedDate(CalendarDate date) {
        for (MeterValueView view : valueViews) {
            if (view.getEntry().isSameDay(date)) {
                view.setBackgroundColor(ThemeColors.selectedRow);
            } else {
                // Unselected cells fall back to the badge colour when highlighted and to
                // transparent otherwise, so a previous selection is cleared.
                view.setBackgroundColor(view.isHighlighted() ? ThemeColors.badgeColor : ThemeColors.transparent);
            }
        }
    }

    /**
     * Lets the screen check whether a date lies on the grid shown, including days of the
     * neighbouring months.
     */
    boolean contains(CalendarDate date) {
        for (MeterValueView view : valueViews) {
            if (view.getEntry().isSameDay(date)) {
                return true;
            }
        }
        return false;
    }
}
