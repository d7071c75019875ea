/*
 * Wraps one workout object from a friend's runArray, together with a map from user id to UserInfo,
 * and turns it into identity keys, comment state and display text. The constructor builds a
 * Comment for each object in commentsArray. Every Comment keeps the same users map and a reference
 * back to its entry, which isSeen hands to FriendsStore to compare against the workout's last view
 * time. RunKey names the workout by uuid when it has one and by install and run id otherwise, and
 * its toString text is what getKey returns. valueOf turns a MetricField into text, and filter and
 * getGridItems keep only the fields that yield text.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * A workout that a friend shares, as the friends service lists it in a friend's runArray: the run
 * object that ExtensionsBlock.writeJsonRun writes for an upload (activityName, routeName, notes,
 * startTimeSince1970, runTime, stoppedTime, distance, ascent, descent, calories, averageSpeed,
 * fastestSpeed, steps, avgHeartRate, maxHeartRate, avgCycleCadence, avgStepsPM, avgPower,
 * maxPower, powerOutput, avgTemperature, isLiveRun, weather, commentsArray), with the keys that
 * name the run on the service: userID, runUUID, or appInstanceID and runID, commentsHash, and
 * shared (false once its owner stopped sharing it).
 */
final class ActivityEntry {

    /**
     * Names a run on the friends service: its owner and its uuid, or, for a run with none, the app
     * install that recorded it and its run id there.
     */
    static final class RunKey {
        private final String userId;
        private final String uuid;
        private final String appInstanceId;
        /**
         * -1 in a uuid key; matches and toString ignore it there.
         */
        private final int runId;

        RunKey(String userId, String uuid) {
            this(userId, uuid, null, -1);
        }

        RunKey(String userId, String appInstanceId, int runId) {
            this(userId, null, appInstanceId, runId);
        }

        private RunKey(String userId, String uuid, String appInstanceId, int runId) {
            this.userId = userId;
            this.uuid = uuid;
            this.appInstanceId = appInstanceId;
            this.runId = runId;
        }

        /**
         * Keys of different users never match. When either key has a uuid the uuids decide, so a
         * uuid key never matches an install key, since its uuid is compared with null. Only when
         * neither has a uuid do run id and install id decide: u1/inst/7 matches u1/inst/7 but not
         * u1/inst/8.
         */
        boolean matches(RunKey other) {
            if (other == null || !Objects.equals(userId, other.userId)) {
                return false;
            }
            if (AppUtils.hasText(uuid) || AppUtils.hasText(other.uuid)) {
                return Objects.equals(uuid, other.uuid);
            }
            return runId == other.runId && Objects.equals(appInstanceId, other.appInstanceId);
        }

        /**
         * Writes the same keys that fromJson reads, so a key survives a round trip; runUUID takes
         * the place of appInstanceID and runID rather than joining them.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("userID", userId);
                if (AppUtils.hasText(uuid)) {
                    json.put("runUUID", uuid);
                } else {
                    json.put("appInstanceID", appInstanceId);
                    json.put("runID", runId);
                }
            } catch (org.json.JSONException ignored) {
            }
            return json;
        }

        static RunKey fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            String uuid = AppUtils.optString(json, "runUUID");
            // A missing runID reads as -1, the same value the uuid constructor stores.
            return AppUtils.hasText(uuid) ? new RunKey(json.optString("userID"), uuid)
                    : new RunKey(json.optString("userID"), AppUtils.optString(json, "appInstanceID"), json.optInt("runID", -1));
        }

        @Override
        public String toString() {
            // Gives "u1/abc" for a uuid key and "u1/inst/7" for an install key; getKey returns
            // this text, so changing the format changes the key that view times are stored under.
            return AppUtils.hasText(uuid) ? AppUtils.format("%s/%s", userId, uuid) : AppUtils.format("%s/%s/%d", userId, appInstanceId, runId);
        }
    }

    /**
     * One comment on the workout: userID, userEmail, timestamp (UTC text) and text.
     */
    static final class Comment {
        private final JSONObject json;
        private final Map users;
        private final ActivityEntry run;

        private Comment(JSONObject json, Map users, ActivityEntry run) {
            this.json = json;
            this.users = users;
            this.run = run;
        }

        String getUserId() {
            return json.optString("userID");
        }

        private UserInfo getUser() {
            // A null users map, or a commenter not in it, gives null, and the callers then fall
            // back to the comment's own userEmail.
            return users != null ? (UserInfo) users.get(getUserId()) : null;
        }

        private boolean isMine() {
            UserInfo user = getUser();
            // Without a known user, the comment is the user's own when its userEmail equals
            // FriendsStore's active user id.
            return user != null ? user.isMe() : Objects.equals(json.optString("userEmail"), FriendsStore.getActiveUserId());
        }

        /**
         * The commenter's name, or the e-mail when no name is set; withMe adds the "me" label to
         * the user's own comments.
         */
        String getName(boolean withMe) {
            UserInfo user = getUser();
            String name = user != null ? user.getName() : null;
            if (AppUtils.isEmpty(name)) {
                // The e-mail comes from UserInfo when the user is known, otherwise from the
                // comment's userEmail key, which optString reads as an empty string when absent.
                name = user != null ? user.getEmail() : json.optString("userEmail");
            }
            if (withMe && isMine()) {
                // Gives "name (label)", with the label looked up under CompetitorMe.
                name = AppUtils.format("%s (%s)", name, AppUtils.localize("CompetitorMe"));
            }
            return name;
        }

        String getBodyText() {
            return json.optString("text");
        }

        /**
         * The text to show or speak; quoted puts it between quotation marks.
         */
        String getText(boolean quoted) {
            return quoted ? AppUtils.format("\"%s\"", getBodyText()) : getBodyText();
        }

        /**
         * Who the spoken comment is from.
         */
        String getTarget() {
            return getName(false);
        }

        Timestamp getTimestamp() {
            Timestamp timestamp = AppUtils.parseTimestamp(json.optString("timestamp"));
            // An unreadable or missing timestamp counts as now, so the comment reads as just
            // written and getDuration gives 0.
            return timestamp != null ? timestamp : Timestamp.now();
        }

        /**
         * Seconds since the comment was written.
         */
        double getDuration() {
            // timeIntervalSinceNow is negative for a past time, so a comment written 90 seconds
            // ago gives -(-90) = 90; a timestamp in the future is clamped to 0.
            return Math.max(0.0, -getTimestamp().timeIntervalSinceNow());
        }

        /**
         * The user's own comments, and those written before the workout was last opened, count
         * as seen.
         */
        boolean isSeen() {
            if (isMine()) {
                return true;
            }
            Timestamp viewed = FriendsStore.getLastViewTime(run);
            // A workout never opened has no view time, so every comment by others on it is unseen;
            // a comment written at exactly the view time counts as seen.
            return viewed != null && viewed.compareTo(getTimestamp()) >= 0;
        }

        boolean isDotVisible() {
            return !isSeen();
        }
    }

    /**
     * A label and a value for a stats table.
     */
    static final class Item {
        private final String label;
        private final String value;

        Item(String label, String value) {
            this.label = label;
            this.value = value;
        }

        String getLabel() {
            return label;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * An icon and a value for the grid of a workout row.
     */
    static final class GridItem {
        private final Drawable icon;
        private final String label;

        GridItem(Drawable icon, String label) {
            this.icon = icon;
            this.label = label;
        }

        Drawable getIcon() {
            return icon;
        }

        String getLabel() {
            return label;
        }
    }

    private final JSONObject json;
    private final Map users;
    private final ArrayList<Comment> comments;

    ActivityEntry(JSONObject json, Map users) {
        this.json = json;
        this.users = users;
        // Comments stays null, not empty, when commentsArray is missing or has no elements;
        // elements that are not objects are skipped, so commentCount can be lower than the array's
        // length.
        JSONArray array = json.optJSONArray("commentsArray");
        if (array != null && array.length() > 0) {
            comments = new ArrayList<Comment>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject comment = array.optJSONObject(i);
                if (comment != null) {
                    comments.add(new Comment(comment, users, this));
                }
            }
        } else {
            comments = null;
        }
    }

    String getUserId() {
        return json.optString("userID");
    }

    String getUuid() {
        return AppUtils.optString(json, "runUUID");
    }

    int getRunId() {
        return json.optInt("runID", -1);
    }

    RunKey getRunKey() {
        String uuid = getUuid();
        // The same choice as RunKey.fromJson: a non-empty runUUID gives the uuid form, otherwise
        // userID, appInstanceID and runID (-1 when absent).
        return AppUtils.hasText(uuid) ? new RunKey(getUserId(), uuid) : new RunKey(getUserId(), AppUtils.optString(json, "appInstanceID"), getRunId());
    }

    RunKey getRun() {
        return getRunKey();
    }

    /**
     * The key under which the workout's view time is stored.
     */
    String getKey() {
        return getRunKey().toString();
    }

    Friend getFriend() {
        // Linear search of FriendsStore's list by user id; null when the list is null or the owner
        // is not among the friends.
        ArrayList<Friend> friends = FriendsStore.getFriendList();
        if (friends != null) {
            for (Friend friend : friends) {
                if (friend.getUserId().equals(getUserId())) {
                    return friend;
                }
            }
        }
        return null;
    }

    boolean isOwnRun() {
        // Own only when the owner is in the users map and that UserInfo says isMe; an owner
        // missing from the map never counts.
        UserInfo user = users != null ? (UserInfo) users.get(getUserId()) : null;
        return user != null && user.isMe();
    }

    /**
     * An own workout recorded by this install, which the local database holds.
     */
    boolean hasLocalRun() {
        // All three must hold: the run is the user's, its appInstanceID equals this install's, and
        // its run id exists in the local run table.
        return isOwnRun() && Objects.equals(AppUtils.optString(json, "appInstanceID"), AppUtils.appInstanceId)
                && ActivityStore.isKnownRunId(getRunId());
    }

    boolean isChecked() {
        // A workout without the shared key counts as shared.
        return json.optBoolean("shared", true);
    }

    boolean isSharing() {
        return isOwnRun() && isChecked();
    }

    ArrayList<Comment> getComments() {
        return comments;
    }

    JSONArray getCommentsArray() {
        return json.optJSONArray("commentsArray");
    }

    String getCommentsHash() {
        return AppUtils.optString(json, "commentsHash");
    }

    int commentCount() {
        // 0 rather than an exception when comments is null.
        return comments != null ? comments.size() : 0;
    }

    int getUnreadCount() {
        int count = 0;
        if (comments != null) {
            for (Comment comment : comments) {
                // Each call asks FriendsStore for the view time again through isSeen.
                if (!comment.isSeen()) {
                    count++;
                }
            }
        }
        return count;
    }

    Timestamp getStartTime() {
        // startTimeSince1970 is in milliseconds and Timestamp is given seconds, so 1500000 becomes
        // 1500.0; null only when the key is absent.
        return json.has("startTimeSince1970") ? new Timestamp(json.optDouble("startTimeSince1970") / 1000.0) : null;
    }

    Timestamp getStartDate() {
        return getStartTime();
    }

    TimerState getTimerState() {
        // Only an isLiveRun of true gives Running; a missing key gives Done.
        return json.optBoolean("isLiveRun") ? TimerState.Running : TimerState.Done;
    }

    /**
     * The activity and when it started.
     */
    String getPrimaryText() {
        Timestamp start = getStartTime();
        String activity = json.optString("activityName");
        // Without a start time the activity name alone is returned, empty when it is missing too.
        if (start == null) {
            return activity;
        }
        // Medium date and short time, in the locale LanguageManager gives rather than the device's
        // default.
        String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, LanguageManager.getLocale()).format(new Date(start.toEpochMillis()));
        return AppUtils.format("%s, %s", activity, when);
    }

    /**
     * The route, or the plan, the workout was on.
     */
    String getSecondaryText() {
        String route = AppUtils.optString(json, "routeName");
        // A workout with no route name falls back to planName.
        return AppUtils.hasText(route) ? route : AppUtils.optString(json, "planName");
    }

    String getTertiaryText() {
        return AppUtils.optString(json, "notes");
    }

    /**
     * Distance and time, and the number of comments.
     */
    String getFooterText() {
        // Distance and run time are always shown, as 0 when missing; the comment count is appended
        // only above zero, with the singular word for exactly 1.
        String text = AppUtils.format("%s, %s", AppUtils.formatDistance(AppUtils.distanceUnit, json.optDouble("distance", 0.0), false, true, true),
                AppUtils.formatDuration(json.optDouble("runTime", 0.0)));
        int count = commentCount();
        return count > 0 ? AppUtils.format("%s, %d %s", text, count, AppUtils.localize(count == 1 ? "CommentSng" : "CommentPlu")) : text;
    }

    /**
     * The stats that a workout row shows in its grid.
     */
    ArrayList getDataKey() {
        return FriendsStore.getSummaryStats();
    }

    /**
     * The workout's value for each of fields, as text; null where the workout has none.
     */
    private String valueOf(MetricField field) {
        // Fields without a case give null. For the sensor, speed, calories and weather fields a
        // missing or zero value also gives null, so filter and getGridItems leave them out, while
        // the time, distance, elevation and comment count cases always produce text.
        DistanceUnit unit = AppUtils.distanceUnit;
        double speed = json.optDouble("averageSpeed", 0.0);
        double fastest = json.optDouble("fastestSpeed", 0.0);
        switch (field) {
            case Comments:
                return AppUtils.format("%d", commentCount());
            case Activity:
                return AppUtils.optString(json, "activityName");
            case Route:
                return AppUtils.optString(json, "routeName");
            case Notes:
                return AppUtils.optString(json, "notes");
            case RunTime:
                return AppUtils.formatDuration(json.optDouble("runTime", 0.0));
            case StoppedTime:
                return AppUtils.formatDuration(json.optDouble("stoppedTime", 0.0));
            case TotalTime:
                return AppUtils.formatDuration(json.optDouble("runTime", 0.0) + json.optDouble("stoppedTime", 0.0));
            case Distance:
                return AppUtils.formatDistance(unit, json.optDouble("distance", 0.0), false, true, true);
            case Ascent:
                return AppUtils.formatElevation(unit, json.optDouble("ascent", 0.0), true, true);
            case Descent:
                return AppUtils.formatElevation(unit, json.optDouble("descent", 0.0), true, true);
            case Calories:
                return json.optDouble("calories", 0.0) > 0.0 ? AppUtils.formatCalories(json.optDouble("calories"), !AppUtils.useCalories) : null;
            case AverageSpeed:
                return speed > 0.0 ? AppUtils.formatSpeed(unit, speed, true) : null;
            case AveragePace:
                return speed > 0.0 ? AppUtils.formatPace(unit, AppUtils.speedToPace(speed), true) : null;
            case AverageSpeedPace:
                // activitySpeedBased picks speed or pace and counts as true when absent; a speed
                // of 0 or less gives null before it is consulted.
                return speed <= 0.0 ? null : json.optBoolean("activitySpeedBased", true) ? AppUtils.formatSpeed(unit, speed, true) : AppUtils.formatPace(unit, AppUtils.speedToPace(speed), true);
            case FastestSpeed:
                return fastest > 0.0 ? AppUtils.formatSpeed(unit, fastest, true) : null;
            case FastestPace:
                return fastest > 0.0 ? AppUtils.formatPace(unit, AppUtils.speedToPace(fastest), true) : null;
            case FastestSpeedPace:
                return fastest <= 0.0 ? null : json.optBoolean("activitySpeedBased", true) ? AppUtils.formatSpeed(unit, fastest, true) : AppUtils.formatPace(unit, AppUtils.speedToPace(fastest), true);
            case Steps:
                return json.optInt("steps") > 0 ? AppUtils.formatSteps(json.optInt("steps"), true) : null;
            case AverageStepCadence:
                return json.optInt("avgStepsPM") > 0 ? AppUtils.formatCadence(json.optInt("avgStepsPM"), true) : null;
            case AverageHeartRate:
                return json.optInt("avgHeartRate") > 0 ? AppUtils.formatHeartRate(json.optInt("avgHeartRate"), true) : null;
            case MaximumHeartRate:
                return json.optInt("maxHeartRate") > 0 ? AppUtils.formatHeartRate(json.optInt("maxHeartRate"), true) : null;
            case AverageCycleCadence:
                return json.optInt("avgCycleCadence") > 0 ? AppUtils.formatCadence(json.optInt("avgCycleCadence"), true) : null;
            case AveragePower:
                return json.optInt("avgPower") > 0 ? AppUtils.formatPower(json.optInt("avgPower"), true) : null;
            case MaximumPower:
                return json.optInt("maxPower") > 0 ? AppUtils.formatPower(json.optInt("maxPower"), true) : null;
            case PowerOutput:
                return json.optDouble("powerOutput", 0.0) > 0.0 ? AppUtils.formatPowerOutput(json.optDouble("powerOutput"), true) : null;
            case Temperature:
                JSONObject weather = json.optJSONObject("weather");
                // Both weather cases need a weather object; when one is present without tempC or
                // humidity, optDouble gives NaN and optInt gives 0, and those are formatted.
                return weather != null ? AppUtils.formatTemperature(weather.optDouble("tempC"), true) : null;
            case Humidity:
                JSONObject conditions = json.optJSONObject("weather");
                return conditions != null ? AppUtils.format("%d%%", conditions.optInt("humidity")) : null;
            default:
                return null;
        }
    }

    /**
     * The label and value of each of fields that the workout has, in the order given.
     */
    ArrayList filter(ArrayList fields) {
        ArrayList items = new ArrayList();
        if (fields != null) {
            for (Object field : fields) {
                String value = valueOf((MetricField) field);
                // Only fields with text become items, so a workout lacking a value shows no empty
                // row, and the order of fields is kept.
                if (AppUtils.hasText(value)) {
                    items.add(new Item(AppUtils.metricTitle((MetricField) field), value));
                }
            }
        }
        return items;
    }

    /**
     * The value of each of fields that the workout has, beside the stat icon.
     */
    ArrayList getGridItems(ArrayList fields) {
        ArrayList items = new ArrayList();
        if (fields != null) {
            for (Object field : fields) {
                String value = valueOf((MetricField) field);
                if (AppUtils.hasText(value)) {
                    // Every grid item gets the same stat icon, loaded anew for each; only the
                    // value differs.
                    items.add(new GridItem(AppUtils.loadIcon("icon_stat.png"), value));
                }
            }
        }
        return items;
    }
}
