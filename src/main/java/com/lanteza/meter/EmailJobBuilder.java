package com.lanteza.meter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds one automatic message from the items chosen for its channel and trigger, one
 * "Title: value" part per item, and sends it: a notification on this device, or an e-mail sent
 * through the upload queue. The values come from the run being recorded, or from a saved run.
 */
final class EmailJobBuilder {

    /**
     * E-mails whose items carry a map link wait here until the map has been uploaded.
     */
    private static final ArrayList pending = new ArrayList();

    private final int runId;
    private final boolean live;
    private final MessageChannel channel;
    private final ActivityContext trigger;
    private double time = Double.NaN;
    private double distance = Double.NaN;
    private boolean splitEnd;
    private boolean intervalEnd;
    private JSONObject watchData;
    private String text;

    private EmailJobBuilder(int runId, boolean live, MessageChannel channel, ActivityContext trigger) {
        this.runId = runId;
        this.live = live;
        this.channel = channel;
        this.trigger = trigger;
    }

    /**
     * A message about the run being recorded.
     */
    static EmailJobBuilder create(MessageChannel channel, ActivityContext trigger) {
        return new EmailJobBuilder(RunModel.getRunId(), true, channel, trigger);
    }

    static EmailJobBuilder begin(MessageChannel channel, ActivityContext trigger) {
        return create(channel, trigger);
    }

    /**
     * A message about a saved run.
     */
    static EmailJobBuilder create(int runId, MessageChannel channel, ActivityContext trigger) {
        return new EmailJobBuilder(runId, false, channel, trigger);
    }

    static EmailJobBuilder forRun(int runId, MessageChannel channel, ActivityContext trigger) {
        return create(runId, channel, trigger);
    }

    // region Event values

    /**
     * The run time of the event, in seconds; unset, the run time so far.
     */
    void setTime(double seconds) {
        time = seconds;
    }

    void setLimit(double seconds) {
        setTime(seconds);
    }

    /**
     * The distance of the event, in meters; unset, the distance so far.
     */
    void setDistance(double meters) {
        distance = meters;
    }

    void setValue(double meters) {
        setDistance(meters);
    }

    void setSplitEnd(boolean splitEnd) {
        this.splitEnd = splitEnd;
    }

    void setSplitFlag(boolean splitEnd) {
        setSplitEnd(splitEnd);
    }

    void setIntervalEnd(boolean intervalEnd) {
        this.intervalEnd = intervalEnd;
    }

    void setEndFlag(boolean intervalEnd) {
        setIntervalEnd(intervalEnd);
    }

    /**
     * Extra data that a paired watch shows with the notification.
     */
    void setWatchData(JSONObject data) {
        watchData = data;
    }

    // endregion

    // region Items

    /**
     * The items chosen for the channel and trigger: e-mail and notification settings keep a list
     * per trigger; a tweet and a MyFitnessPal note carry a fixed summary, the note with the links
     * its settings ask for.
     */
    private ArrayList items() {
        switch (channel) {
            case Email:
                return MetricField.parseList(AutoMessageSettings.getItemsFor(trigger));
            case Notify:
                return MetricField.parseList(NotificationSettings.getItemsFor(trigger));
            case Twitter:
                return new ArrayList(Arrays.asList(MetricField.Activity, MetricField.Distance, MetricField.RunTime,
                        MetricField.AverageSpeedPace, MetricField.MapLink));
            default:
                ArrayList list = new ArrayList(Arrays.asList(MetricField.Activity, MetricField.Distance, MetricField.RunTime,
                        MetricField.AverageSpeedPace, MetricField.Calories));
                addIf(list, BaseFirmwareHelper.hasMapLink(trigger), MetricField.MapLink);
                addIf(list, BaseFirmwareHelper.hasGpxLink(trigger), MetricField.GPXLink);
                addIf(list, BaseFirmwareHelper.hasTcxLink(trigger), MetricField.TCXLink);
                addIf(list, BaseFirmwareHelper.hasFitLink(trigger), MetricField.FITLink);
                addIf(list, BaseFirmwareHelper.hasCsvLink(trigger), MetricField.CSVLink);
                return list;
        }
    }

    private static void addIf(ArrayList list, boolean condition, MetricField kind) {
        if (condition) {
            list.add(kind);
        }
    }

    /**
     * A notification shows only its first lines: items past this many are cut; 0 means no limit.
     */
    int getItemLimit() {
        return channel == MessageChannel.Notify ? 4 : 0;
    }

    // endregion

    // region Building

    /**
     * The values a message reads, from the recording or from the saved run.
     */
    private static final class Values {
        String name;
        String activity;
        String notes;
        double runTime;
        double stoppedTime;
        double distance;
        double maxSpeed = -1.0;
        double calories = -1.0;
        double ascent = -1.0;
        double descent = -1.0;
        int avgHeartRate;
        int maxHeartRate;
        int avgPower;
        int maxPower;
        int steps;
    }

    private static int orZero(Integer value) {
        return value != null ? value : 0;
    }

    private Values values(int id, boolean fromRecording) {
        Values v = new Values();
        v.name = ActivityStore.getNameFor(id, ActivityTab.Run);
        v.notes = ActivityStore.getNotes(id);
        if (fromRecording) {
            UserActivity activity = UserActivity.getById(RunModel.getActiveActivityId());
            v.activity = activity != null ? activity.getName() : null;
            v.runTime = RunModel.getElapsedTime();
            v.stoppedTime = RunModel.getStoppedTime();
            v.distance = RunModel.getDistance();
            Double peak = RunModel.getPeakSpeed();
            v.maxSpeed = peak != null ? peak : -1.0;
            v.calories = RunModel.getEnergy();
            v.ascent = RunModel.getAscent();
            v.descent = RunModel.getDescent();
            v.avgHeartRate = orZero(RunModel.getAvgHeartRate());
            v.maxHeartRate = orZero(RunModel.getMaxHeartRate());
            v.avgPower = orZero(RunModel.getAvgPower());
            v.maxPower = orZero(RunModel.getMaxPower());
            v.steps = orZero(RunModel.getStepCount());
        } else {
            ActivityStore run = ActivityStore.loadRun(id);
            if (run != null) {
                v.activity = run.getDisplayName();
                v.runTime = run.getRunTime();
                v.stoppedTime = run.getStoppedTime();
                v.distance = run.getDistance();
                v.maxSpeed = run.getSpeed();
                v.calories = run.getCalories();
                v.ascent = run.getTotalAscent();
                v.descent = run.getTotalDescent();
                v.avgHeartRate = run.getAvgHeartRate();
                v.maxHeartRate = run.getMaxHeartRate();
                v.avgPower = run.getAvgPower();
                v.maxPower = run.getMaxPower();
                v.steps = run.getStepCount();
            }
        }
        if (!Double.isNaN(time)) {
            v.runTime = time;
        }
        if (!Double.isNaN(distance)) {
            v.distance = distance;
        }
        return v;
    }

    /**
     * The item's value as text; null when the run has none, and the item is left out.
     */
    private static String valueOf(MetricField kind, Values v, int id) {
        DistanceUnit unit = AppUtils.distanceUnit;
        double averageSpeed = v.runTime > 0.0 ? v.distance / v.runTime : 0.0;
        switch (kind) {
            case Route:
                return AppUtils.isBlank(v.name) ? null : v.name;
            case Activity:
                return AppUtils.isBlank(v.activity) ? null : v.activity;
            case Notes:
                return AppUtils.isBlank(v.notes) ? null : v.notes;
            case RunTime:
                return AppUtils.formatDuration(v.runTime);
            case StoppedTime:
                return AppUtils.formatDuration(v.stoppedTime);
            case TotalTime:
                return AppUtils.formatDuration(v.runTime + v.stoppedTime);
            case Distance:
                return AppUtils.formatDistance(unit, v.distance, false, true, true);
            case AverageSpeed:
                return averageSpeed > 0.0 ? AppUtils.formatSpeed(unit, averageSpeed, true) : null;
            case AveragePace:
                return averageSpeed > 0.0 ? AppUtils.formatPace(unit, AppUtils.speedToPace(averageSpeed), true) : null;
            case AverageSpeedPace:
                if (averageSpeed <= 0.0) {
                    return null;
                }
                return AppUtils.formatString("%s (%s)", AppUtils.formatSpeed(unit, averageSpeed, true),
                        AppUtils.formatPace(unit, AppUtils.speedToPace(averageSpeed), true));
            case FastestSpeed:
                return v.maxSpeed > 0.0 ? AppUtils.formatSpeed(unit, v.maxSpeed, true) : null;
            case FastestPace:
                return v.maxSpeed > 0.0 ? AppUtils.formatPace(unit, AppUtils.speedToPace(v.maxSpeed), true) : null;
            case Calories:
                return v.calories >= 0.0 ? AppUtils.formatCalories(v.calories, !AppUtils.useCalories) : null;
            case Ascent:
                return v.ascent >= 0.0 ? AppUtils.formatElevation(unit, v.ascent, true, true) : null;
            case Descent:
                return v.descent >= 0.0 ? AppUtils.formatElevation(unit, v.descent, true, true) : null;
            case AverageHeartRate:
                return v.avgHeartRate > 0 ? AppUtils.formatHeartRate(v.avgHeartRate, true) : null;
            case MaximumHeartRate:
                return v.maxHeartRate > 0 ? AppUtils.formatHeartRate(v.maxHeartRate, true) : null;
            case AveragePower:
                return v.avgPower > 0 ? AppUtils.formatPower(v.avgPower, true) : null;
            case MaximumPower:
                return v.maxPower > 0 ? AppUtils.formatPower(v.maxPower, true) : null;
            case Steps:
                return v.steps > 0 ? AppUtils.formatSteps(v.steps, true) : null;
            case MapLink:
                return ActivityStore.buildLink(id, "https", "kml", ActivityTab.Run);
            case GPXLink:
                return ActivityStore.buildLink(id, "https", "gpx", ActivityTab.Run);
            case TCXLink:
                return ActivityStore.buildLink(id, "https", "tcx", ActivityTab.Run);
            case FITLink:
                return ActivityStore.buildLink(id, "https", "fit", ActivityTab.Run);
            case CSVLink:
                return ActivityStore.buildLink(id, "https", "csv", ActivityTab.Run);
            default:
                return null;
        }
    }

    /**
     * A notification or a tweet is one line, its parts separated by commas; a mail or a note has a
     * line per item.
     */
    private String compose(int id, boolean fromRecording) {
        boolean oneLine = channel == MessageChannel.Notify || channel == MessageChannel.Twitter;
        return compose(items(), id, fromRecording, oneLine, getItemLimit());
    }

    /**
     * The given items of a saved run, as a calendar event's title (one line) or notes carry them.
     */
    static String textFor(int runId, String items, boolean oneLine) {
        return new EmailJobBuilder(runId, false, null, null).compose(MetricField.parseList(items), runId, false, oneLine, 0);
    }

    private String compose(ArrayList list, int id, boolean fromRecording, boolean oneLine, int limit) {
        if (list == null) {
            return "";
        }
        Values v = values(id, fromRecording);
        StringBuilder message = new StringBuilder();
        int count = 0;
        for (Object item : list) {
            if (limit > 0 && count >= limit) {
                break;
            }
            MetricField kind = (MetricField) item;
            String value = valueOf(kind, v, id);
            if (value == null) {
                continue;
            }
            if (count > 0) {
                message.append(oneLine ? ", " : "\n");
            }
            message.append(AppUtils.metricTitle(kind)).append(": ").append(value);
            count++;
        }
        return message.toString();
    }

    String build() {
        if (text == null) {
            text = compose(runId, live);
        }
        return text;
    }

    String buildText() {
        return build();
    }

    /**
     * The message as the latest saved run would give it, for the settings screens.
     */
    String getSampleText() {
        int latest = ActivityStore.getLatestRunId();
        return ActivityStore.isValidRunId(latest) ? compose(latest, false) : "";
    }

    int getMessageLength() {
        return getSampleText().length();
    }

    // endregion

    // region Sending

    private String title() {
        switch (trigger) {
            case EndInterval:
                return AppUtils.localize("LapIntervalTitle");
            default:
                return AppUtils.localize("AutoMessage" + trigger.name());
        }
    }

    private NotificationType notificationType() {
        switch (trigger) {
            case AtTimeInterval:
                return NotificationType.Time;
            case AtDistanceInterval:
                return NotificationType.Distance;
            case EndSplit:
                return NotificationType.EndSplit;
            case EndInterval:
                return NotificationType.EndInterval;
            default:
                return NotificationType.Default;
        }
    }

    /**
     * A notification is shown at once; an e-mail goes through submit.
     */
    void send() {
        if (channel == MessageChannel.Notify) {
            String message = build();
            if (!message.isEmpty()) {
                NotificationSettings.presentNotification(message, notificationType(), title(), watchData);
            }
        } else {
            submit();
        }
    }

    /**
     * Mails the message to the e-mail updates recipients. One with a map link first has the map
     * uploaded and waits for submitPending.
     */
    void submit() {
        build();
        ArrayList list = items();
        if (list != null && list.contains(MetricField.MapLink)) {
            ActivityStore.createMapLink(runId, trigger);
            pending.add(this);
        } else {
            mail();
        }
    }

    private void mail() {
        if (!build().isEmpty()) {
            AutoMessageSettings.sendEmail(text, ActivityStore.getNameFor(runId, ActivityTab.Run), null, trigger);
        }
    }

    /**
     * Mails every message that waited for its map.
     */
    static void submitPending() {
        ArrayList jobs = new ArrayList(pending);
        pending.clear();
        for (Object job : jobs) {
            ((EmailJobBuilder) job).mail();
        }
    }

    // endregion
}
