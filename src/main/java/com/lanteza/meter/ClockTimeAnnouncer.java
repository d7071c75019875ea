/*
 * Speaks a timestamp's clock time as the hour, a localized o'clock word, then the minute. The hour
 * is converted to 12-hour form when 24-hour time is off.
 */
package com.lanteza.meter;

import java.util.Calendar;

final class ClockTimeAnnouncer extends SpeechAnnouncer
{

	@Override
	void speakClock(Timestamp dateTime)
	{
		Calendar calendar = AppUtils.getCalendar();
		calendar.setTime(dateTime);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (!AppUtils.uses24HourTime)
		{
			// For example, 13 gives 1, and both 0 and 12 give 12.
			hour %= 12;
			if (hour == 0) hour = 12;
		}

		int minute = calendar.get(Calendar.MINUTE);

		// two numbers separated by word "oclock" or equivalent
		speakInteger(hour, Gender.Feminine);
		speakFormat(" %s ", AppUtils.getString("AnnouncementWordOClock"));
		speakInteger(minute, Gender.Masculine);
	}

}
