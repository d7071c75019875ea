/*
 * Builds one spoken announcement as a string: the announce and add methods emit text through
 * speakText, which appends to speechText, and finishAnnouncement hands the result to addText. Most
 * metric methods follow one path: read launchTo and the current distance, choose a value by
 * MetricField from a demo constant, a RunModel getter or an ActivityStore finder, pick a localized
 * title with AppUtils.getString, test the value, then speak title and value with a unit word. Unit
 * words and their gender come from string keys chosen by DistanceUnit and by singular or plural,
 * and numbers pass through speakDecimal, speakInteger and announceDuration, which clamp and round
 * them.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the Announcer hooks as text. It leans on inherited calls: isDemo picks fixed sample
 * numbers over live data, isValuesOnly drops titles' unit words after numbers, getCurrentTarget
 * and getCurrentDistanceValue supply the query position, isRunSplitMode and isIntervalSplitMode go
 * to the store finders, and isNeedsSpace, setNeedsSpace and setIntroOnly are kept in step by
 * speakText.
 */
class SpeechAnnouncer extends Announcer {

    /**
     * Collects the announcement text. It starts empty, only speakText writes to it, and only by
     * appending. finishAnnouncement reads it. Any piece that bypasses speakText would skip the
     * pending comma and the intro flag update, so every spoken fragment in this class goes through
     * speakText.
     */
    private String speechText = "";

    /**
     * Speaks a distance already in the activity's unit with up to two decimals and the matching
     * unit word. Callers that compare against a target or competitor pass the absolute gap, so
     * this method never sees their sign. It serves announceDistance, announceFromAnyBmw,
     * announceFromReference and announceCompetitorsDistance.
     */
    private void announceMajorDistance(double distance, DistanceUnit distanceUnit) {
        // Values above 999.99 are clamped, not zeroed, so 1234.5 is heard as 999.99; negative
        // values pass through and speakDecimal voices them with a leading minus.
        if (distance > 999.99) {
            distance = 999.99;
        }
        // gender and word stay null only on the values-only path; each of the six unit branches
        // below sets both before they are read.
        Gender gender = null;
        String word = null;
        // Values-only mode speaks the bare number with masculine gender and no unit word, for
        // example 3.4 as 3, separator, 4.
        if (isValuesOnly()) {
            speakDecimal(distance, 2, Gender.Masculine);
        } else {
            // Each unit has a singular and a plural pair of keys: an AudioFileGender key whose
            // value f, in any case, selects Feminine and anything else Masculine, and an
            // AnnouncementWord key holding the unit name itself.
            if (distanceUnit == DistanceUnit.Miles) {
                // Singular is chosen only for exactly 1.0 before rounding: 0.999 is still spoken
                // as 1 by speakDecimal, which rounds 99.9 up to 100, yet it takes the plural word.
                if (distance == 1.0d) {
                    String s = AppUtils.getString("AudioFileGenderMajorDistanceMilesSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceMilesSng");
                } else {
                    String s = AppUtils.getString("AudioFileGenderMajorDistanceMilesPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceMilesPlu");
                }
            } else if (distanceUnit == DistanceUnit.Kilometers) {
                if (distance == 1.0d) {
                    String s = AppUtils.getString("AudioFileGenderMajorDistanceKilometersSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceKilometersSng");
                } else {
                    String s = AppUtils.getString("AudioFileGenderMajorDistanceKilometersPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceKilometersPlu");
                }
            } else {
                if (distance == 1.0d) {
                    String s = AppUtils.getString("AudioFileGenderMajorDistanceNauticalMilesSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceNauticalMilesSng");
                } else {
                    String s = AppUtils.getString("AudioFileGenderMajorDistanceNauticalMilesPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorDistanceNauticalMilesPlu");
                }
            }
            // The number is spoken first with the unit's gender, then the unit word after one
            // space, so 2.5 kilometers becomes the number followed by the plural kilometers word.
            speakDecimal(distance, 2, gender);
            speakFormat(" %s", word);
        }
    }

    /**
     * Speaks a small-unit distance, such as an elevation from convertElevation, as a whole number
     * with a Minor unit word. The key layout mirrors announceMajorDistance, but zero decimal
     * places means speakDecimal rounds, so 132.6 is heard as 133. Only announceElevation calls it
     * in this class.
     */
    private void announceMinorDistance(double distance, DistanceUnit distanceUnit) {
        // Values above 99999 are clamped to 99999; negative values, such as a descent reported
        // below zero, are not touched and come out with a minus sign.
        if (distance > 99999.0) {
            distance = 99999.0;
        }
        Gender gender = null;
        String word = null;
        // Values-only mode rounds and speaks the number alone, with masculine gender and no unit
        // word.
        if (isValuesOnly()) {
            speakDecimal(distance, 0, Gender.Masculine);
        } else {
            if (distanceUnit == DistanceUnit.Miles) {
                // As in the major form, singular needs exactly 1.0: 1.4 rounds to 1 but keeps the
                // plural word.
                if (distance == 1.0d) {
                    String s = AppUtils.getString("AudioFileGenderMinorDistanceMilesSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceMilesSng");
                } else {
                    String s = AppUtils.getString("AudioFileGenderMinorDistanceMilesPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceMilesPlu");
                }
            } else if (distanceUnit == DistanceUnit.Kilometers) {
                if (distance == 1.0d) {
                    String s = AppUtils.getString("AudioFileGenderMinorDistanceKilometersSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceKilometersSng");
                } else {
                    String s = AppUtils.getString("AudioFileGenderMinorDistanceKilometersPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceKilometersPlu");
                }
            } else {
                if (distance == 1.0d) {
                    String s = AppUtils.getString("AudioFileGenderMinorDistanceNauticalMilesSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceNauticalMilesSng");
                } else {
                    String s = AppUtils.getString("AudioFileGenderMinorDistanceNauticalMilesPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorDistanceNauticalMilesPlu");
                }
            }
            // The rounded number comes first, then a space and the unit word picked above.
            speakDecimal(distance, 0, gender);
            speakFormat(" %s", word);
        }
    }

    /**
     * Feedback when heart rate is within its target: speaks the OK word ending in a full stop,
     * then, if the rate passes isValidHeartRate, a space, the heart-rate title from
     * AppUtils.getTitle, a comma and the rate with its unit. An invalid rate leaves only the OK
     * sentence, for example the OK word and a full stop.
     */
    @Override
    void addHeartRate(int heartRate) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetHeartRateOK"));
        // The leading space in " %s, " separates the title from the full stop spoken just before
        // it.
        if (AppUtils.isValidHeartRate(heartRate)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleHeartRate"));
            announceHeartRateValue(heartRate);
        }
    }

    /**
     * Speaks the humidity title and a percent figure, reading the number from
     * RunModel.getHeartRateValue(). The title is spoken on all three paths: with the number when
     * present and accepted by isValidHumidity, otherwise followed by the unavailable word.
     */
    @Override
    void announceHumidity() {
        Integer humidityValue = RunModel.getHeartRateValue();
        if (humidityValue != null) {
            if (AppUtils.isValidHumidity(humidityValue)) {
                speakFormat("%s, ", AppUtils.getString("WeatherHumidity"));
                speakInteger(humidityValue, Gender.Masculine);
                // The percent sign is appended with a leading space, so 55 becomes "55 %".
                speakText(" %");
            } else {
                speakFormat("%s, %s",
                        AppUtils.getString("WeatherHumidity"),
                        AppUtils.getString("AnnouncementWordUnavailable"));
            }
        } else {
            speakFormat("%s, %s",
                    AppUtils.getString("WeatherHumidity"),
                    AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    /**
     * Speaks the interval title and the given index as received, with masculine gender and no
     * validity test, so the caller decides which indexes are worth announcing.
     */
    @Override
    void announceIntervalIndex(int intervalIndex) {
        speakFormat("%s, ", AppUtils.getString("AnnouncementWordTitleInterval"));
        speakInteger(intervalIndex, Gender.Masculine);
    }

    /**
     * Looks up the current or previous interval number of the active run in ActivityStore and
     * speaks it under a matching title. A null lookup, or a kind other than the two handled,
     * leaves the number at 0, and the whole item is skipped unless isValidIntervalNumber accepts
     * the number.
     */
    @Override
    void announceIntervalNumber(MetricField metricKind) {
        int intervalNumber = 0;
        switch (metricKind) {
            case CurrentIntervalNumber:
                Integer intervalNumberCurrent = ActivityStore.getIntervalNumber(
                        RunModel.getRunId(), PeriodType.Current);
                if (intervalNumberCurrent != null) {
                    intervalNumber = intervalNumberCurrent.intValue();
                }
                break;
            case PreviousIntervalNumber:
                Integer intervalNumberPrevious = ActivityStore.getIntervalNumber(
                        RunModel.getRunId(), PeriodType.Previous);
                if (intervalNumberPrevious != null) {
                    intervalNumber = intervalNumberPrevious.intValue();
                }
                break;
        }
        // The second switch repeats the kind test and chooses the title only after the number is
        // known to be valid, so an invalid number adds no text at all.
        if (AppUtils.isValidIntervalNumber(intervalNumber)) {
            String title = null;
            switch (metricKind) {
                case CurrentIntervalNumber: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalNumber");
                }
                break;
                case PreviousIntervalNumber: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalNumber");
                }
                break;
            }
            speakFormat("%s, ", title);
            speakInteger(intervalNumber, Gender.Masculine);
        }
    }

    /**
     * Speaks the repetition title and the count as received, without a validity test, in the same
     * title-comma-number shape as announceIntervalIndex.
     */
    @Override
    void announceRepetitionCount(int repetitionCount) {
        speakFormat("%s, ", AppUtils.getString("AnnouncementWordTitleRepetition"));
        speakInteger(repetitionCount, Gender.Masculine);
    }

    /**
     * Only CurrentIntervalRepetition reads a value, from RunState.getRoundNumber(); every other
     * kind keeps 0. Nothing is spoken unless isValidIntervalRepetition accepts the number, so for
     * other kinds the result depends on whether 0 is valid there.
     */
    @Override
    void announceIntervalRepetition(MetricField metricKind) {
        int intervalRepetition = 0;
        switch (metricKind) {
            case CurrentIntervalRepetition:
                intervalRepetition = RunState.getRoundNumber();
                break;
        }
        if (AppUtils.isValidIntervalRepetition(intervalRepetition)) {
            String title = null;
            switch (metricKind) {
                case CurrentIntervalRepetition: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalRepetition");
                }
                break;
            }
            speakFormat("%s, ", title);
            speakInteger(intervalRepetition, Gender.Masculine);
        }
    }

    /**
     * Speaks a pace for one of many MetricField kinds: the first switch finds a value, the second
     * picks the title, then the title is spoken and the value converted to the activity's
     * DistanceUnit. Unlike the power methods, the title is spoken even when the value fails
     * isValidPace, followed by the unavailable word. The speed-pace kinds share cases with plain
     * pace kinds here, while announceSpeed treats the same speed-pace kinds as speeds.
     */
    @Override
    void announcePace(MetricField metricKind) {
        Double launchToValue = null;
        double value = -1;
        launchToValue = getCurrentTarget();
        // launchTo falls back to -1 when getCurrentTarget returns null; it and the current
        // distance go to the ActivityStore finders below as the query position.
        double launchTo = launchToValue != null ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case SpeedPace:
            case Pace: {
                // Demo pace: dividing by the conversion of 1.0 pre-scales the constant, so when
                // the conversion is a plain factor the later convertPace call gives 390 back and
                // it is heard as 6 minutes 30 seconds per unit.
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 390.0;
                } else {
                    // The model gives the current speed; its pace is the inverse.
                    Double paceValue = RunModel.getCurrentSpeed();
                    // A null, zero or negative speed is skipped, which avoids dividing by zero;
                    // value then stays -1 and is left to isValidPace.
                    if (paceValue != null && paceValue > 0.0) {
                        value = 1.0 / paceValue;
                    }
                }
            }
            break;

            case AverageSpeedPace:
            case AveragePace: {
                if (isDemo()) {
                    // Demo average pace 432 is heard as 7 minutes 12 seconds per unit once the
                    // pre-scaling is undone by convertPace.
                    value = 1.0 / AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 432.0;
                } else {
                    // Average pace is taken as RunModel.getSpeedRatio() returns it, with no
                    // inversion, unlike the current pace above.
                    Double paceValue = RunModel.getSpeedRatio();
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case FastestSpeedPace:
            case FastestPace: {
                if (isDemo()) {
                    // Demo fastest pace 366 is heard as 6 minutes 6 seconds per unit.
                    value = 1.0 / AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 366.0;
                } else {
                    // Fastest pace is used as RunModel.getPeakPace() returns it.
                    Double paceValue = RunModel.getPeakPace();
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentSplitAverageSpeedPace:
            case PreviousSplitAverageSpeedPace:
            case TrailingSplitAverageSpeedPace:
            case CurrentSplitAveragePace:
            case PreviousSplitAveragePace:
            case TrailingSplitAveragePace: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 432.0;
                } else {
                    // Split finders take the run id, the key from toRunMetricKey, launchTo, the
                    // current distance and isRunSplitMode(); the interval finders below use
                    // toSplitMetricKey and isIntervalSplitMode() instead, so the two families
                    // resolve their periods differently.
                    Double paceValue = ActivityStore.findSplitAveragePace(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance, isRunSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentIntervalAverageSpeedPace:
            case PreviousIntervalAverageSpeedPace:
            case CurrentIntervalAveragePace:
            case PreviousIntervalAveragePace: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 432.0;
                } else {
                    // Interval averages query ActivityStore with the interval-style metric key; a
                    // null result keeps value at -1.
                    Double paceValue = ActivityStore.findIntervalAveragePace(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance,
                            isIntervalSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentSplitFastestSpeedPace:
            case PreviousSplitFastestSpeedPace:
            case TrailingSplitFastestSpeedPace:
            case CurrentSplitFastestPace:
            case PreviousSplitFastestPace:
            case TrailingSplitFastestPace: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 366.0;
                } else {
                    Double paceValue = ActivityStore.findSplitFastestPace(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance, isRunSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentIntervalFastestSpeedPace:
            case PreviousIntervalFastestSpeedPace:
            case CurrentIntervalFastestPace:
            case PreviousIntervalFastestPace: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 366.0;
                } else {
                    Double paceValue = ActivityStore.findIntervalFastestPace(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance,
                            isIntervalSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

        }
        // A kind matched by neither switch keeps value -1 and title null, and still reaches the
        // title speech below.
        String title = null;
        switch (metricKind) {
            case SpeedPace:
            case Pace: {
                title = AppUtils.getString("AnnouncementWordTitlePace");
            }
            break;
            case AverageSpeedPace:
            case AveragePace: {
                title = AppUtils.getString("AnnouncementWordTitleAveragePace");
            }
            break;
            case FastestSpeedPace:
            case FastestPace: {
                title = AppUtils.getString("AnnouncementWordTitleFastestPace");
            }
            break;
            case CurrentSplitAverageSpeedPace:
            case CurrentSplitAveragePace: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAveragePace");
            }
            break;
            case PreviousSplitAverageSpeedPace:
            case PreviousSplitAveragePace: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAveragePace");
            }
            break;
            case TrailingSplitAverageSpeedPace:
            case TrailingSplitAveragePace: {
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAveragePace");
            }
            break;
            case CurrentSplitFastestSpeedPace:
            case CurrentSplitFastestPace: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitFastestPace");
            }
            break;
            case PreviousSplitFastestSpeedPace:
            case PreviousSplitFastestPace: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitFastestPace");
            }
            break;
            case TrailingSplitFastestSpeedPace:
            case TrailingSplitFastestPace: {
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitFastestPace");
            }
            break;
            case CurrentIntervalAverageSpeedPace:
            case CurrentIntervalAveragePace: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAveragePace");
            }
            break;
            case PreviousIntervalAverageSpeedPace:
            case PreviousIntervalAveragePace: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAveragePace");
            }
            break;
            case CurrentIntervalFastestSpeedPace:
            case CurrentIntervalFastestPace: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalFastestPace");
            }
            break;
            case PreviousIntervalFastestSpeedPace:
            case PreviousIntervalFastestPace: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalFastestPace");
            }
            break;
        }
        // The title is spoken before the validity test, so an invalid pace is heard as the title
        // followed by the unavailable word.
        speakFormat("%s, ", title);
        if (AppUtils.isValidPace(value)) {
            // convertPace turns the stored value into the activity's unit, and announcePaceValue
            // then voices it as minutes and seconds plus the per-unit word.
            announcePaceValue(AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), value),
                    RunModel.getCurrentActivity().getDistanceUnit());
        } else {
            speakText(AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    /**
     * Speaks a pace in seconds as a duration followed by the per-unit pace word for the given
     * unit.
     */
    private void announcePaceValue(double pace, DistanceUnit distanceUnit) {
        // 6 * 60 * 1000 - 1 is 359999; any larger pace is replaced by 0, matching the limit
        // announceDuration applies itself.
        double value = pace > 6 * 60.0 * 1000.0 - 1 ? 0.0 : pace;
        // Passing true makes a zero pace heard as 0 minutes rather than 0 seconds, the only call
        // in this class that does so.
        announceDuration(value, true);
        // Values-only mode stops after the duration; otherwise the Miles, Kilometers or, for any
        // other unit, NauticalMiles pace word follows after a space.
        if (!isValuesOnly()) {
            if (distanceUnit == DistanceUnit.Miles) {
                speakFormat(" %s", AppUtils.getString("AnnouncementWordMajorPaceMiles"));
            } else if (distanceUnit == DistanceUnit.Kilometers) {
                speakFormat(" %s", AppUtils.getString("AnnouncementWordMajorPaceKilometers"));
            } else {
                speakFormat(" %s", AppUtils.getString("AnnouncementWordMajorPaceNauticalMiles"));
            }
        }
    }

    /**
     * Feedback asking for a faster pace: speaks the GoFaster word with a full stop, then, if the
     * raw argument passes isValidPace, the pace title and the pace converted to the activity's
     * unit through announcePaceValue. The validity test runs before conversion.
     */
    @Override
    void addPaceGoFaster(double paceGoFaster) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetPaceGoFaster"));
        if (AppUtils.isValidPace(paceGoFaster)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePace"));
            announcePaceValue(AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), paceGoFaster),
                    RunModel.getCurrentActivity().getDistanceUnit());
        }
    }

    /**
     * Feedback asking for a slower pace, with the same shape as addPaceGoFaster: a full sentence
     * word first, then title and converted pace only for a valid argument.
     */
    @Override
    void addPaceGoSlower(double paceGoSlower) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetPaceGoSlower"));
        if (AppUtils.isValidPace(paceGoSlower)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePace"));
            announcePaceValue(AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), paceGoSlower),
                    RunModel.getCurrentActivity().getDistanceUnit());
        }
    }

    /**
     * Feedback when pace is on target: the OK word with a full stop, then, for a valid pace, title
     * and converted pace.
     */
    @Override
    void addPace(double paceOk) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetPaceOK"));
        if (AppUtils.isValidPace(paceOk)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePace"));
            announcePaceValue(AppUtils.convertPace(RunModel.getCurrentActivity().getDistanceUnit(), paceOk),
                    RunModel.getCurrentActivity().getDistanceUnit());
        }
    }

    /**
     * Speaks a power-balance percentage for the chosen kind. The value starts at -1 and is filled
     * from demo 45, a RunModel getter or an ActivityStore finder; nothing at all is spoken unless
     * isValidPowerBalance accepts the final number.
     */
    @Override
    void announcePowerBalance(MetricField metricKind) {
        Double launchToValue = null;
        // Kept as int: Double results below are cut by intValue, so 49.9 becomes 49 rather than
        // 50.
        int value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case AveragePowerBalance: {
                if (isDemo()) {
                    value = 45;
                } else {
                    Integer powerBalanceValue = RunModel.getAvgPowerBalance();
                    if (powerBalanceValue != null) {
                        value = powerBalanceValue.intValue();
                    }
                }
            }
            break;

            case PowerBalance: {
                if (isDemo()) {
                    value = 45;
                } else {
                    // For PowerBalance the figure is the endIndex field of the GridPoint returned
                    // by RunModel.getLapSummary(true); announcePower reads startIndex from the
                    // same call.
                    GridPoint powerBalanceValue = RunModel.getLapSummary(true);
                    if (powerBalanceValue != null) {
                        value = powerBalanceValue.endIndex;
                    }
                }
            }
            break;

            case CurrentSplitAveragePowerBalance:
            case PreviousSplitAveragePowerBalance:
            case TrailingSplitAveragePowerBalance: {
                if (isDemo()) {
                    value = 45;
                } else {
                    // Split power balance comes from ActivityStore with the run key, launchTo, the
                    // current distance and isRunSplitMode(); null keeps -1.
                    Double powerBalanceValue = ActivityStore.findSplitPowerBalance(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance,
                            isRunSplitMode());
                    if (powerBalanceValue != null) {
                        value = powerBalanceValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalAveragePowerBalance:
            case PreviousIntervalAveragePowerBalance: {
                if (isDemo()) {
                    value = 45;
                } else {
                    Double powerBalanceValue = ActivityStore.findIntervalPowerBalance(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance, isIntervalSplitMode());
                    if (powerBalanceValue != null) {
                        value = powerBalanceValue.intValue();
                    }
                }
            }
            break;
        }
        String title = null;
        switch (metricKind) {
            case AveragePowerBalance: {
                title = AppUtils.getString("AnnouncementWordTitleAveragePowerBalance");
            }
            break;
            case PowerBalance: {
                title = AppUtils.getString("AnnouncementWordTitlePowerBalance");
            }
            break;
            case CurrentSplitAveragePowerBalance: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentSplitAveragePowerBalance");
            }
            break;
            case PreviousSplitAveragePowerBalance: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousSplitAveragePowerBalance");
            }
            break;
            case TrailingSplitAveragePowerBalance: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleTrailingSplitAveragePowerBalance");
            }
            break;
            case CurrentIntervalAveragePowerBalance: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentIntervalAveragePowerBalance");
            }
            break;
            case PreviousIntervalAveragePowerBalance: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousIntervalAveragePowerBalance");
            }
            break;
        }
        // Title and number are emitted together only after the value passes; a failed test adds no
        // text, not even the title.
        if (AppUtils.isValidPowerBalance(value)) {
            speakFormat("%s, ", title);
            speakInteger(value, Gender.Masculine);
            // The percent word follows after a space unless values-only mode is on, so 45 is heard
            // as 45 and the percent word.
            if (!isValuesOnly()) {
                speakFormat(" %s", AppUtils.getString("AnnouncementWordPercent"));
            }
        }
    }

    /**
     * Speaks one of many power figures. Whole-run kinds read RunModel getters, peak and
     * rolling-average kinds pass their own MetricField to getPeakPower or getAveragePower, and
     * split or interval kinds query ActivityStore and truncate the Double with intValue. Each kind
     * has a fixed demo number. Nothing is spoken unless isValidPower accepts the value.
     */
    @Override
    void announcePower(MetricField metricKind) {
        Double launchToValue = null;
        int value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case Power: {
                if (isDemo()) {
                    value = 200;
                } else {
                    // Instantaneous power is the startIndex field of the GridPoint from
                    // getLapSummary(true); a null summary keeps -1.
                    GridPoint powerValue = RunModel.getLapSummary(true);
                    if (powerValue != null) {
                        value = powerValue.startIndex;
                    }
                }
            }
            break;

            case AveragePower: {
                if (isDemo()) {
                    value = 300;
                } else {
                    Integer powerValue = RunModel.getAvgPower();
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case MaximumPower: {
                if (isDemo()) {
                    value = 400;
                } else {
                    Integer powerValue = RunModel.getMaxPower();
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case AdjustedPower: {
                if (isDemo()) {
                    value = 360;
                } else {
                    Integer powerValue = RunModel.getAdjustedPower();
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case PeakPower20Sec: {
                if (isDemo()) {
                    value = 600;
                } else {
                    // The MetricField argument selects the window, so each peak kind maps to one
                    // getPeakPower call with its own constant and its own demo figure, from 600
                    // for 20 seconds down to 200 for one hour.
                    Integer powerValue = RunModel.getPeakPower(MetricField.PeakPower20Sec);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;
            case PeakPower1Min: {
                if (isDemo()) {
                    value = 500;
                } else {
                    Integer powerValue = RunModel.getPeakPower(MetricField.PeakPower1Min);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case PeakPower5Min: {
                if (isDemo()) {
                    value = 400;
                } else {
                    Integer powerValue = RunModel.getPeakPower(MetricField.PeakPower5Min);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case PeakPower10Min: {
                if (isDemo()) {
                    value = 350;
                } else {
                    Integer powerValue = RunModel.getPeakPower(MetricField.PeakPower10Min);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case PeakPower20Min: {
                if (isDemo()) {
                    value = 300;
                } else {
                    Integer powerValue = RunModel.getPeakPower(MetricField.PeakPower20Min);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case PeakPower1Hr: {
                if (isDemo()) {
                    value = 200;
                } else {
                    Integer powerValue = RunModel.getPeakPower(MetricField.PeakPower1Hr);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case AveragePower3Sec: {
                if (isDemo()) {
                    value = 600;
                } else {
                    // Rolling averages use getAveragePower with the matching MetricField; a null
                    // result keeps value at -1.
                    Integer powerValue = RunModel.getAveragePower(MetricField.AveragePower3Sec);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case AveragePower20Sec: {
                if (isDemo()) {
                    value = 600;
                } else {
                    Integer powerValue = RunModel.getAveragePower(MetricField.AveragePower20Sec);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case AveragePower1Min: {
                if (isDemo()) {
                    value = 500;
                } else {
                    Integer powerValue = RunModel.getAveragePower(MetricField.AveragePower1Min);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case AveragePower5Min: {
                if (isDemo()) {
                    value = 400;
                } else {
                    Integer powerValue = RunModel.getAveragePower(MetricField.AveragePower5Min);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case AveragePower10Min: {
                if (isDemo()) {
                    value = 350;
                } else {
                    Integer powerValue = RunModel.getAveragePower(MetricField.AveragePower10Min);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case AveragePower20Min: {
                if (isDemo()) {
                    value = 300;
                } else {
                    Integer powerValue = RunModel.getAveragePower(MetricField.AveragePower20Min);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case AveragePower1Hr: {
                if (isDemo()) {
                    value = 200;
                } else {
                    Integer powerValue = RunModel.getAveragePower(MetricField.AveragePower1Hr);
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitAveragePower:
            case PreviousSplitAveragePower:
            case TrailingSplitAveragePower: {
                if (isDemo()) {
                    value = 300;
                } else {
                    // Split averages are looked up by run key and position; intValue truncates, so
                    // 287.9 watts would be spoken as 287.
                    Double powerValue = ActivityStore.findSplitAveragePower(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind),
                            launchTo, distance, isRunSplitMode());
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalAveragePower:
            case PreviousIntervalAveragePower: {
                if (isDemo()) {
                    value = 300;
                } else {
                    Double powerValue = ActivityStore.findIntervalAveragePower(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance,
                            isIntervalSplitMode());
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitMaximumPower:
            case PreviousSplitMaximumPower:
            case TrailingSplitMaximumPower: {
                if (isDemo()) {
                    value = 400;
                } else {
                    Double powerValue = ActivityStore.findSplitMaxPower(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind),
                            launchTo, distance, isRunSplitMode());
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalMaximumPower:
            case PreviousIntervalMaximumPower: {
                if (isDemo()) {
                    value = 400;
                } else {
                    Double powerValue = ActivityStore.findIntervalMaxPower(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance, isIntervalSplitMode());
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitAdjustedPower:
            case PreviousSplitAdjustedPower:
            case TrailingSplitAdjustedPower: {
                if (isDemo()) {
                    value = 360;
                } else {
                    Double powerValue = ActivityStore.findSplitAdjustedPower(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance,
                            isRunSplitMode());
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalAdjustedPower:
            case PreviousIntervalAdjustedPower: {
                if (isDemo()) {
                    value = 360;
                } else {
                    Double powerValue = ActivityStore.findIntervalAdjustedPower(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance,
                            isIntervalSplitMode());
                    if (powerValue != null) {
                        value = powerValue.intValue();
                    }
                }
            }
            break;
        }

        String title = null;
        switch (metricKind) {
            case Power: {
                title = AppUtils.getString("AnnouncementWordTitlePower");
            }
            break;

            case AveragePower: {
                title = AppUtils.getString("AnnouncementWordTitleAveragePower");
            }
            break;

            case MaximumPower: {
                title = AppUtils.getString("AnnouncementWordTitleMaximumPower");
            }
            break;

            case AdjustedPower: {
                title = AppUtils.getString("AnnouncementWordTitleAdjustedPower");
            }
            break;

            case PeakPower20Sec: {
                title = AppUtils.getString("AnnouncementWordTitlePeakPower20Sec");
            }
            break;

            case PeakPower1Min: {
                title = AppUtils.getString("AnnouncementWordTitlePeakPower1Min");
            }
            break;

            case PeakPower5Min: {
                title = AppUtils.getString("AnnouncementWordTitlePeakPower5Min");
            }
            break;

            case PeakPower10Min: {
                title = AppUtils.getString("AnnouncementWordTitlePeakPower10Min");
            }
            break;

            case PeakPower20Min: {
                title = AppUtils.getString("AnnouncementWordTitlePeakPower20Min");
            }
            break;

            case PeakPower1Hr: {
                title = AppUtils.getString("AnnouncementWordTitlePeakPower1Hr");
            }
            break;

            case AveragePower3Sec: {
                title = AppUtils.getString("AnnouncementWordTitleAveragePower3Sec");
            }
            break;

            case AveragePower20Sec: {
                title = AppUtils.getString("AnnouncementWordTitleAveragePower20Sec");
            }
            break;

            case AveragePower1Min: {
                title = AppUtils.getString("AnnouncementWordTitleAveragePower1Min");
            }
            break;

            case AveragePower5Min: {
                title = AppUtils.getString("AnnouncementWordTitleAveragePower5Min");
            }
            break;

            case AveragePower10Min: {
                title = AppUtils.getString("AnnouncementWordTitleAveragePower10Min");
            }
            break;

            case AveragePower20Min: {
                title = AppUtils.getString("AnnouncementWordTitleAveragePower20Min");
            }
            break;

            case AveragePower1Hr: {
                title = AppUtils.getString("AnnouncementWordTitleAveragePower1Hr");
            }
            break;

            case CurrentSplitAveragePower: {
                title =
                        AppUtils.getString("AnnouncementWordTitleCurrentSplitAveragePower");
            }
            break;

            case PreviousSplitAveragePower: {
                title =
                        AppUtils.getString("AnnouncementWordTitlePreviousSplitAveragePower");
            }
            break;

            case TrailingSplitAveragePower: {
                title =
                        AppUtils.getString("AnnouncementWordTitleTrailingSplitAveragePower");
            }
            break;

            case CurrentIntervalAveragePower: {
                title =
                        AppUtils.getString("AnnouncementWordTitleCurrentIntervalAveragePower");
            }
            break;

            case PreviousIntervalAveragePower: {
                title =
                        AppUtils.getString(
                                "AnnouncementWordTitlePreviousIntervalAveragePower");
            }
            break;

            case CurrentSplitMaximumPower: {
                title =
                        AppUtils.getString("AnnouncementWordTitleCurrentSplitMaximumPower");
            }
            break;

            case PreviousSplitMaximumPower: {
                title =
                        AppUtils.getString("AnnouncementWordTitlePreviousSplitMaximumPower");
            }
            break;

            case TrailingSplitMaximumPower: {
                title =
                        AppUtils.getString("AnnouncementWordTitleTrailingSplitMaximumPower");
            }
            break;

            case CurrentIntervalMaximumPower: {
                title =
                        AppUtils.getString("AnnouncementWordTitleCurrentIntervalMaximumPower");
            }
            break;

            case PreviousIntervalMaximumPower: {
                title =
                        AppUtils.getString("AnnouncementWordTitlePreviousIntervalMaximumPower");
            }
            break;

            case CurrentSplitAdjustedPower: {
                title =
                        AppUtils.getString("AnnouncementWordTitleCurrentSplitAdjustedPower");
            }
            break;

            case PreviousSplitAdjustedPower: {
                title =
                        AppUtils.getString("AnnouncementWordTitlePreviousSplitAdjustedPower");
            }
            break;

            case TrailingSplitAdjustedPower: {
                title =
                        AppUtils.getString("AnnouncementWordTitleTrailingSplitAdjustedPower");
            }
            break;

            case CurrentIntervalAdjustedPower: {
                title =
                        AppUtils.getString("AnnouncementWordTitleCurrentIntervalAdjustedPower");
            }
            break;

            case PreviousIntervalAdjustedPower: {
                title =
                        AppUtils.getString("AnnouncementWordTitlePreviousIntervalAdjustedPower");
            }
            break;
        }

        // A failed check drops the whole item, unlike pace and speed, which announce the
        // unavailable word.
        if (AppUtils.isValidPower(value)) {
            speakFormat("%s, ", title);
            announcePowerValue(value);
        }
    }

    /**
     * Speaks a power number and its unit word, singular only for exactly 1 and plural otherwise;
     * it adds nothing when isValidPower rejects the number. Callers that already tested the value
     * pass the same test again here.
     */
    private void announcePowerValue(int power) {
        if (AppUtils.isValidPower(power)) {
            speakInteger(power, Gender.Masculine);
            if (!isValuesOnly()) {
                // Values-only mode leaves the unit word out; otherwise it follows after a space.
                String unit = power == 1 ? AppUtils.getString("AnnouncementWordMeasurePowerSng") :
                        AppUtils.getString("AnnouncementWordMeasurePowerPlu");
                speakFormat(" %s", unit);
            }
        }
    }

    /**
     * Feedback asking for more power: the GoFaster word with a full stop, then, for a valid
     * target, a space, the power title from AppUtils.getTitle, a comma and the value with its
     * unit.
     */
    @Override
    void addPowerGoFaster(int powerGoFaster) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetPowerGoFaster"));
        if (AppUtils.isValidPower(powerGoFaster)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePower"));
            announcePowerValue(powerGoFaster);
        }
    }

    /**
     * Feedback asking for less power, shaped like addPowerGoFaster; an invalid value leaves only
     * the first sentence.
     */
    @Override
    void addPowerGoSlower(int powerGoSlower) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetPowerGoSlower"));
        if (AppUtils.isValidPower(powerGoSlower)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePower"));
            announcePowerValue(powerGoSlower);
        }
    }

    /**
     * Speaks a power-intensity ratio with three decimal places and no unit word. Whole-run values
     * come from RunModel.getPowerIntensity(), split and interval values from ActivityStore; the
     * item is skipped when isValidPowerIntensity rejects the value.
     */
    @Override
    void announcePowerIntensity(MetricField metricKind) {
        Double launchToValue = null;
        double value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case PowerIntensity: {
                if (isDemo()) {
                    value = 1.047;
                } else {
                    Double paceValue = RunModel.getPowerIntensity();
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentSplitPowerIntensity:
            case PreviousSplitPowerIntensity:
            case TrailingSplitPowerIntensity: {
                if (isDemo()) {
                    value = 1.047;
                } else {
                    Double paceValue = ActivityStore.findSplitPowerIntensity(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance, isRunSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentIntervalPowerIntensity:
            case PreviousIntervalPowerIntensity: {
                if (isDemo()) {
                    value = 1.047;
                } else {
                    Double paceValue = ActivityStore.findIntervalPowerIntensity(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance,
                            isIntervalSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;
        }

        String title = null;
        switch (metricKind) {
            case PowerIntensity: {
                title = AppUtils.getString("AnnouncementWordTitlePowerIntensity");
            }
            break;

            case CurrentSplitPowerIntensity: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentSplitPowerIntensity");
            }
            break;

            case PreviousSplitPowerIntensity: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousSplitPowerIntensity");
            }
            break;

            case TrailingSplitPowerIntensity: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleTrailingSplitPowerIntensity");
            }
            break;

            case CurrentIntervalPowerIntensity: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentIntervalPowerIntensity");
            }
            break;

            case PreviousIntervalPowerIntensity: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousIntervalPowerIntensity");
            }
            break;
        }
        // Title and ratio are added only together, after the validity test.
        if (AppUtils.isValidPowerIntensity(value)) {
            speakFormat("%s, ", title);
            speakDecimal(value, 3, Gender.Masculine);
        }
    }

    /**
     * Feedback when power is on target: the OK word with a full stop, then, for a valid power, the
     * power title and the value with its unit.
     */
    @Override
    void addPowerOk(int powerOk) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetPowerOK"));
        if (AppUtils.isValidPower(powerOk)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitlePower"));
            announcePowerValue(powerOk);
        }
    }

    /**
     * Speaks work done in kilojoules for the run, a split or an interval. The stored figure is
     * divided by 1000 and rounded before it is spoken, so the demo value 245 * 1000 = 245000 is
     * heard as 245.
     */
    @Override
    void announcePowerOutput(MetricField metricKind) {
        Double launchToValue = null;
        double value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case PowerOutput: {
                if (isDemo()) {
                    // The demo value is built in two steps, giving 245000, so it goes through the
                    // same divide-by-1000 path as live data.
                    value = 245;
                    value *= 1000;
                } else {
                    value = RunModel.getPowerOutput();
                }
            }
            break;

            case CurrentSplitPowerOutput:
            case PreviousSplitPowerOutput:
            case TrailingSplitPowerOutput: {
                if (isDemo()) {
                    value = 245;
                    value *= 1000;
                } else {
                    // Split output is assigned straight from the ActivityStore finder, queried
                    // with the run key, launchTo, the distance and isRunSplitMode().
                    value = ActivityStore.findSplitPowerOutput(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind),
                            launchTo, distance, isRunSplitMode());
                }
            }
            break;

            case CurrentIntervalPowerOutput:
            case PreviousIntervalPowerOutput: {
                if (isDemo()) {
                    value = 245;
                    value *= 1000;
                } else {
                    value = ActivityStore.findIntervalPowerOutput(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance,
                            isIntervalSplitMode());
                }
            }
            break;
        }

        String title = null;
        switch (metricKind) {
            case PowerOutput: {
                title = AppUtils.getString("AnnouncementWordTitlePowerOutput");
            }
            break;
            case CurrentSplitPowerOutput: {
                title =
                        AppUtils.getString("AnnouncementWordTitleCurrentSplitPowerOutput");
            }
            break;
            case PreviousSplitPowerOutput: {
                title =
                        AppUtils.getString("AnnouncementWordTitlePreviousSplitPowerOutput");
            }
            break;
            case TrailingSplitPowerOutput: {
                title =
                        AppUtils.getString("AnnouncementWordTitleTrailingSplitPowerOutput");
            }
            break;
            case CurrentIntervalPowerOutput: {
                title =
                        AppUtils.getString("AnnouncementWordTitleCurrentIntervalPowerOutput");
            }
            break;
            case PreviousIntervalPowerOutput: {
                title =
                        AppUtils.getString("AnnouncementWordTitlePreviousIntervalPowerOutput");
            }
            break;
        }
        // Nothing is spoken unless isValidPowerOutput accepts the unscaled value.
        if (AppUtils.isValidPowerOutput(value)) {
            speakFormat("%s, ", title);
            // Math.round of value / 1000 yields a long: 245499 becomes 245 and 1500 becomes 2,
            // since a half rounds up.
            long output = Math.round(value / 1000);
            speakInteger(output, Gender.Masculine);
            if (!isValuesOnly()) {
                // The kilojoules word follows unless values-only mode is on.
                speakFormat(" %s", AppUtils.getString("AnnouncementWordKilojoules"));
            }
        }
    }

    /**
     * Speaks a power score as a whole number with no unit word. The whole-run score comes from
     * RunModel.getPowerScore(), split and interval scores from ActivityStore truncated by
     * intValue; the demo figure is 442. Skipped unless isValidPowerScore accepts the value.
     */
    @Override
    void announcePowerScore(MetricField metricKind) {
        Double launchToValue = null;
        int value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case PowerScore: {
                if (isDemo()) {
                    value = 442;
                } else {
                    Integer paceValue = RunModel.getPowerScore();
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitPowerScore:
            case PreviousSplitPowerScore:
            case TrailingSplitPowerScore: {
                if (isDemo()) {
                    value = 442;
                } else {
                    Double paceValue = ActivityStore.findSplitPowerScore(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance,
                            isRunSplitMode());
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalPowerScore:
            case PreviousIntervalPowerScore: {
                if (isDemo()) {
                    value = 442;
                } else {
                    Double paceValue = ActivityStore.findIntervalPowerScore(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance,
                            isIntervalSplitMode());
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;
        }

        String title = null;
        switch (metricKind) {
            case PowerScore: {
                title = AppUtils.getString("AnnouncementWordTitlePowerScore");
            }
            break;

            case CurrentSplitPowerScore: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentSplitPowerScore");
            }
            break;

            case PreviousSplitPowerScore: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousSplitPowerScore");
            }
            break;

            case TrailingSplitPowerScore: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleTrailingSplitPowerScore");
            }
            break;

            case CurrentIntervalPowerScore: {
                title =
                        AppUtils.getString("AnnouncementWordTitleCurrentIntervalPowerScore");
            }
            break;

            case PreviousIntervalPowerScore: {
                title =
                        AppUtils.getString("AnnouncementWordTitlePreviousIntervalPowerScore");
            }
            break;
        }
        // A rejected score adds no title and no number.
        if (AppUtils.isValidPowerScore(value)) {
            speakFormat("%s, ", title);
            speakInteger(value, Gender.Masculine);
        }
    }

    /**
     * Speaks power variability with three decimals and no unit word. The whole-run value is read
     * from RunModel.getPowerPerWeight(); split and interval values come from ActivityStore
     * finders; demo mode uses 1.276.
     */
    @Override
    void announcePowerVariability(MetricField metricKind) {
        Double launchToValue = null;
        double value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case PowerVariability: {
                if (isDemo()) {
                    value = 1.276;
                } else {
                    Double paceValue = RunModel.getPowerPerWeight();
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentSplitPowerVariability:
            case PreviousSplitPowerVariability:
            case TrailingSplitPowerVariability: {
                if (isDemo()) {
                    value = 1.276;
                } else {
                    Double paceValue = ActivityStore.findSplitPowerVariability(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance,
                            isRunSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentIntervalPowerVariability:
            case PreviousIntervalPowerVariability: {
                if (isDemo()) {
                    value = 1.276;
                } else {
                    Double paceValue = ActivityStore.findIntervalPowerVariability(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance,
                            isIntervalSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;
        }

        String title = null;
        switch (metricKind) {
            case PowerVariability: {
                title = AppUtils.getString("AnnouncementWordTitlePowerVariability");
            }
            break;

            case CurrentSplitPowerVariability: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentSplitPowerVariability");
            }
            break;

            case PreviousSplitPowerVariability: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousSplitPowerVariability");
            }
            break;

            case TrailingSplitPowerVariability: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleTrailingSplitPowerVariability");
            }
            break;

            case CurrentIntervalPowerVariability: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentIntervalPowerVariability");
            }
            break;

            case PreviousIntervalPowerVariability: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousIntervalPowerVariability");
            }
            break;
        }
        // Title and value are spoken only after isValidPowerVariability passes.
        if (AppUtils.isValidPowerVariability(value)) {
            speakFormat("%s, ", title);
            // Three places: 1.276 becomes 1276 inside speakDecimal, splits into 1 and 276, and is
            // heard as 1, the separator, then the digits 2, 7 and 6.
            speakDecimal(value, 3, Gender.Masculine);
        }
    }

    /**
     * Speaks a speed, mirroring announcePace: a value chosen by kind, a title, then either the
     * converted speed or the unavailable word. Speed-pace kinds share their case with plain speed
     * kinds, so one speed-pace field can be heard as a speed here and as a pace in announcePace.
     */
    @Override
    void announceSpeed(MetricField metricKind) {
        Double launchToValue = null;
        double value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = launchToValue != null ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case Speed:
            case SpeedPace: {
                if (isDemo()) {
                    // Demo speeds are pre-scaled by the inverse of convertSpeed(unit, 1.0), so
                    // when the conversion is a plain factor the later convertSpeed call gives 12.3
                    // back in the activity's unit.
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 12.3;
                } else {
                    // Current speed comes from RunModel.getSpeedFromSensors(); null keeps -1.
                    Double paceValue = RunModel.getSpeedFromSensors();
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case AverageSpeed:
            case AverageSpeedPace: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 11.7;
                } else {
                    // Average speed comes from RunModel.getAveragePaceValue(), used as returned.
                    Double paceValue = RunModel.getAveragePaceValue();
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case FastestSpeed:
            case FastestSpeedPace: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 14.3;
                } else {
                    // Fastest speed is read from RunModel.getPeakSpeed(); the demo figure is 14.3
                    // after conversion.
                    Double paceValue = RunModel.getPeakSpeed();
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentSplitAverageSpeed:
            case CurrentSplitAverageSpeedPace:
            case PreviousSplitAverageSpeed:
            case PreviousSplitAverageSpeedPace:
            case TrailingSplitAverageSpeed:
            case TrailingSplitAverageSpeedPace: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 11.7;
                } else {
                    // Split speeds query ActivityStore with the run key, launchTo, the distance
                    // and isRunSplitMode(); interval speeds below use the split-style key and
                    // isIntervalSplitMode().
                    Double paceValue = ActivityStore.findSplitSpeed(RunModel.getRunId(),
                            AppUtils.toRunMetricKey(metricKind), launchTo, distance,
                            isRunSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentSplitFastestSpeed:
            case CurrentSplitFastestSpeedPace:
            case PreviousSplitFastestSpeed:
            case PreviousSplitFastestSpeedPace:
            case TrailingSplitFastestSpeed:
            case TrailingSplitFastestSpeedPace: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 14.3;
                } else {
                    Double paceValue = ActivityStore.findSplitFastestSpeed(RunModel.getRunId(),
                            AppUtils.toRunMetricKey(metricKind), launchTo, distance,
                            isRunSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentIntervalAverageSpeed:
            case CurrentIntervalAverageSpeedPace:
            case PreviousIntervalAverageSpeed:
            case PreviousIntervalAverageSpeedPace: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 11.7;
                } else {
                    Double paceValue = ActivityStore.findIntervalSpeed(RunModel.getRunId(),
                            AppUtils.toSplitMetricKey(metricKind), launchTo, distance,
                            isIntervalSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;

            case CurrentIntervalFastestSpeed:
            case CurrentIntervalFastestSpeedPace:
            case PreviousIntervalFastestSpeed:
            case PreviousIntervalFastestSpeedPace: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 14.3;
                } else {
                    Double paceValue = ActivityStore.findIntervalFastestSpeed(RunModel.getRunId(),
                            AppUtils.toSplitMetricKey(metricKind), launchTo, distance,
                            isIntervalSplitMode());
                    if (paceValue != null) {
                        value = paceValue.doubleValue();
                    }
                }
            }
            break;
        }
        String title = null;
        switch (metricKind) {
            case Speed:
            case SpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitleSpeed");
            }
            break;
            case AverageSpeed:
            case AverageSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitleAverageSpeed");
            }
            break;
            case FastestSpeed:
            case FastestSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitleFastestSpeed");
            }
            break;
            case CurrentSplitAverageSpeed:
            case CurrentSplitAverageSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAverageSpeed");
            }
            break;
            case PreviousSplitAverageSpeed:
            case PreviousSplitAverageSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAverageSpeed");
            }
            break;
            case TrailingSplitAverageSpeed:
            case TrailingSplitAverageSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAverageSpeed");
            }
            break;
            case CurrentSplitFastestSpeed:
            case CurrentSplitFastestSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitFastestSpeed");
            }
            break;
            case PreviousSplitFastestSpeed:
            case PreviousSplitFastestSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitFastestSpeed");
            }
            break;
            case TrailingSplitFastestSpeed:
            case TrailingSplitFastestSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitFastestSpeed");
            }
            break;
            case CurrentIntervalAverageSpeed:
            case CurrentIntervalAverageSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAverageSpeed");
            }
            break;
            case PreviousIntervalAverageSpeed:
            case PreviousIntervalAverageSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAverageSpeed");
            }
            break;
            case CurrentIntervalFastestSpeed:
            case CurrentIntervalFastestSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalFastestSpeed");
            }
            break;
            case PreviousIntervalFastestSpeed:
            case PreviousIntervalFastestSpeedPace: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalFastestSpeed");
            }
            break;
        }
        // The title is spoken before the test, so an invalid speed is heard as the title and the
        // unavailable word.
        speakFormat("%s, ", title);
        // Conversion to the activity's unit happens only for a valid value, right before
        // announceSpeedValue voices it.
        if (AppUtils.isValidSpeed(value)) {
            announceSpeedValue(AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), value),
                    RunModel.getCurrentActivity().getDistanceUnit());
        } else {
            speakText(AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    /**
     * Speaks a converted speed with up to two decimals and its Major speed unit word. Called by
     * announceSpeed and the three speed feedback methods.
     */
    void announceSpeedValue(double speed, DistanceUnit distanceUnit) {
        // A speed above 999.99 is replaced by 0 rather than clamped as announceMajorDistance does,
        // so 1200 is heard as 0.
        if (speed > 999.99) {
            speed = 0;
        }
        Gender gender;
        String word = null;
        // Values-only mode voices just the number with masculine gender.
        if (isValuesOnly()) {
            speakDecimal(speed, 2, Gender.Masculine);
        } else {
            if (distanceUnit == DistanceUnit.Miles) {
                // Singular keys apply only when the speed is exactly 1; 1.004 is heard as 1 but
                // takes the plural word.
                if (speed == 1) {
                    String s = AppUtils.getString("AudioFileGenderMajorSpeedMilesSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorSpeedMilesSng");
                } else {
                    String s = AppUtils.getString("AudioFileGenderMajorSpeedMilesPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorSpeedMilesPlu");
                }
            } else if (distanceUnit == DistanceUnit.Kilometers) {
                if (speed == 1) {
                    String s = AppUtils.getString("AudioFileGenderMajorSpeedKilometersSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorSpeedKilometersSng");
                } else {
                    String s = AppUtils.getString("AudioFileGenderMajorSpeedKilometersPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMajorSpeedKilometersPlu");
                }
            } else {
                if (speed == 1) {
                    String s = AppUtils.getString("AudioFileGenderMajorSpeedNauticalMilesSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                } else {
                    String s = AppUtils.getString("AudioFileGenderMajorSpeedNauticalMilesPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                }
                // For nautical miles the word key is picked after the gender with a conditional on
                // the same test, so the pairing matches the other units.
                word = AppUtils.getString(speed == 1 ? "AnnouncementWordMajorSpeedNauticalMilesSng"
                        : "AnnouncementWordMajorSpeedNauticalMilesPlu");
            }

            // The number carries the unit's gender and the unit word follows after one space.
            speakDecimal(speed, 2, gender);
            speakFormat(" %s", word);
        }
    }

    /**
     * Ends an announcement by passing the collected speechText to addText; empty text, as judged
     * by AppUtils.isNonEmpty, is not passed on.
     */
    @Override
    void finishAnnouncement() {
        if (AppUtils.isNonEmpty(speechText)) {
            addText(speechText);
        }
    }

    /**
     * Feedback asking for more speed: the GoFaster word with a full stop, then, for a speed that
     * passes isValidSpeed, the speed title and the converted speed through announceSpeedValue.
     */
    @Override
    void addSpeedGoFaster(double speedGoFaster) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetSpeedGoFaster"));
        if (AppUtils.isValidSpeed(speedGoFaster)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleSpeed"));
            announceSpeedValue(AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), speedGoFaster), RunModel.getCurrentActivity().getDistanceUnit());
        }
    }

    /**
     * Feedback asking for less speed, shaped like addSpeedGoFaster; the validity test runs on the
     * raw argument before conversion.
     */
    @Override
    void addSpeedGoSlower(double speedGoSlower) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetSpeedGoSlower"));
        if (AppUtils.isValidSpeed(speedGoSlower)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleSpeed"));
            announceSpeedValue(AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), speedGoSlower), RunModel.getCurrentActivity().getDistanceUnit());
        }
    }

    /**
     * Feedback when speed is on target: the OK word with a full stop, then, for a valid speed, the
     * title and the converted value.
     */
    @Override
    void addSpeed(double speedOk) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetSpeedOK"));
        if (AppUtils.isValidSpeed(speedOk)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleSpeed"));
            announceSpeedValue(AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), speedOk), RunModel.getCurrentActivity().getDistanceUnit());
        }
    }

    /**
     * Speaks a step cadence for the chosen kind. Current cadence reads RunModel.getRunSteps(), the
     * average getCadenceValue(), the maximum getMaxStepsPerMinute(); split and interval figures
     * come from ActivityStore cut to int. Demo numbers are 150, 120 and 180. The item is skipped
     * unless isValidStepCadence accepts the value.
     */
    @Override
    void announceStepCadence(MetricField metricKind) {
        Double launchToValue = null;
        int value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case StepCadence: {
                if (isDemo()) {
                    int paceValue = 150;
                    value = paceValue;
                } else {
                    Integer paceValue = RunModel.getRunSteps();
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;

            case AverageStepCadence: {
                if (isDemo()) {
                    int paceValue = 120;
                    value = paceValue;
                } else {
                    Integer paceValue = RunModel.getCadenceValue();
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;

            case MaximumStepCadence: {
                if (isDemo()) {
                    int paceValue = 180;
                    value = paceValue;
                } else {
                    Integer paceValue = RunModel.getMaxStepsPerMinute();
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitAverageStepCadence:
            case PreviousSplitAverageStepCadence:
            case TrailingSplitAverageStepCadence: {
                if (isDemo()) {
                    int paceValue = 120;
                    value = paceValue;
                } else {
                    // Split cadence is a Double from ActivityStore; intValue truncates, so 171.8
                    // is heard as 171.
                    Double paceValue = ActivityStore.findSplitStepCadence(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind),
                            launchTo, distance, isRunSplitMode());
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalAverageStepCadence:
            case PreviousIntervalAverageStepCadence: {
                if (isDemo()) {
                    int paceValue = 120;
                    value = paceValue;
                } else {
                    Double paceValue = ActivityStore.findIntervalStepCadence(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance, isIntervalSplitMode());
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitMaximumStepCadence:
            case PreviousSplitMaximumStepCadence:
            case TrailingSplitMaximumStepCadence: {
                if (isDemo()) {
                    int paceValue = 180;
                    value = paceValue;
                } else {
                    Double paceValue = ActivityStore.findSplitMaxStepCadence(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind),
                            launchTo, distance, isRunSplitMode());
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalMaximumStepCadence:
            case PreviousIntervalMaximumStepCadence: {
                if (isDemo()) {
                    int paceValue = 180;
                    value = paceValue;
                } else {
                    Double paceValue = ActivityStore.findIntervalMaxStepCadence(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance,
                            isIntervalSplitMode());
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;
        }
        String title = null;
        switch (metricKind) {
            case StepCadence: {
                title = AppUtils.getString("AnnouncementWordTitleStepCadence");
            }
            break;
            case AverageStepCadence: {
                title = AppUtils.getString("AnnouncementWordTitleAverageStepCadence");
            }
            break;
            case MaximumStepCadence: {
                title = AppUtils.getString("AnnouncementWordTitleMaximumStepCadence");
            }
            break;
            case CurrentSplitAverageStepCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentSplitAverageStepCadence");
            }
            break;
            case PreviousSplitAverageStepCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousSplitAverageStepCadence");
            }
            break;
            case TrailingSplitAverageStepCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleTrailingSplitAverageStepCadence");
            }
            break;
            case CurrentSplitMaximumStepCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentSplitMaximumStepCadence");
            }
            break;
            case PreviousSplitMaximumStepCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousSplitMaximumStepCadence");
            }
            break;
            case TrailingSplitMaximumStepCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleTrailingSplitMaximumStepCadence");
            }
            break;
            case CurrentIntervalAverageStepCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentIntervalAverageStepCadence");
            }
            break;
            case PreviousIntervalAverageStepCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousIntervalAverageStepCadence");
            }
            break;
            case CurrentIntervalMaximumStepCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentIntervalMaximumStepCadence");
            }
            break;
            case PreviousIntervalMaximumStepCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousIntervalMaximumStepCadence");
            }
            break;
        }
        // A rejected cadence adds no text; an accepted one is voiced with its unit by
        // announceStepCadenceValue.
        if (AppUtils.isValidStepCadence(value)) {
            speakFormat("%s, ", title);
            announceStepCadenceValue(value);
        }
    }

    /**
     * Feedback asking for a higher step cadence: the GoFaster word with a full stop, then, for a
     * valid cadence, the cadence title and value with unit.
     */
    @Override
    void addStepCadenceGoFaster(int strideOrFootCadenceGoFaster) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetStepCadenceGoFaster"));
        if (AppUtils.isValidStepCadence(strideOrFootCadenceGoFaster)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleStepCadence"));
            announceStepCadenceValue(strideOrFootCadenceGoFaster);
        }
    }

    /**
     * Feedback asking for a lower step cadence, shaped like addStepCadenceGoFaster.
     */
    @Override
    void addStepCadenceGoSlower(int strideOrFootCadenceGoSlower) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetStepCadenceGoSlower"));
        if (AppUtils.isValidStepCadence(strideOrFootCadenceGoSlower)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleStepCadence"));
            announceStepCadenceValue(strideOrFootCadenceGoSlower);
        }
    }

    /**
     * Speaks the arrival title, then a clock time through speakClock. Live runs use
     * RunModel.getEndTime() and fall back to the unavailable word when it is null; the title is
     * spoken in every case.
     */
    @Override
    void announceArrivalTime() {
        speakFormat("%s, ", AppUtils.getString("AnnouncementWordTitleArrivalTime"));
        if (isDemo()) {
            // The demo builds its Timestamp from 35 * 60 = 2100 seconds via Timestamp.fromSeconds.
            double time = 35 * 60;
            speakClock(Timestamp.fromSeconds(time));
        } else {
            Timestamp endTime = RunModel.getEndTime();
            if (endTime != null) {
                speakClock(endTime);
            } else {
                speakText(AppUtils.getString("AnnouncementWordUnavailable"));
            }
        }
    }

    /**
     * Speaks a step cadence and its unit word, singular only for exactly 1; a value that fails
     * isValidStepCadence adds nothing, even when the caller already tested it.
     */
    void announceStepCadenceValue(int strideOrFootCadence) {
        if (AppUtils.isValidStepCadence(strideOrFootCadence)) {
            speakInteger(strideOrFootCadence, Gender.Masculine);
            if (!isValuesOnly()) {
                // Values-only mode skips the unit word.
                String unit = strideOrFootCadence == 1 ?
                        AppUtils.getString("AnnouncementWordMeasureStepCadenceSng") :
                        AppUtils.getString("AnnouncementWordMeasureStepCadencePlu");
                speakFormat(" %s", unit);
            }
        }
    }

    /**
     * Feedback when step cadence is on target: the OK word with a full stop, then, for a valid
     * cadence, the title and the value with unit.
     */
    @Override
    void addStepCadence(int strideOrFootCadence) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetStepCadenceOK"));
        if (AppUtils.isValidStepCadence(strideOrFootCadence)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleStepCadence"));
            announceStepCadenceValue(strideOrFootCadence);
        }
    }

    /**
     * Speaks a step count for the run, a split or an interval. The whole-run count comes from
     * RunModel.getStepCount(), the others from ActivityStore truncated to int; the demo figure is
     * 100. Skipped unless isValidSteps accepts the value.
     */
    @Override
    void announceSteps(MetricField metricKind) {
        Double launchToValue = null;
        int value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case Steps: {
                if (isDemo()) {
                    int paceValue = 100;
                    value = paceValue;
                } else {
                    Integer paceValue = RunModel.getStepCount();
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitSteps:
            case PreviousSplitSteps:
            case TrailingSplitSteps: {
                if (isDemo()) {
                    int paceValue = 100;
                    value = paceValue;
                } else {
                    Double paceValue = ActivityStore.findSplitSteps(RunModel.getRunId(),
                            AppUtils.toRunMetricKey(metricKind), launchTo, distance,
                            isRunSplitMode());
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalSteps:
            case PreviousIntervalSteps: {
                if (isDemo()) {
                    int paceValue = 100;
                    value = paceValue;
                } else {
                    Double paceValue = ActivityStore.findIntervalSteps(RunModel.getRunId(),
                            AppUtils.toSplitMetricKey(metricKind), launchTo, distance,
                            isIntervalSplitMode());
                    if (paceValue != null) {
                        value = paceValue.intValue();
                    }
                }
            }
            break;
        }
        String title = null;
        switch (metricKind) {
            case Steps: {
                title = AppUtils.getString("AnnouncementWordTitleSteps");
            }
            break;
            case CurrentSplitSteps: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitSteps");
            }
            break;
            case PreviousSplitSteps: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitSteps");
            }
            break;
            case TrailingSplitSteps: {
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitSteps");
            }
            break;
            case CurrentIntervalSteps: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalSteps");
            }
            break;
            case PreviousIntervalSteps: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalSteps");
            }
            break;

        }
        // Title and count are emitted together only for a valid count.
        if (AppUtils.isValidSteps(value)) {
            speakFormat("%s, ", title);
            announceStepCount(value);
        }
    }

    /**
     * Speaks a step count followed by a step word after a space; isValidSteps is tested again
     * here.
     */
    private void announceStepCount(int steps) {
        if (AppUtils.isValidSteps(steps)) {
            speakInteger(steps, Gender.Masculine);
            if (!isValuesOnly()) {
                // The unit word uses the plain keys stepsSng and stepsPlu, with singular only for
                // exactly 1 step.
                String unit = steps == 1 ? AppUtils.getString("stepsSng") : AppUtils.getString(
                        "stepsPlu");
                speakFormat(" %s", unit);
            }
        }
    }

    /**
     * Speaks a temperature read from RunModel.getStepLength(). A null or a value rejected by
     * isValidTemperature gives the title and the unavailable word; otherwise the title, the number
     * and a degree sign.
     */
    @Override
    void announceTemperature() {
        Double tempValue = RunModel.getStepLength();
        if (tempValue != null) {
            if (AppUtils.isValidTemperature(tempValue)) {
                speakFormat("%s, ", AppUtils.getString("Temperature"));
                // The validity test above ran on the stored value, before any Fahrenheit
                // conversion. Celsius is spoken with one decimal: 21.46 becomes 214.6, rounds to
                // 215 and is heard as 21, separator, 5.
                if (AppUtils.useCelsius) {
                    speakDecimal(tempValue, 1, Gender.Masculine);
                } else {
                    // Fahrenheit goes through AppUtils.toFahrenheit and is rounded to a whole
                    // degree before speaking.
                    speakInteger(Math.round(AppUtils.toFahrenheit(tempValue)), Gender.Masculine);
                }
                // The degree sign is appended after a space, in both unit systems.
                speakFormat(" %s", "\u00B0");
            } else {
                speakFormat("%s, %s", AppUtils.getString("Temperature"),
                        AppUtils.getString("AnnouncementWordUnavailable"));
            }
        } else {
            speakFormat("%s, %s", AppUtils.getString("Temperature"),
                    AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    /**
     * Speaks the battery level as a whole percentage. The level from RunModel.getBatteryLevel() is
     * a fraction: 0.876 times 100 is 87.6, rounded to 88 and heard as "88 %". Any negative level
     * gives the title and the unavailable word.
     */
    @Override
    void announceBatteryLevel() {
        double batteryLevelValue = RunModel.getBatteryLevel();
        if (batteryLevelValue >= 0) {
            speakFormat("%s, ", AppUtils.getString("StatsItemBatteryLevel"));
            speakInteger(Math.round(batteryLevelValue * 100.0), Gender.Masculine);
            speakText(" %");
        } else {
            speakFormat("%s, %s", AppUtils.getString("StatsItemBatteryLevel"),
                    AppUtils.getString("AnnouncementWordUnavailable"));
        }
    }

    /**
     * Speaks a number of seconds as days, hours, minutes and seconds, each with its own gender and
     * unit word, skipping parts that are zero. zeroAsMinutes picks the unit for a zero result:
     * announcePaceValue asks for minutes, the other callers in this class for seconds.
     */
    private void announceDuration(double time, boolean zeroAsMinutes) {
        // Times above 359999 seconds become 0 and the rest are rounded to whole seconds, so 1039.8
        // becomes 1040, heard as 17 minutes 20 seconds. A negative time stays negative, matches
        // none of the branches below and adds nothing; -0.4 rounds to 0 instead and is heard as
        // zero.
        int totalSeconds = (int) Math.round(time > 359999.0 ? 0 : time);
        if (totalSeconds == 0) {
            speakInteger(0, Gender.Masculine);
            // The zero case speaks 0 with the plural minutes or seconds word, picked by
            // zeroAsMinutes.
            speakFormat(" %s", AppUtils.getString(
                    zeroAsMinutes ? "AnnouncementWordTimeMinutes" : "AnnouncementWordTimeSeconds"));
        } else {
            // true while no part has been spoken yet, so no separating space is needed
            boolean needSpace = true;
            // Days are split off first: 90061 seconds gives 1 day and leaves 3661, then 1 hour, 1
            // minute and 1 second. The largest value that gets through, 359999, is heard as 4 days
            // 3 hours 59 minutes 59 seconds.
            if (totalSeconds >= 24 * 60 * 60) {
                int days = totalSeconds / 24 / 60 / 60;
                String gender = days == 1 ? AppUtils.getString("AudioFileGenderTimeDay")
                        : AppUtils.getString("AudioFileGenderTimeDays");
                speakInteger(days, gender.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine);
                speakFormat(" %s", AppUtils.getString(
                        days == 1 ? "AnnouncementWordTimeDay" : "AnnouncementWordTimeDays"));
                // Each part removes what it spoke with a remainder, so later parts see only the
                // seconds left below their own size.
                totalSeconds %= 24 * 60 * 60;
                needSpace = false;
            }
            if (totalSeconds >= 60 * 60) {
                // A part that follows an earlier one gets a single space; for the first part the
                // empty string goes to speakText, which appends only text passing
                // AppUtils.isNonEmpty, so nothing is added.
                String leading = needSpace ? "" : " ";
                speakText(leading);
                needSpace = false;
                int hours = totalSeconds / 60 / 60;
                // Hours, minutes and seconds take their gender from the AudioFileGenderTimeDay and
                // AudioFileGenderTimeDays keys, the same keys used for days; f in any case means
                // Feminine.
                String gender = hours == 1 ? AppUtils.getString("AudioFileGenderTimeDay")
                        : AppUtils.getString("AudioFileGenderTimeDays");
                speakInteger(hours, gender.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine);
                speakFormat(" %s", AppUtils.getString(
                        hours == 1 ? "AnnouncementWordTimeHour" : "AnnouncementWordTimeHours"));
                totalSeconds %= 60 * 60;
            }
            if (totalSeconds >= 60) {
                String leading = needSpace ? "" : " ";
                speakText(leading);
                needSpace = false;
                int minutes = totalSeconds / 60;
                String gender = minutes == 1 ? AppUtils.getString("AudioFileGenderTimeDay")
                        : AppUtils.getString("AudioFileGenderTimeDays");
                speakInteger(minutes, gender.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine);
                speakFormat(" %s", AppUtils.getString(
                        minutes == 1 ? "AnnouncementWordTimeMinute" : "AnnouncementWordTimeMinutes"));
                totalSeconds %= 60;
            }
            // Seconds come last, so the flag is not cleared here; exactly 60 leaves 0 after the
            // minutes step and is heard as 1 minute with no seconds part.
            if (totalSeconds > 0) {
                String leading = needSpace ? "" : " ";
                speakText(leading);
                int remaining = totalSeconds;
                String gender = remaining == 1 ? AppUtils.getString("AudioFileGenderTimeDay")
                        : AppUtils.getString("AudioFileGenderTimeDays");
                speakInteger(remaining, gender.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine);
                speakFormat(" %s", AppUtils.getString(
                        remaining == 1 ? "AnnouncementWordTimeSecond" : "AnnouncementWordTimeSeconds"));
            }
        }
    }

    /**
     * Speaks a run, stopped, total or remaining time for the run, a split or an interval as a
     * duration. Values start at -1 and are announced, title first, only when isValidTime accepts
     * them.
     */
    @Override
    void announceTime(MetricField metricKind) {
        Double launchToValue = null;
        double value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case RunTime: {
                if (isDemo()) {
                    value = 1039.8;
                } else {
                    // RunTime reads getCurrentTarget() again, the same source used for launchTo;
                    // the demo figure 1039.8 is heard as 17 minutes 20 seconds.
                    Double timeValue = getCurrentTarget();
                    if (timeValue != null) {
                        value = timeValue;
                    }
                }
            }
            break;

            case CurrentSplitRunTime:
            case PreviousSplitRunTime:
            case TrailingSplitRunTime: {
                if (isDemo()) {
                    value = 1039.8;
                } else {
                    Double timeValue = ActivityStore.findSplitTime(RunModel.getRunId(),
                            AppUtils.toRunMetricKey(metricKind), launchTo, distance,
                            isRunSplitMode());
                    if (timeValue != null) {
                        value = timeValue;
                    }
                }
            }
            break;

            case CurrentIntervalRunTime:
            case PreviousIntervalRunTime: {
                if (isDemo()) {
                    value = 1039.8;
                } else {
                    Double timeValue = ActivityStore.findIntervalTime(RunModel.getRunId(),
                            AppUtils.toSplitMetricKey(metricKind), launchTo, distance,
                            isIntervalSplitMode());
                    if (timeValue != null) {
                        value = timeValue;
                    }
                }
            }
            break;

            case StoppedTime: {
                if (isDemo()) {
                    value = 146.4;
                } else {
                    // Live StoppedTime is assigned from RunModel.getAscent(); the demo 146.4
                    // rounds to 146 and is heard as 2 minutes 26 seconds.
                    value = RunModel.getAscent();
                }
            }
            break;

            case CurrentSplitStoppedTime:
            case PreviousSplitStoppedTime:
            case TrailingSplitStoppedTime: {
                if (isDemo()) {
                    value = 146.4;
                } else {
                    // Split stopped time is taken straight from the ActivityStore finder, queried
                    // with the run key, launchTo, the distance and isRunSplitMode().
                    value = ActivityStore.findSplitStoppedTime(RunModel.getRunId(),
                            AppUtils.toRunMetricKey(metricKind), launchTo, distance,
                            isRunSplitMode());
                }
            }
            break;

            case CurrentIntervalStoppedTime:
            case PreviousIntervalStoppedTime: {
                if (isDemo()) {
                    value = 146.4;
                } else {
                    value = ActivityStore.findIntervalStoppedTime(RunModel.getRunId(),
                            AppUtils.toSplitMetricKey(metricKind), launchTo, distance,
                            isIntervalSplitMode());
                }
            }
            break;

            // TotalTime starts from the demo figures and replaces them outside demo mode: 1039.8 +
            // 146.4 = 1186.2, heard as 19 minutes 46 seconds.
            case TotalTime: {
                double timeValue = 1039.8;
                double stoppedTime = 146.4;
                if (!isDemo()) {
                    Double runningTime = getCurrentTarget();
                    // A null running time counts as 0.0 here, so total time then equals the
                    // stopped time from RunModel.getStoppedTime().
                    timeValue = runningTime != null ? runningTime.doubleValue() : 0.0;
                    stoppedTime = RunModel.getStoppedTime();
                }
                value = timeValue + stoppedTime;
            }
            break;

            case RemainingTime: {
                if (isDemo()) {
                    value = 1179.6;
                } else {
                    // Remaining time needs the current run time; RunModel.getRemainingTime is
                    // given that value, and a null from either step keeps value at -1.
                    Double timeValue = getCurrentTarget();
                    if (timeValue != null) {
                        Double remainingTime = RunModel.getRemainingTime(timeValue);
                        if (remainingTime != null) {
                            value = remainingTime;
                        }
                    }
                }
            }
            break;

            case CurrentSplitRemainingTime: {
                if (isDemo()) {
                    value = 1179.6;
                } else {
                    // CurrentSplitRemainingTime comes from RunModel.getLapAverage(); the interval
                    // form below reads getLapTimeLeft().
                    Double timeValue = RunModel.getLapAverage();
                    if (timeValue != null) {
                        value = timeValue;
                    }
                }
            }
            break;

            case CurrentIntervalRemainingTime: {
                if (isDemo()) {
                    value = 1179.6;
                } else {
                    Double timeValue = RunModel.getLapTimeLeft();
                    if (timeValue != null) {
                        value = timeValue;
                    }
                }
            }
            break;
        }

        // The title switch sits inside the validity test, so an invalid time adds no text.
        if (AppUtils.isValidTime(value)) {
            String title = null;
            switch (metricKind) {
                case RunTime: {
                    title = AppUtils.getString("AnnouncementWordTitleRunTime");
                }
                break;
                case CurrentSplitRunTime: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitRunTime");
                }
                break;
                case PreviousSplitRunTime: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousSplitRunTime");
                }
                break;
                case TrailingSplitRunTime: {
                    title = AppUtils.getString("AnnouncementWordTitleTrailingSplitRunTime");
                }
                break;
                case CurrentIntervalRunTime: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalRunTime");
                }
                break;
                case PreviousIntervalRunTime: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalRunTime");
                }
                break;
                case StoppedTime: {
                    title = AppUtils.getString("AnnouncementWordTitleStoppedTime");
                }
                break;
                case CurrentSplitStoppedTime: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitStoppedTime");
                }
                break;
                case PreviousSplitStoppedTime: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousSplitStoppedTime");
                }
                break;
                case TrailingSplitStoppedTime: {
                    title = AppUtils.getString("AnnouncementWordTitleTrailingSplitStoppedTime");
                }
                break;
                case CurrentIntervalStoppedTime: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalStoppedTime");
                }
                break;
                case PreviousIntervalStoppedTime: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalStoppedTime");
                }
                break;
                case TotalTime: {
                    title = AppUtils.getString("AnnouncementWordTitleTotalTime");
                }
                break;
                case RemainingTime: {
                    title = AppUtils.getString("AnnouncementWordTitleRemainingTime");
                }
                break;
                case CurrentSplitRemainingTime: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitRemainingTime");
                }
                break;
                case CurrentIntervalRemainingTime: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalRemainingTime");
                }
                break;
            }
            speakFormat("%s, ", title);
            // false here means a zero time is heard as 0 seconds.
            announceDuration(value, false);
        }
    }

    /**
     * Speaks energy for the run, a split or an interval. The value starts at 0 and has no validity
     * test, so title and number are spoken whenever the kind is handled or not. When
     * AppUtils.useCalories is false the figure is multiplied by 4.1868, the
     * kilocalorie-to-kilojoule factor, and the energy-burn titles and kilojoule word are used.
     */
    @Override
    void announceCalories(MetricField metricKind) {
        Double launchToValue = null;
        double value = 0;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case Calories: {
                if (isDemo()) {
                    value = 436;
                } else {
                    // Whole-run calories come from RunModel.getPowerEstimate(); split and interval
                    // figures are taken straight from ActivityStore finders.
                    value = RunModel.getPowerEstimate();
                }
            }
            break;

            case CurrentSplitCalories:
            case PreviousSplitCalories:
            case TrailingSplitCalories: {
                if (isDemo()) {
                    value = 436;
                } else {
                    value = ActivityStore.findSplitCalories(RunModel.getRunId(),
                            AppUtils.toRunMetricKey(metricKind), launchTo, distance,
                            isRunSplitMode());
                }
            }
            break;

            case CurrentIntervalCalories:
            case PreviousIntervalCalories: {
                if (isDemo()) {
                    value = 436;
                } else {
                    value = ActivityStore.findIntervalCalories(RunModel.getRunId(),
                            AppUtils.toSplitMetricKey(metricKind), launchTo, distance,
                            isIntervalSplitMode());
                }
            }
            break;
        }
        // Conversion happens before speaking: the demo 436 becomes 1825.4448 and is heard as 1825.
        if (!AppUtils.useCalories) {
            value *= 4.1868;
        }
        String title = null;
        switch (metricKind) {
            case Calories: {
                // Each title key has a calories form and an energy-burn form, switched by the same
                // useCalories setting as the conversion.
                title = AppUtils.getString(AppUtils.useCalories ?
                        "AnnouncementWordTitleCalories" : "AnnouncementWordTitleEnergyBurn");
            }
            break;
            case CurrentSplitCalories: {
                title = AppUtils.getString(AppUtils.useCalories ?
                        "AnnouncementWordTitleCurrentSplitCalories" :
                        "AnnouncementWordTitleCurrentSplitEnergyBurn");
            }
            break;
            case PreviousSplitCalories: {
                title = AppUtils.getString(AppUtils.useCalories ?
                        "AnnouncementWordTitlePreviousSplitCalories" :
                        "AnnouncementWordTitlePreviousSplitEnergyBurn");
            }
            break;
            case TrailingSplitCalories: {
                title = AppUtils.getString(AppUtils.useCalories ?
                        "AnnouncementWordTitleTrailingSplitCalories" :
                        "AnnouncementWordTitleTrailingSplitEnergyBurn");
            }
            break;
            case CurrentIntervalCalories: {
                title = AppUtils.getString(AppUtils.useCalories ?
                        "AnnouncementWordTitleCurrentIntervalCalories" :
                        "AnnouncementWordTitleCurrentIntervalEnergyBurn");
            }
            break;
            case PreviousIntervalCalories: {
                title = AppUtils.getString(AppUtils.useCalories ?
                        "AnnouncementWordTitlePreviousIntervalCalories" :
                        "AnnouncementWordTitlePreviousIntervalEnergyBurn");
            }
            break;
        }
        speakFormat("%s, ", title);
        // Zero places rounds to a whole number with masculine gender.
        speakDecimal(value, 0, Gender.Masculine);
        // With useCalories true no unit word follows; in kilojoule mode the word is also skipped
        // in values-only mode.
        if (!AppUtils.useCalories) {
            if (!isValuesOnly()) {
                speakFormat(" %s", AppUtils.getString("AnnouncementWordKilojoules"));
            }
        }
    }

    /**
     * Speaks a climb speed through announceMinorSpeedValue. The demo value 12 goes in as is, with
     * no conversion; a live value from RunModel.getPowerTarget() is converted with convertSpeed
     * first.
     */
    @Override
    void announceClimbSpeed() {
        double value = 0;
        if (isDemo()) {
            value = 12;
            speakFormat("%s, ", AppUtils.getString("AnnouncementWordTitleClimbSpeed"));
            announceMinorSpeedValue(value, RunModel.getCurrentActivity().getDistanceUnit());
        } else {
            // A null live value skips the item entirely, title included.
            Double targetValue = RunModel.getPowerTarget();
            if (targetValue != null) {
                value = targetValue.doubleValue();
                value = AppUtils.convertSpeed(RunModel.getCurrentActivity().getDistanceUnit(), value);
                speakFormat("%s, ", AppUtils.getString("AnnouncementWordTitleClimbSpeed"));
                announceMinorSpeedValue(value, RunModel.getCurrentActivity().getDistanceUnit());
            }
        }
    }

    /**
     * Speaks the clock title and the current time from Timestamp.now(), formatted by speakClock.
     */
    @Override
    void announceClockTime() {
        speakFormat("%s, ", AppUtils.getString("AnnouncementWordTitleClockTime"));
        Timestamp clockTime = Timestamp.now();
        speakClock(clockTime);
    }

    /**
     * Speaks a cycling cadence for the chosen kind. The current figure is the index field of
     * RunModel.getTimedInteger(true); average and maximum come from getAvgCrankRPM() and
     * getMaxCrankRPM(); split and interval values come from ActivityStore cut to int. Demo numbers
     * are 40, 60 and 80.
     */
    @Override
    void announceCycleCadence(MetricField metricKind) {
        Double launchToValue = null;
        int value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case CycleCadence: {
                if (isDemo()) {
                    int cadenceValue = 40;
                    value = cadenceValue;
                } else {
                    IndexTimePair cadenceValue = RunModel.getTimedInteger(true);
                    if (cadenceValue != null) {
                        value = cadenceValue.index;
                    }
                }
            }
            break;

            case AverageCycleCadence: {
                if (isDemo()) {
                    value = 60;
                } else {
                    Integer cadenceValue = RunModel.getAvgCrankRPM();
                    if (cadenceValue != null) {
                        value = cadenceValue.intValue();
                    }
                }
            }
            break;

            case MaximumCycleCadence: {
                if (isDemo()) {
                    int cadenceValue = 80;
                    value = cadenceValue;
                } else {
                    Integer cadenceValue = RunModel.getMaxCrankRPM();
                    if (cadenceValue != null) {
                        value = cadenceValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitAverageCycleCadence:
            case PreviousSplitAverageCycleCadence:
            case TrailingSplitAverageCycleCadence: {
                if (isDemo()) {
                    value = 60;
                } else {
                    // Split cadence queries ActivityStore with the run key, launchTo, the distance
                    // and isRunSplitMode(); intValue truncates the Double.
                    Double cadenceValue = ActivityStore.findSplitCycleCadence(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance,
                            isRunSplitMode());
                    if (cadenceValue != null) {
                        value = cadenceValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalAverageCycleCadence:
            case PreviousIntervalAverageCycleCadence: {
                if (isDemo()) {
                    value = 60;
                } else {
                    Double cadenceValue = ActivityStore.findIntervalCycleCadence(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance, isIntervalSplitMode());
                    if (cadenceValue != null) {
                        value = cadenceValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitMaximumCycleCadence:
            case PreviousSplitMaximumCycleCadence:
            case TrailingSplitMaximumCycleCadence: {
                if (isDemo()) {
                    int cadenceValue = 80;
                    value = cadenceValue;
                } else {
                    Double cadenceValue = ActivityStore.findSplitMaxCycleCadence(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance, isRunSplitMode());
                    if (cadenceValue != null) {
                        value = cadenceValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalMaximumCycleCadence:
            case PreviousIntervalMaximumCycleCadence: {
                if (isDemo()) {
                    int cadenceValue = 80;
                    value = cadenceValue;
                } else {
                    Double cadenceValue = ActivityStore.findIntervalMaxCycleCadence(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance, isIntervalSplitMode());
                    if (cadenceValue != null) {
                        value = cadenceValue.intValue();
                    }
                }
            }
            break;
        }
        String title = null;
        switch (metricKind) {
            case CycleCadence: {
                title = AppUtils.getString("AnnouncementWordTitleCycleCadence");
            }
            break;
            case AverageCycleCadence: {
                title = AppUtils.getString("AnnouncementWordTitleAverageCycleCadence");
            }
            break;
            case MaximumCycleCadence: {
                title = AppUtils.getString("AnnouncementWordTitleMaximumCycleCadence");
            }
            break;
            case CurrentSplitAverageCycleCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentSplitAverageCycleCadence");
            }
            break;
            case PreviousSplitAverageCycleCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousSplitAverageCycleCadence");
            }
            break;
            case TrailingSplitAverageCycleCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleTrailingSplitAverageCycleCadence");
            }
            break;
            case CurrentSplitMaximumCycleCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentSplitMaximumCycleCadence");
            }
            break;
            case PreviousSplitMaximumCycleCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousSplitMaximumCycleCadence");
            }
            break;
            case TrailingSplitMaximumCycleCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleTrailingSplitMaximumCycleCadence");
            }
            break;
            case CurrentIntervalAverageCycleCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentIntervalAverageCycleCadence");
            }
            break;
            case PreviousIntervalAverageCycleCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousIntervalAverageCycleCadence");
            }
            break;
            case CurrentIntervalMaximumCycleCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitleCurrentIntervalMaximumCycleCadence");
            }
            break;
            case PreviousIntervalMaximumCycleCadence: {
                title = AppUtils.getString(
                        "AnnouncementWordTitlePreviousIntervalMaximumCycleCadence");
            }
            break;
        }
        // Nothing is added unless isValidCycleCadence accepts the value; then title and value with
        // unit follow.
        if (AppUtils.isValidCycleCadence(value)) {
            speakFormat("%s, ", title);
            announceCycleCadenceValue(value);
        }
    }

    /**
     * Speaks a cycling cadence and its unit word, singular only for exactly 1; an invalid value
     * adds nothing, and values-only mode omits the unit word.
     */
    void announceCycleCadenceValue(int strideCadence) {
        if (AppUtils.isValidCycleCadence(strideCadence)) {
            speakInteger(strideCadence, Gender.Masculine);
            if (!isValuesOnly()) {
                String unit = strideCadence == 1 ?
                        AppUtils.getString("AnnouncementWordMeasureCycleCadenceSng") :
                        AppUtils.getString("AnnouncementWordMeasureCycleCadencePlu");
                speakFormat(" %s", unit);
            }
        }
    }

    /**
     * Feedback asking for a higher cycling cadence: the GoFaster word with a full stop, then, for
     * a valid cadence, the cadence title and value.
     */
    @Override
    void addCycleCadenceGoFaster(int cadenceGoFaster) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetCycleCadenceGoFaster"));
        if (AppUtils.isValidCycleCadence(cadenceGoFaster)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleCycleCadence"));
            announceCycleCadenceValue(cadenceGoFaster);
        }
    }

    /**
     * Feedback asking for a lower cycling cadence, shaped like addCycleCadenceGoFaster.
     */
    @Override
    void addCycleCadenceGoSlower(int cadenceGoSlower) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetCycleCadenceGoSlower"));
        if (AppUtils.isValidCycleCadence(cadenceGoSlower)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleCycleCadence"));
            announceCycleCadenceValue(cadenceGoSlower);
        }
    }

    /**
     * Feedback when cycling cadence is on target: the OK word with a full stop, then, for a valid
     * cadence, title and value.
     */
    @Override
    void addCycleCadence(int cadenceOk) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetCycleCadenceOK"));
        if (AppUtils.isValidCycleCadence(cadenceOk)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleCycleCadence"));
            announceCycleCadenceValue(cadenceOk);
        }
    }

    /**
     * Speaks hours and minutes of a Timestamp read through the Calendar from
     * AppUtils.getCalendar(); passing it to setTime means Timestamp is a java.util.Date. Minute 0
     * adds the AnnouncementWordOClock word, minutes 1 to 9 are preceded by the AnnouncementWordOh
     * word, and 10 to 59 by a plain space: 14:05 is heard as 2, that word, 5 in 12-hour mode.
     */
    void speakClock(Timestamp timestamp) {
        Calendar calendar = AppUtils.getCalendar();
        calendar.setTime(timestamp);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        // In 12-hour mode the hour is taken modulo 12 and 0 becomes 12, so both midnight and noon
        // are heard as 12 and 13 as 1.
        if (!AppUtils.uses24HourTime) {
            hours %= 12;
            if (hours == 0) {
                hours = 12;
            }
        }
        int minutes = calendar.get(Calendar.MINUTE);
        Gender gender = Gender.Masculine;

        speakInteger(hours, gender);
        if (minutes == 0) {
            speakFormat(" %s", AppUtils.getString("AnnouncementWordOClock"));
        } else if (minutes >= 1 && minutes <= 9) {
            // Trailing and leading spaces put the short word between hour and minute, giving one
            // space on each side.
            speakFormat(" %s ", AppUtils.getString("AnnouncementWordOh"));
            speakInteger(minutes, gender);
        } else {
            speakText(" ");
            speakInteger(minutes, gender);
        }
    }

    /**
     * Speaks the direction title, then one of eight compass words. Demo mode uses
     * AppUtils.defaultDirection instead of RunModel.getCompassDirection().
     */
    @Override
    void announceDirection() {
        speakFormat("%s, ", AppUtils.getString("AnnouncementWordTitleDirection"));
        RunModel.Direction directionValue = isDemo() ? AppUtils.defaultDirection : RunModel.getCompassDirection();
        switch (directionValue) {
            case North: {
                speakText(AppUtils.getString("DirectionNorth"));
            }
            break;
            case Northeast: {
                speakText(AppUtils.getString("DirectionNortheast"));
            }
            break;
            case East: {
                speakText(AppUtils.getString("DirectionEast"));
            }
            break;
            case Southeast: {
                speakText(AppUtils.getString("DirectionSoutheast"));
            }
            break;
            case South: {
                speakText(AppUtils.getString("DirectionSouth"));
            }
            break;
            case Southwest: {
                speakText(AppUtils.getString("DirectionSouthwest"));
            }
            break;
            case West: {
                speakText(AppUtils.getString("DirectionWest"));
            }
            break;
            case Northwest: {
                speakText(AppUtils.getString("DirectionNorthwest"));
            }
            break;
            // A Direction without its own case lands here and leaves only the title.
            default: {
            }
            break;
        }
    }

    /**
     * Speaks a distance, split or interval distance, or a remaining distance. Demo figures 3.4 and
     * 2.8 are pre-scaled by the inverse of convertDistance(unit, 1.0). Only a value accepted by
     * isValidDistance is announced, as the title followed by the converted value through
     * announceMajorDistance.
     */
    @Override
    void announceDistance(MetricField metricKind) {
        Double launchToValue = null;
        double value = -1;
        launchToValue = getCurrentTarget();
        double launchTo = (launchToValue != null) ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case Distance: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertDistance(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 3.4;
                } else {
                    // Distance reads getCurrentDistanceValue() a second time, the same value
                    // already held in distance.
                    value = getCurrentDistanceValue();
                }
            }
            break;

            case CurrentSplitDistance:
            case PreviousSplitDistance:
            case TrailingSplitDistance: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertDistance(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 3.4;
                } else {
                    // Split distance is taken straight from ActivityStore, queried with the run
                    // key, launchTo, the current distance and isRunSplitMode().
                    value = ActivityStore.findSplitDistance(RunModel.getRunId(),
                            AppUtils.toRunMetricKey(metricKind), launchTo, distance,
                            isRunSplitMode());
                }
            }
            break;

            case CurrentIntervalDistance:
            case PreviousIntervalDistance: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertDistance(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 3.4;
                } else {
                    value = ActivityStore.findIntervalDistance(RunModel.getRunId(),
                            AppUtils.toSplitMetricKey(metricKind), launchTo, distance,
                            isIntervalSplitMode());
                }
            }
            break;

            case RemainingDistance: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertDistance(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 2.8;
                } else {
                    // Remaining distance comes from RunModel.getRemainingDistance(); null keeps
                    // -1.
                    Double distValue = RunModel.getRemainingDistance();
                    if (distValue != null) {
                        value = distValue;
                    }
                }
            }
            break;

            case CurrentSplitRemainingDistance: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertDistance(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 2.8;
                } else {
                    // CurrentSplitRemainingDistance reads RunModel.getCurrentLapDistance(); the
                    // interval form below reads getLapDistanceLeft().
                    Double distValue = RunModel.getCurrentLapDistance();
                    if (distValue != null) {
                        value = distValue;
                    }
                }
            }
            break;

            case CurrentIntervalRemainingDistance: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertDistance(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 2.8;
                } else {
                    Double distValue = RunModel.getLapDistanceLeft();
                    if (distValue != null) {
                        value = distValue;
                    }
                }
            }
            break;
        }
        // The title is chosen inside the test, so an invalid distance adds no text.
        if (AppUtils.isValidDistance(value)) {
            String title = null;
            switch (metricKind) {
                case Distance: {
                    title = AppUtils.getString("AnnouncementWordTitleDistance");
                }
                break;
                case CurrentSplitDistance: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitDistance");
                }
                break;
                case PreviousSplitDistance: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousSplitDistance");
                }
                break;
                case TrailingSplitDistance: {
                    title = AppUtils.getString("AnnouncementWordTitleTrailingSplitDistance");
                }
                break;
                case CurrentIntervalDistance: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalDistance");
                }
                break;
                case PreviousIntervalDistance: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalDistance");
                }
                break;
                case RemainingDistance: {
                    title = AppUtils.getString("AnnouncementWordTitleRemainingDistance");
                }
                break;
                case CurrentSplitRemainingDistance: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitRemainingDistance");
                }
                break;
                case CurrentIntervalRemainingDistance: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalRemainingDistance");
                }
                break;
            }
            speakFormat("%s, ", title);
            // Conversion to the activity's unit happens here, after validation, and
            // announceMajorDistance clamps the result at 999.99.
            announceMajorDistance(AppUtils.convertDistance(RunModel.getCurrentActivity().getDistanceUnit(), value),
                    RunModel.getCurrentActivity().getDistanceUnit());
        }
    }

    /**
     * Speaks a converted climb speed as a whole number with a Minor speed unit word; unlike
     * announceSpeedValue no upper limit is applied.
     */
    void announceMinorSpeedValue(double speed, DistanceUnit distanceUnit) {
        Gender gender;
        String word = null;
        // Values-only mode rounds and speaks the number alone with masculine gender.
        if (isValuesOnly()) {
            speakDecimal(speed, 0, Gender.Masculine);
        } else {
            if (distanceUnit == DistanceUnit.Miles) {
                // Singular keys need exactly 1, so 1.3 is heard as 1 with the plural word.
                if (speed == 1) {
                    String s = AppUtils.getString("AudioFileGenderMinorSpeedMilesSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorSpeedMilesSng");
                } else {
                    String s = AppUtils.getString("AudioFileGenderMinorSpeedMilesPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                    word = AppUtils.getString("AnnouncementWordMinorSpeedMilesPlu");
                }
            } else if (distanceUnit == DistanceUnit.Kilometers) {
                if (speed == 1) {
                    String s = AppUtils.getString("AudioFileGenderMinorSpeedKilometersSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                } else {
                    String s = AppUtils.getString("AudioFileGenderMinorSpeedKilometersPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                }
                // Kilometers and nautical miles pick the word with a conditional after the gender,
                // using the same singular test.
                word = AppUtils.getString(speed == 1 ? "AnnouncementWordMinorSpeedKilometersSng"
                        : "AnnouncementWordMinorSpeedKilometersPlu");
            } else {
                if (speed == 1) {
                    String s = AppUtils.getString("AudioFileGenderMinorSpeedNauticalMilesSng");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                } else {
                    String s = AppUtils.getString("AudioFileGenderMinorSpeedNauticalMilesPlu");
                    gender = s.equalsIgnoreCase("f") ? Gender.Feminine : Gender.Masculine;
                }
                word = AppUtils.getString(speed == 1 ? "AnnouncementWordMinorSpeedNauticalMilesSng"
                        : "AnnouncementWordMinorSpeedNauticalMilesPlu");
            }
            speakDecimal(speed, 0, gender);
            speakFormat(" %s", word);
        }
    }

    /**
     * Speaks elevation, ascent or descent in small units through convertElevation and
     * announceMinorDistance. Demo values 132, 280 and 140 are pre-scaled by the inverse of
     * convertElevation(unit, 1.0).
     */
    @Override
    void announceElevation(MetricField metricKind) {
        Double launchToValue = null;
        double value = 0;
        // hasValue replaces a validity test: a null live elevation or any kind without a case
        // clears it, and every other handled kind is announced whatever its value.
        boolean hasValue = true;
        launchToValue = getCurrentTarget();
        double launchTo = launchToValue != null ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case Elevation: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertElevation(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 132.0;
                } else {
                    Double elevationValue = RunModel.getElevation();
                    if (elevationValue != null) {
                        value = elevationValue;
                    } else {
                        hasValue = false;
                    }
                }
            }
            break;

            case Ascent: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertElevation(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 280.0;
                } else {
                    // Whole-run ascent and descent come from RunModel.getAscentValue() and
                    // getDescentValue() and are used as returned.
                    value = RunModel.getAscentValue();
                }
            }
            break;

            case Descent: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertElevation(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 140.0;
                } else {
                    value = RunModel.getDescentValue();
                }
            }
            break;

            case CurrentSplitAscent:
            case PreviousSplitAscent:
            case TrailingSplitAscent: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertElevation(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 280.0;
                } else {
                    // Split ascent is taken straight from ActivityStore with the run key,
                    // launchTo, the distance and isRunSplitMode().
                    value = ActivityStore.findSplitAscent(RunModel.getRunId(),
                            AppUtils.toRunMetricKey(metricKind), launchTo, distance,
                            isRunSplitMode());
                }
            }
            break;

            case CurrentSplitDescent:
            case PreviousSplitDescent:
            case TrailingSplitDescent: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertElevation(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 140.0;
                } else {
                    value = ActivityStore.findSplitDescent(RunModel.getRunId(),
                            AppUtils.toRunMetricKey(metricKind), launchTo, distance,
                            isRunSplitMode());
                }
            }
            break;

            case CurrentIntervalAscent:
            case PreviousIntervalAscent: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertElevation(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 280.0;
                } else {
                    value = ActivityStore.findIntervalAscent(RunModel.getRunId(),
                            AppUtils.toSplitMetricKey(metricKind), launchTo, distance,
                            isIntervalSplitMode());
                }
            }
            break;

            case CurrentIntervalDescent:
            case PreviousIntervalDescent: {
                if (isDemo()) {
                    value = 1.0 / AppUtils.convertElevation(RunModel.getCurrentActivity().getDistanceUnit(), 1.0) * 140.0;
                } else {
                    value = ActivityStore.findIntervalDescent(RunModel.getRunId(),
                            AppUtils.toSplitMetricKey(metricKind), launchTo, distance,
                            isIntervalSplitMode());
                }
            }
            break;

            default: {
                hasValue = false;
            }
            break;
        }

        // Without a value nothing is added, title included.
        if (hasValue) {
            String title = null;
            switch (metricKind) {
                case Elevation: {
                    title = AppUtils.getString("AnnouncementWordTitleElevation");
                }
                break;
                case Ascent: {
                    title = AppUtils.getString("AnnouncementWordTitleAscent");
                }
                break;
                case Descent: {
                    title = AppUtils.getString("AnnouncementWordTitleDescent");
                }
                break;
                case CurrentSplitAscent: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAscent");
                }
                break;
                case PreviousSplitAscent: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAscent");
                }
                break;
                case TrailingSplitAscent: {
                    title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAscent");
                }
                break;
                case CurrentSplitDescent: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentSplitDescent");
                }
                break;
                case PreviousSplitDescent: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousSplitDescent");
                }
                break;
                case TrailingSplitDescent: {
                    title = AppUtils.getString("AnnouncementWordTitleTrailingSplitDescent");
                }
                break;
                case CurrentIntervalAscent: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAscent");
                }
                break;
                case PreviousIntervalAscent: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAscent");
                }
                break;
                case CurrentIntervalDescent: {
                    title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalDescent");
                }
                break;
                case PreviousIntervalDescent: {
                    title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalDescent");
                }
                break;
            }
            speakFormat("%s, ", title);
            // announceMinorDistance rounds to whole units and clamps at 99999, so 132.6 is heard
            // as 133.
            announceMinorDistance(AppUtils.convertElevation(RunModel.getCurrentActivity().getDistanceUnit(), value),
                    RunModel.getCurrentActivity().getDistanceUnit());
        }
    }

    /**
     * Compares the run with a best, median or worst reference set up elsewhere: the time form
     * reads getTimeTarget() and the distance form getDistanceTarget(), each giving the reference
     * metric and a signed gap. A non-negative gap selects an ahead phrase, a negative one a behind
     * phrase, and the absolute gap follows as a duration or a major distance.
     */
    @Override
    void announceFromAnyBmw(MetricField metricKind) {
        double elapsedSeconds = 0;
        double returnDistance = 0;
        MetricField launchFromBestMetric = MetricField.None;
        // The demo is behind the best: -33.6 seconds is heard as 34 seconds, or -0.01 as 0.01
        // distance units. Any other kind keeps MetricField.None and nothing is spoken.
        if (isDemo()) {
            if (metricKind == MetricField.FromAnyBMWTime) {
                elapsedSeconds = -33.6;
                launchFromBestMetric = MetricField.FromBestTime;
            } else if (metricKind == MetricField.FromAnyBMWDistance) {
                returnDistance = -0.01;
                launchFromBestMetric = MetricField.FromBestDistance;
            }
        } else {
            if (metricKind == MetricField.FromAnyBMWTime) {
                Announcer.TimeTarget timeTarget = getTimeTarget();
                launchFromBestMetric = timeTarget.getMetric();
                elapsedSeconds = timeTarget.getValue();
            } else if (metricKind == MetricField.FromAnyBMWDistance) {
                Announcer.DistanceTarget distanceTarget = getDistanceTarget();
                launchFromBestMetric = distanceTarget.getMetric();
                // The distance gap is converted to the activity's unit before the sign test, so
                // the sign is taken on the converted value.
                returnDistance = AppUtils.convertDistance(RunModel.getCurrentActivity().getDistanceUnit(), distanceTarget.getValue());
            }
        }
        // Phrase gender comes from the activity's getGenderSuffix("Gender%s") value: f in any case
        // selects the F keys, anything else the M keys. Demo mode asks UserActivity.getSelected()
        // instead of the current activity.
        boolean useFeminineGender =
                (isDemo() ? UserActivity.getSelected() : RunModel.getCurrentActivity()).getGenderSuffix("Gender%s").equalsIgnoreCase("f");
        // A metric still at None skips the whole announcement, so no phrase and no number are
        // spoken.
        if (launchFromBestMetric != MetricField.None) {
            if (metricKind == MetricField.FromAnyBMWTime) {
                // A metric that is none of best, median or worst adds no phrase, yet the gap below
                // is still spoken.
                if (elapsedSeconds >= 0) {
                    if (isBest(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                    } else if (isMedian(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                    } else if (isWorst(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
                    }
                } else {
                    if (isBest(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                    } else if (isMedian(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                    } else if (isWorst(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
                    }
                }
                // The sign is dropped here because the phrase already said ahead or behind.
                announceDuration((elapsedSeconds < 0) ? -elapsedSeconds : elapsedSeconds, false);
            } else if (metricKind == MetricField.FromAnyBMWDistance) {
                if (returnDistance >= 0) {
                    if (isBest(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                    } else if (isMedian(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                    } else if (isWorst(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
                    }
                } else {
                    if (isBest(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                    } else if (isMedian(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                    } else if (isWorst(launchFromBestMetric)) {
                        speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
                    }
                }
                // The absolute distance gap goes to announceMajorDistance, which clamps it at
                // 999.99.
                announceMajorDistance((returnDistance < 0) ? -returnDistance : returnDistance, RunModel.getCurrentActivity().getDistanceUnit());
            }
        }
    }

    /**
     * Speaks how far ahead of or behind a stored best, median or worst run the current run is, in
     * time or distance, chosen by the kind itself. A non-negative gap picks an ahead phrase and a
     * negative gap a behind phrase, followed by the absolute gap.
     */
    @Override
    void announceFromReference(MetricField metricKind) {
        double elapsedSeconds = 0;
        double returnDistance = 0;
        // launchGoal starts as the requested kind and is replaced below when no reference can be
        // computed.
        MetricField launchGoal = metricKind;
        if (isDemo()) {
            // Demo gaps: best -33.6 is heard as behind by 34 seconds, median 132 as ahead by 2
            // minutes 12 seconds, worst 438 as ahead by 7 minutes 18 seconds.
            if (isTimeBased(metricKind)) {
                if (isBest(metricKind)) {
                    elapsedSeconds = -33.6;
                } else if (isMedian(metricKind)) {
                    elapsedSeconds = 132.0;
                } else if (isWorst(metricKind)) {
                    elapsedSeconds = 438.0;
                }
            } else {
                if (isBest(metricKind)) {
                    returnDistance = -0.01;
                } else if (isMedian(metricKind)) {
                    returnDistance = 0.02;
                } else if (isWorst(metricKind)) {
                    returnDistance = 0.03;
                }
            }
        } else {
            // A kind that is none of best, median or worst queries the store with
            // Ranking.None.
            Ranking rank = Ranking.None;
            if (isBest(metricKind)) {
                rank = Ranking.Best;
            } else if (isMedian(metricKind)) {
                rank = Ranking.Median;
            } else if (isWorst(metricKind)) {
                rank = Ranking.Worst;
            }
            // Distance kinds compare the current distance with RunModel.getReferenceDistance for
            // the same run id and rank.
            if (!isTimeBased(metricKind)) {
                double currentDistance = getCurrentDistanceValue();
                Double referenceDistance = RunModel.getReferenceDistance(RunModel.getRunId(), rank);
                if (referenceDistance != null) {
                    // Current minus reference, converted: current 5.2 against reference 5.0 gives
                    // 0.2 before conversion, a positive gap and an ahead phrase.
                    returnDistance = AppUtils.convertDistance(RunModel.getCurrentActivity().getDistanceUnit(),
                            currentDistance - referenceDistance);
                } else {
                    // When no reference exists, the goal becomes MetricField.None, and the branches
                    // below test that instead of the requested kind.
                    launchGoal = MetricField.None;
                }
            } else {
                // Time kinds need the current time from getCurrentTarget(); without it there is no
                // comparison.
                Double currentTime = getCurrentTarget();
                if (currentTime != null) {
                    Double referenceTime = RunModel.getReferenceTime(RunModel.getRunId(), rank);
                    if (referenceTime != null) {
                        // Reference minus current: a reference of 600 against a current 570 gives
                        // +30, an ahead phrase and 30 seconds.
                        elapsedSeconds = referenceTime - currentTime;
                    } else {
                        launchGoal = MetricField.None;
                    }
                } else {
                    launchGoal = MetricField.None;
                }
            }
        }

        // Gender works as in announceFromAnyBmw: f from getGenderSuffix("Gender%s") picks the F
        // keys.
        boolean useFeminineGender =
                (isDemo() ? UserActivity.getSelected() : RunModel.getCurrentActivity()).getGenderSuffix("Gender%s").equalsIgnoreCase("f");
        // Time and distance branches test launchGoal, so a kind whose reference was missing falls
        // through both.
        if (isTimeBased(launchGoal)) {
            if (elapsedSeconds >= 0) {
                if (isBest(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                } else if (isMedian(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                } else if (isWorst(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
                }
            } else {
                if (isBest(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                } else if (isMedian(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                } else if (isWorst(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
                }
            }
            // The magnitude is spoken with seconds as the zero unit.
            announceDuration((elapsedSeconds < 0) ? -elapsedSeconds : elapsedSeconds, false);
        } else if (isDistanceBased(launchGoal)) {
            // Distance gaps follow the same ahead-or-behind choice as time gaps, keyed on sign.
            if (returnDistance >= 0) {
                if (isBest(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadBestF" : "AnnouncementWordRaceAheadBestM"));
                } else if (isMedian(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadMedianF" : "AnnouncementWordRaceAheadMedianM"));
                } else if (isWorst(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceAheadWorstF" : "AnnouncementWordRaceAheadWorstM"));
                }
            } else {
                if (isBest(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindBestF" : "AnnouncementWordRaceBehindBestM"));
                } else if (isMedian(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindMedianF" : "AnnouncementWordRaceBehindMedianM"));
                } else if (isWorst(launchGoal)) {
                    speakFormat("%s ", AppUtils.getString(useFeminineGender ? "AnnouncementWordRaceBehindWorstF" : "AnnouncementWordRaceBehindWorstM"));
                }
            }
            // The absolute distance gap is spoken in major units, clamped at 999.99.
            announceMajorDistance((returnDistance < 0) ? -returnDistance : returnDistance,
                    RunModel.getCurrentActivity().getDistanceUnit());
        }
    }

    /**
     * Speaks the grade title, then a grade with one decimal and the percent word unless
     * values-only mode is on. The live figure comes from RunModel.getPaceIfRunning(); null gives
     * the unavailable word.
     */
    @Override
    void announceGrade() {
        speakFormat("%s, ", AppUtils.getString("AnnouncementWordTitleGrade"));
        if (isDemo()) {
            // The demo 3.0 becomes 30 inside speakDecimal, has no fraction left and is heard as 3.
            speakDecimal(3.0, 1, Gender.Masculine);
            if (!isValuesOnly()) {
                speakFormat(" %s", AppUtils.getString("AnnouncementWordPercent"));
            }
        } else {
            Double gradeValue = RunModel.getPaceIfRunning();
            if (gradeValue != null) {
                speakDecimal(gradeValue.doubleValue(), 1, Gender.Masculine);
                if (!isValuesOnly()) {
                    speakFormat(" %s", AppUtils.getString("AnnouncementWordPercent"));
                }
            } else {
                speakText(AppUtils.getString("AnnouncementWordUnavailable"));
            }
        }
    }

    /**
     * Speaks a number rounded to the given decimal places. It scales by 10 to the places, rounds
     * to a long, then splits into a whole part and a remainder: 3.14159 with 2 places becomes
     * 314.159, rounds to 314, and is heard as 3, the separator, then the digits 1 and 4.
     */
    void speakDecimal(double value, int places, Gender gender) {
        // Values above 9.99999999999E11 are replaced by 0 before scaling.
        if (value > 9.99999999999E11) {
            value = 0;
        }
        // power ends as 10 to the places: 1 for zero places, 100 for two.
        long power = 1;
        for (int i = 0; i < places; i++) {
            power *= 10;
        }
        value *= power;
        // Rounding happens after scaling and uses Math.round, so 2.5 with zero places becomes 3
        // while -2.5 becomes -2.
        long intValue = Math.round(value);
        // A negative result speaks a minus sign and continues with the magnitude: -2.46 with one
        // place gives -24.6, rounds to -25, and is heard as minus, 2, separator, 5. A value that
        // rounds to 0, such as -0.04 with one place, loses its sign.
        if (intValue < 0) {
            speakText("-");
            intValue = -intValue;
        }
        // Division and remainder split the scaled integer: 314 with power 100 gives whole 3 and
        // remainder 14.
        long whole = intValue / power;
        int remaining = (int) (intValue % power);
        // Only a non-zero remainder is voiced; 3.0 with one place gives 30, remainder 0, and is
        // heard as 3 with the caller's gender.
        if (remaining > 0) {
            speakInteger(whole, Gender.Masculine);
            // The separator is a dot when the supported language is en in any case, otherwise
            // AppUtils.commaSeparator.
            String separator = LanguageManager.getSupportedLanguage().equalsIgnoreCase("en") ?
                    "." : AppUtils.commaSeparator;
            speakText(separator);
            // With Formatter-style formatting the pattern for two places is %02d, so a remainder
            // of 5 is padded to 05 and its position after the separator is kept.
            String format = AppUtils.format("%%0%dd", places);
            String remainingValue = AppUtils.format(format, remaining);
            // The whole part above is spoken as masculine, while the fraction digits take the
            // caller's gender.
            speakDigits(remainingValue, gender);
        } else {
            // With no fraction the whole number takes the caller's gender, which the unit word
            // chose.
            speakInteger(whole, gender);
        }
    }

    /**
     * Speaks a string of digit characters one at a time through speakInteger with the given
     * gender; speakDecimal passes the padded fraction here.
     */
    void speakDigits(String digits, Gender gender) {
        for (int i = 0; i < digits.length(); i++) {
            String value = AppUtils.getCharAsString(digits, i);
            // The loop ends where only zeros are left, so trailing zeros are not spoken.
            if (isZeroString(value)) {
                break;
            } else {
                // Each character from 0 to 9 maps to its own speakInteger call; any other
                // character matches no case and adds nothing.
                switch (digits.charAt(i)) {
                    case '0': {
                        speakInteger(0, gender);
                    }
                    break;

                    case '1': {
                        speakInteger(1, gender);
                    }
                    break;

                    case '2': {
                        speakInteger(2, gender);
                    }
                    break;

                    case '3': {
                        speakInteger(3, gender);
                    }
                    break;

                    case '4': {
                        speakInteger(4, gender);
                    }
                    break;

                    case '5': {
                        speakInteger(5, gender);
                    }
                    break;

                    case '6': {
                        speakInteger(6, gender);
                    }
                    break;

                    case '7': {
                        speakInteger(7, gender);
                    }
                    break;

                    case '8': {
                        speakInteger(8, gender);
                    }
                    break;

                    case '9': {
                        speakInteger(9, gender);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Formats the number with the %d pattern and appends it through speakFormat, so 42 is added as
     * 42.
     */
    void speakInteger(long value, Gender gender) {
        speakFormat("%d", value);
    }

    /**
     * Formats with AppUtils.format and appends through speakText, so formatted pieces get the same
     * pending-comma and intro handling as plain text.
     */
    void speakFormat(String format, Object... args) {
        speakText(AppUtils.format(format, args));
    }

    /**
     * The single point where text enters speechText. Text that fails AppUtils.isNonEmpty changes
     * nothing, flags included, so an empty piece neither consumes a pending comma nor clears the
     * intro flag.
     */
    void speakText(String text) {
        if (AppUtils.isNonEmpty(text)) {
            // A pending separator is written as a comma and space before the next real piece, then
            // cleared, so it appears once even when several pieces follow.
            if (isNeedsSpace()) {
                speechText = speechText.concat(", ");
                setNeedsSpace(false);
            }
            speechText = speechText.concat(text);
            // Any appended piece clears the intro-only flag, marking that the announcement now
            // holds more than an intro.
            setIntroOnly(false);
        }
    }

    /**
     * Speaks each route competitor's distance gap. A run with no valid route id adds nothing; the
     * demo is a single competitor ahead by 0.5 distance units.
     */
    @Override
    void announceCompetitorsDistance() {
        if (isDemo()) {
            speakFormat("%s, ", AppUtils.getString("AnnouncementWordRaceAheadCompetitor"));
            announceMajorDistance(0.5, RunModel.getCurrentActivity().getDistanceUnit());
        } else {
            // The route comes from the active run id, and RouteStore.isRouteId decides whether any
            // competitor lookup happens.
            int runId = RunModel.getRunId();
            int routeId = ActivityStore.getRouteId(runId);
            if (RouteStore.isRouteId(routeId)) {
                double currentDistance = getCurrentDistanceValue();
                ArrayList<Integer> runIds = RouteStore.getCompetitorRunIds(routeId);
                // A null list of competitor runs adds nothing; an empty list also adds nothing,
                // since the loop never runs.
                if (runIds != null) {
                    boolean first = true;
                    for (int id : runIds) {
                        // Items after the first are separated by an extra comma and space passed
                        // to speakText.
                        if (first) {
                            first = false;
                        } else {
                            speakText(", ");
                        }
                        // deltaBelow gives the signed gap at the current distance, converted to
                        // the activity's unit before its sign is tested; a non-negative gap counts
                        // as ahead.
                        double competitorDistance = RouteStore.deltaBelow(currentDistance, runId, id);
                        competitorDistance = AppUtils.convertDistance(
                                RunModel.getCurrentActivity().getDistanceUnit(), competitorDistance);
                        Competitor competitor = Competitor.findById(
                                ActivityStore.getCompetitorIdForRun(id));
                        // With a single competitor the ahead or behind competitor phrase stands
                        // alone, without a name or rank.
                        if (runIds.size() == 1) {
                            if (competitorDistance >= 0) {
                                speakFormat("%s, ",
                                        AppUtils.getString("AnnouncementWordRaceAheadCompetitor"));
                            } else {
                                speakFormat("%s, ",
                                        AppUtils.getString("AnnouncementWordRaceBehindCompetitor"));
                            }
                        } else {
                            if (competitorDistance >= 0) {
                                speakFormat("%s, ", AppUtils.getString("AnnouncementWordRaceAhead"));
                            } else {
                                speakFormat("%s, ", AppUtils.getString("AnnouncementWordRaceBehind"));
                            }
                            // With several competitors each known one is named when TtsSpeaker is
                            // available; otherwise the competitor word and the rank number are
                            // spoken. An unknown competitor gets only the ahead or behind word.
                            if (competitor != null) {
                                if (TtsSpeaker.isAvailable()) {
                                    speakText(competitor.getName());
                                } else {
                                    speakFormat("%s ",
                                            AppUtils.getString("AnnouncementWordRaceCompetitor"));
                                    speakInteger(competitor.getRank(), Gender.Masculine);
                                }
                            }
                        }
                        // The sign has already chosen the phrase, so the magnitude alone is
                        // spoken.
                        competitorDistance = (competitorDistance < 0) ? -competitorDistance : competitorDistance;
                        announceMajorDistance(competitorDistance,
                                RunModel.getCurrentActivity().getDistanceUnit());
                    }
                }
            }
        }
    }

    /**
     * Speaks each route competitor's time gap, in the same shape as announceCompetitorsDistance
     * but with durations, and only when the current time from getCurrentTarget() is known.
     */
    @Override
    void announceCompetitorsTime() {
        if (isDemo()) {
            // The demo gap is 3 * 60 + 15 = 195 seconds, heard as 3 minutes 15 seconds after the
            // ahead phrase.
            double time = 3 * 60; // 3 min
            time += 15; // +15 sec
            speakFormat("%s, ", AppUtils.getString("AnnouncementWordRaceAheadCompetitor"));
            announceDuration(time, false);
        } else {
            int runId = RunModel.getRunId();
            int routeId = ActivityStore.getRouteId(runId);
            if (RouteStore.isRouteId(routeId)) {
                // Without a current time nothing is added, even on a valid route.
                Double currentTime = getCurrentTarget();
                if (currentTime != null) {
                    ArrayList<Integer> runIds = RouteStore.getCompetitorRunIds(routeId);
                    if (runIds != null) {
                        boolean first = true;
                        for (int id : runIds) {
                            if (first) {
                                first = false;
                            } else {
                                speakText(", ");
                            }
                            // deltaAbove gives the signed time gap for competitor run id;
                            // non-negative counts as ahead.
                            double competitorTime = RouteStore.deltaAbove(currentTime, runId, id);
                            Competitor competitor = Competitor.findById(
                                    ActivityStore.getCompetitorIdForRun(id));
                            if (runIds.size() == 1) {
                                if (competitorTime >= 0) {
                                    speakFormat("%s, ",
                                            AppUtils.getString("AnnouncementWordRaceAheadCompetitor"));
                                } else {
                                    speakFormat("%s, ",
                                            AppUtils.getString("AnnouncementWordRaceBehindCompetitor"));
                                }
                            } else {
                                if (competitorTime >= 0) {
                                    speakFormat("%s, ", AppUtils.getString("AnnouncementWordRaceAhead"));
                                } else {
                                    speakFormat("%s, ", AppUtils.getString("AnnouncementWordRaceBehind"));
                                }
                                if (competitor != null) {
                                    if (TtsSpeaker.isAvailable()) {
                                        speakText(competitor.getName());
                                    } else {
                                        speakFormat("%s ",
                                                AppUtils.getString("AnnouncementWordRaceCompetitor"));
                                        speakInteger(competitor.getRank(), Gender.Masculine);
                                    }
                                }
                            }
                            // The absolute gap is spoken as a duration with seconds as the zero
                            // unit.
                            competitorTime = (competitorTime < 0) ? -competitorTime : competitorTime;
                            announceDuration(competitorTime, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Speaks a heart rate for the chosen kind, with the unit word from announceHeartRateValue. The
     * value starts at 0, not -1, so a missing reading is tested as 0 by isValidHeartRate.
     */
    @Override
    void announceHeartRate(MetricField metricKind) {
        Double launchToValue = null;
        int value = 0;
        launchToValue = getCurrentTarget();
        double launchTo = launchToValue != null ? launchToValue.doubleValue() : -1;
        double distance = getCurrentDistanceValue();
        switch (metricKind) {
            case HeartRate: {
                if (isDemo()) {
                    value = 60;
                } else {
                    // Current heart rate is read from RunModel.getCadenceAverage(true); average
                    // and maximum use getAvgHeartRate() and getMaxHeartRate(). Demo numbers are
                    // 60, 70 and 110.
                    Integer hrValue = RunModel.getCadenceAverage(true);
                    if (hrValue != null) {
                        value = hrValue.intValue();
                    }
                }
            }
            break;

            case AverageHeartRate: {
                if (isDemo()) {
                    value = 70;
                } else {
                    Integer hrValue = RunModel.getAvgHeartRate();
                    if (hrValue != null) {
                        value = hrValue.intValue();
                    }
                }
            }
            break;

            case MaximumHeartRate: {
                if (isDemo()) {
                    value = 110;
                } else {
                    Integer hrValue = RunModel.getMaxHeartRate();
                    if (hrValue != null) {
                        value = hrValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitAverageHeartRate:
            case PreviousSplitAverageHeartRate:
            case TrailingSplitAverageHeartRate: {
                if (isDemo()) {
                    value = 70;
                } else {
                    // Split heart rates come from ActivityStore as Double values; intValue
                    // truncates, so 142.7 is heard as 142.
                    Double hrValue = ActivityStore.findSplitHeartRate(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance,
                            isRunSplitMode());
                    if (hrValue != null) {
                        value = hrValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalAverageHeartRate:
            case PreviousIntervalAverageHeartRate: {
                if (isDemo()) {
                    value = 70;
                } else {
                    Double hrValue = ActivityStore.findIntervalHeartRate(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance,
                            isIntervalSplitMode());
                    if (hrValue != null) {
                        value = hrValue.intValue();
                    }
                }
            }
            break;

            case CurrentSplitMaximumHeartRate:
            case PreviousSplitMaximumHeartRate:
            case TrailingSplitMaximumHeartRate: {
                if (isDemo()) {
                    value = 110;
                } else {
                    Double hrValue = ActivityStore.findSplitMaxHeartRate(
                            RunModel.getRunId(), AppUtils.toRunMetricKey(metricKind), launchTo,
                            distance,
                            isRunSplitMode());
                    if (hrValue != null) {
                        value = hrValue.intValue();
                    }
                }
            }
            break;

            case CurrentIntervalMaximumHeartRate:
            case PreviousIntervalMaximumHeartRate: {
                if (isDemo()) {
                    value = 110;
                } else {
                    Double hrValue = ActivityStore.findIntervalMaxHeartRate(
                            RunModel.getRunId(), AppUtils.toSplitMetricKey(metricKind), launchTo,
                            distance, isIntervalSplitMode());
                    if (hrValue != null) {
                        value = hrValue.intValue();
                    }
                }
            }
            break;

        }
        String title = null;
        switch (metricKind) {
            case HeartRate: {
                title = AppUtils.getString("AnnouncementWordTitleHeartRate");
            }
            break;
            case AverageHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitleAverageHeartRate");
            }
            break;
            case MaximumHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitleMaximumHeartRate");
            }
            break;
            case CurrentSplitAverageHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitAverageHeartRate");
            }
            break;
            case PreviousSplitAverageHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitAverageHeartRate");
            }
            break;
            case TrailingSplitAverageHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitAverageHeartRate");
            }
            break;
            case CurrentSplitMaximumHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentSplitMaximumHeartRate");
            }
            break;
            case PreviousSplitMaximumHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousSplitMaximumHeartRate");
            }
            break;
            case TrailingSplitMaximumHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitleTrailingSplitMaximumHeartRate");
            }
            break;
            case CurrentIntervalAverageHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalAverageHeartRate");
            }
            break;
            case PreviousIntervalAverageHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalAverageHeartRate");
            }
            break;
            case CurrentIntervalMaximumHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitleCurrentIntervalMaximumHeartRate");
            }
            break;
            case PreviousIntervalMaximumHeartRate: {
                title = AppUtils.getString("AnnouncementWordTitlePreviousIntervalMaximumHeartRate");
            }
            break;
        }
        // Only a valid rate adds the title and the value; otherwise nothing is spoken.
        if (AppUtils.isValidHeartRate(value)) {
            speakFormat("%s, ", title);
            announceHeartRateValue(value);
        }
    }

    /**
     * Speaks a heart rate and its unit word, singular only for exactly 1; an invalid rate adds
     * nothing, and values-only mode omits the unit word.
     */
    void announceHeartRateValue(int heartRate) {
        if (AppUtils.isValidHeartRate(heartRate)) {
            speakInteger(heartRate, Gender.Masculine);
            if (!isValuesOnly()) {
                String unit = heartRate == 1 ? AppUtils.getString("AnnouncementWordMeasureHeartRateSng") :
                        AppUtils.getString("AnnouncementWordMeasureHeartRatePlu");
                speakFormat(" %s", unit);
            }
        }
    }

    /**
     * Feedback asking for a higher heart rate: the GoFaster word with a full stop, then, for a
     * valid rate, the heart-rate title from AppUtils.getTitle and the rate with its unit.
     */
    @Override
    void addHeartRateGoFaster(int heartRateGoFaster) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetHeartRateGoFaster"));
        if (AppUtils.isValidHeartRate(heartRateGoFaster)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleHeartRate"));
            announceHeartRateValue(heartRateGoFaster);
        }
    }

    /**
     * Feedback asking for a lower heart rate, shaped like addHeartRateGoFaster; an invalid rate
     * leaves only the first sentence.
     */
    @Override
    void addHeartRateGoSlower(int heartRateGoSlower) {
        speakFormat("%s.", AppUtils.getString("AnnouncementWordTargetHeartRateGoSlower"));
        if (AppUtils.isValidHeartRate(heartRateGoSlower)) {
            speakFormat(" %s, ", AppUtils.getTitle("AnnouncementWordTitleHeartRate"));
            announceHeartRateValue(heartRateGoSlower);
        }
    }
}
