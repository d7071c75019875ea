/*
 * Keeps the automatic email update settings in static fields that mirror the single row with key=1
 * of the emailUpdates table: loadSettings fills every field from that row, and each setter changes
 * its field and then rewrites the matching column. While recording, a timer created in
 * onRecordingChanged calls reschedule, which sends time, distance and end-of-split updates
 * whenever the current split index passes the last one sent. The start, continue and stop handlers
 * queue their own jobs through EmailJobBuilder. sendEmail and sendCompletionEmail write a finished
 * message as a text file and hand it to the upload queue. Until loadSettings has run, the fields
 * hold Java's default values.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Arrays;

abstract class AutoMessageSettings {
    /**
     * Master switch; isActive and isSendingAllowed both return false while it is off.
     */
    private static boolean enabled;
    private static boolean sendOnStart;
    /**
     * Each field named with Items holds one trigger's list of metric fields, in the form
     * MetricField.toCsv builds and MetricField.parseList reads; every Items setter stores null as
     * an empty string.
     */
    private static String sendOnStartItems;
    private static boolean sendOnStop;
    private static String sendOnStopItems;
    private static boolean sendOnContinue;
    private static String sendOnContinueItems;
    private static boolean sendOnDone;
    private static String sendOnDoneItems;
    /**
     * Off disables the time trigger; setTimeInterval saves other values as their minute count.
     */
    private static ReminderInterval timeInterval;
    private static String timeIntervalItems;
    /**
     * Off disables the distance trigger; setDistanceInterval saves other values through getValue.
     */
    private static DistanceInterval distanceInterval;
    private static String distanceIntervalItems;
    private static boolean sendEndSplit;
    private static String sendEndSplitItems;
    private static boolean sendEndInterval;
    private static String sendEndIntervalItems;
    /**
     * Recipients as one string; isActive requires it to be non-null and non-empty, and sendEmail
     * falls back to it when called without addresses.
     */
    private static String toList;
    private static boolean promptOnDone;
    private static boolean includeSystem;
    /**
     * Created in onRecordingChanged only when none exists; stopped and set to null by
     * onRecordingStopped and clearSettings.
     */
    private static PeriodicTimer timer;
    /**
     * Split index of the last time-interval update sent; sendTimeUpdate sends only when the
     * current index is greater, so this baseline is reset when a recording starts or the interval
     * changes.
     */
    private static int lastTimeIntervalIndex;
    /**
     * Same kind of baseline for distance-interval updates, compared in sendDistanceUpdate.
     */
    private static int lastDistanceIntervalIndex;
    /**
     * Same kind of baseline for end-of-split updates, taken from the default distance split in
     * sendEndSplitUpdate.
     */
    private static int lastEndSplitIndex;

    static DistanceInterval getDistanceInterval() {
        return distanceInterval;
    }

    static String getDistanceIntervalItems() {
        return distanceIntervalItems;
    }

    static ReminderInterval getTimeInterval() {
        return timeInterval;
    }

    static String getTimeIntervalItems() {
        return timeIntervalItems;
    }

    /**
     * Writes a plain-text message, hands it to the upload queue and then records it in the
     * mailbox. A null toAddresses means the stored toList is used, and when the resulting list is
     * null or empty nothing at all happens. The message is "To: " plus the addresses, "Subject: "
     * plus name, a blank line, the data and a final newline, so a name of Run and data X give "To:
     * <list>\nSubject: Run\n\nX\n".
     */
    static void sendEmail(String data, String name, String toAddresses, ActivityContext trigger) {
        // True when the caller gave no addresses, which is exactly when the saved list replaces
        // them.
        boolean useToAddresses = toAddresses == null;
        if (useToAddresses) {
            toAddresses = getToList();
        }
        boolean isEmpty = toAddresses == null;
        if (!isEmpty) {
            isEmpty = toAddresses.isEmpty();
        }
        if (!isEmpty) {
            String fileName;
            byte[] bytes;
            String body = "To: %s\n";
            String bytesString = AppUtils.formatString(body, toAddresses);
            String subj = "Subject: %s\n\n";
            String entry = AppUtils.formatString(subj, name);
            String msg = bytesString.concat(entry);
            msg = msg.concat(data);
            msg = msg.concat("\n");
            bytes = AppUtils.toBytes(msg);
            // The file name depends only on the trigger; EndSplit, EndInterval and any other value
            // share the unknown-trigger name.
            switch (trigger) {
                case OnStart:
                    fileName = "emailUpdatesOnStartEmail.txt";
                    break;
                case OnStop:
                    fileName = "emailUpdatesOnStopEmail.txt";
                    break;
                case OnContinue:
                    fileName = "emailUpdatesOnContinueEmail.txt";
                    break;
                case OnDone:
                    fileName = "emailUpdatesOnDoneEmail.txt";
                    break;
                case AtTimeInterval:
                    fileName = "emailUpdatesAtTimeIntervalEmail.txt";
                    break;
                case AtDistanceInterval:
                    fileName = "emailUpdatesAtDistanceIntervalEmail.txt";
                    break;
                default:
                    fileName = "emailUpdatesUnknownEmail.txt";
                    break;
            }
            // The file is queued first, then pending uploads are pushed and paused ones resumed;
            // the mailbox entry, the share timestamp and the screen log follow only after the
            // upload was handed off.
            UploadFile.sendDataFile(fileName, bytes);
            UploadFile.sendPendingUploads();
            UploadFile.resumeAll();
            EmailUpdatesMailbox.addMessage(data, name, toAddresses);
            AppPropertiesStore.putDate(Timestamp.now(), "shareEmailUpdatesTime");
            EventLoggerStubs.logScreen("ab_share_email_updates");
        }
    }

    static boolean isSendEndInterval() {
        return sendEndInterval;
    }

    static String getSendEndIntervalItems() {
        return sendEndIntervalItems;
    }

    static boolean isSendEndSplit() {
        return sendEndSplit;
    }

    static String getSendEndSplitItems() {
        return sendEndSplitItems;
    }

    static boolean isSendOnContinue() {
        return sendOnContinue;
    }

    static String getSendOnContinueItems() {
        return sendOnContinueItems;
    }

    static boolean isSendOnDone() {
        return sendOnDone;
    }

    static String getSendOnDoneItems() {
        return sendOnDoneItems;
    }

    static boolean isSendOnStart() {
        return sendOnStart;
    }

    static String getSendOnStartItems() {
        return sendOnStartItems;
    }

    static boolean isSendOnStop() {
        return sendOnStop;
    }

    static String getSendOnStopItems() {
        return sendOnStopItems;
    }

    /**
     * Like every setter in this class, the field changes first and then a one-shot UPDATE on row
     * key=1 is stepped once and closed.
     */
    static void setEnabled(boolean b) {
        enabled = b;
        String sql = "UPDATE emailUpdates SET emailUpdatesEnabled=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindBoolean(b);
        updateStmt.step();
        updateStmt.close();
        // Only turning updates on notifies the mailbox; turning them off just stores the flag.
        if (b) {
            EmailUpdatesMailbox.notifyUpdated();
        }
    }

    static void setIncludeSystem(boolean b) {
        includeSystem = b;
        String sql = "UPDATE emailUpdates SET includeSystem=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindBoolean(includeSystem);
        updateStmt.step();
        updateStmt.close();
    }

    static void setPromptOnDone(boolean b) {
        promptOnDone = b;
        String sql = "UPDATE emailUpdates SET promptOnDone=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindBoolean(promptOnDone);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * Stores the interval's getValue number, which loadSettings turns back into an interval with
     * DistanceInterval.fromValue.
     */
    static void setDistanceInterval(DistanceInterval value) {
        distanceInterval = value;
        String sql = "UPDATE emailUpdates SET sendAtDistanceInterval=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        int intValue = distanceInterval.getValue();
        updateStmt.bindInt(intValue);
        updateStmt.step();
        updateStmt.close();
        // Sets the baseline to the number of whole intervals already covered, so
        // sendDistanceUpdate does not fire for intervals passed before the change. A distance of
        // 7.3 with an interval length of 2 gives 3.65, floored to 3, and the next update waits for
        // a split index above 3. Off leaves the old baseline.
        if (distanceInterval != DistanceInterval.Off) {
            double distance = RunModel.getDistance();
            double interval = AppUtils.intervalLength(distanceInterval, AppUtils.distanceUnit);
            double intervals = distance / interval;
            double splitIndex = Math.floor(intervals);
            lastDistanceIntervalIndex = (int) splitIndex;
        }
    }

    /**
     * Null becomes an empty string, so after this call neither the field nor the column holds
     * null.
     */
    static void setDistanceIntervalItems(String value) {
        if (value == null) {
            value = "";
        }
        distanceIntervalItems = value;
        String sql = "UPDATE emailUpdates SET sendAtDistanceIntervalItems=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindString(value);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * Saved as minutes and read back with ReminderInterval.fromMinutes.
     */
    static void setTimeInterval(ReminderInterval value) {
        timeInterval = value;
        String sql = "UPDATE emailUpdates SET sendAtTimeInterval=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        int minutes = timeInterval.getMinutes();
        updateStmt.bindInt(minutes);
        updateStmt.step();
        updateStmt.close();
        // Rebases the time baseline: the value from getCurrentDistance, or 0 when that is null, is
        // divided by the interval's seconds and floored, so 1500 with a 600-second interval gives
        // 2.5 and a baseline of 2. Off leaves the old baseline.
        if (timeInterval != ReminderInterval.Off) {
            Double dist = RunModel.getCurrentDistance();
            double splitIndex = 0.0D;
            if (dist != null) {
                splitIndex = dist.doubleValue();
            }
            double seconds = AppUtils.intervalSeconds(timeInterval);
            double intervals = splitIndex / seconds;
            splitIndex = Math.floor(intervals);
            lastTimeIntervalIndex = (int) splitIndex;
        }
    }

    static void setTimeIntervalItems(String value) {
        if (value == null) {
            value = "";
        }
        timeIntervalItems = value;
        String sql = "UPDATE emailUpdates SET sendAtTimeIntervalItems=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindString(value);
        updateStmt.step();
        updateStmt.close();
    }

    static void setSendEndInterval(boolean b) {
        sendEndInterval = b;
        String sql = "UPDATE emailUpdates SET sendEndInterval=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindBoolean(sendEndInterval);
        updateStmt.step();
        updateStmt.close();
    }

    static void setSendEndIntervalItems(String value) {
        if (value == null) {
            value = "";
        }
        sendEndIntervalItems = value;
        String sql = "UPDATE emailUpdates SET sendEndIntervalItems=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindString(value);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * Entry point for the timer tick; it only forwards to scheduleDueUpdates.
     */
    static void reschedule() {
        scheduleDueUpdates();
    }

    static void setSendEndSplit(boolean b) {
        sendEndSplit = b;
        String sql = "UPDATE emailUpdates SET sendEndSplit=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindBoolean(sendEndSplit);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * Reads the one settings row. The column accessors take no index, so the assignments must
     * follow the SELECT list's order exactly, and adding a column means changing both together.
     */
    static void loadSettings() {
        String tag = "EmailUpdates init";
        ApplicationLog.logDebug(tag);
        String sql = "SELECT emailUpdatesEnabled, sendOnStart, sendOnStartItems, sendOnStop, sendOnStopItems, sendOnContinue, sendOnContinueItems, sendOnDone, sendOnDoneItems, sendAtTimeInterval, sendAtTimeIntervalItems, sendAtDistanceInterval, sendAtDistanceIntervalItems, sendEndSplit, sendEndSplitItems, sendEndInterval, sendEndIntervalItems, toList, promptOnDone, includeSystem FROM emailUpdates WHERE key=1";
        SQLStatement readStmt = new SQLStatement(sql);
        readStmt.step();
        enabled = readStmt.columnBoolean();
        sendOnStart = readStmt.columnBoolean();
        sendOnStartItems = readStmt.columnString();
        sendOnStop = readStmt.columnBoolean();
        sendOnStopItems = readStmt.columnString();
        sendOnContinue = readStmt.columnBoolean();
        sendOnContinueItems = readStmt.columnString();
        sendOnDone = readStmt.columnBoolean();
        sendOnDoneItems = readStmt.columnString();
        timeInterval = ReminderInterval.fromMinutes(readStmt.columnInt());
        timeIntervalItems = readStmt.columnString();
        distanceInterval = DistanceInterval.fromValue(readStmt.columnInt());
        distanceIntervalItems = readStmt.columnString();
        sendEndSplit = readStmt.columnBoolean();
        sendEndSplitItems = readStmt.columnString();
        sendEndInterval = readStmt.columnBoolean();
        sendEndIntervalItems = readStmt.columnString();
        toList = readStmt.columnString();
        promptOnDone = readStmt.columnBoolean();
        includeSystem = readStmt.columnBoolean();
        readStmt.close();
        // A start item list of "-1" is treated as a sentinel, and resetToDefaults then overwrites
        // every trigger setting both in memory and in the row.
        if (sendOnStartItems.equals("-1")) {
            resetToDefaults();
        }
        // Intervals shorter than five minutes are raised to five minutes.
        if (timeInterval == ReminderInterval.Minutes1 || timeInterval == ReminderInterval.Minutes2
                || timeInterval == ReminderInterval.Minutes3 || timeInterval == ReminderInterval.Minutes4) {
            // The raise changes only the field; the stored column keeps its shorter minute count
            // until setTimeInterval is called, so every load repeats this step.
            timeInterval = ReminderInterval.Minutes5;
        }
    }

    /**
     * Same null-to-empty rule as the other Items setters.
     */
    static void setSendEndSplitItems(String value) {
        if (value == null) {
            value = "";
        }
        sendEndSplitItems = value;
        String sql = "UPDATE emailUpdates SET sendEndSplitItems=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindString(value);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * Drops four of the item lists and stops any running timer. Every other field keeps its value,
     * and the timer is null afterwards, so the next onRecordingChanged builds a new one.
     */
    static void clearSettings() {
        sendOnStartItems = null;
        sendOnDoneItems = null;
        sendEndSplitItems = null;
        sendEndIntervalItems = null;
        PeriodicTimer t = timer;
        if (t != null) {
            t.stop();
            timer = null;
        }
    }

    static void setSendOnContinue(boolean b) {
        sendOnContinue = b;
        String sql = "UPDATE emailUpdates SET sendOnContinue=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindBoolean(sendOnContinue);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * Builds an OnDone message for the current run and sends it, but only when asked, online and
     * not read-only. Recipients come from ShareActivity.collectEmailRecipients rather than toList,
     * and a null or empty result sends nothing. Passing them on keeps sendEmail from falling back
     * to the stored list, and the OnDone trigger selects the done file name.
     */
    static void sendCompletionEmail(boolean sendEmail) {
        if (sendEmail && !AppUtils.appOffline && !UserActivity.isReadOnly()) {
            String email = ShareActivity.collectEmailRecipients();
            boolean isEmpty = email == null;
            if (!isEmpty) {
                isEmpty = email.isEmpty();
            }
            if (!isEmpty) {
                int runId = RunModel.getRunId();
                ActivityContext trigger = ActivityContext.OnDone;
                EmailJobBuilder builder = EmailJobBuilder.create(runId, MessageChannel.Email, trigger);
                // The body comes from an EmailJobBuilder created for this run id; the subject is
                // the run's stored name.
                String msg = builder.build();
                String subject = ActivityStore.getNameFor(runId, ActivityTab.Run);
                AutoMessageSettings.sendEmail(msg, subject, email, trigger);
            }
        }
    }

    static void setSendOnContinueItems(String value) {
        if (value == null) {
            value = "";
        }
        sendOnContinueItems = value;
        String sql = "UPDATE emailUpdates SET sendOnContinueItems=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindString(value);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * Returns true as soon as one trigger is both switched on and has MapLink in its item list,
     * checking OnStart, OnStop, OnContinue, OnDone, time, distance, EndSplit and EndInterval in
     * that order. When updates are inactive or no trigger qualifies, it falls back to true only if
     * a submitted email exists and the OnDone list contains MapLink. The recording handlers use
     * the result to decide whether to flush pending jobs.
     */
    static boolean shouldSendOnTrigger() {
        boolean sendEvent;
        boolean isActive = isActive();
        if (isActive) {
            isActive = isSendOnStart();
            if (isActive) {
                isActive = hasMapLink(ActivityContext.OnStart);
            }
            sendEvent = isActive;
            if (!isActive) {
                isActive = isSendOnStop();
                if (isActive) {
                    isActive = hasMapLink(ActivityContext.OnStop);
                }
                sendEvent = isActive;
                if (!isActive) {
                    isActive = isSendOnContinue();
                    if (isActive) {
                        isActive = hasMapLink(ActivityContext.OnContinue);
                    }
                    sendEvent = isActive;
                    if (!isActive) {
                        isActive = isSendOnDone();
                        if (isActive) {
                            isActive = hasMapLink(ActivityContext.OnDone);
                        }
                        sendEvent = isActive;
                        if (!isActive) {
                            ReminderInterval timeInterval = getTimeInterval();
                            ReminderInterval off = ReminderInterval.Off;
                            isActive = timeInterval != off;
                            if (isActive) {
                                isActive = hasMapLink(ActivityContext.AtTimeInterval);
                            }
                            sendEvent = isActive;
                            if (!isActive) {
                                DistanceInterval distanceInterval = getDistanceInterval();
                                DistanceInterval distanceOff = DistanceInterval.Off;
                                isActive = distanceInterval != distanceOff;
                                if (isActive) {
                                    isActive = hasMapLink(ActivityContext.AtDistanceInterval);
                                }
                                sendEvent = isActive;
                                if (!isActive) {
                                    isActive = isSendEndSplit();
                                    if (isActive) {
                                        isActive = hasMapLink(ActivityContext.EndSplit);
                                    }
                                    sendEvent = isActive;
                                    if (!isActive) {
                                        isActive = isSendEndInterval();
                                        if (isActive) {
                                            isActive = hasMapLink(ActivityContext.EndInterval);
                                        }
                                        sendEvent = isActive;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            sendEvent = false;
        }
        // The fallback also runs when isActive is false, so a submitted email plus a map link in
        // the OnDone list is enough.
        if (!sendEvent) {
            String e = RegisterActivity.getSubmittedEmail();
            if (e != null) {
                sendEvent = hasMapLink(ActivityContext.OnDone);
            } else {
                sendEvent = false;
            }
        }
        return sendEvent;
    }

    static void setSendOnDone(boolean b) {
        sendOnDone = b;
        String sql = "UPDATE emailUpdates SET sendOnDone=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindBoolean(sendOnDone);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * Same chain as shouldSendOnTrigger but without the OnDone step and without the
     * submitted-email fallback, so it is false whenever updates are inactive.
     */
    static boolean isAnyTriggerEnabled() {
        boolean r;
        boolean isActive = isActive();
        if (isActive) {
            isActive = isSendOnStart();
            if (isActive) {
                isActive = hasMapLink(ActivityContext.OnStart);
            }
            r = isActive;
            if (!isActive) {
                isActive = isSendOnStop();
                if (isActive) {
                    isActive = hasMapLink(ActivityContext.OnStop);
                }
                r = isActive;
                if (!isActive) {
                    isActive = isSendOnContinue();
                    if (isActive) {
                        isActive = hasMapLink(ActivityContext.OnContinue);
                    }
                    r = isActive;
                    if (!isActive) {
                        ReminderInterval timeInterval = getTimeInterval();
                        ReminderInterval off = ReminderInterval.Off;
                        isActive = timeInterval != off;
                        if (isActive) {
                            isActive = hasMapLink(ActivityContext.AtTimeInterval);
                        }
                        r = isActive;
                        if (!isActive) {
                            DistanceInterval distanceInterval = getDistanceInterval();
                            DistanceInterval distanceOff = DistanceInterval.Off;
                            isActive = distanceInterval != distanceOff;
                            if (isActive) {
                                isActive = hasMapLink(ActivityContext.AtDistanceInterval);
                            }
                            r = isActive;
                            if (!isActive) {
                                isActive = isSendEndSplit();
                                if (isActive) {
                                    isActive = hasMapLink(ActivityContext.EndSplit);
                                }
                                r = isActive;
                                if (!isActive) {
                                    isActive = isSendEndInterval();
                                    if (isActive) {
                                        isActive = hasMapLink(ActivityContext.EndInterval);
                                    }
                                    r = isActive;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            r = false;
        }
        return r;
    }

    static void setSendOnDoneItems(String value) {
        if (value == null) {
            value = "";
        }
        sendOnDoneItems = value;
        String sql = "UPDATE emailUpdates SET sendOnDoneItems=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindString(value);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * True when the trigger's item list, fetched through getItemsFor, contains CSVLink; a list
     * without it gives false.
     */
    static boolean hasCsvLink(ActivityContext trigger) {
        String items = getItemsFor(trigger);
        ArrayList<MetricField> elements = MetricField.parseList(items);
        for (MetricField kind : elements) {
            MetricField csv = MetricField.CSVLink;
            if (kind == csv) {
                return true;
            }
        }
        return false;
    }

    static void setSendOnStart(boolean b) {
        sendOnStart = b;
        String sql = "UPDATE emailUpdates SET sendOnStart=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindBoolean(sendOnStart);
        updateStmt.step();
        updateStmt.close();
    }

    static void setSendOnStartItems(String value) {
        if (value == null) {
            value = "";
        }
        sendOnStartItems = value;
        String sql = "UPDATE emailUpdates SET sendOnStartItems=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindString(value);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * Same scan as hasCsvLink, looking for FITLink.
     */
    static boolean hasFitLink(ActivityContext trigger) {
        String items = getItemsFor(trigger);
        ArrayList<MetricField> elements = MetricField.parseList(items);
        for (MetricField kind : elements) {
            MetricField fit = MetricField.FITLink;
            if (kind == fit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan, looking for GPXLink.
     */
    static boolean hasGpxLink(ActivityContext trigger) {
        String items = getItemsFor(trigger);
        ArrayList<MetricField> elements = MetricField.parseList(items);
        for (MetricField kind : elements) {
            MetricField gpx = MetricField.GPXLink;
            if (kind == gpx) {
                return true;
            }
        }
        return false;
    }

    static void setSendOnStop(boolean b) {
        sendOnStop = b;
        String sql = "UPDATE emailUpdates SET sendOnStop=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindBoolean(sendOnStop);
        updateStmt.step();
        updateStmt.close();
    }

    static void setSendOnStopItems(String value) {
        if (value == null) {
            value = "";
        }
        sendOnStopItems = value;
        String sql = "UPDATE emailUpdates SET sendOnStopItems=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindString(value);
        updateStmt.step();
        updateStmt.close();
    }

    /**
     * Same scan, looking for MapLink; shouldSendOnTrigger and isAnyTriggerEnabled count a trigger
     * only when this returns true for it.
     */
    static boolean hasMapLink(ActivityContext trigger) {
        String items = getItemsFor(trigger);
        ArrayList<MetricField> elements = MetricField.parseList(items);
        for (MetricField kind : elements) {
            MetricField map = MetricField.MapLink;
            if (kind == map) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan, looking for TCXLink.
     */
    static boolean hasTcxLink(ActivityContext trigger) {
        String items = getItemsFor(trigger);
        ArrayList<MetricField> elements = MetricField.parseList(items);
        for (MetricField kind : elements) {
            MetricField tcx = MetricField.TCXLink;
            if (kind == tcx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stored as given, apart from null becoming empty; normalizeRecipients is not applied here.
     */
    static void setToList(String value) {
        if (value == null) {
            value = "";
        }
        toList = value;
        String sql = "UPDATE emailUpdates SET toList=? WHERE key=1";
        SQLStatement updateStmt = new SQLStatement(sql);
        updateStmt.bindString(value);
        updateStmt.step();
        updateStmt.close();
    }

    static boolean isEnabled() {
        return enabled;
    }

    /**
     * Prepares interval tracking and queues an opening message. With started true, the baselines
     * are taken from the current splits and an OnContinue job is sent. With started false, all
     * three baselines go to zero and an OnStart job is sent.
     */
    static void onRecordingChanged(boolean started) {
        PeriodicTimer t = timer;
        // A timer left from an earlier call is kept, so repeated calls to this method do not stack
        // timers.
        if (t == null) {
            // Checks every five seconds whether an interval update is due.
            timer = new PeriodicTimer(5.0, new PeriodicTimer.TimerCallback() {
                @Override
                void onTick(PeriodicTimer timer) {
                    AutoMessageSettings.reschedule();
                }
            });
        }
        RunModel.DistanceSplit split;
        if (started) {
            split = RunModel.getDistanceSplitFor(timeInterval);
            RunModel.DistanceSplit distanceSplit =
                    RunModel.getDistanceSplit(distanceInterval);
            RunModel.DistanceSplit defaultSplit = RunModel.getDistanceSplitDefault();
            // A null time split gives a time baseline of 0.
            if (split != null) {
                lastTimeIntervalIndex = split.getIndex();
            } else {
                lastTimeIntervalIndex = 0;
            }
            int index;
            // Taking baselines from the current split indices means interval updates go out only
            // for splits reached after this call.
            index = distanceSplit.getIndex();
            lastDistanceIntervalIndex = index;
            index = defaultSplit.getIndex();
            lastEndSplitIndex = index;
            boolean shouldSendEvent = isActive();
            if (shouldSendEvent) {
                shouldSendEvent = isSendOnContinue();
                if (shouldSendEvent) {
                    EmailJobBuilder builder =
                            EmailJobBuilder.begin(MessageChannel.Email, ActivityContext.OnContinue);
                    builder.submit();
                }
            }
        } else {
            // Zero baselines mean the first split with an index above 0 triggers each interval
            // update.
            lastTimeIntervalIndex = 0;
            lastDistanceIntervalIndex = 0;
            lastEndSplitIndex = 0;
            boolean shouldSendEvent = isActive();
            if (shouldSendEvent) {
                shouldSendEvent = isSendOnStart();
                if (shouldSendEvent) {
                    EmailJobBuilder builder =
                            EmailJobBuilder.begin(MessageChannel.Email, ActivityContext.OnStart);
                    builder.submit();
                }
            }
        }
        // After the opening job, pending jobs are flushed only when some trigger asks for a map
        // link, as decided by shouldSendOnTrigger.
        boolean shouldSendEvent = shouldSendOnTrigger();
        if (shouldSendEvent) {
            EmailJobBuilder.submitPending();
        }
    }

    /**
     * True when updates are enabled and the user is not read-only; unlike isActive, it does not
     * need a recipient list.
     */
    static boolean isSendingAllowed() {
        boolean enabled = isEnabled();
        if (enabled) {
            boolean readOnly = UserActivity.isReadOnly();
            if (readOnly) {
                enabled = false;
            } else {
                enabled = true;
            }
        } else {
            enabled = false;
        }
        return enabled;
    }

    /**
     * The timer stops before the stop message is queued, so the timer sends no interval update
     * after it.
     */
    static void onRecordingStopped() {
        PeriodicTimer t = timer;
        if (t != null) {
            t.stop();
            timer = null;
        }
        boolean shouldSend = isActive();
        if (shouldSend) {
            shouldSend = isSendOnStop();
            if (shouldSend) {
                EmailJobBuilder builder = EmailJobBuilder.begin(MessageChannel.Email, ActivityContext.OnStop);
                builder.submit();
            }
        }
        // Same flush rule as at the end of onRecordingChanged.
        shouldSend = shouldSendOnTrigger();
        if (shouldSend) {
            EmailJobBuilder.submitPending();
        }
    }

    /**
     * True only when updates are enabled, the user is not read-only, and toList is non-null and
     * non-empty; the registered email that hasRecipients accepts does not count here.
     */
    static boolean isActive() {
        boolean active = isEnabled();
        if (active) {
            active = UserActivity.isReadOnly();
            if (active) {
                active = false;
            } else {
                active = true;
            }
        } else {
            active = false;
        }
        if (active) {
            String list = toList;
            if (list != null) {
                active = list.isEmpty();
                if (active) {
                    active = false;
                } else {
                    active = true;
                }
            } else {
                active = false;
            }
        }
        return active;
    }

    /**
     * Runs on each timer tick and handles time, distance and end-of-split updates in that order,
     * each gated by isActive and its own setting. End-of-interval mails are not sent here;
     * sendEndIntervalUpdate sends them when called with the distances.
     */
    private static void scheduleDueUpdates() {
        boolean active = isActive();
        if (active) {
            ReminderInterval timeInterval = getTimeInterval();
            ReminderInterval off = ReminderInterval.Off;
            if (timeInterval != off) {
                sendTimeUpdate();
            }
        }
        active = isActive();
        if (active) {
            DistanceInterval distanceInterval = getDistanceInterval();
            DistanceInterval distanceOff = DistanceInterval.Off;
            if (distanceInterval != distanceOff) {
                sendDistanceUpdate();
            }
        }
        active = isActive();
        if (active && isSendEndSplit()) {
            sendEndSplitUpdate();
        }
    }

    /**
     * Maps each trigger to its item list; any trigger without a case yields null.
     */
    static String getItemsFor(ActivityContext trigger) {
        switch (trigger) {
            case OnStart:
                return getSendOnStartItems();
            case OnStop:
                return getSendOnStopItems();
            case OnContinue:
                return getSendOnContinueItems();
            case OnDone:
                return getSendOnDoneItems();
            case AtTimeInterval:
                return getTimeIntervalItems();
            case AtDistanceInterval:
                return getDistanceIntervalItems();
            case EndSplit:
                return getSendEndSplitItems();
            case EndInterval:
                return getSendEndIntervalItems();
            default:
                return null;
        }
    }

    static String getToList() {
        return toList;
    }

    /**
     * True when toList holds any text. Otherwise it is true only if a registered email exists, is
     * non-empty, and the every-run flag is set.
     */
    static boolean hasRecipients() {
        String toAddresses = getToList();
        boolean ret = true;
        boolean isEmpty = true;
        if (toAddresses != null) {
            isEmpty = toAddresses.isEmpty();
        }
        if (isEmpty) {
            String savedEmail = RegisterActivity.getRegisteredEmail();
            isEmpty = savedEmail == null;
            if (!isEmpty) {
                isEmpty = savedEmail.isEmpty();
            }
            boolean isEnabled = !isEmpty;
            boolean isEveryRun = RegisterActivity.isEmailEveryRun();
            return isEnabled && isEveryRun;
        }
        return ret;
    }

    /**
     * Fills the string resource EmailUpdatesSubjectFmt with AppUtils.subjectArgs.
     */
    static String getSubject() {
        String mask = AppUtils.getStringResource("EmailUpdatesSubjectFmt");
        return AppUtils.formatString(mask, AppUtils.subjectArgs());
    }

    static String getDefaultBody() {
        return null;
    }

    // Turns a list of addresses separated by commas, semicolons or whitespace
    // into a trimmed, comma-separated list.
    static String normalizeRecipients(String e) {
        // Commas and semicolons become spaces first, so every separator is whitespace before the
        // spaces are normalized.
        String target = ",";
        String replacement = " ";
        String tempEmail = e.replace(target, replacement);
        target = ";";
        replacement = " ";
        tempEmail = tempEmail.replace(target, replacement);
        tempEmail = AppUtils.normalizeSpaces(tempEmail);
        target = "@";
        replacement = ",";
        int length = tempEmail.length();
        // Each '@' marks an address, and the first space, newline or tab after it becomes a comma,
        // which ends that address. For "a@b;c@d" the semicolon step gives a space after "a@b", and
        // this loop turns that space into a comma, giving "a@b,c@d". The length is read once,
        // before the scan.
        for (int i = 0; i < length; i++) {
            int len = 1;
            IntPair pair = IntPair.of(i, len);
            String strIV = AppUtils.charAt(tempEmail, pair);
            boolean isMatch = strIV.equals(target);
            if (isMatch) {
                // Scanning resumes at the character after the '@'; if no whitespace follows, the
                // address runs to the end and no comma is added.
                for (i += len; i < length; ++i) {
                    pair = IntPair.of(i, len);
                    strIV = AppUtils.charAt(tempEmail, pair);
                    String testValue = " ";
                    if (!strIV.equals(testValue)) {
                        testValue = "\n";
                        if (!strIV.equals(testValue)) {
                            testValue = "\t";
                            if (!strIV.equals(testValue)) {
                                continue;
                            }
                        }
                    }
                    pair = IntPair.of(i, len);
                    tempEmail = AppUtils.replaceAt(tempEmail, pair, replacement);
                    break;
                }
            }
        }
        // The text is split at commas, empty pieces are dropped and the rest are trimmed, then
        // joined with ", ", so the example yields "a@b, c@d".
        replacement = ", ";
        String[] parts = tempEmail.split(",");

        ArrayList emailList = new ArrayList<String>(Arrays.asList(parts));
        // i advances only when an element is kept, because a removal shifts the next element into
        // slot i.
        for (int i = 0; i < emailList.size(); ) {
            String value = (String) emailList.get(i);
            boolean isEmpty = value == null || value.isEmpty();
            if (isEmpty) {
                emailList.remove(i);
            } else {
                value = AppUtils.trimValue(value);
                emailList.set(i, value);
                i += 1;
            }
        }
        String toAddresses = AppUtils.join(emailList, replacement);
        return toAddresses;
    }

    /**
     * Sends one distance update each time the split index for the chosen interval exceeds the
     * baseline, then moves the baseline to that index so the same split is not sent twice. The
     * value is the run distance rounded down to a whole number of split lengths: 7.3 with a length
     * of 2 gives floor(3.65) times 2, which is 6.0.
     */
    private static void sendDistanceUpdate() {
        RunModel.DistanceSplit distanceSplit =
                RunModel.getDistanceSplit(distanceInterval);
        int splitIndex = distanceSplit.getIndex();
        boolean send = splitIndex > lastDistanceIntervalIndex;
        if (send) {
            lastDistanceIntervalIndex = splitIndex;
            EmailJobBuilder builder = EmailJobBuilder.begin(
                    MessageChannel.Email, ActivityContext.AtDistanceInterval);
            double amount = distanceSplit.getLength();
            double value = Math.floor(RunModel.getDistance() / amount) * amount;
            builder.setValue(value);
            int runId = RunModel.getRunId();
            DistanceSeries distanceSeries = ActivityStore.getSeries(runId);
            // When the run has a distance series, the value is converted to its units; if it then
            // exceeds the current distance, that current distance becomes the job's limit.
            if (distanceSeries != null) {
                value = distanceSeries.convertToUnits(value);
                Double maxValue = RunModel.getCurrentDistance();
                if (maxValue != null && value > maxValue) {
                    builder.setLimit(maxValue);
                }
            }
            builder.submit();
        }
    }

    /**
     * Works like sendDistanceUpdate but uses the default split and its own baseline, and it marks
     * the job with the split flag.
     */
    private static void sendEndSplitUpdate() {
        RunModel.DistanceSplit distanceSplit = RunModel.getDistanceSplitDefault();
        int splitIndex = distanceSplit.getIndex();
        boolean send = splitIndex > lastEndSplitIndex;
        if (send) {
            lastEndSplitIndex = splitIndex;
            EmailJobBuilder builder =
                    EmailJobBuilder.begin(MessageChannel.Email, ActivityContext.EndSplit);
            double amount = distanceSplit.getLength();
            double value = Math.floor(RunModel.getDistance() / amount) * amount;
            builder.setValue(value);
            int runId = RunModel.getRunId();
            DistanceSeries distanceSeries = ActivityStore.getSeries(runId);
            if (distanceSeries != null) {
                value = distanceSeries.convertToUnits(value);
                Double maxValue = RunModel.getCurrentDistance();
                if (maxValue != null && value > maxValue) {
                    builder.setLimit(maxValue);
                }
            }
            builder.setSplitFlag(true);
            builder.submit();
        }
    }

    /**
     * Sends an update when the time-based split index rises above its baseline; if there is no
     * split for the interval, nothing happens and the baseline stays.
     */
    private static void sendTimeUpdate() {
        RunModel.DistanceSplit timeSplit =
                RunModel.getDistanceSplitFor(timeInterval);
        if (timeSplit == null) {
            return;
        }
        int splitIndex = timeSplit.getIndex();
        boolean send = splitIndex > lastTimeIntervalIndex;
        if (send) {
            lastTimeIntervalIndex = splitIndex;
            EmailJobBuilder builder =
                    EmailJobBuilder.begin(MessageChannel.Email, ActivityContext.AtTimeInterval);
            Double currentDist = RunModel.getCurrentDistance();
            // Unlike the distance path, the rounded value becomes the limit and its converted form
            // becomes the value. A current distance of 1250 with a split length of 300 gives
            // floor(4.17) times 300, which is 1200, and the converted value is capped at
            // RunModel.getDistance. Without a current distance, the job is sent with neither set.
            if (currentDist != null) {
                double amount = timeSplit.getLength();
                double value = Math.floor(currentDist / amount) * amount;
                builder.setLimit(value);
                int runId = RunModel.getRunId();
                DistanceSeries distanceSeries = ActivityStore.getSeries(runId);
                if (distanceSeries != null) {
                    value = distanceSeries.convertFromUnits(value);
                    builder.setValue(value);
                    double maxValue = RunModel.getDistance();
                    if (value > maxValue) {
                        builder.setValue(maxValue);
                    }
                }
            }
            builder.submit();
        } // if( send)
    } // sendTimeUpdate

    static boolean isIncludeSystem() {
        return includeSystem;
    }

    static boolean isPromptOnDone() {
        return promptOnDone;
    }

    /**
     * Writes every trigger setting through its setter, so both the fields and the row change;
     * toList, enabled and includeSystem are left alone. Start and done are switched on, stop and
     * continue off, and both intervals are set to Off.
     */
    static void resetToDefaults() {
        boolean b = true;
        setSendOnStart(b);
        b = false;
        setSendOnStop(b);
        setSendOnContinue(b);
        b = true;
        setSendOnDone(b);
        ReminderInterval off = ReminderInterval.Off;
        // Passing Off skips the baseline update in setTimeInterval and setDistanceInterval.
        setTimeInterval(off);
        DistanceInterval distanceOff = DistanceInterval.Off;
        setDistanceInterval(distanceOff);
        setPromptOnDone(false);
        setSendEndSplit(false);
        setSendEndInterval(false);
        // Every default list except the end-of-split and end-of-interval lists contains MapLink,
        // which shouldSendOnTrigger requires.
        MetricField route = MetricField.Route;
        MetricField mapLink = MetricField.MapLink;
        MetricField notes = MetricField.Notes;
        String startItems = MetricField.toCsv(route, mapLink, notes);
        setSendOnStartItems(startItems);
        MetricField runTime = MetricField.RunTime;
        MetricField stoppedTime = MetricField.StoppedTime;
        MetricField distance = MetricField.Distance;
        MetricField averageSpeedPace = MetricField.AverageSpeedPace;
        MetricField fastestSpeedPace = MetricField.FastestSpeedPace;
        MetricField fromAnyBMWTime = MetricField.FromAnyBMWTime;
        MetricField ascent = MetricField.Ascent;
        MetricField descent = MetricField.Descent;
        MetricField calories = MetricField.Calories;
        String stopItems = MetricField.toCsv(route, mapLink, runTime, stoppedTime, distance, averageSpeedPace, fastestSpeedPace,
                fromAnyBMWTime, ascent, descent, calories, notes);
        setSendOnStopItems(stopItems);
        // Stop and continue share one list; the done list has the same fields but is built
        // separately.
        setSendOnContinueItems(stopItems);
        String doneItems = MetricField.toCsv(route, mapLink, runTime, stoppedTime, distance, averageSpeedPace, fastestSpeedPace,
                fromAnyBMWTime, ascent, descent, calories, notes);
        setSendOnDoneItems(doneItems);
        MetricField speedPace = MetricField.SpeedPace;
        String timeItems = MetricField.toCsv(route, mapLink, runTime, stoppedTime, distance, speedPace,
                averageSpeedPace, fastestSpeedPace, fromAnyBMWTime, ascent, descent, calories, notes);
        setTimeIntervalItems(timeItems);
        // The time and distance intervals share a list that adds SpeedPace to the stop fields.
        setDistanceIntervalItems(timeItems);
        MetricField splitAverageSpeedPace = MetricField.CurrentSplitAverageSpeedPace;
        String endSplitItems = MetricField.toCsv(splitAverageSpeedPace, notes);
        setSendEndSplitItems(endSplitItems);
        MetricField intervalAverageSpeedPace = MetricField.CurrentIntervalAverageSpeedPace;
        String endIntervalItems = MetricField.toCsv(intervalAverageSpeedPace, notes);
        setSendEndIntervalItems(endIntervalItems);
    }

    /**
     * Called directly with the distances rather than from the timer, and it keeps no baseline.
     * Each call that passes isActive and the end-interval setting queues one job, with the total
     * distance as limit, the interval distance as value and the end flag set.
     */
    static void sendEndIntervalUpdate(double totalDistance, double intervalDistance) {
        boolean canSend = isActive();
        if (canSend) {
            canSend = isSendEndInterval();
            if (canSend) {
                EmailJobBuilder builder =
                        EmailJobBuilder.begin(MessageChannel.Email, ActivityContext.EndInterval);
                builder.setLimit(totalDistance);
                builder.setValue(intervalDistance);
                builder.setEndFlag(true);
                builder.submit();
            }
        }
    }
}
