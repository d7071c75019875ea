package com.lanteza.meter;

import java.util.Calendar;

/**
 * Speaks the clock as the hour, the o'clock word and the minutes, both numbers in the feminine.
 */
final class HourMinuteAnnouncer extends SpeechAnnouncer
{
    @Override
    void speakClock(Timestamp time)
    {
        Calendar calendar = AppUtils.getCalendar();
        calendar.setTime(time);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (!AppUtils.uses24HourTime)
        {
            hour %= 12;
            if (hour == 0) hour = 12;
        }

        speakInteger(hour, Gender.Feminine);
        speakFormat(" %s ", AppUtils.getString("AnnouncementWordOClock"));
        speakInteger(calendar.get(Calendar.MINUTE), Gender.Feminine);
    }
}
