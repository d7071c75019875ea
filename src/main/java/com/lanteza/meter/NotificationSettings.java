/*
 * Keeps the user's notification settings as static fields that mirror one row (key=1) of the
 * notify table, and turns run progress and target checks into system notifications or outgoing
 * notify jobs. load reads that row into the fields and, if the row is marked uninitialised, writes
 * defaults through the setters, each of which updates its field and then its own column.
 * startTracking sets the three announced-split indexes and creates a repeating timer whose ticks
 * call checkAnnouncements. That method compares the current time, distance and default split
 * indexes with the last announced ones and announces only when an index grows. The target and
 * interval announcers are called from outside with current values and gate on canNotify. reset and
 * stopPolling cancel the timer.
 */
package com.lanteza.meter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

abstract class NotificationSettings {

    /**
     * Master switch; canNotify also needs grandfather or the Notify tier before anything is
     * announced.
     */
    private static boolean enabled;

    /**
     * Off stops checkAnnouncements from calling announceTimeInterval; it is persisted through
     * getMinutes and read back through fromMinutes.
     */
    private static ReminderInterval timeInterval;
    /**
     * Encoded MetricField list from MetricField.encode; the setter turns null into "", and the
     * stored value "-1" makes load call resetDefaults.
     */
    private static String timeIntervalItems;

    /**
     * Off stops distance-interval announcements; it is persisted through getValue and read back
     * through fromValue.
     */
    private static DistanceInterval distanceInterval;
    private static String distanceIntervalItems;

    /**
     * When true, a begin-split notification is posted on a fresh startTracking and each time the
     * default split index grows.
     */
    private static boolean beginSplit;
    /**
     * Decides only whether announceEndSplit sends the end-of-split job; the split index advances
     * either way.
     */
    private static boolean endSplit;
    private static String endSplitItems;

    private static boolean beginInterval;
    /**
     * Off never announces an interval end, Always always does, and LapsOnly does only when the
     * caller passes suppressLapSummary as true.
     */
    private static EndIntervalKind endIntervalKind;
    private static String endIntervalItems;

    /**
     * Second gate, next to canNotify, for every heart rate, cadence, power, speed and pace target
     * announcer.
     */
    private static boolean target;

    /**
     * Lets canNotify pass without the Notify tier check; it is only read from the database, and no
     * setter here writes it.
     */
    private static boolean grandfather;

    /**
     * Null while not tracking; startTracking creates it only if it is null, and reset and
     * stopPolling cancel it and set it back to null.
     */
    private static RepeatingTimer pollTimer;

    /**
     * Last announced split index for each check; an announcement fires only when the current index
     * is strictly greater, and the field is then raised to it.
     */
    private static int timeIntervalIndex;
    private static int distanceIntervalIndex;
    private static int endSplitIndex;

    /**
     * Maps the three kinds to localized labels; any other value reaches default and yields null,
     * so callers must handle a null label.
     */
    static String kindLabel(EndIntervalKind kind) {
        switch (kind) {
            case Off:
                return AppUtils.localizedString("Off");
            case LapsOnly:
                return AppUtils.localizedString("SettingsExportLapsOnly");
            case Always:
                return AppUtils.localizedString("AnnouncementsStartStopAlways");
            default:
                return null;
        }
    }

    /**
     * The spoken word alone becomes the status argument, while the text gets the value appended
     * only when it is valid; the text is built even if nothing is posted.
     */
    static void announceHeartRateOk(int heartRate) {
        String word = AppUtils.localizedString("AnnouncementWordTargetHeartRateOK");
        String notifyText = word;
        if (AppUtils.isValidHeartRate(heartRate))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepHeartRateFmt"), AppUtils.formatHeartRate(heartRate, true))));
        // Both the general gate and the target switch must hold; otherwise the method has no side
        // effect.
        if (canNotify() && target) {
            // The raw value is wrapped and paired with its MetricField before being handed to
            // buildTargetJson; the result is passed as apsData.
            IndexedValue hr = new IndexedValue(heartRate);
            JSONObject json = buildTargetJson(hr, MetricField.HeartRate);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    /**
     * Same flow as announceHeartRateOk, differing only in the localized word.
     */
    static void announceHeartRateGoFaster(int heartRate) {
        String word = AppUtils.localizedString("AnnouncementWordTargetHeartRateGoFaster");
        String notifyText = word;
        if (AppUtils.isValidHeartRate(heartRate))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepHeartRateFmt"), AppUtils.formatHeartRate(heartRate, true))));
        if (canNotify() && target) {
            IndexedValue hr = new IndexedValue(heartRate);
            JSONObject json = buildTargetJson(hr, MetricField.HeartRate);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announceHeartRateGoSlower(int heartRate) {
        String word = AppUtils.localizedString("AnnouncementWordTargetHeartRateGoSlower");
        String notifyText = word;
        if (AppUtils.isValidHeartRate(heartRate))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepHeartRateFmt"), AppUtils.formatHeartRate(heartRate, true))));
        if (canNotify() && target) {
            IndexedValue hr = new IndexedValue(heartRate);
            JSONObject json = buildTargetJson(hr, MetricField.HeartRate);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    /**
     * Step cadence variant: validity, template and formatting come from the step-cadence helpers,
     * and the value is wrapped the same way as heart rate.
     */
    static void announceStepCadenceOk(int cadence) {
        String word = AppUtils.localizedString("AnnouncementWordTargetStepCadenceOK");
        String notifyText = word;
        if (AppUtils.isValidStepCadence(cadence))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepStepCadenceFmt"), AppUtils.formatStepCadence(cadence, true))));
        if (canNotify() && target) {
            IndexedValue stepCadence = new IndexedValue(cadence);
            JSONObject json = buildTargetJson(stepCadence, MetricField.StepCadence);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announceStepCadenceGoFaster(int cadence) {
        String word = AppUtils.localizedString("AnnouncementWordTargetStepCadenceGoFaster");
        String notifyText = word;
        if (AppUtils.isValidStepCadence(cadence))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepStepCadenceFmt"), AppUtils.formatStepCadence(cadence, true))));
        if (canNotify() && target) {
            IndexedValue stepCadence = new IndexedValue(cadence);
            JSONObject json = buildTargetJson(stepCadence, MetricField.StepCadence);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announceStepCadenceGoSlower(int cadence) {
        String word = AppUtils.localizedString("AnnouncementWordTargetStepCadenceGoSlower");
        String notifyText = word;
        if (AppUtils.isValidStepCadence(cadence))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepStepCadenceFmt"), AppUtils.formatStepCadence(cadence, true))));
        if (canNotify() && target) {
            IndexedValue stepCadence = new IndexedValue(cadence);
            JSONObject json = buildTargetJson(stepCadence, MetricField.StepCadence);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    /**
     * Cycle cadence variant; unlike the heart rate and step cadence methods, it wraps the value in
     * IdHolder before building the payload.
     */
    static void announceCycleCadenceOk(int cadence) {
        String word = AppUtils.localizedString("AnnouncementWordTargetCycleCadenceOK");
        String notifyText = word;
        if (AppUtils.isValidCycleCadence(cadence))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepCycleCadenceFmt"), AppUtils.formatCycleCadence(cadence, true))));
        if (canNotify() && target) {
            IdHolder cycleCadence = new IdHolder(cadence);
            JSONObject json = buildTargetJson(cycleCadence, MetricField.CycleCadence);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announceCycleCadenceGoFaster(int cadence) {
        String word = AppUtils.localizedString("AnnouncementWordTargetCycleCadenceGoFaster");
        String notifyText = word;
        if (AppUtils.isValidCycleCadence(cadence))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepCycleCadenceFmt"), AppUtils.formatCycleCadence(cadence, true))));
        if (canNotify() && target) {
            IdHolder cycleCadence = new IdHolder(cadence);
            JSONObject json = buildTargetJson(cycleCadence, MetricField.CycleCadence);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announceCycleCadenceGoSlower(int cadence) {
        String word = AppUtils.localizedString("AnnouncementWordTargetCycleCadenceGoSlower");
        String notifyText = word;
        if (AppUtils.isValidCycleCadence(cadence))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepCycleCadenceFmt"), AppUtils.formatCycleCadence(cadence, true))));
        if (canNotify() && target) {
            IdHolder cycleCadence = new IdHolder(cadence);
            JSONObject json = buildTargetJson(cycleCadence, MetricField.CycleCadence);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    /**
     * Power variant; the value is wrapped in ValueHolder, and all these wrappers are accepted
     * where buildTargetJson expects a TargetValue.
     */
    static void announcePowerOk(int power) {
        String word = AppUtils.localizedString("AnnouncementWordTargetPowerOK");
        String notifyText = word;
        if (AppUtils.isValidPower(power))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepPowerFmt"), AppUtils.formatPower(power, true))));
        if (canNotify() && target) {
            ValueHolder holder = new ValueHolder(power);
            JSONObject json = buildTargetJson(holder, MetricField.Power);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announcePowerGoFaster(int power) {
        String word = AppUtils.localizedString("AnnouncementWordTargetPowerGoFaster");
        String notifyText = word;
        if (AppUtils.isValidPower(power))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepPowerFmt"), AppUtils.formatPower(power, true))));
        if (canNotify() && target) {
            ValueHolder holder = new ValueHolder(power);
            JSONObject json = buildTargetJson(holder, MetricField.Power);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announcePowerGoSlower(int power) {
        String word = AppUtils.localizedString("AnnouncementWordTargetPowerGoSlower");
        String notifyText = word;
        if (AppUtils.isValidPower(power))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepPowerFmt"), AppUtils.formatPower(power, true))));
        if (canNotify() && target) {
            ValueHolder holder = new ValueHolder(power);
            JSONObject json = buildTargetJson(holder, MetricField.Power);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    /**
     * Speed variant; the formatted value depends on the current activity's distance unit, which is
     * read before the gate.
     */
    static void announceSpeedOk(double speed) {
        // Called unconditionally, so a current activity must exist even when notifications are off
        // or the speed is invalid.
        DistanceUnit du = RunModel.getCurrentActivity().getDistanceUnit();
        String word = AppUtils.localizedString("AnnouncementWordTargetSpeedOK");
        String notifyText = word;
        if (AppUtils.isValidSpeed(speed))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepSpeedFmt"), AppUtils.formatSpeed(du, speed, true))));
        if (canNotify() && target) {
            // The double value is wrapped in Quantity for the payload, keeping the fractional part
            // that the int-based announcers lack.
            Quantity s = new Quantity(speed);
            JSONObject json = buildTargetJson(s, MetricField.Speed);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announceSpeedGoFaster(double speed) {
        DistanceUnit du = RunModel.getCurrentActivity().getDistanceUnit();
        String word = AppUtils.localizedString("AnnouncementWordTargetSpeedGoFaster");
        String notifyText = word;
        if (AppUtils.isValidSpeed(speed))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepSpeedFmt"), AppUtils.formatSpeed(du, speed, true))));
        if (canNotify() && target) {
            Quantity s = new Quantity(speed);
            JSONObject json = buildTargetJson(s, MetricField.Speed);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announceSpeedGoSlower(double speed) {
        DistanceUnit du = RunModel.getCurrentActivity().getDistanceUnit();
        String word = AppUtils.localizedString("AnnouncementWordTargetSpeedGoSlower");
        String notifyText = word;
        if (AppUtils.isValidSpeed(speed))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepSpeedFmt"), AppUtils.formatSpeed(du, speed, true))));
        if (canNotify() && target) {
            Quantity s = new Quantity(speed);
            JSONObject json = buildTargetJson(s, MetricField.Speed);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    /**
     * Pace variant; like speed, it reads the activity's distance unit first and wraps the double
     * in ScalarValue.
     */
    static void announcePaceOk(double pace) {
        DistanceUnit du = RunModel.getCurrentActivity().getDistanceUnit();
        String word = AppUtils.localizedString("AnnouncementWordTargetPaceOK");
        String notifyText = word;
        if (AppUtils.isValidPace(pace))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepPaceFmt"), AppUtils.formatPace(du, pace, true))));
        if (canNotify() && target) {
            ScalarValue p = new ScalarValue(pace);
            JSONObject json = buildTargetJson(p, MetricField.Pace);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announcePaceGoFaster(double pace) {
        DistanceUnit du = RunModel.getCurrentActivity().getDistanceUnit();
        String word = AppUtils.localizedString("AnnouncementWordTargetPaceGoFaster");
        String notifyText = word;
        if (AppUtils.isValidPace(pace))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepPaceFmt"), AppUtils.formatPace(du, pace, true))));
        if (canNotify() && target) {
            ScalarValue p = new ScalarValue(pace);
            JSONObject json = buildTargetJson(p, MetricField.Pace);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    static void announcePaceGoSlower(double pace) {
        DistanceUnit du = RunModel.getCurrentActivity().getDistanceUnit();
        String word = AppUtils.localizedString("AnnouncementWordTargetPaceGoSlower");
        String notifyText = word;
        if (AppUtils.isValidPace(pace))
            notifyText = notifyText.concat(AppUtils.format(", %s.", AppUtils.format(AppUtils.localizedString("AutoMessageCommaSepPaceFmt"), AppUtils.formatPace(du, pace, true))));
        if (canNotify() && target) {
            ScalarValue p = new ScalarValue(pace);
            JSONObject json = buildTargetJson(p, MetricField.Pace);
            presentNotification(notifyText, NotificationType.Target, word, json);
        }
    }

    private static JSONObject buildTargetJson(TargetValue value, MetricField field) {
        return null;
    }

    private static JSONObject buildEndIntervalJson(NotificationType kind, double startDistance, double endDistance) {
        return null;
    }

    /**
     * The interval text is suffixed with its duration when one is set, and only otherwise with its
     * distance, so a duration takes precedence.
     */
    static void announceBeginInterval() {
        String message = RunState.getIntervalText();
        String text = message;

        Double time = RunState.getIntervalDuration();
        if (time != null) {
            // The duration is formatted with TimeFormat.format(time, false) and joined with a
            // single space.
            text = text.concat(AppUtils.format(" %s", TimeFormat.format(time, false)));
        }
        else {
            // The distance is only looked up when there is no duration; if both are null, the bare
            // interval text is used.
            Double distance = RunState.getIntervalDistance();
            if (distance != null)
                text = text.concat(AppUtils.format(" %s", AppUtils.formatDistance(RunModel.getCurrentActivity().getDistanceUnit(), distance, false, true, false)));
        }

        // The same text serves as both message and status, and no payload is sent.
        if (canNotify() && isBeginInterval())
            presentNotification(text, NotificationType.BeginInterval, text, null);
    }

    /**
     * Example: with LapsOnly and suppressLapSummary false nothing is sent, with LapsOnly and true
     * a job is sent, and with Always the flag is ignored.
     */
    static void announceEndInterval(double startDistance, double endDistance, boolean suppressLapSummary) {
        if (canNotify() && (endIntervalKind == EndIntervalKind.Always ||
                ((endIntervalKind == EndIntervalKind.LapsOnly) && suppressLapSummary))) {
            // The EndInterval context later selects endIntervalItems through getItemsFor.
            EmailJobBuilder job = EmailJobBuilder.create(MessageChannel.Notify, ActivityContext.EndInterval);
            // The builder receives startDistance through setTime and endDistance through
            // setDistance, and the job is flagged as an interval end.
            job.setTime(startDistance);
            job.setDistance(endDistance);
            job.setIntervalEnd(true);
            // The extra payload is attached only when this tier check passes; the job is sent
            // either way.
            if (FeatureGate.checkTier(Feature.AppleWatch))
                job.setWatchData(buildEndIntervalJson(NotificationType.EndInterval, startDistance, endDistance));
            job.send();
        }
    }

    /**
     * Every field is reset before the query, so a failure partway leaves known defaults; timer and
     * indexes restart too, since load also clears pollTimer without cancelling it.
     */
    static void load() {
        ApplicationLog.logDebug("Notify init");
        enabled = false;
        timeInterval = ReminderInterval.Off;
        timeIntervalItems = null;
        distanceInterval = DistanceInterval.Off;
        distanceIntervalItems = null;
        beginSplit = false;
        endSplit = false;
        endSplitItems = null;
        beginInterval = false;
        endIntervalKind = EndIntervalKind.Off;
        endIntervalItems = null;
        target = false;
        grandfather = false;
        pollTimer = null;
        timeIntervalIndex = 0;
        distanceIntervalIndex = 0;
        endSplitIndex = 0;
        final String sql = "SELECT notifyEnabled, " +
                "notifyAtTimeInterval, notifyAtTimeIntervalItems," +
                "notifyAtDistanceInterval, notifyAtDistanceIntervalItems, " +
                "notifyBeginSplit, notifyEndSplit, notifyEndSplitItems, " +
                "notifyBeginInterval, notifyEndIntervalKind, notifyEndIntervalItems, " +
                "notifyTarget, notifyGrandfather " +
                "FROM notify WHERE key=1";
        SQLStatement stmt = new SQLStatement(sql);
        // A single step is taken, so the row with key=1 is expected to exist.
        stmt.step();
        // The column readers take no index, so this sequence must follow the SELECT column order
        // exactly; adding a column means adding a read at the same place.
        enabled = stmt.columnBoolean();
        timeInterval = ReminderInterval.fromMinutes(stmt.columnInt());
        timeIntervalItems = stmt.columnString();
        distanceInterval = DistanceInterval.fromValue(stmt.columnInt());
        distanceIntervalItems = stmt.columnString();
        beginSplit = stmt.columnBoolean();
        endSplit = stmt.columnBoolean();
        endSplitItems = stmt.columnString();
        beginInterval = stmt.columnBoolean();
        endIntervalKind = EndIntervalKind.fromCode(stmt.columnInt());
        endIntervalItems = stmt.columnString();
        target = stmt.columnBoolean();
        grandfather = stmt.columnBoolean();
        stmt.close();
        // resetDefaults rewrites every column, including the time items, so the marker is replaced
        // and defaults are applied only once.
        if (timeIntervalItems.equals("-1")) {  // settings not yet initialized
            resetDefaults();
        }
    }

    /**
     * Each setter writes its own column at once; the interval setters with Off skip their index
     * recomputation.
     */
    static void resetDefaults() {
        setEnabled(true);
        setTimeInterval(ReminderInterval.Off);
        setDistanceInterval(DistanceInterval.Off);
        setBeginSplit(false);
        setEndSplit(false);
        setBeginInterval(true);
        setEndIntervalKind(EndIntervalKind.LapsOnly);
        setTarget(false);
        String language = LanguageManager.getLanguageCode();
        // The language code is compared case-insensitively against three codes, and those
        // languages get the shorter item lists.
        boolean isGerman = language.equalsIgnoreCase("de");
        boolean isFrench = language.equalsIgnoreCase("fr");
        boolean isItalian = language.equalsIgnoreCase("it");
        String timeItems;
        String distanceItems;
        if (!isGerman && !isFrench && !isItalian) {
            // Both lists hold the same five fields, but the time list leads with RunTime and the
            // distance list with Distance, so each announcement opens with its trigger value.
            timeItems = MetricField.encode(MetricField.RunTime, MetricField.Distance, MetricField.SpeedPace,
                    MetricField.AverageSpeedPace, MetricField.FromAnyBMWTime);
            distanceItems = MetricField.encode(MetricField.Distance, MetricField.RunTime, MetricField.SpeedPace,
                    MetricField.AverageSpeedPace, MetricField.FromAnyBMWTime);
        }
        else {
            // no speed/pace items for these languages
            timeItems = MetricField.encode(MetricField.RunTime, MetricField.Distance, MetricField.FromAnyBMWTime);
            distanceItems = MetricField.encode(MetricField.Distance, MetricField.RunTime, MetricField.FromAnyBMWTime);
        }
        // End-of-split and end-of-interval announcements each default to one current-average item.
        String splitItems = MetricField.encode(MetricField.CurrentSplitAverageSpeedPace);
        String intervalItems = MetricField.encode(MetricField.CurrentIntervalAverageSpeedPace);
        setTimeIntervalItems(timeItems);
        setDistanceIntervalItems(distanceItems);
        setEndSplitItems(splitItems);
        setEndIntervalItems(intervalItems);
    }

    /**
     * Clears the item strings to null, unlike the setters, which store "", so getters and
     * getItemsFor return null until load runs; booleans, intervals and indexes are kept.
     */
    static void reset() {
        timeIntervalItems = null;
        distanceIntervalItems = null;
        endSplitItems = null;
        endIntervalItems = null;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * On a resume, indexes continue from the current splits, while a fresh start zeroes them and
     * may post a begin-split notification.
     */
    static void startTracking(boolean resuming) {
        // The null check keeps repeated calls from stacking several timers; the 5.0 period is
        // passed as-is to RepeatingTimer.
        if (pollTimer == null)
            pollTimer = new RepeatingTimer(5.0, new RepeatingTimer.TimerCallback() {
                @Override
                void onTick(RepeatingTimer timer) {
                    // Each tick goes through onPollTick into checkAnnouncements.
                    NotificationSettings.onPollTick();
                }
            });

        int currentTimeIntervalIndex = 0;
        int currentDistanceIntervalIndex = 0;
        int currentEndSplitIndex = 0;

        RunModel.DistanceSplit currentTimeSplit;
        RunModel.DistanceSplit currentDistanceSplit;
        RunModel.DistanceSplit currentEndSplit;

        if (resuming) {
            currentTimeSplit = RunModel.getDistanceSplitFor(timeInterval);
            currentDistanceSplit = RunModel.getDistanceSplit(distanceInterval);
            currentEndSplit = RunModel.getDistanceSplitDefault();

            // Only the time split may be null, which maps to index 0; the distance and default
            // splits are dereferenced directly.
            currentTimeIntervalIndex = (currentTimeSplit != null) ? currentTimeSplit.getIndex() : 0;
            currentDistanceIntervalIndex = currentDistanceSplit.getIndex();
            currentEndSplitIndex = currentEndSplit.getIndex();

            // continue from the current splits so that passed splits are not announced again
            timeIntervalIndex = currentTimeIntervalIndex;
            distanceIntervalIndex = currentDistanceIntervalIndex;
            endSplitIndex = currentEndSplitIndex;
        }
        else {
            // Zero indexes mean the first split whose index rises above 0 is announced.
            timeIntervalIndex = currentTimeIntervalIndex;
            distanceIntervalIndex = currentDistanceIntervalIndex;
            endSplitIndex = currentEndSplitIndex;

            // Only a fresh start announces the first split; a resume relies on the split checks.
            if (canNotify() && beginSplit) {
                String notifyText = AppUtils.localizedString("AnnouncementsSettingBeginSplit");
                presentNotification(notifyText, NotificationType.BeginSplit, AppUtils.localizedString("AnnouncementsSettingBeginSplit"), null);
            }
        }
    }

    static void onPollTick() {
        checkAnnouncements();
    }

    /**
     * Cancels the timer like reset does, but keeps the item strings.
     */
    static void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * canNotify is re-evaluated before each check, in the order time, distance, then split.
     */
    private static void checkAnnouncements() {
        if (canNotify() && timeInterval != ReminderInterval.Off)
            announceTimeInterval();
        if (canNotify() && distanceInterval != DistanceInterval.Off)
            announceDistanceInterval();
        // Runs when either split flag is set, so endSplitIndex keeps advancing even if only
        // beginSplit is on.
        if (canNotify() && (beginSplit || endSplit))
            announceEndSplit();
    }

    private static void announceTimeInterval() {
        // A null split means no time split applies, and the tick does nothing.
        RunModel.DistanceSplit curSplit = RunModel.getDistanceSplitFor(timeInterval);
        if (curSplit != null) {
            int idx = curSplit.getIndex();
            if (idx > timeIntervalIndex) {
                // The index is stored before the job is built, so later ticks in the same split do
                // not announce again.
                timeIntervalIndex = idx;
                EmailJobBuilder job = EmailJobBuilder.create(
                        MessageChannel.Notify,
                        ActivityContext.AtTimeInterval);
                Double curDistance = RunModel.getCurrentDistance();
                if (curDistance != null) {
                    double curSplitLength = curSplit.getLength();
                    // Rounds down to a whole multiple of the split length; for example, 2750 with
                    // length 500 gives floor(5.5) × 500 = 2500.
                    double startDistanceOfSplit = Math.floor(curDistance / curSplitLength) * curSplitLength;
                    job.setTime(startDistanceOfSplit);
                    SeriesBase distanceSeries = ActivityStore.getSeries(RunModel.getRunId());
                    if (distanceSeries != null) {
                        // The series is queried at that rounded value, and the result is capped at
                        // RunModel.getDistance(); for example, a lookup of 3.2 with a run distance
                        // of 3.0 sends 3.0.
                        double endDistanceOfSplit = distanceSeries.distanceAtTime(startDistanceOfSplit);
                        job.setDistance(endDistanceOfSplit);
                        double runDistance = RunModel.getDistance();
                        if (endDistanceOfSplit > runDistance) {
                            job.setDistance(runDistance);
                        }
                    }
                }
                // Sent even if the current distance or the series is missing, in which case it
                // carries only the context.
                job.send();
            }
        }
    }

    private static void announceDistanceInterval() {
        // Unlike the time split, this result is used without a null check.
        RunModel.DistanceSplit curSplit = RunModel.getDistanceSplit(distanceInterval);
        int idx = curSplit.getIndex();
        if (idx > distanceIntervalIndex) {
            distanceIntervalIndex = idx;
            EmailJobBuilder job = EmailJobBuilder.create(
                    MessageChannel.Notify,
                    ActivityContext.AtDistanceInterval);
            double curSplitLength = curSplit.getLength();
            // For example, a run distance of 7.3 with a split length of 2 gives floor(3.65) × 2 =
            // 6.
            double startDistanceOfSplit = Math.floor(RunModel.getDistance() / curSplitLength) * curSplitLength;
            job.setDistance(startDistanceOfSplit);
            SeriesBase distanceSeries = ActivityStore.getSeries(RunModel.getRunId());
            if (distanceSeries != null) {
                // setTime is called only when the series lookup exceeds the current distance, and
                // then with the current distance; otherwise no time is set on the job.
                double endDistanceOfSplit = distanceSeries.timeAtDistance(startDistanceOfSplit);
                Double curDistance = RunModel.getCurrentDistance();
                if (curDistance != null && endDistanceOfSplit > curDistance) {
                    job.setTime(curDistance);
                }
            }
            job.send();
        }
    }

    private static void announceEndSplit() {
        RunModel.DistanceSplit curSplit = RunModel.getDistanceSplitDefault();
        int idx = curSplit.getIndex();
        if (idx > endSplitIndex) {
            // Raised before checking isEndSplit, so split boundaries are consumed even when only
            // begin-split notifications are on.
            endSplitIndex = idx;

            // The end-of-split job is sent before the begin-split notification, so the two arrive
            // in that order at a boundary.
            if (isEndSplit()) {
                EmailJobBuilder job = EmailJobBuilder.create(
                        MessageChannel.Notify,
                        ActivityContext.EndSplit);
                double curSplitLength = curSplit.getLength();
                // Same rounding as the distance interval, but the length comes from the default
                // split.
                double startDistanceOfSplit = Math.floor(RunModel.getDistance() / curSplitLength) * curSplitLength;
                job.setDistance(startDistanceOfSplit);
                SeriesBase distanceSeries = ActivityStore.getSeries(RunModel.getRunId());
                if (distanceSeries != null) {
                    double endDistanceOfSplit = distanceSeries.timeAtDistance(startDistanceOfSplit);
                    Double curDistance = RunModel.getCurrentDistance();
                    if (curDistance != null && endDistanceOfSplit > curDistance) {
                        job.setTime(curDistance);
                    }
                }
                // Marks the job as a split end, so the EndSplit context picks endSplitItems.
                job.setSplitEnd(true);
                job.send();
            }

            // canNotify is checked again, although checkAnnouncements already checked it before
            // calling.
            if (canNotify() && beginSplit) {
                presentNotification(AppUtils.localizedString("AnnouncementsSettingBeginSplit"), NotificationType.BeginSplit, AppUtils.localizedString("AnnouncementsSettingBeginSplit"), null);
            }
        }
    }

    /**
     * The field changes first, then its column is written in its own statement, so settings are
     * saved one at a time with no grouping.
     */
    static void setEnabled(boolean _enabled) {
        NotificationSettings.enabled = _enabled;
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyEnabled=? WHERE key=1");
            stmt.bindBoolean(NotificationSettings.enabled);
            stmt.step();
            stmt.close();
        }
    }

    // the split reference is reset after the write
    static void setTimeInterval(ReminderInterval _timeInterval) {
        NotificationSettings.timeInterval = _timeInterval;
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyAtTimeInterval=? WHERE key=1");
            stmt.bindInt(timeInterval.getMinutes());
            stmt.step();
            stmt.close();
        }
        // Rebases the index so splits already passed are not announced; a null current distance
        // counts as 0, and Off leaves the old index unchanged.
        if (NotificationSettings.timeInterval != ReminderInterval.Off) {
            double splitLength = AppUtils.timeIntervalLength(NotificationSettings.timeInterval);
            Double curDistance = RunModel.getCurrentDistance();
            if (curDistance == null)
                curDistance = 0.0;
            // For example, a current distance of 1900 with a split length of 600 gives index 3, so
            // the next announcement comes at index 4.
            timeIntervalIndex = (int) Math.floor(curDistance / splitLength);
        }
    }

    static void setTimeIntervalItems(String _items) {
        // A null argument is stored as "" both in memory and in the column.
        timeIntervalItems = (_items != null) ? _items : "";
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyAtTimeIntervalItems=? WHERE key=1");
            stmt.bindString(timeIntervalItems);
            stmt.step();
            stmt.close();
        }
    }

    // the split reference is reset after the write
    static void setDistanceInterval(DistanceInterval _distanceInterval) {
        NotificationSettings.distanceInterval = _distanceInterval;
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyAtDistanceInterval=? WHERE key=1");
            // Persisted as getValue, which load maps back through DistanceInterval.fromValue.
            stmt.bindInt(distanceInterval.getValue());
            stmt.step();
            stmt.close();
        }
        // Uses AppUtils.distanceUnit for the split length, not the current activity's unit. E.g. a
        // distance of 4200 with a length of 1000 gives index 4.
        if (NotificationSettings.distanceInterval != DistanceInterval.Off) {
            double splitLength = AppUtils.distanceIntervalLength(
                    NotificationSettings.distanceInterval,
                    AppUtils.distanceUnit
            );
            distanceIntervalIndex = (int) Math.floor(
                    RunModel.getDistance() / splitLength
            );
        }
    }

    static void setDistanceIntervalItems(String _items) {
        // Null becomes "" here, as in the other item setters.
        distanceIntervalItems = (_items != null) ? _items : "";
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyAtDistanceIntervalItems=? WHERE key=1");
            stmt.bindString(distanceIntervalItems);
            stmt.step();
            stmt.close();
        }
    }

    static void setBeginSplit(boolean _beginSplit) {
        // Takes effect on the next start or split boundary, without restarting tracking.
        NotificationSettings.beginSplit = _beginSplit;
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyBeginSplit=? WHERE key=1");
            stmt.bindBoolean(NotificationSettings.beginSplit);
            stmt.step();
            stmt.close();
        }
    }

    static void setEndSplit(boolean _endSplit) {
        // Only changes whether the end-of-split job is sent; split tracking runs regardless.
        NotificationSettings.endSplit = _endSplit;
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyEndSplit=? WHERE key=1");
            stmt.bindBoolean(NotificationSettings.endSplit);
            stmt.step();
            stmt.close();
        }
    }

    static void setEndSplitItems(String _items) {
        // Null becomes ""; the EndSplit context reads this value through getItemsFor.
        endSplitItems = (_items != null) ? _items : "";
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyEndSplitItems=? WHERE key=1");
            stmt.bindString(endSplitItems);
            stmt.step();
            stmt.close();
        }
    }

    static void setBeginInterval(boolean _beginInterval) {
        // Read by announceBeginInterval through isBeginInterval at call time.
        NotificationSettings.beginInterval = _beginInterval;
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyBeginInterval=? WHERE key=1");
            stmt.bindBoolean(NotificationSettings.beginInterval);
            stmt.step();
            stmt.close();
        }
    }

    static void setEndIntervalKind(EndIntervalKind _endIntervalKind) {
        NotificationSettings.endIntervalKind = _endIntervalKind;
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyEndIntervalKind=? WHERE key=1");
            // Persisted as getCode, which load turns back with EndIntervalKind.fromCode.
            stmt.bindInt(NotificationSettings.endIntervalKind.getCode());
            stmt.step();
            stmt.close();
        }
    }

    static void setEndIntervalItems(String _items) {
        // Null becomes ""; the EndInterval context reads this value.
        endIntervalItems = (_items != null) ? _items : "";
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyEndIntervalItems=? WHERE key=1");
            stmt.bindString(endIntervalItems);
            stmt.step();
            stmt.close();
        }
    }

    static void setTarget(boolean _target) {
        // Turns every target announcer on or off at once; none of them has its own switch.
        NotificationSettings.target = _target;
        {
            SQLStatement stmt = new SQLStatement("UPDATE notify SET notifyTarget=? WHERE key=1");
            stmt.bindBoolean(NotificationSettings.target);
            stmt.step();
            stmt.close();
        }
    }

    /**
     * Contexts other than the four listed fall through and return null, and a null channel makes
     * the switch throw a NullPointerException.
     */
    static String getItemsFor(ActivityContext channel) {
        String items = null;
        switch (channel) {
            case AtTimeInterval:
                items = getTimeIntervalItems();
                break;
            case AtDistanceInterval:
                items = getDistanceIntervalItems();
                break;
            case EndSplit:
                items = getEndSplitItems();
                break;
            case EndInterval:
                items = getEndIntervalItems();
                break;
        }
        return items;
    }

    static String getTimeIntervalItems() {
        return timeIntervalItems;
    }

    static String getDistanceIntervalItems() {
        return distanceIntervalItems;
    }

    static String getEndSplitItems() {
        return endSplitItems;
    }

    static String getEndIntervalItems() {
        return endIntervalItems;
    }

    static ReminderInterval getTimeInterval() {
        return timeInterval;
    }

    static DistanceInterval getDistanceInterval() {
        return distanceInterval;
    }

    static boolean isBeginSplit() {
        return beginSplit;
    }

    static boolean isEndSplit() {
        return endSplit;
    }

    static boolean isEnabled() {
        return enabled;
    }

    static boolean isBeginInterval() {
        return beginInterval;
    }

    static boolean isTargetEnabled() { return target; }

    static boolean isGrandfather() {
        return grandfather;
    }

    static EndIntervalKind getEndIntervalKind() {
        return endIntervalKind;
    }

    /**
     * For example, with enabled true, grandfather false and the tier check failing, the result is
     * false; the tier is checked only when grandfather is false.
     */
    static boolean canNotify() {
        return enabled && (grandfather || FeatureGate.checkTier(Feature.Notify));
    }

    /**
     * The message is normalized and logged, then posted through the system NotificationManager;
     * with no application context it returns without posting or logging the event.
     */
    static void presentNotification(String message, NotificationType kind, String status, JSONObject apsData) {
        String notifyMessage = AppUtils.normalizeText(message);

        ApplicationLog.logFormatted("Notify presentNotification", "%s", notifyMessage);
        Context ctx = MeterApplication.getAppContext();
        if (ctx == null)
            return;

        Notification notification = new MeterNotificationBuilder(ctx, kind, notifyMessage).build();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The kind's code is the notification id, so a newer notification of the same kind
            // replaces the one still shown.
            nm.notify(kind.getCode(), notification);

            // The analytics event carries the kind's code and is logged only when a
            // NotificationManager was obtained.
            Bundle params = new Bundle();
            params.putInt("notify_kind", kind.getCode());
            EventLoggerStubs.logEvent("ab_notify", params);
        }
    }
}
