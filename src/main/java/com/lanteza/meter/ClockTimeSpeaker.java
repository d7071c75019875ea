/*
 * Speaks a clock time as the hour, then the localized o'clock word, then the minute, each as a
 * masculine integer.
 */
package com.lanteza.meter;

import java.util.Calendar;

final class ClockTimeSpeaker extends SpeechAnnouncer {
  @Override void speakClock(final Timestamp clock) {
    final var calendar = AppUtils.getCalendar();
    calendar.setTime(clock);

    var hour = calendar.get(Calendar.HOUR_OF_DAY);

    // In 12-hour mode, 13 becomes 1, and both 0 and 12 are spoken as 12.
    if (!AppUtils.uses24HourTime) {
      hour %= 12;

      if (hour == 0)
        hour = 12;
    }

    final var minute = calendar.get(Calendar.MINUTE);

    speakInteger(hour, Gender.Masculine);
    speakFormat(" %s ", AppUtils.getString("AnnouncementWordOClock"));
    speakInteger(minute, Gender.Masculine);
  }
}
