/*
 * Shows a dialog with a date picker and an optional time picker, rebuilt on each show around the
 * stored Timestamp; on OK it writes the picked fields back into that Timestamp. Picker listeners
 * copy the user's choice into the year-to-minute fields, while the initial fields keep the values
 * shown at the start so that OK can tell whether anything changed. Callers set the date, time
 * zone, time hiding and callback before show, then read getDate from onConfirmed.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

final class DateTimePickerDialog extends FadingAlertDialog
{
    private Timestamp date;
    private TimeZone timeZone;
    private DialogCallback listener;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private int year, month, day, hour, minute;
    private int initialYear, initialMonth, initialDay, initialHour, initialMinute;
    private boolean timeHidden;

    DateTimePickerDialog(Context context)
    {
        super(context);
    }

    @Override
    void reset()
    {
        // Clears the date, zone, callback and pickers; the time-hiding flag and the int fields
        // keep their values.
        date = null;
        timeZone = null;
        listener = null;
        datePicker = null;
        timePicker = null;

        super.reset();
    }

    Timestamp getDate()
    {
        return date;
    }

    void setDate(Timestamp value)
    {
        date = value;
    }

    void setHideTime(boolean value)
    {
        timeHidden = value;
    }

    void setListener(DialogCallback value)
    {
        listener = value;
    }

    void setTimeZone(TimeZone value)
    {
        timeZone = value;
    }

    @Override
    public void show()
    {
        Context context = getContext();

        // Without a context nothing is built and the callback's onShow is not called.
        if (context == null)
            return;

        if (listener != null)
            listener.onShow(this);

        // A missing date defaults to the current moment, and that default stays in date even if
        // the user cancels.
        if (date == null)
            date = Timestamp.now();

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout layoutView = new LinearLayout(context);

        layoutView.setOrientation(LinearLayout.VERTICAL);

        Calendar calendar = AppUtils.newCalendar();

        calendar.setTime(date);

        // Changing the zone after setTime keeps the instant, so the fields read below are the
        // wall-clock values in that zone.
        if (timeZone != null)
            calendar.setTimeZone(timeZone);

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        initialYear = year;
        initialMonth = month;
        initialDay = day;

        try
        {
            datePicker = new DatePicker(AppUtils.wrapContext(context));

            datePicker.setCalendarViewShown(false);
            datePicker.init(year, month, day, new DatePicker.OnDateChangedListener()
            {
                @Override
                public void onDateChanged(DatePicker view, int year1, int month1, int day1)
                {
                    year = year1;
                    month = month1;
                    day = day1;
                }
            });

            datePicker.setLayoutParams(layout);

            layoutView.addView(datePicker);

            timePicker = new TimePicker(AppUtils.wrapContext(context));

            if (timeHidden)
            {
                // With time hidden, hour, minute and their initial copies are all 0, so only a
                // date change counts as changed, and the result then lands on 00:00. For example,
                // 14:37 on day 3 moved to day 5 becomes 00:00 on day 5.
                initialHour = hour = 0;
                initialMinute = minute = 0;

                timePicker.setVisibility(View.GONE);
            }
            else
            {
                initialHour = hour = calendar.get(Calendar.HOUR_OF_DAY);
                initialMinute = minute = calendar.get(Calendar.MINUTE);

                timePicker.setCurrentHour(initialHour);
                timePicker.setCurrentMinute(initialMinute);
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
                {
                    @Override
                    public void onTimeChanged(TimePicker view, int hour1, int minute1)
                    {
                        hour = hour1;
                        minute = minute1;
                    }
                });

                timePicker.setVisibility(View.VISIBLE);
            }

            timePicker.setLayoutParams(layout);

            layoutView.addView(timePicker);
            setView(layoutView);
            setNegativeButton(AppUtils.localized("Cancel"));
            setPositiveButton(AppUtils.localized("OK"));
            setButtonListener(new FadingAlertDialog.DialogListener()
            {
                @Override
                void onPositive()
                {
                    // Compares the picked fields with those captured at show; if nothing changed,
                    // date keeps the same object.
                    boolean changed = year != initialYear || month != initialMonth || day != initialDay ||
                        hour != initialHour || minute != initialMinute;

                    if (changed)
                    {
                        Calendar calendar = AppUtils.newCalendar();

                        // Starting from the old date keeps its seconds and milliseconds; only the
                        // five picked fields are overwritten, in the same zone used to display
                        // them.
                        calendar.setTime(date);

                        if (timeZone != null)
                            calendar.setTimeZone(timeZone);

                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);

                        date = new Timestamp(calendar.getTime());
                    }

                    // The callback runs whether or not anything changed, and changed tells it
                    // which case occurred.
                    if (listener != null)
                        listener.onConfirmed(DateTimePickerDialog.this, changed);
                }
            });

            super.show();
        }
        catch (IllegalArgumentException error)
        {
            // If building the pickers throws, the dialog is not shown and only a log entry
            // remains; onShow has already been called by then.
            ApplicationLog.logFormatted("DateTimePickerDialog.show", "exception, %s", error.toString());
        }
    }

    abstract static class DialogCallback
    {
        abstract void onShow(DateTimePickerDialog dialog);
        abstract void onConfirmed(DateTimePickerDialog dialog, boolean changed);
    }
}
