/*
 * Collects app usage events and a large usage-statistics snapshot, writes them to the application
 * log, and hands the statistics to UploadFile as a query string. Event methods each build a small
 * String map, return early when AppUtils.analyticsDisabled is set, and pass the map to
 * logEventWithParams for logging. buildStatsMap reads many single-row and grouped queries from the
 * meter, run, voice, settings and activity tables, plus several stores, into one String-to-String
 * map. isStatsUploadDue decides once per calendar day whether statistics should go out, stamping
 * meter.statsUploadTime as it does so, and logAppQuit and flush use it to choose between uploading
 * and only logging. The initialized flag shared by init, release, logActiveChange and flush keeps
 * active-change events and stats flushing off until init has run.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract class Analytics {
    /**
     * Set by init and cleared by release; only logActiveChange and flush check it, so the other
     * log methods run whether or not init has been called.
     */
    private static boolean initialized;
    /**
     * One-shot override read by isStatsUploadDue: when true, the next check reports an upload as
     * due without touching the stored upload time and clears the flag.
     */
    private static boolean skipStatsUpload;

    private static void logEvent(String s) {
        // Writes the bare event name under a fixed label, with no parameters attached.
        ApplicationLog.logPair("Analytics logEvent", s);
    }

    private static void logEventWithParams(String s, Map map) {
        // Builds one line by appending ", key=value" per entry, so "register" with appName=A and
        // receiveNews=1 becomes "register, appName=A, receiveNews=1", with the pair order
        // following HashMap iteration and therefore unspecified.
        for (Object object : map.entrySet()) {
            // Every key and value is cast to String, so callers must put only String values in the
            // map or this throws ClassCastException.
            s = AppUtils.format("%s, %s=%s", s, (String) ((Map.Entry) object).getKey(), (String) ((Map.Entry) object).getValue());
        }
        ApplicationLog.logPair("Analytics logEvent", s);
    }

    private static void recordEvent(String s) {
    }

    private static void recordEventParams(String s, Map map) {
    }

    static void init() {
        ApplicationLog.logDebug("Analytics init");
        // The flag is set before the disabled check, so flush and logActiveChange treat the class
        // as ready even when analytics is disabled; both then stop on their own checks.
        initialized = true;
        if (AppUtils.analyticsDisabled) {
            return;
        }
        recordEvent("appLaunch");
        // The launch event carries the app name and the instance id so each launch line can be
        // tied to one install.
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("appName", AppUtils.getAppName());
        hashMap.put("appInstanceID", AppUtils.appInstanceId);
        logEventWithParams("appLaunch", hashMap);
    }

    static void onDeactivate() {
    }

    static void trackEvent(String s) {
        if (AppUtils.analyticsDisabled) {
            return;
        }
        recordEvent(s);
        logEvent(s);
    }

    /**
     * resignActive true reports appWillResignActive and false reports appDidBecomeActive. The current run
     * state is attached.
     */
    static void logActiveChange(boolean resignActive) {
        // Active-change events before init, or after release, are dropped entirely.
        if (!initialized) {
            return;
        }
        if (AppUtils.analyticsDisabled) {
            return;
        }
        String text;
        Map<String, Object> hashMap = new HashMap<>();
        if (resignActive) {
            text = "appWillResignActive";
        }
        else {
            text = "appDidBecomeActive";
        }
        RecordingState recordingState = RunModel.getRunState();
        String runState;
        // Each of the four known run states maps to a lower-case word; any other state, including
        // null, falls to the empty string and logs as "runState=".
        if (recordingState == RecordingState.Ready) {
            runState = "ready";
        }
        else if (recordingState == RecordingState.Running) {
            runState = "running";
        }
        else if (recordingState == RecordingState.Stopped) {
            runState = "stopped";
        }
        else if (recordingState == RecordingState.Review) {
            runState = "review";
        }
        else {
            runState = "";
        }
        hashMap.put("runState", runState);
        recordEventParams(text, hashMap);
        // A copy is passed to the logger so the map handed to recordEventParams is never the same
        // object as the logged one.
        logEventWithParams(text, new HashMap<String, Object>(hashMap));
    }

    static void logAddActivity(final ActivityKind type) {
        if (AppUtils.analyticsDisabled) {
            return;
        }
        final Map<String, Object> hashMap = new HashMap<String, Object>();
        // The activity type is reported by its display name from ActivityTypeInfo, not by its enum
        // constant.
        hashMap.put("activityType", ActivityTypeInfo.forType(type).getName());
        recordEventParams("addActivity", hashMap);
        logEventWithParams("addActivity", new HashMap<String, Object>(hashMap));
    }

    static void logAddRoute() {
        // Has no analyticsDisabled check, so the addRoute event is logged whenever this is called.
        recordEvent("addRoute");
        logEvent("addRoute");
    }

    static void logRegister() {
        if (AppUtils.analyticsDisabled) {
            return;
        }
        Map<String, Object> m = new HashMap<>();

        // Reads the single register row; the first column is read as a boolean and reported as "1"
        // or "0".
        SQLStatement s = new SQLStatement("SELECT receiveNews FROM register WHERE key=1");
        s.step();
        String receiveNews = s.columnBoolean() ? "1" : "0";
        // The statement is closed right after its one step, before the map is built.
        s.close();

        m.put("appName", AppUtils.getAppName());
        m.put("receiveNews", receiveNews);

        recordEventParams("register", m);
        logEventWithParams("register", new HashMap<>(m));
    }

    static void logRunDone(int runID, Timestamp timestamp) {
        // Runs recorded at an external location produce no runDone event at all, checked before
        // the disabled flag.
        if (!RunModel.isExternalLocation()) {
            if (AppUtils.analyticsDisabled) {
                return;
            }
            final ActivityStore.ActivityRecord run = ActivityStore.findRun(runID);
            // A run id with no stored record is skipped silently rather than logged with empty
            // metrics.
            if (run == null) {
                return;
            }
            final Map<String, Object> m = new HashMap<String, Object>();
            m.put("activityType", UserActivity.findById(run.getActivityId()).getTypeInfo().getName());
            // Only the activity type goes to recordEventParams; the per-run metrics below are
            // added to a separate copy that is logged only.
            recordEventParams("runDone", m);
            final Map<String, Object> map = new HashMap<String, Object>(m);
            map.put("runID", AppUtils.format("%d", runID));
            // Each metric is formatted with %f, so a run time of 1800 gives "1800.000000" under
            // the default six decimal places.
            map.put("runTime", AppUtils.format("%f", run.getRunTime()));
            map.put("stoppedTime", AppUtils.format("%f", run.getStoppedTime()));
            map.put("distance", AppUtils.format("%f", run.getDistance()));
            map.put("ascent", AppUtils.format("%f", run.getAscent()));
            map.put("descent", AppUtils.format("%f", run.getDescent()));
            map.put("calories", AppUtils.format("%f", run.getCalories()));
            map.put("weight", AppUtils.format("%f", run.getWeight()));
            logEventWithParams("runDone", map);
        }
    }

    static void logRunReset(final int runId, final Timestamp timestamp) {
        if (AppUtils.analyticsDisabled) {
            return;
        }
        // Reset, review, start and stop events all log just the run id formatted with %d; the
        // timestamp argument is not used in the event.
        recordEvent("runReset");
        final Map<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("runID", AppUtils.format("%d", runId));
        logEventWithParams("runReset", hashMap);
    }

    static void logRunReview(final int runId, final Timestamp timestamp) {
        if (AppUtils.analyticsDisabled) {
            return;
        }
        recordEvent("runReview");
        final Map<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("runID", AppUtils.format("%d", runId));
        logEventWithParams("runReview", hashMap);
    }

    static void logRunStart(final int runId, final Timestamp timestamp) {
        // Like logRunDone, start and stop are suppressed for external-location runs before the
        // disabled flag is looked at.
        if (RunModel.isExternalLocation()) {
            return;
        }
        if (AppUtils.analyticsDisabled) {
            return;
        }
        recordEvent("runStart");
        final Map<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("runID", AppUtils.format("%d", runId));
        logEventWithParams("runStart", hashMap);
    }

    static void logRunStop(final int runId, final Timestamp timestamp) {
        if (RunModel.isExternalLocation()) {
            return;
        }
        if (AppUtils.analyticsDisabled) {
            return;
        }
        recordEvent("runStop");
        final Map<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("runID", AppUtils.format("%d", runId));
        logEventWithParams("runStop", hashMap);
    }

    static void logAppQuit() {
        if (AppUtils.analyticsDisabled) {
            return;
        }
        // isStatsUploadDue also stamps the stored upload time when it returns true, so only the
        // first quit on a given calendar day takes the upload branch.
        if (isStatsUploadDue()) {
            ApplicationLog.logPair("Analytics logQuit", "upload stats");
            // On the due path collectQuitStats builds, strips and sends the stats but does not
            // force pending uploads out, since uploadNow is false.
            logEventWithParams("appQuit", collectQuitStats(false));
        }
        else {
            // Build stats map
            Map<String, String> m = buildStatsMap();

            // Strip empty values
            final Map<String, String> hashMap = new HashMap<String, String>();
            String key;
            String value;
            // Not-due path: the same snapshot is built and stripped of empty values but only
            // written to the log, with nothing sent.
            for (final Map.Entry<String, String> entry : m.entrySet()) {
                key = entry.getKey();
                value = AppUtils.nullIfEmpty(entry.getValue());
                if (value != null) {
                    hashMap.put(key, value);
                }
            }
            logEventWithParams("appQuit", hashMap);
        }
    }

    /**
     * Returns the stats with empty values removed, for logging; when analytics is enabled it also
     * queues the full snapshot for upload and, if uploadNow is set, pushes pending uploads and
     * processes the queue.
     */
    static Map collectQuitStats(final boolean uploadNow) {
        Map<String, String> m = buildStatsMap();

        // Strip empty values
        final Map<String, String> hashMap = new HashMap<String, String>();
        String key;
        String value;
        for (final Map.Entry<String, String> entry : m.entrySet()) {
            key = entry.getKey();
            // nullIfEmpty turns empty strings into null so they can be dropped; a stats key whose
            // value is "" is absent from the returned map.
            value = AppUtils.nullIfEmpty(entry.getValue());
            if (value != null) {
                hashMap.put(key, value);
            }
        }

        // The disabled check comes after the map is built, so a disabled caller still gets the
        // stripped map back but nothing is handed to UploadFile.
        if (AppUtils.analyticsDisabled) {
            return hashMap;
        }

        // The query string is built from the unstripped map m, so keys with empty values are still
        // sent as "key=" even though the returned map omits them.
        String query = buildQueryString(m);
        UploadFile.sendStats(query);

        if (uploadNow) {
            // Pending uploads are sent before the queue is processed, so the stats just queued by
            // sendStats go out in this same call.
            UploadFile.sendPendingUploads();
            UploadFile.processQueue();
        }

        return hashMap;
    }

    static String buildQueryString(final Map<String, String> map) {
        // Starts empty and joins each key=value pair with "&" through AppUtils.appendFormat; pair
        // order follows HashMap iteration, and an empty map yields an empty string.
        String result = "";
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            result = AppUtils.appendFormat(result, "&", "%s=%s", entry.getKey(), entry.getValue());
        }
        return result;
    }

    static Map buildStatsMap() {
        // Keys are fixed strings except the per-activity-type keys near the end, which are built
        // from type names; later puts under the same key replace earlier ones.
        Map<String, String> map = new HashMap<>();

        // These locals are reused across sections with different meanings, so count, total, number
        // and text must be read only in the section that last assigned them.
        String key;
        String value;
        int count;
        SQLStatement statement;
        double sum;
        int total;
        int powerCount;
        int heartRateCount;
        int number;
        int speedCount;
        int cadenceCount;
        double stoppedTimeSum;
        double distanceSum;
        double ascentSum;
        double descentSum;
        double caloriesSum;
        CoordinateConverter coord;
        String firstUseTime, column, iPadFirstUse, newsEnabled, field, fieldValue;

        key = "asIdentifier";
        value = "";
        map.put(key, value);
        key = "asTrackingEnabled";
        value = "0";
        map.put(key, value);

        // Pro legacy
        SQLStatement proStatement = SQLStatement.prepare("SELECT proLegacy, proUpgradeTime, eliteUpgradeTime, elitePurchaseTime FROM meter WHERE key=1");
        // Reads the single meter row once, taking four columns in order; the column getters are
        // positional, so changing the SELECT list means changing the reads below in the same
        // order.
        proStatement.step();
        boolean proLegacy = proStatement.columnBoolean();
        String proUpgradeTime = proStatement.columnString();
        String eliteUpgradeTime = proStatement.columnString();
        String elitePurchaseTime = proStatement.columnString();
        proStatement.deactivate();
        value = proLegacy
                ? "1"
                : "0";
        map.put("proLegacy", value);
        // Upgrade and purchase times are reported only when stored; an empty column leaves the key
        // out rather than sending an empty value.
        if (!proUpgradeTime.isEmpty()) {
            map.put("proUpgradeTime", proUpgradeTime);
        }
        if (!eliteUpgradeTime.isEmpty()) {
            map.put("eliteUpgradeTime", eliteUpgradeTime);
        }
        if (!elitePurchaseTime.isEmpty()) {
            map.put("elitePurchaseTime", elitePurchaseTime);
        }
        String text = "0";
        map.put("pro", text);
        // Elite status and the subscription expiration come from AppState, not from the meter
        // columns just read.
        value = AppState.isElite()
                ? "1"
                : "0";
        map.put("elite", value);
        Timestamp expirationDate = AppState.getSubscription().getExpirationDate();
        if (expirationDate != null) {
            map.put("eliteExpirationDate", SQLStatement.formatDate(expirationDate));
        }
        value = StepCounter.isAvailable()
                ? "1"
                : "0";
        map.put("canCountSteps", value);
        value = AppUtils.getDeviceModel();
        key = "model";
        // The device model is reported under both model and machine; when it is empty both keys
        // are left out.
        value = AppUtils.nullIfEmpty(value);
        if (value != null) {
            map.put(key, value);
        }
        key = "machine";
        if (value != null) {
            map.put(key, value);
        }
        key = "userInterfaceIdiomIsPhone";
        // Phone and pad flags are reported separately, each as "1" or "0".
        value = AppUtils.isPhone()
                ? "1"
                : "0";
        map.put(key, value);
        key = "userInterfaceIdiomIsPad";
        value = AppUtils.isPad()
                ? "1"
                : "0";
        map.put(key, value);
        key = "system";
        value = "1";
        map.put(key, value);
        key = "systemName";
        value = AppUtils.getSystemName();
        value = AppUtils.nullIfEmpty(value);
        if (value != null) {
            map.put(key, value);
        }
        key = "systemVersion";
        value = AppUtils.getSystemVersion();
        value = AppUtils.nullIfEmpty(value);
        if (value != null) {
            map.put(key, value);
        }
        key = "appVersion";
        value = AppUtils.getAppVersion();
        map.put(key, value);
        key = "appBuildNumber";
        value = AppUtils.getAppBuildNumber();
        map.put(key, value);
        key = "origAppBuildNumber";
        value = AppUtils.getOrigAppBuildNumber();
        // The original build number is optional and only added when non-null, unlike appVersion
        // and appBuildNumber, which are always put.
        if (value != null) {
            map.put(key, value);
        }
        key = "lang";
        value = LanguageManager.getLanguageCode();
        map.put(key, value);
        key = "locale";
        value = LanguageManager.getLocaleString();
        map.put(key, value);

        // Launch counts
        statement = SQLStatement.prepare("SELECT appLaunchCount FROM meter WHERE key=1");
        statement.step();
        count = statement.columnInt();
        statement.deactivate();
        key = "appLaunchCount";
        value = AppUtils.format("%d", count);
        map.put(key, value);
        statement = SQLStatement.prepare("SELECT iPhoneAppLaunchCount FROM meter WHERE key=1");
        statement.step();
        count = statement.columnInt();
        statement.deactivate();
        key = "iPhoneAppLaunchCount";
        value = AppUtils.format("%d", count);
        map.put(key, value);
        statement = SQLStatement.prepare("SELECT iPadAppLaunchCount FROM meter WHERE key=1");
        statement.step();
        count = statement.columnInt();
        statement.deactivate();
        key = "iPadAppLaunchCount";
        value = AppUtils.format("%d", count);
        map.put(key, value);

        // Database stuff
        key = "dbSizeKB";
        // Database size is divided by 1000 with long integer division, so 2,345,678 becomes 2345.
        value = AppUtils.format("%d", SQLStatement.getDatabaseSize() / 1000L);
        map.put(key, value);
        statement = SQLStatement.prepare("SELECT COUNT(*) FROM run");
        statement.step();
        count = statement.columnInt();
        statement.deactivate();
        key = "runs";
        value = AppUtils.format("%d", count);
        map.put(key, value);
        key = "routes";
        value = AppUtils.format("%d", RouteStore.getRouteCount());
        map.put(key, value);
        key = "activities";
        value = AppUtils.format("%d", UserActivity.getAll(false).size());
        map.put(key, value);
        key = "competitors";
        value = AppUtils.format("%d", Competitor.count());
        map.put(key, value);
        // A run counts as a calendar event or an import when that column is anything other than
        // the empty string.
        statement = SQLStatement.prepare("SELECT COUNT(*) FROM run WHERE calendarEventID <> ''");
        statement.step();
        count = statement.columnInt();
        statement.deactivate();
        key = "calendarEvents";
        value = AppUtils.format("%d", count);
        map.put(key, value);
        statement = SQLStatement.prepare("SELECT COUNT(*) FROM run WHERE importDict <> ''");
        statement.step();
        count = statement.columnInt();
        statement.deactivate();
        key = "imports";
        value = AppUtils.format("%d", count);
        map.put(key, value);
        statement = SQLStatement.prepare("SELECT COUNT(*) FROM run WHERE pathOnly = 1");
        statement.step();
        count = statement.columnInt();
        statement.deactivate();
        key = "paths";
        value = AppUtils.format("%d", count);
        map.put(key, value);
        key = "plansStarted";
        // plansStarted and plansDone come from two different TrainingPlans counts; the four
        // per-plan flags that follow check completion of each named plan.
        value = AppUtils.format("%d", TrainingPlans.countFlaggedPlans());
        map.put(key, value);
        key = "plansDone";
        value = AppUtils.format("%d", TrainingPlans.countAllFlaggedPlans());
        map.put(key, value);
        value = TrainingPlans.isDone(PlanType.FiveK)
                ? "1"
                : "0";
        map.put("plan5KDone", value);
        value = TrainingPlans.isDone(PlanType.TenK)
                ? "1"
                : "0";
        map.put("plan10KDone", value);
        value = TrainingPlans.isDone(PlanType.HalfMarathon)
                ? "1"
                : "0";
        map.put("planHalfMarathonDone", value);
        value = TrainingPlans.isDone(PlanType.Marathon)
                ? "1"
                : "0";
        map.put("planMarathonDone", value);
        value = Announcements.isInterruptIPod()
                ? "1"
                : "0";
        map.put("interruptIPod", value);
        value = AppUtils.format("%f", AppUtils.weight);
        map.put("weight", value);
        // One query sums six run columns over all runs; the six positional reads must stay in the
        // same order as the SELECT list.
        statement = SQLStatement.prepare("SELECT SUM(runTime), SUM(stoppedTime), SUM(distance), SUM(ascent), SUM(descent), SUM(calories) FROM run");
        statement.step();
        sum = statement.columnDouble();
        stoppedTimeSum = statement.columnDouble();
        distanceSum = statement.columnDouble();
        ascentSum = statement.columnDouble();
        descentSum = statement.columnDouble();
        caloriesSum = statement.columnDouble();
        statement.deactivate();
        text = AppUtils.format("%f", sum);
        map.put("runTime", text);
        text = AppUtils.format("%f", stoppedTimeSum);
        map.put("stoppedTime", text);
        text = AppUtils.format("%f", distanceSum);
        map.put("distance", text);
        text = AppUtils.format("%f", ascentSum);
        map.put("ascent", text);
        text = AppUtils.format("%f", descentSum);
        map.put("descent", text);
        text = AppUtils.format("%f", caloriesSum);
        map.put("calories", text);

        // Services always reported as off
        key = "twitter";
        value = "0";
        map.put(key, value);
        key = "facebook";
        value = "0";
        map.put(key, value);
        key = "dailymile";
        value = "0";
        map.put(key, value);
        // Each of these three flags reflects whether that integration currently holds a recipient,
        // token or connection.
        value = AutoMessageSettings.hasRecipients()
                ? "1"
                : "0";
        map.put("emailUpdates", value);
        value = StravaIntegration.hasAccessToken()
                ? "1"
                : "0";
        map.put("strava", value);
        value = BaseFirmwareHelper.isConnected()
                ? "1"
                : "0";
        map.put("myFitnessPal", value);

        // Each share and rating time is copied from the properties store only when it has text, so
        // unset times never appear as keys.
        value = AppPropertiesStore.getString("shareEmailUpdatesTime");
        if (AppUtils.hasText(value)) {
            map.put("shareEmailUpdatesTime", value);
        }
        value = AppPropertiesStore.getString("shareFacebookTime");
        if (AppUtils.hasText(value)) {
            map.put("shareFacebookTime", value);
        }
        value = AppPropertiesStore.getString("shareMyFitnessPalTime");
        if (AppUtils.hasText(value)) {
            map.put("shareMyFitnessPalTime", value);
        }
        value = AppPropertiesStore.getString("shareStravaTime");
        if (AppUtils.hasText(value)) {
            map.put("shareStravaTime", value);
        }
        value = AppPropertiesStore.getString("shareTwitterTime");
        if (AppUtils.hasText(value)) {
            map.put("shareTwitterTime", value);
        }
        value = AppPropertiesStore.getString("rateShowTime");
        if (AppUtils.hasText(value)) {
            map.put("rateShowTime", value);
        }
        value = AppPropertiesStore.getString("rateYesTime");
        if (AppUtils.hasText(value)) {
            map.put("rateYesTime", value);
        }
        value = AppPropertiesStore.getString("rateNoTime");
        if (AppUtils.hasText(value)) {
            map.put("rateNoTime", value);
        }
        // Total voices and free voices come from two counts on the same table, free being rows
        // with free=1.
        statement = SQLStatement.prepare("SELECT COUNT(*) FROM voice");
        statement.step();
        number = statement.columnInt();
        statement.deactivate();
        text = AppUtils.format("%d", number);
        map.put("voices", text);
        statement = SQLStatement.prepare("SELECT COUNT(*) FROM voice WHERE free=1");
        statement.step();
        number = statement.columnInt();
        statement.deactivate();
        text = AppUtils.format("%d", number);
        map.put("freeVoices", text);
        statement = SQLStatement.prepare("SELECT COUNT(*) FROM run WHERE heartRateFromHealth=1");
        statement.step();
        number = statement.columnInt();
        statement.deactivate();
        text = AppUtils.format("%d", number);
        map.put("heartRateFromHealthRunCount", text);
        value = AppUtils.remoteControl
                ? "1"
                : "0";
        map.put("remoteControlStartStop", value);
        key = "announcementsOnDemand";
        // The on-demand announcement setting is reported by its numeric code.
        value = AppUtils.format("%d", Announcements.getOnDemand().getCode());
        map.put(key, value);
        value = NotificationSettings.isEnabled()
                ? "1"
                : "0";
        map.put("notifications", value);

        // Sensor flags are built from one of two device sources; both branches fill wahooHRM,
        // wahooBSC, wahooSpeed, wahooCadence and wahooPower, but with different counting rules.
        if (DeviceSubsystem.isEnabled()) {
            ArrayList<WahooDevice> devices = WahooDevice.getDevices();
            number = 0;
            speedCount = 0;
            cadenceCount = 0;
            // In this branch number counts heart-rate devices, total counts combined
            // speed-and-cadence devices, and count counts power devices.
            count = 0;
            total = 0;
            if (devices != null) {
                for (final WahooDevice device : devices) {
                    if (device.allHeartRateSet()) {
                        number++;
                    }
                    // Speed and cadence are counted independently here, so one device with both
                    // raises wahooBSC, wahooSpeed and wahooCadence together.
                    if (device.allBikeSpeedSet() && device.allBikeCadenceSet()) {
                        total++;
                    }
                    if (device.allBikeSpeedSet()) {
                        speedCount++;
                    }
                    if (device.allBikeCadenceSet()) {
                        cadenceCount++;
                    }
                    if (device.allBikePowerSet()) {
                        count++;
                    }
                }
            }
            // Each flag is "1" when at least one device matched, so the exact counts are never
            // reported.
            value = (number > 0)
                    ? "1"
                    : "0";
            map.put("wahooHRM", value);
            value = (total > 0)
                    ? "1"
                    : "0";
            map.put("wahooBSC", value);
            value = (speedCount > 0)
                    ? "1"
                    : "0";
            map.put("wahooSpeed", value);
            value = (cadenceCount > 0)
                    ? "1"
                    : "0";
            map.put("wahooCadence", value);
            value = (count > 0)
                    ? "1"
                    : "0";
            map.put("wahooPower", value);
            // The remaining display and footpod flags are fixed at "0" and only present when the
            // device subsystem is enabled.
            map.put("wahooFP", "0");
            map.put("wahooDisplay", "0");
            map.put("wahooDisplayRflkt", "0");
            map.put("wahooDisplayRflktPlus", "0");
            map.put("wahooDisplayCasioWatch", "0");
        }
        else {
            powerCount = 0;
            heartRateCount = 0;
            count = 0;
            total = 0;
            // In this branch count means speed-and-cadence sensors, total speed-only sensors and
            // number cadence-only sensors, a different use of the same locals than above.
            number = 0;
            List<SensorInfo> sensors = DeviceManager.getDevices();
            // A null or empty sensor list leaves every counter at zero, so all five flags report
            // "0".
            if (AppUtils.hasItems(sensors)) {
                for (final SensorInfo info : sensors) {
                    // A sensor has a channel when its state is On, Off or Hide; any other status
                    // for that channel is treated as absent.
                    final boolean hasHeartRate = info.getHeartRateState() == SensorInfo.SensorStatus.On || info.getHeartRateState() == SensorInfo.SensorStatus.Off || info.getHeartRateState() == SensorInfo.SensorStatus.Hide;
                    final boolean hasSpeed = info.getSpeedState() == SensorInfo.SensorStatus.On || info.getSpeedState() == SensorInfo.SensorStatus.Off || info.getSpeedState() == SensorInfo.SensorStatus.Hide;
                    final boolean hasCadence = info.getCadenceState() == SensorInfo.SensorStatus.On || info.getCadenceState() == SensorInfo.SensorStatus.Off || info.getCadenceState() == SensorInfo.SensorStatus.Hide;
                    final boolean hasPower = info.getPowerState() == SensorInfo.SensorStatus.On || info.getPowerState() == SensorInfo.SensorStatus.Off || info.getPowerState() == SensorInfo.SensorStatus.Hide;
                    if (hasHeartRate) {
                        heartRateCount++;
                    }
                    // Speed and cadence are exclusive here: a sensor with both counts only toward
                    // wahooBSC, so wahooSpeed and wahooCadence reflect sensors with just one of
                    // the two.
                    if (hasSpeed && hasCadence) {
                        count++;
                    }
                    else if (hasSpeed) {
                        total++;
                    }
                    else if (hasCadence) {
                        number++;
                    }
                    if (hasPower) {
                        powerCount++;
                    }
                }
            }
            value = (heartRateCount > 0)
                    ? "1"
                    : "0";
            map.put("wahooHRM", value);
            value = (count > 0)
                    ? "1"
                    : "0";
            map.put("wahooBSC", value);
            value = (total > 0)
                    ? "1"
                    : "0";
            map.put("wahooSpeed", value);
            value = (number > 0)
                    ? "1"
                    : "0";
            map.put("wahooCadence", value);
            value = (powerCount > 0)
                    ? "1"
                    : "0";
            map.put("wahooPower", value);
        }

        // An interval is counted as completed when its original interval type id is non-zero.
        statement = SQLStatement.prepare("SELECT COUNT(*) FROM runInterval WHERE origIntervalTypeID<>0");
        statement.step();
        count = statement.columnInt();
        statement.deactivate();
        key = "intervalsCompleted";
        value = AppUtils.format("%d", count);
        map.put(key, value);
        // count and total now hold the activity and interval target counts and must not be
        // reassigned before the announcements flag below reads them.
        count = UserActivity.countWithTargets();
        field = "activitiesTargetCount";
        fieldValue = AppUtils.format("%d", count);
        map.put(field, fieldValue);
        total = UserActivity.countIntervalTargets();
        field = "intervalsTargetCount";
        fieldValue = AppUtils.format("%d", total);
        map.put(field, fieldValue);
        field = "announcements";
        // Announcements report "0" only when every listed announcement setting is off and both
        // target counts are zero; any one of them being on or non-zero gives "1". The result is
        // stored through key, reused here as a value.
        key = ((Announcements.getTimeInterval() == ReminderInterval.Off && Announcements.getDistanceInterval() == DistanceInterval.Off && Announcements.getStartStop() == RemoteControlMode.Off && !Announcements.isBeginSplit() && !Announcements.isEndSplit() && !Announcements.isBeginInterval() && !Announcements.isEndInterval() && Announcements.getTarget() == TargetMode.Off && count <= 0 && total <= 0) ? "0" : "1");
        map.put(field, key);
        key = "appleTTS";
        fieldValue = "1";
        map.put(key, fieldValue);
        key = "googleMaps";
        fieldValue = "1";
        map.put(key, fieldValue);
        statement = SQLStatement.prepare("SELECT startTime FROM run ORDER BY startTime ASC LIMIT 1");
        // step returns false when the run table is empty, so oldestRunTime is omitted; an empty
        // startTime is also skipped, and the statement is deactivated in both cases.
        if (statement.step()) {
            column = statement.columnString();
            if (!column.isEmpty()) {
                key = "oldestRunTime";
                value = column;
                map.put(key, value);
            }
        }
        statement.deactivate();
        statement = SQLStatement.prepare("SELECT firstUseTime, firstUseVersion, iPadFirstUse FROM meter WHERE key=1");
        statement.step();
        firstUseTime = statement.columnString();
        // column is reused to hold firstUseVersion, read second from the same row.
        column = statement.columnString();
        iPadFirstUse = (statement.columnBoolean()
                ? "1"
                : "0");
        statement.deactivate();
        if (!firstUseTime.isEmpty()) {
            key = "firstUseTime";
            value = firstUseTime;
            map.put(key, value);
        }
        if (!column.isEmpty()) {
            key = "firstUseVersion";
            value = column;
            map.put(key, value);
        }
        key = "iPadFirstUse";
        value = iPadFirstUse;
        map.put(key, value);

        // Last known location
        coord = RunModel.getLastLocation();
        if (coord != null) {
            // Latitude and longitude are added together only when horizontal accuracy is positive,
            // and altitude only when vertical accuracy is positive, so a zero or negative accuracy
            // leaves those keys out.
            if (coord.getHorizontalAccuracy() > 0.0) {
                key = "latitude";
                value = AppUtils.format("%f", coord.getLatitude());
                map.put(key, value);
                key = "longitude";
                value = AppUtils.format("%f", coord.getLongitude());
                map.put(key, value);
            }
            if (coord.getVerticalAccuracy() > 0.0) {
                key = "altitude";
                value = AppUtils.format("%f", coord.getAltitude());
                map.put(key, value);
            }
        }

        key = "bestActivityHas";
        // These two settings are reported by their numeric codes rather than by name.
        value = AppUtils.format("%d", AppUtils.bestRunHas.getCode());
        map.put(key, value);
        key = "appDistanceMeasure";
        value = AppUtils.format("%d", AppUtils.distanceUnit.getCode());
        map.put(key, value);
        key = "proximitySensingEnabled";
        value = "0";
        map.put(key, value);
        key = "landscapeModeEnabled";
        value = "0";
        map.put(key, value);
        key = "stopwatchBlack";
        value = (StopwatchSettings.isBlackBackground()
                ? "1"
                : "0");
        map.put(key, value);
        key = "stopwatchStatsTextStyle";
        value = AppUtils.format("%d", AppUtils.stopwatchStatsTextStyle.getValue());
        map.put(key, value);

        // Each row gives a type id and its run count; runs whose activity has that type are
        // grouped together.
        statement = SQLStatement.prepare("SELECT activityTypeID, COUNT(activityTypeID) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
        while (statement.step()) {
            count = statement.columnInt();
            total = statement.columnInt();
            // The type id is turned into a key by prefixing the type's display name, so a type
            // named Walk with 12 runs adds activityCountWalk=12; two ids with the same name would
            // leave only the last row's value.
            text = AppUtils.format("activityCount%s", ActivityTypeInfo.forType(ActivityKind.fromId(count)).getName());
            key = text;
            value = AppUtils.format("%d", total);
            map.put(key, value);
        }
        statement.deactivate();
        // The following five queries repeat the same grouping for run time, stopped time,
        // distance, ascent and descent, each with its own key prefix and values formatted with %f.
        statement = SQLStatement.prepare("SELECT activityTypeID, SUM(runTime) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
        while (statement.step()) {
            count = statement.columnInt();
            sum = statement.columnDouble();
            text = AppUtils.format("activityRunTime%s", ActivityTypeInfo.forType(ActivityKind.fromId(count)).getName());
            key = text;
            value = AppUtils.format("%f", sum);
            map.put(key, value);
        }
        statement.deactivate();
        statement = SQLStatement.prepare("SELECT activityTypeID, SUM(stoppedTime) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
        while (statement.step()) {
            count = statement.columnInt();
            sum = statement.columnDouble();
            text = AppUtils.format("activityStoppedTime%s", ActivityTypeInfo.forType(ActivityKind.fromId(count)).getName());
            key = text;
            value = AppUtils.format("%f", sum);
            map.put(key, value);
        }
        statement.deactivate();
        statement = SQLStatement.prepare("SELECT activityTypeID, SUM(distance) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
        while (statement.step()) {
            count = statement.columnInt();
            sum = statement.columnDouble();
            text = AppUtils.format("activityDistance%s", ActivityTypeInfo.forType(ActivityKind.fromId(count)).getName());
            key = text;
            value = AppUtils.format("%f", sum);
            map.put(key, value);
        }
        statement.deactivate();
        statement = SQLStatement.prepare("SELECT activityTypeID, SUM(ascent) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
        while (statement.step()) {
            count = statement.columnInt();
            sum = statement.columnDouble();
            text = AppUtils.format("activityAscent%s", ActivityTypeInfo.forType(ActivityKind.fromId(count)).getName());
            key = text;
            value = AppUtils.format("%f", sum);
            map.put(key, value);
        }
        statement.deactivate();
        statement = SQLStatement.prepare("SELECT activityTypeID, SUM(descent) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
        while (statement.step()) {
            count = statement.columnInt();
            sum = statement.columnDouble();
            text = AppUtils.format("activityDescent%s", ActivityTypeInfo.forType(ActivityKind.fromId(count)).getName());
            key = text;
            value = AppUtils.format("%f", sum);
            map.put(key, value);
        }
        statement.deactivate();
        // Calories use the same grouping, adding activityCalories keys per type.
        statement = SQLStatement.prepare("SELECT activityTypeID, SUM(calories) FROM run LEFT JOIN activity ON run.activityID=activity.activityID GROUP BY activityTypeID");
        while (statement.step()) {
            count = statement.columnInt();
            sum = statement.columnDouble();
            text = AppUtils.format("activityCalories%s", ActivityTypeInfo.forType(ActivityKind.fromId(count)).getName());
            key = text;
            value = AppUtils.format("%f", sum);
            map.put(key, value);
        }
        statement.deactivate();

        // News and ratings settings are read from the settings table as booleans and reported as
        // "1" or "0".
        statement = SQLStatement.prepare("SELECT newsEnabled FROM settings WHERE key=1");
        statement.step();
        newsEnabled = (statement.columnBoolean()
                ? "1"
                : "0");
        statement.deactivate();
        key = "newsEnabled";
        value = newsEnabled;
        map.put(key, value);
        statement = SQLStatement.prepare("SELECT ratings FROM settings WHERE key=1");
        statement.step();
        field = (statement.columnBoolean()
                ? "1"
                : "0");
        statement.deactivate();
        key = "ratings";
        value = field;
        map.put(key, value);
        // Reads the review-request row: an integer id, a UTC date and two strings, in that
        // positional order.
        statement = SQLStatement.prepare("SELECT requestReviewID, requestReviewTime, requestReviewVersion, requestReviewBuildNumber FROM meter WHERE key=1");
        statement.step();
        number = statement.columnInt();
        final Timestamp reviewTime = statement.columnUtcDate();
        final String reviewVersion = statement.columnString();
        final String reviewBuildNumber = statement.columnString();
        statement.deactivate();
        // Locale.US keeps the id in ASCII digits regardless of the device locale.
        text = String.format(Locale.US, "%d", number);
        map.put("requestReviewID", text);
        // Each review field is added only when non-null; the id is always reported, even as 0.
        if (reviewTime != null) {
            key = "requestReviewTime";
            value = SQLStatement.formatDate(reviewTime);
            map.put(key, value);
        }
        if (reviewVersion != null) {
            key = "requestReviewVersion";
            value = reviewVersion;
            map.put(key, value);
        }
        if (reviewBuildNumber != null) {
            key = "requestReviewBuildNumber";
            value = reviewBuildNumber;
            map.put(key, value);
        }
        field = "newsID";
        // The news id is always reported; the news time only when the properties store has text
        // for it.
        text = String.format(Locale.US, "%d", AppPropertiesStore.getNewsId());
        map.put(field, text);
        value = AppPropertiesStore.getString("newsTime");
        if (AppUtils.hasText(value)) {
            map.put("newsTime", value);
        }
        key = "setupDidBuyElite";
        // Each setup flag is "1" when DoneFlagStore has that exact name set, otherwise "0".
        value = (DoneFlagStore.isSet("setupDidBuyElite")
                ? "1"
                : "0");
        map.put(key, value);
        key = "setupDidSignInFriends";
        value = (DoneFlagStore.isSet("setupDidSignInFriends")
                ? "1"
                : "0");
        map.put(key, value);
        key = "setupDidEmailUpdates";
        value = (DoneFlagStore.isSet("setupDidEmailUpdates")
                ? "1"
                : "0");
        map.put(key, value);
        key = "setupDidFacebook";
        value = (DoneFlagStore.isSet("setupDidFacebook")
                ? "1"
                : "0");
        map.put(key, value);
        key = "setupDidTwitter";
        value = (DoneFlagStore.isSet("setupDidTwitter")
                ? "1"
                : "0");
        map.put(key, value);
        key = "setupDidStrava";
        value = (DoneFlagStore.isSet("setupDidStrava")
                ? "1"
                : "0");
        map.put(key, value);
        key = "setupDidMyFitnessPal";
        value = (DoneFlagStore.isSet("setupDidMyFitnessPal")
                ? "1"
                : "0");
        map.put(key, value);
        key = "setupDidCalendarSync";
        value = (DoneFlagStore.isSet("setupDidCalendarSync")
                ? "1"
                : "0");
        map.put(key, value);
        key = "setupDidHealthSaveOnDone";
        value = (DoneFlagStore.isSet("setupDidHealthSaveOnDone")
                ? "1"
                : "0");
        map.put(key, value);

        // Friends
        key = "friendsCount";
        // Friends count comes from countOf on the friend list, and the two comment totals from one
        // CommentCounts build.
        value = AppUtils.format("%d", AppUtils.countOf(FriendsStore.getFriendList()));
        map.put(key, value);
        FriendsStore.CommentCounts counts = FriendsStore.buildCommentCounts();
        key = "friendsCommentsAll";
        value = AppUtils.format("%d", counts.totalComments);
        map.put(key, value);
        key = "friendsCommentsActive";
        value = AppUtils.format("%d", counts.recentComments);
        map.put(key, value);
        Timestamp t;
        t = FriendsStore.getUsageTime();
        if (t != null) {
            key = "friendsUsageTime";
            // Each friends time is formatted with formatTime and the false flag, and each key is
            // omitted when its time is null.
            value = AppUtils.formatTime(t, false);
            map.put(key, value);
        }
        t = FriendsStore.getShareRunTime();
        if (t != null) {
            key = "friendsShareRunTime";
            value = AppUtils.formatTime(t, false);
            map.put(key, value);
        }
        t = FriendsStore.getAddCommentRunTime();
        if (t != null) {
            key = "friendsAddCommentRunTime";
            value = AppUtils.formatTime(t, false);
            map.put(key, value);
        }
        t = FriendsStore.getAcceptInvitationTime();
        if (t != null) {
            key = "friendsAcceptInvitationTime";
            value = AppUtils.formatTime(t, false);
            map.put(key, value);
        }
        t = FriendsStore.getInviteEmailTime();
        if (t != null) {
            key = "friendsInviteEmailTime";
            value = AppUtils.formatTime(t, false);
            map.put(key, value);
        }
        t = FriendsStore.getInviteMessageTime();
        if (t != null) {
            key = "friendsInviteMessageTime";
            value = AppUtils.formatTime(t, false);
            map.put(key, value);
        }
        t = FriendsStore.getInviteShareTime();
        if (t != null) {
            key = "friendsInviteShareTime";
            value = AppUtils.formatTime(t, false);
            map.put(key, value);
        }

        return map;
    }

    static boolean isStatsUploadDue() {
        // A pending skip flag is consumed here: it is cleared and the result is true without
        // reading or updating the stored upload time.
        boolean b = skipStatsUpload;
        boolean uploadDue = true;
        if (b) {
            skipStatsUpload = false;
        }
        else {
            Timestamp now = Timestamp.now();
            SQLStatement s = SQLStatement.prepare("SELECT statsUploadTime FROM meter WHERE key=1");
            s.step();
            Timestamp lastUpload = s.columnDate();
            s.deactivate();
            // With no stored upload time, an upload is always due and the time is stamped below.
            if (lastUpload == null) {
                uploadDue = true;
            }
            else {
                // Due when the last upload was on another calendar day
                Calendar lastCalendar = AppUtils.newCalendar();
                lastCalendar.setTime(lastUpload);
                Calendar nowCalendar = AppUtils.newCalendar();
                nowCalendar.setTime(now);
                // A difference in any of these three fields
                // counts as a new day. For example, a last upload at 23:50 and a call at 00:10 the
                // next day is due after twenty minutes, while a last upload at 00:10 and a call at
                // 23:50 the same day is not.
                final boolean yearChanged = lastCalendar.get(Calendar.YEAR) != nowCalendar.get(Calendar.YEAR);
                uploadDue = yearChanged || lastCalendar.get(Calendar.MONTH) != nowCalendar.get(Calendar.MONTH) || lastCalendar.get(Calendar.DAY_OF_MONTH) != nowCalendar.get(Calendar.DAY_OF_MONTH);
            }
            // The current time is written only when an upload is due, so later calls on the same
            // calendar day return false until the date changes.
            if (uploadDue) {
                s = SQLStatement.prepare("UPDATE meter SET statsUploadTime=? WHERE key=1");
                s.bind(now);
                s.step();
                s.deactivate();
            }
        }
        return uploadDue;
    }

    static void stop() {
        // Stopping forwards to onDeactivate and leaves the initialized flag as it is.
        onDeactivate();
    }

    static void release() {
        // After release, logActiveChange and flush do nothing until init is called again.
        initialized = false;
    }

    /**
     * Sends the usage statistics once they are due.
     */
    static void flush() {
        // The && keeps isStatsUploadDue from running, and so from stamping the upload time, when
        // init has not been called; when due, the stats are sent and the upload queue is processed
        // at once.
        if (initialized && isStatsUploadDue()) {
            collectQuitStats(true);
        }
    }
}
