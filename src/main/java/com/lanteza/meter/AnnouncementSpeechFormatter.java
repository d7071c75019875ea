/*
 * Turns workout readings into spoken phrases by overriding SpeechAnnouncer hooks. Each announce
 * method speaks either the bare number, when isValuesOnly() is true, or the number framed by
 * localized words before and after it. Every number goes through the speakInteger and speakDecimal
 * overrides here, which speak a localized minus word and then pass the positive value to the base
 * class. speakClock reads the hour and minute from a calendar and switches to 12-hour form when
 * AppUtils.uses24HourTime is false.
 */
package com.lanteza.meter;

import java.util.Calendar;

final class AnnouncementSpeechFormatter extends SpeechAnnouncer {

	@Override
	void announceCycleCadenceValue(int cyclesPerMinute) {
		// Invalid cadence values speak nothing. When isValuesOnly() is true, only the number is
		// spoken.
		if (AppUtils.isValidCadence(cyclesPerMinute)) {
			if (isValuesOnly()) {
				speakInteger(cyclesPerMinute, Gender.Masculine);
			} else {
                // In the full form the per-minute word comes before the number and the unit word
                // after it, so 90 is spoken as per-minute word, 90, revolutions word.
                speakFormat("%s ", AppUtils.localized("AnnouncementWordPerMinute"));
				speakInteger(cyclesPerMinute, Gender.Masculine);
				speakFormat(" %s", AppUtils.localized("AnnouncementWordRevolutions"));
			}
		}
	}

	@Override
	void speakDecimal(double value, int digits, Gender gender) {
		// The sign is spoken as its own word, so the base class gets only non-negative values;
		// -3.5 becomes the minus word, then 3.5.
		if (value < 0) {
            value = -value;
            speakText(AppUtils.localized("AnnouncementWordMinus"));
        }
		super.speakDecimal(value, digits, gender);
	}
	
	@Override
	void announceHeartRateValue(int beatsPerMinute) {
		if (AppUtils.isValidHeartRate(beatsPerMinute)) {
			if (isValuesOnly()) {
				speakInteger(beatsPerMinute, Gender.Masculine);
			} else {
                speakFormat("%s ", AppUtils.localized("AnnouncementWordPerMinute"));
				speakInteger(beatsPerMinute, Gender.Masculine);
				speakFormat(" %s", AppUtils.localized("AnnouncementWordBeats"));
			}
		}
	}

	@Override
	void speakInteger(long value, Gender gender) {
		if (value < 0) {
            value = -value;
            speakText(AppUtils.localized("AnnouncementWordMinus"));
        }
		super.speakInteger(value, gender);
	}
	
	@Override
	void announceSpeedValue(double currentSpeed, DistanceUnit utils) {
		// Speeds above 999.99 are spoken as 0, so 1200.0 becomes 0. Values at or below that limit,
		// negatives included, pass through unchanged.
		if (currentSpeed > 999.99) currentSpeed = 0;
		if (isValuesOnly()) {
			speakDecimal(currentSpeed, 2, Gender.Masculine);
		} else {
            speakFormat("%s, ", AppUtils.localized("AnnouncementWordSpeedHour"));
			speakDecimal(currentSpeed, 2, Gender.Masculine);
			// Any unit other than Miles or Kilometers, null included, falls through to the
			// nautical-mile word.
			if (utils == DistanceUnit.Miles)
                speakFormat(" %s", AppUtils.localized("AnnouncementWordMajorDistanceMilesSng"));
			else if (utils == DistanceUnit.Kilometers)
                speakFormat(" %s", AppUtils.localized("AnnouncementWordMajorDistanceKilometersSng"));
			else 
                speakFormat(" %s", AppUtils.localized("AnnouncementWordMajorDistanceNauticalMilesSng"));
		}
	}
	
	@Override
	void announceMinorSpeedValue(double currentPace, DistanceUnit utils) {
		if (isValuesOnly()) {
			// Pace is spoken with 0 decimal digits, where speed uses 2, and it has no upper cap.
			speakDecimal(currentPace, 0, Gender.Masculine);
		} else {
            speakFormat("%s, ", AppUtils.localized("AnnouncementWordSpeedMinute"));
			speakDecimal(currentPace, 0, Gender.Masculine);
			if (utils == DistanceUnit.Miles)
                speakFormat(" %s", AppUtils.localized("AnnouncementWordMinorDistanceMilesSng"));
			else if (utils == DistanceUnit.Kilometers)
                speakFormat(" %s", AppUtils.localized("AnnouncementWordMinorDistanceKilometersSng"));
			else 
                speakFormat(" %s", AppUtils.localized("AnnouncementWordMinorDistanceNauticalMilesSng"));
		}
	}

	@Override
	void announceStepCadenceValue(int stepsPerMinute) {
		if (AppUtils.isValidSteps(stepsPerMinute)) {
			if (isValuesOnly()) {
				speakInteger(stepsPerMinute, Gender.Masculine);
			} else {
                speakFormat("%s ", AppUtils.localized("AnnouncementWordPerMinute"));
				speakInteger(stepsPerMinute, Gender.Masculine);
				speakFormat(" %s", AppUtils.localized("AnnouncementWordSteps"));
			}
		}
	}
	
	@Override
	void speakClock(Timestamp time) {
		Calendar cal = AppUtils.currentCalendar();
		cal.setTime(time);		
		int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
		// The 12-hour form maps hour 0 to 12 and hour 13 to 1, and 12 stays 12.
		if (!AppUtils.uses24HourTime) {
			hour %= 12;
			if (hour == 0) hour = 12;
		}
		int minute = cal.get(java.util.Calendar.MINUTE);
		// 14:05 in 12-hour form is spoken as 2, the o'clock word, 5, the minute word.
		speakInteger(hour, Gender.Masculine);
		speakFormat(" %s ", AppUtils.localized("AnnouncementWordOClock"));
		speakInteger(minute, Gender.Masculine);
		speakFormat(" %s", AppUtils.localized("AnnouncementWordTimeMinute"));		
	}
	
}
