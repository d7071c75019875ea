/*
 * Reads and writes the run table of the app's SQL database and the per-run tables keyed by runID,
 * such as coordinate, altitude, sensorData, runState and runInterval. An instance is built by
 * load, which copies every column named in columns into a text map; its getters parse from that
 * map, its setters record the column in changed, and saveFields writes just those columns in one
 * UPDATE. The static methods each run their own statement for one run id, so a loaded instance
 * does not see writes made through them until it is loaded again. Writes announce themselves
 * through notifications carrying the run id, and setTrim and deleteRun also rebuild or clear
 * caches that other classes keep per run.
 */
package com.lanteza.meter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The stored runs. The static side reads and writes the run table and the rows that hang off a
 * run; an instance is one run row, loaded whole, whose setters are written back by saveFields.
 * The nested record types are the same row under the names their callers give it.
 */
class ActivityStore {

    /**
     * The run columns an instance holds.
     */
    private static final String[] columns = {"runID", "routeID", "activityID", "competitorID", "startTime", "startTimeZone",
            "runTime", "stoppedTime", "badGPSTime", "distance", "ascent", "descent", "calories", "caloriesUseElevation", "maxSpeed",
            "minPace", "steps", "grossSteps", "maxStepsPM", "strideLength", "avgHeartRate", "maxHeartRate", "avgWheelRPM",
            "maxWheelRPM", "avgCrankRPM", "maxCrankRPM", "avgPower", "maxPower", "thresholdPower", "adjustedPower",
            "avgPowerBalance", "powerOutput", "powerIntensity", "powerScore", "peakPower20Sec", "peakPower1Min", "peakPower5Min",
            "peakPower10Min", "peakPower20Min", "peakPower1Hr", "bikeID", "shoesID", "wheelSize", "useIndoors", "useSteps",
            "useStepDistance", "stopDetection", "altitudeAdjust", "altitudeFromAltimeter", "weight", "age", "sex", "vO2Max",
            "temp", "minTemp", "maxTemp", "avgTemp", "locality", "notes", "pathname", "pathOnly", "import", "official",
            "dontLoadRunData", "runEditFlags", "runTimeBegin", "runTimeEnd", "uuid", "calendarEventID", "heartRateFromHealth"};

    /**
     * Built once from columns in the static block below; load depends on its result columns coming
     * in the same order as columns.
     */
    private static final String selectRunSql;

    static {
        // Produces "SELECT runID, routeID, ..., heartRateFromHealth FROM run WHERE runID=?", so
        // adding a column to columns is enough for instances to hold it.
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(columns[i]);
        }
        selectRunSql = sql.append(" FROM run WHERE runID=?").toString();
    }

    /**
     * Stays -1 for a record made with the no-argument constructor; getNumber then gives -1 and
     * getters that query by it find no rows.
     */
    private int runId = -1;
    /**
     * Column name to its text as read. Getters parse it on each call, and a missing or empty entry
     * reads as 0 unless a getter notes another default.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Each column appears once, in the order it was first set, and saveFields binds values in this
     * order.
     */
    private final ArrayList<String> changed = new ArrayList<>();

    ActivityStore() {
    }

    /**
     * Loads at once; when the row is missing, runId is still set and values stays empty, so every
     * getter returns its default.
     */
    private ActivityStore(int runId) {
        load(this, runId);
    }

    /**
     * runId is set before the query, so it holds the requested id even when no row is found. The
     * statement is cached and only deactivated, so later loads reuse it.
     */
    private static boolean load(ActivityStore record, int runId) {
        record.runId = runId;
        SQLStatement stmt = SQLStatement.getCachedStatement(selectRunSql);
        stmt.bindInt(runId);
        boolean found = stmt.step();
        if (found) {
            // Each columnString call takes the next result column, which is why the keys come from
            // columns in select order.
            for (String column : columns) {
                record.values.put(column, stmt.columnString());
            }
        }
        stmt.deactivate();
        return found;
    }

    //region Record views

    static final class ActivityInfo extends ActivityStore {
        /**
         * The record views all load through the private constructor and differ only in their type;
         * none adds its own query.
         */
        ActivityInfo(int runId) {
            super(runId);
        }
    }

    static final class ActivityRecord extends ActivityStore {
        ActivityRecord(int runId) {
            super(runId);
        }
    }

    static final class Record extends ActivityStore {
        Record(int runId) {
            super(runId);
        }
    }

    static final class StoredActivity extends ActivityStore {
        StoredActivity(int runId) {
            super(runId);
        }
    }

    static final class RunStats extends ActivityStore {
        RunStats(int runId) {
            super(runId);
        }
    }

    static final class RunTimes extends ActivityStore {
        RunTimes(int runId) {
            super(runId);
        }
    }

    static final class RunTotals extends ActivityStore {
        RunTotals(int runId) {
            super(runId);
        }
    }

    static final class Summary extends ActivityStore {
        Summary(int runId) {
            super(runId);
        }
    }

    static final class Totals extends ActivityStore {
        Totals(int runId) {
            super(runId);
        }
    }

    static final class TrackStats extends ActivityStore {
        TrackStats(int runId) {
            super(runId);
        }
    }

    /**
     * The body values of the runner when the run was recorded.
     */
    static final class ProfileInfo extends ActivityStore {
        /**
         * Reads the body values stored with the run at the time it was recorded, not the current
         * settings.
         */
        ProfileInfo(int runId) {
            super(runId);
        }

        double getBodyWeight() {
            return getDoubleValue("weight");
        }

        int getUserAge() {
            return getIntValue("age");
        }

        /**
         * The sex column holds the code that setSex stores; UserProfile.fromCode maps it back.
         */
        UserProfile getUserGender() {
            return UserProfile.fromCode(getIntValue("sex"));
        }

        /**
         * The runner's VO2max, which the heart-rate calorie formula takes beside weight, age and sex.
         */
        double getUserHeartRateMax() {
            return getDoubleValue("vO2Max");
        }
    }

    static final class FastestValues {
        private final double speed;
        private final double pace;

        FastestValues(double speed, double pace) {
            this.speed = speed;
            this.pace = pace;
        }

        double getSpeed() {
            return speed;
        }

        double getPace() {
            return pace;
        }
    }

    /**
     * A stored position of a run.
     */
    static class FixedPoint {
        private final double latitude;
        private final double longitude;
        private final double altitude;

        FixedPoint(double latitude, double longitude, double altitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
        }

        double getLatitude() {
            return latitude;
        }

        double getLongitude() {
            return longitude;
        }

        double getAltitude() {
            return altitude;
        }
    }

    static final class ActivityPosition extends FixedPoint {
        ActivityPosition(double latitude, double longitude, double altitude) {
            super(latitude, longitude, altitude);
        }
    }

    static final class BikeProfile {
        private final double wheelCircumference;

        BikeProfile(double wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        /**
         * In metres.
         */
        double getWheelCircumference() {
            return wheelCircumference;
        }
    }

    //endregion

    //region Instance values

    private String getValue(String column) {
        // Null when the column was not loaded or was set to null.
        return values.get(column);
    }

    /**
     * Missing, empty or unparseable text gives 0.0, so a record whose row was not found reads all
     * its numbers as zero.
     */
    double getDoubleValue(String column) {
        String value = values.get(column);
        if (value == null || value.isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Rounds rather than truncates: "2.5" gives 3, "2.4" gives 2, and "-1" stays -1.
     */
    int getIntValue(String column) {
        return (int) Math.round(getDoubleValue(column));
    }

    /**
     * Goes through the rounded int, so "0.4" reads as false and "0.6" as true.
     */
    private boolean getBooleanValue(String column) {
        return getIntValue(column) != 0;
    }

    /**
     * Booleans are stored as 1 or 0 so getBooleanValue reads them back; other values go through
     * String.valueOf, so 72.5 is kept as "72.5". Null is stored as null and reads as 0. A column
     * set twice is listed once, and the later value wins.
     */
    private void set(String column, Object value) {
        values.put(column, value == null ? null : String.valueOf(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value));
        if (!changed.contains(column)) {
            changed.add(column);
        }
    }

    /**
     * Writes the values set on this record to the run's row and tells the caches.
     */
    void saveFields(int id, Object fields) {
        // With nothing set or an id of 0 or less, no statement runs and nothing is published. The
        // row written is the one named by id, which need not be the record's own runId.
        if (changed.isEmpty() || !isValidRunId(id)) {
            return;
        }
        // With changed holding calories then steps, this builds "UPDATE run SET calories=?,
        // steps=? WHERE runID=?".
        StringBuilder sql = new StringBuilder("UPDATE run SET ");
        for (int i = 0; i < changed.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(changed.get(i)).append("=?");
        }
        SQLStatement stmt = new SQLStatement(sql.append(" WHERE runID=?").toString());
        for (String column : changed) {
            String value = values.get(column);
            // A value set to null is written as an empty string.
            if (value == null) {
                stmt.bindString("");
            } else {
                stmt.bindString(value);
            }
        }
        stmt.bindInt(id);
        stmt.step();
        stmt.close();
        // Cleared only after the write, so a second saveFields with no new sets does nothing.
        changed.clear();
        // Listeners get the run id the row was written under.
        EventHub.publish("RunUpdateRunNotification", id);
    }

    int getRunId() {
        return runId;
    }

    int getActivityId() {
        return getIntValue("activityID");
    }

    void setActivityId(int activityId) {
        set("activityID", activityId);
    }

    void setStopDetection(boolean enabled) {
        set("stopDetection", enabled);
    }

    void setUseSteps(boolean enabled) {
        set("useSteps", enabled);
    }

    void setCaloriesUseElevation(boolean on) {
        set("caloriesUseElevation", on);
    }

    void setUseStepDistance(boolean enabled) {
        set("useStepDistance", enabled);
    }

    int getActivityTypeId() {
        return getActivityId();
    }

    int getRouteId() {
        return getIntValue("routeID");
    }

    RouteStore getRoute() {
        return RouteStore.getRoute(getRouteId());
    }

    /**
     * startTime holds UTC text; an empty or missing value gives null rather than a parse attempt.
     */
    Timestamp getStartTimestamp() {
        String value = getValue("startTime");
        return value == null || value.isEmpty() ? null : SQLStatement.parseDateFromUtcString(value);
    }

    Timestamp getStartTime() {
        return getStartTimestamp();
    }

    TimeZone getTimeZone() {
        String value = getValue("startTimeZone");
        // An empty value falls back to the device's default zone; an id that TimeZone does not
        // know gives GMT.
        return value == null || value.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(value);
    }

    double getDuration() {
        // Seconds of run time, without the stopped time.
        return getDoubleValue("runTime");
    }

    double getRunTime() {
        return getDuration();
    }

    double getTimerSeconds() {
        return getDuration();
    }

    double getDurationValue() {
        return getDuration();
    }

    double getElapsedTime() {
        return getDuration();
    }

    double getPauseSeconds() {
        return getDoubleValue("stoppedTime");
    }

    double getStoppedTime() {
        return getPauseSeconds();
    }

    double getTime() {
        // Total elapsed seconds: a run time of 1500 and a stopped time of 300 give 1800.
        return getDuration() + getPauseSeconds();
    }

    /**
     * Run time from the start to the end of the kept part of the run, or -1 when it is not trimmed.
     */
    double getTimeLimit() {
        return hasTrimEnd() ? getDoubleValue("runTimeEnd") : -1.0;
    }

    double getOffset() {
        // A missing or negative begin reads as 0, so the -1.0 that saveRun writes means no trim at
        // the start; a begin of 60 keeps the run from its 60th second of run time.
        double begin = getDoubleValue("runTimeBegin");
        return begin > 0.0 ? begin : 0.0;
    }

    private boolean hasTrimEnd() {
        // The -1.0 that saveRun and setTrim write counts as untrimmed, while 0 counts as a trim
        // end.
        String value = getValue("runTimeEnd");
        return value != null && !value.isEmpty() && getDoubleValue("runTimeEnd") >= 0.0;
    }

    double getDistance() {
        return getDoubleValue("distance");
    }

    double getDistanceValue() {
        return getDistance();
    }

    double getAscent() {
        return getDoubleValue("ascent");
    }

    double getTotalAscent() {
        return getAscent();
    }

    double getDescent() {
        return getDoubleValue("descent");
    }

    double getTotalDescent() {
        return getDescent();
    }

    double getCalories() {
        return getDoubleValue("calories");
    }

    double getEnergy() {
        return getCalories();
    }

    void setCalories(double calories) {
        set("calories", calories);
    }

    boolean usesElevationForCalories() {
        // A missing value counts as on, so only a stored 0 turns elevation off for calories.
        return getValue("caloriesUseElevation") == null || getBooleanValue("caloriesUseElevation");
    }

    boolean caloriesUseElevation() {
        return usesElevationForCalories();
    }

    boolean getCaloriesUseElevation() {
        return usesElevationForCalories();
    }

    boolean isOn() {
        return usesElevationForCalories();
    }

    boolean isSet() {
        return usesElevationForCalories();
    }

    double getWeight() {
        return getDoubleValue("weight");
    }

    double getSpeed() {
        // The fastest speed, from maxSpeed, not the average.
        return getDoubleValue("maxSpeed");
    }

    /**
     * The stored threshold power, used to scale power zones.
     */
    int getValue() {
        return getIntValue("thresholdPower");
    }

    /**
     * The stop threshold of the run: its stop detection is on.
     */
    double getThreshold() {
        return getBooleanValue("stopDetection") ? 1.0 : 0.0;
    }

    int getNumber() {
        // The run id, -1 for a record never loaded.
        return runId;
    }

    double getLatitude() {
        // Queries the first stored coordinate on each call; 0.0 when the run has no track.
        FixedPoint start = getStartPosition(runId);
        return start != null ? start.getLatitude() : 0.0;
    }

    String getLocality() {
        // An empty string instead of null when the run has no locality.
        String value = getValue("locality");
        return value != null ? value : "";
    }

    int getStepCount() {
        return getIntValue("steps");
    }

    void setSteps(int steps) {
        set("steps", steps);
    }

    double getStepLength() {
        return getDoubleValue("strideLength");
    }

    void setStepLength(double length) {
        set("strideLength", length);
    }

    int getMaxStepCadence() {
        return getIntValue("maxStepsPM");
    }

    void setMaxStepCadence(int value) {
        set("maxStepsPM", value);
    }

    boolean isUseSteps() {
        return getBooleanValue("useSteps");
    }

    boolean isUseStepDistance() {
        return getBooleanValue("useStepDistance");
    }

    int getAvgHeartRate() {
        return getIntValue("avgHeartRate");
    }

    void setAvgHeartRate(int value) {
        set("avgHeartRate", value);
    }

    int getMaxHeartRate() {
        return getIntValue("maxHeartRate");
    }

    void setMaxHeartRate(int value) {
        set("maxHeartRate", value);
    }

    int getAvgWheelRpm() {
        return getIntValue("avgWheelRPM");
    }

    void setAvgWheelRpm(int value) {
        set("avgWheelRPM", value);
    }

    int getMaxWheelRpm() {
        return getIntValue("maxWheelRPM");
    }

    void setMaxWheelRpm(int value) {
        set("maxWheelRPM", value);
    }

    int getAvgCrankRpm() {
        return getIntValue("avgCrankRPM");
    }

    void setAvgCrankRpm(int value) {
        set("avgCrankRPM", value);
    }

    short getAvgCadence() {
        // Narrowed to short; the stored value is cast as it is.
        return (short) getAvgCrankRpm();
    }

    int getAvgCadenceValue() {
        return getAvgCrankRpm();
    }

    int getMaxCrankRpm() {
        return getIntValue("maxCrankRPM");
    }

    void setMaxCrankRpm(int value) {
        set("maxCrankRPM", value);
    }

    short getMaxCadence() {
        return (short) getMaxCrankRpm();
    }

    int getMaxCadenceValue() {
        return getMaxCrankRpm();
    }

    int getAvgPower() {
        return getIntValue("avgPower");
    }

    void setAvgPower(int value) {
        set("avgPower", value);
    }

    int getAvgPowerValue() {
        return getAvgPower();
    }

    int getMaxPower() {
        return getIntValue("maxPower");
    }

    void setMaxPower(int value) {
        set("maxPower", value);
    }

    int getMaxPowerValue() {
        return getMaxPower();
    }

    int getAdjustedPower() {
        return getIntValue("adjustedPower");
    }

    void setAdjustedPower(int value) {
        set("adjustedPower", value);
    }

    /**
     * The left share of the power in percent, -1 when not measured.
     */
    int getAvgPowerBalance() {
        String value = getValue("avgPowerBalance");
        return value == null || value.isEmpty() ? -1 : getIntValue("avgPowerBalance");
    }

    void setAvgPowerBalance(int value) {
        set("avgPowerBalance", value);
    }

    /**
     * The average power of the left leg, from the total and the balance; 0 without a balance.
     */
    double getAvgLeftPower() {
        int balance = getAvgPowerBalance();
        // An average power of 200 with a balance of 48 gives 200 * 48 / 100 = 96.
        return balance >= 0 ? getAvgPower() * balance / 100.0 : 0.0;
    }

    double getMaxLeftPower() {
        int balance = getAvgPowerBalance();
        // Scales the maximum power by the average balance: a maximum of 600 and a balance of 50
        // give 300.
        return balance >= 0 ? getMaxPower() * balance / 100.0 : 0.0;
    }

    double getPowerOutput() {
        return getDoubleValue("powerOutput");
    }

    void setPowerOutput(double value) {
        set("powerOutput", value);
    }

    double getPowerIntensity() {
        return getDoubleValue("powerIntensity");
    }

    void setPowerIntensity(double value) {
        set("powerIntensity", value);
    }

    int getPowerScore() {
        return getIntValue("powerScore");
    }

    void setPowerScore(int value) {
        set("powerScore", value);
    }

    int getPeakPower20Sec() {
        return getIntValue("peakPower20Sec");
    }

    void setPeakPower20Sec(int value) {
        set("peakPower20Sec", value);
    }

    int getPeakPower1Min() {
        return getIntValue("peakPower1Min");
    }

    void setPeakPower1Min(int value) {
        set("peakPower1Min", value);
    }

    int getPeakPower5Min() {
        return getIntValue("peakPower5Min");
    }

    void setPeakPower5Min(int value) {
        set("peakPower5Min", value);
    }

    int getPeakPower10Min() {
        return getIntValue("peakPower10Min");
    }

    void setPeakPower10Min(int value) {
        set("peakPower10Min", value);
    }

    int getPeakPower20Min() {
        return getIntValue("peakPower20Min");
    }

    void setPeakPower20Min(int value) {
        set("peakPower20Min", value);
    }

    int getPeakPower1Hr() {
        return getIntValue("peakPower1Hr");
    }

    void setPeakPower1Hr(int value) {
        set("peakPower1Hr", value);
    }

    int getBikeId() {
        return getIntValue("bikeID");
    }

    void setBikeId(int bikeId) {
        set("bikeID", bikeId);
    }

    int getShoesId() {
        return getIntValue("shoesID");
    }

    void setShoesId(int shoesId) {
        set("shoesID", shoesId);
    }

    double getWheelSize() {
        return getDoubleValue("wheelSize");
    }

    void setWheelSize(double size) {
        set("wheelSize", size);
    }

    // The runner's body values, which a recording run takes over when the settings change.
    void setAge(int age) {
        set("age", age);
    }

    /**
     * Stores the profile's code, which getUserGender maps back through UserProfile.fromCode.
     */
    void setSex(UserProfile sex) {
        set("sex", sex.getCode());
    }

    void setUser(UserProfile sex) {
        setSex(sex);
    }

    void setVo2Max(double vo2Max) {
        set("vO2Max", vo2Max);
    }

    void applyChange(int id, Object fields) {
        // Same as saveFields.
        saveFields(id, fields);
    }

    void notifyChange(int id, Object fields) {
        // Same as saveFields.
        saveFields(id, fields);
    }

    boolean getUseIndoors() {
        return getBooleanValue("useIndoors");
    }

    void setUseIndoors(boolean indoors) {
        set("useIndoors", indoors);
    }

    AdjustmentChoice getAltitudeAdjust() {
        // The stored altitudeAdjust code, mapped through AdjustmentChoice.fromCode.
        return AdjustmentChoice.fromCode(getIntValue("altitudeAdjust"));
    }

    boolean hasLocationRecords() {
        // Counts rows by this record's runId each call, not from the loaded values.
        return hasTrack(runId);
    }

    /**
     * The sensors that recorded the run: any sensor samples.
     */
    boolean hasDeviceInfo() {
        return countRows("sensorData", runId) > 0 || countRows("heartRateData", runId) > 0;
    }

    boolean hasValues() {
        // False for a record whose run row was not found.
        return !values.isEmpty();
    }

    double getAvgAltitude() {
        return aggregateAltitude("AVG");
    }

    double getMaxAltitude() {
        return aggregateAltitude("MAX");
    }

    private double aggregateAltitude(String function) {
        // Builds "SELECT AVG(altitude) FROM altitude WHERE runID=?" or the MAX form, for this
        // record's runId; 0.0 when the query returns no row.
        SQLStatement stmt = new SQLStatement("SELECT " + function + "(altitude) FROM altitude WHERE runID=?");
        stmt.bindInt(runId);
        double result = stmt.step() ? stmt.columnDouble() : 0.0;
        stmt.close();
        return result;
    }

    ActivityTypeInfo getSportInfo() {
        UserActivity activity = UserActivity.getById(getActivityId());
        // A run whose activity id is unknown gets the info of the default type.
        return activity != null ? activity.getActivityTypeInfo() : ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
    }

    /**
     * The sub sport: an indoor run counts as on a trainer or treadmill.
     */
    boolean getSubSportType() {
        return getUseIndoors();
    }

    String getDisplayName() {
        UserActivity activity = UserActivity.getById(getActivityId());
        // Empty when the run's activity is not found.
        return activity != null ? activity.getName() : "";
    }

    String getStravaActivityType() {
        UserActivity activity = UserActivity.getById(getActivityId());
        // Empty when the run's activity is not found.
        return activity != null ? activity.getStravaActivity() : "";
    }

    String getStravaSportType() {
        UserActivity activity = UserActivity.getById(getActivityId());
        // Empty when the run's activity is not found.
        return activity != null ? activity.getStravaSport() : "";
    }

    /**
     * Runs of another person, imported runs and path-only tracks are not uploaded.
     */
    boolean isUploadRestricted() {
        return getIntValue("competitorID") != 0 || getBooleanValue("import") || getBooleanValue("pathOnly");
    }

    //endregion

    //region Loading

    /**
     * The run's row, or null when there is no such run.
     */
    static ActivityStore loadRun(int runId) {
        // Null when no row has this id, so callers can tell a missing run from one with zero
        // values.
        ActivityStore record = new ActivityStore();
        return load(record, runId) ? record : null;
    }

    /**
     * Each of these loading entries returns the whole row, the same as loadRun.
     */
    static ActivityStore loadFields(int runId, ItemSet fields) {
        return loadRun(runId);
    }

    static ActivityStore load(int runId, ItemSet fields) {
        return loadRun(runId);
    }

    static ActivityStore loadSeries(int runId, ItemSet fields) {
        return loadRun(runId);
    }

    static ActivityStore getSetting(int runId, ItemSet fields) {
        return loadRun(runId);
    }

    static ActivityStore query(int runId, ItemSet fields) {
        return loadRun(runId);
    }

    static ActivityStore findWithFields(int runId, ItemSet fields) {
        return loadRun(runId);
    }

    static ActivityInfo getActivityInfo(int runId) {
        // Checks the row first, so a missing run gives null rather than an empty record.
        return exists(runId) ? new ActivityInfo(runId) : null;
    }

    static ActivityRecord getRecord(int runId) {
        return exists(runId) ? new ActivityRecord(runId) : null;
    }

    static RunStats getRunStats(int runId) {
        // No existence check: a missing run gives a record whose getters all return their
        // defaults.
        return new RunStats(runId);
    }

    /**
     * The own runs that have no energy burn yet (recorded while the weight was unknown) and a
     * distance and time to estimate it from; null when there are none.
     */
    static ArrayList getActivities() {
        ArrayList runIds = new ArrayList();
        // Only own runs (competitorID 0) with no positive calories but a positive distance and run
        // time, so the estimate below never divides by a zero time.
        SQLStatement stmt = new SQLStatement("SELECT runID FROM run WHERE competitorID=0 AND calories<=0 AND distance>0 AND runTime>0");
        while (stmt.step()) {
            runIds.add(stmt.columnInt());
        }
        stmt.close();
        // Null rather than an empty list when no run qualifies.
        return runIds.isEmpty() ? null : runIds;
    }

    /**
     * Estimates and stores the energy burn of each run, from its average speed and climb rate and
     * the user's weight, as the run screen does for a run without stored energy.
     */
    static void saveActivities(ArrayList runIds) {
        // Each id must be an Integer; a run deleted since the list was made is skipped.
        for (Object id : runIds) {
            int runId = (Integer) id;
            ActivityStore run = loadRun(runId);
            if (run == null) {
                continue;
            }
            double runTime = run.getRunTime();
            double speed = AppUtils.speedOf(run.getDistance(), runTime);
            // Without any ascent the climb rate is 0, so the estimate is from speed alone.
            double climbRate = run.getAscent() > 0.0 ? AppUtils.speedOf(run.getAscent(), runTime) : 0.0;
            // The result of caloriesFromDistance is scaled by the run time to give the run's
            // total, using the current weight from AppUtils rather than the weight stored with the
            // run.
            double calories = EnergyCalculator.caloriesFromDistance(speed, AppUtils.weight, getActivity(runId).getType(), climbRate) * runTime;
            // Each write publishes an update for its run.
            write("calories", calories, runId);
        }
    }

    static RunTimes getRunTimes(int runId) {
        return new RunTimes(runId);
    }

    /**
     * The run and stopped times recomputed from the run's stop events under its stop-detection
     * setting: manual stops always count as stopped, automatic ones only with stop detection on.
     * The elapsed time stays as stored. Null without stop events.
     */
    static RunTimes recalcTimes(int runId) {
        // Nothing is written here; the record is loaded even when the run has no stop events.
        ElevationProfile profile = ElevationProfile.forRun(runId);
        RunTimes times = new RunTimes(runId);
        if (profile == null) {
            return null;
        }
        // Reads the stored setting, so AutoStop events count only when the run's stop detection is
        // on.
        boolean automatic = isStopDetection(runId);
        // The elapsed time is kept fixed and only split anew between run and stopped time.
        double elapsed = times.getRunTime() + times.getStoppedTime();
        double stopped = 0.0;
        GeoPoint[] events = profile.getPoints();
        for (int i = 0; i < events.length; i++) {
            AutoEvent event = events[i].source;
            // Each counted event is stopped until the next event's time, read from the next
            // point's latitude field, or until the elapsed time for the last one. Events Stop at
            // 100 and a next event at 160, with elapsed 600, give 60 stopped seconds.
            if (event == AutoEvent.Stop || (automatic && event == AutoEvent.AutoStop)) {
                double end = i + 1 < events.length ? events[i + 1].latitude : elapsed;
                stopped += Math.max(0.0, end - events[i].latitude);
            }
        }
        // Clamped so the run time never goes negative.
        stopped = Math.min(stopped, elapsed);
        ((ActivityStore) times).set("runTime", elapsed - stopped);
        ((ActivityStore) times).set("stoppedTime", stopped);
        // The two times are set through set, so they sit in changed and reach the row only when
        // the caller calls saveFields.
        return times;
    }

    static RunTotals getRunTotals(int runId) {
        return new RunTotals(runId);
    }

    static Summary getSummary(int runId) {
        return new Summary(runId);
    }

    static Totals getTotals(int runId) {
        return new Totals(runId);
    }

    static TrackStats getTrackStats(int runId) {
        return new TrackStats(runId);
    }

    static ProfileInfo getProfile(int runId) {
        return new ProfileInfo(runId);
    }

    /**
     * The thresholds of the run's activity type (the stopped speed and the old-rate limits).
     */
    static ActivityTypeInfo getThresholds(int runId) {
        UserActivity activity = getActivity(runId);
        // The same fallback as getSportInfo when no activity is found.
        return activity != null ? activity.getActivityTypeInfo() : ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
    }

    static ActivityTypeInfo getRunSummary(int runId) {
        return getThresholds(runId);
    }

    static ActivityRecord findRun(int runId) {
        // Null for a missing run, like getRecord.
        return exists(runId) ? new ActivityRecord(runId) : null;
    }

    static StoredActivity getStoredActivity(int runId) {
        return exists(runId) ? new StoredActivity(runId) : null;
    }

    static BikeProfile getBikeProfile(int bikeId) {
        // The wheel of the bike that the activity rides (its own, or the one selected for the
        // app), else the app's wheel size.
        return new BikeProfile(Bike.getWheelSizeFor(RunModel.getCurrentActivity()));
    }

    //endregion

    //region Single values

    private static int countRows(String table, int runId) {
        // The table name is joined into the SQL text, so each table gets its own cached statement.
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM " + table + " WHERE runID=?");
        stmt.bindInt(runId);
        int count = stmt.step() ? stmt.columnInt() : 0;
        stmt.deactivate();
        return count;
    }

    private static String readString(String column, int runId) {
        // The column name is joined into the SQL text, so it can be an expression such as
        // length(cCoordinate); null when the run has no row.
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT " + column + " FROM run WHERE runID=?");
        stmt.bindInt(runId);
        String value = stmt.step() ? stmt.columnString() : null;
        stmt.deactivate();
        return value;
    }

    private static double readDouble(String column, int runId) {
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT " + column + " FROM run WHERE runID=?");
        stmt.bindInt(runId);
        // 0.0 when the run has no row.
        double value = stmt.step() ? stmt.columnDouble() : 0.0;
        stmt.deactivate();
        return value;
    }

    private static int readInt(String column, int runId) {
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT " + column + " FROM run WHERE runID=?");
        stmt.bindInt(runId);
        // -1 when the run has no row; exists relies on this never equalling a valid id.
        int value = stmt.step() ? stmt.columnInt() : -1;
        stmt.deactivate();
        return value;
    }

    private static boolean readFlag(String column, int runId) {
        // Only positive values count, so a missing run (-1) reads as false.
        return readInt(column, runId) > 0;
    }

    /**
     * Binds by the value's runtime type: Boolean, Integer and Double keep their types, anything
     * else goes as text, null as an empty string. A fresh statement is closed after one use, and
     * the update is published.
     */
    private static void write(String column, Object value, int runId) {
        SQLStatement stmt = new SQLStatement("UPDATE run SET " + column + "=? WHERE runID=?");
        if (value instanceof Boolean) {
            stmt.bindBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            stmt.bindInt((Integer) value);
        } else if (value instanceof Double) {
            stmt.bindDouble((Double) value);
        } else {
            stmt.bindString(value == null ? "" : value.toString());
        }
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();
        notifyRunChanged(runId);
    }

    //endregion

    //region Run ids

    /**
     * Run ids start at 1; -1 stands for no run.
     */
    static boolean isValidRunId(int runId) {
        return runId > 0;
    }

    static boolean isValidId(int runId) {
        return isValidRunId(runId);
    }

    static boolean isValidRun(int runId) {
        return isValidRunId(runId);
    }

    /**
     * True when the run's row is stored.
     */
    static boolean exists(int runId) {
        // A missing row gives -1 from readInt, which never equals an id above 0.
        return isValidRunId(runId) && readInt("runID", runId) == runId;
    }

    static boolean hasRun(int runId) {
        return exists(runId);
    }

    static boolean hasRunWithId(int runId) {
        return exists(runId);
    }

    static boolean hasRunRecord(int runId) {
        return exists(runId);
    }

    static boolean hasActivity(int runId) {
        return exists(runId);
    }

    static boolean isActivityStored(int runId) {
        return exists(runId);
    }

    static boolean isStoredActivity(int runId) {
        return exists(runId);
    }

    static boolean hasStoredRun(int runId) {
        return isIndoorRun(runId);
    }

    static boolean hasRouteRun(int runId) {
        // The run must exist and its routeID must be one RouteStore accepts.
        return exists(runId) && RouteStore.isRouteId(getRouteId(runId));
    }

    static boolean isKnownRunId(int runId) {
        return exists(runId);
    }

    static boolean isStoreAvailable(int runId) {
        return exists(runId);
    }

    static boolean hasValidUnit(int runId) {
        return exists(runId);
    }

    static boolean isMissing(int runId) {
        return !exists(runId);
    }

    static boolean isDeleted(int runId) {
        return !exists(runId);
    }

    static boolean isUnstored(int runId) {
        return !exists(runId);
    }

    /**
     * The run being recorded.
     */
    static boolean isRunActive(int runId) {
        // Only the run the model is recording, and never for an id of 0 or less.
        return isValidRunId(runId) && runId == RunModel.getActiveActivityId();
    }

    static int getLatestRunId() {
        // The newest start among runs that are neither path-only nor imported; -1 when none is
        // stored.
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT runID FROM run WHERE pathOnly=0 AND import=0 ORDER BY startTime DESC LIMIT 1");
        int runId = stmt.step() ? stmt.columnInt() : -1;
        stmt.deactivate();
        return runId;
    }

    /**
     * The model's run when it is on the route, else -1.
     */
    static int getCurrentRunId(int routeId, int competitorId) {
        int runId = RunModel.getRunId();
        // The model's run counts only when both its route and its competitor match; otherwise -1.
        if (isValidRunId(runId) && getRouteId(runId) == routeId && getCompetitorIdForRun(runId) == competitorId) {
            return runId;
        }
        return -1;
    }

    //endregion

    //region Run flags and columns

    static boolean isLightweightRun(int runId) {
        // The dontLoadRunData flag, read straight from the table.
        return readFlag("dontLoadRunData", runId);
    }

    /**
     * Recorded here, not imported.
     */
    static boolean isLocalRun(int runId) {
        // An existing run with its import flag clear.
        return exists(runId) && !readFlag("import", runId);
    }

    static boolean isIndoorRun(int runId) {
        return readFlag("useIndoors", runId);
    }

    static boolean isPathOnly(int runId) {
        return readFlag("pathOnly", runId);
    }

    static boolean isPathActivity(int runId) {
        return isPathOnly(runId);
    }

    /**
     * A path entry of its own (pathOnly), with no times: run info shows it as a path.
     */
    static boolean isOwnRun(int runId) {
        return isPathOnly(runId);
    }

    /**
     * Competitors' runs, path-only tracks and imports count for no bike or shoe.
     */
    static boolean isExcludedRun(int runId) {
        // A missing run reads competitorID as -1, which is not 0, so it counts as excluded.
        return readInt("competitorID", runId) != 0 || isPathOnly(runId) || readFlag("import", runId);
    }

    static boolean isEligible(int runId) {
        return !isExcludedRun(runId);
    }

    static boolean isStationary(int runId) {
        // A run that is not stored reads its distance as 0 and counts as stationary.
        return isIndoorRun(runId) || readDouble("distance", runId) <= 0.0;
    }

    static boolean isAlternateAltitude(int runId) {
        return readFlag("altitudeFromAltimeter", runId);
    }

    static boolean isStopDetection(int runId) {
        return readFlag("stopDetection", runId);
    }

    static boolean isAutoStopEnabled(int runId) {
        return isStopDetection(runId);
    }

    static void setStopDetection(boolean enabled, int runId) {
        // Writes the row and publishes an update.
        write("stopDetection", enabled, runId);
    }

    static void setStopDetectionForRun(boolean enabled, int runId) {
        setStopDetection(enabled, runId);
    }

    static void setStopDetectionEnabled(boolean enabled, int runId) {
        setStopDetection(enabled, runId);
    }

    static void applyStopDetection(boolean enabled, int runId) {
        setStopDetection(enabled, runId);
    }

    static boolean isUseSteps(int runId) {
        return readFlag("useSteps", runId);
    }

    static void setUseSteps(boolean enabled, int runId) {
        write("useSteps", enabled, runId);
    }

    static boolean isUseStepDistance(int runId) {
        return readFlag("useStepDistance", runId);
    }

    static void setIndoors(boolean indoors, int runId) {
        write("useIndoors", indoors, runId);
    }

    static void setIndoorsForRun(boolean indoors, int runId) {
        setIndoors(indoors, runId);
    }

    static int getRouteId(int runId) {
        // -1 when the run has no row.
        return readInt("routeID", runId);
    }

    static int getRouteIdForRun(int runId) {
        return getRouteId(runId);
    }

    static int getRouteIdForActivity(int runId) {
        return getRouteId(runId);
    }

    static int getSport(int runId) {
        return getRouteId(runId);
    }

    static void setRouteId(int routeId, int runId) {
        write("routeID", routeId, runId);
    }

    static void updateActivity(int routeId, int runId) {
        setRouteId(routeId, runId);
    }

    static void syncRun(int routeId, int runId) {
        setRouteId(routeId, runId);
    }

    static void setRunActivity(int activityId, int runId) {
        write("activityID", activityId, runId);
    }

    static void assignActivityType(int runId, ActivityContext context) {
        UserActivity activity = UserActivity.getSelected();
        // Nothing is written when no activity is selected or the run does not exist.
        if (activity != null && exists(runId)) {
            setRunActivity(activity.getId(), runId);
        }
    }

    static int getCompetitorIdForRun(int runId) {
        return readInt("competitorID", runId);
    }

    static int getCompetitorId(int runId) {
        return getCompetitorIdForRun(runId);
    }

    static int competitorKey(int runId) {
        return getCompetitorIdForRun(runId);
    }

    static void updateCompetitor(int competitorId, int runId) {
        write("competitorID", competitorId, runId);
    }

    static String getNotes(int runId) {
        String notes = readString("notes", runId);
        // An empty string rather than null.
        return notes != null ? notes : "";
    }

    static String getDescription(int runId) {
        return getNotes(runId);
    }

    static String getRunUuid(int runId) {
        String uuid = readString("uuid", runId);
        return uuid != null ? uuid : "";
    }

    static String getPathName(int runId) {
        String name = readString("pathname", runId);
        return name != null ? name : "";
    }

    static int getEditFlagsFor(int runId) {
        // A missing run's -1 reads as 0, so no flag is set.
        return Math.max(0, readInt("runEditFlags", runId));
    }

    static void setFlags(int flag, int runId) {
        // Sets the bit without touching the others: flags 5 with flag 2 become 7.
        write("runEditFlags", getEditFlagsFor(runId) | flag, runId);
    }

    static void clearRunFlags(int flag, int runId) {
        // Clears only the given bits: flags 7 with flag 4 become 3.
        write("runEditFlags", getEditFlagsFor(runId) & ~flag, runId);
    }

    static void updateFastest(double speed, double pace, int runId) {
        // Writes both columns in one statement and publishes no notification.
        SQLStatement stmt = new SQLStatement("UPDATE run SET maxSpeed=?, minPace=? WHERE runID=?");
        stmt.bindDouble(speed);
        stmt.bindDouble(pace);
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();
    }

    /**
     * The fastest speed, and the fastest pace: the stored one, else the pace of that speed, as
     * recordings and imports store the speed alone.
     */
    static FastestValues getFastest(int runId, boolean stored) {
        double speed = readDouble("maxSpeed", runId);
        double pace = readDouble("minPace", runId);
        // A stored pace of 0 or less gives the pace computed from the fastest speed.
        return new FastestValues(speed, pace > 0.0 ? pace : AppUtils.paceFromSpeed(speed));
    }

    static void setTemperature(double temperatureC, int runId) {
        write("temp", temperatureC, runId);
    }

    /**
     * Run time cut from the start and the end of the run.
     */
    static double getTrimmedTime(int runId) {
        ActivityStore run = loadRun(runId);
        if (run == null) {
            return 0.0;
        }
        // A begin of 60 and an end at 1800 of a full run time of 2000 give 60 + (2000 - 1800) =
        // 260 trimmed seconds.
        double trimmed = run.getOffset();
        double end = run.getTimeLimit();
        if (end >= 0.0) {
            // A full run time shorter than the end adds nothing rather than a negative amount.
            trimmed += Math.max(0.0, getFullRunTime(runId) - end);
        }
        return trimmed;
    }

    /**
     * The whole run's run time, trimmed or not: its full time with the stops taken out, the time
     * that runTimeBegin and runTimeEnd are given in.
     */
    static double getFullRunTime(int runId) {
        // StopSeries converts the full time, stops included, into run time.
        return StopSeries.forRun(runId).offsetAt(getFullTime(runId));
    }

    /**
     * Seconds from the start of the run, its stops taken in, at which its kept part starts.
     */
    static double getKeptStart(int runId) {
        ActivityStore run = loadRun(runId);
        // 0.0 when the run does not exist.
        return run != null ? StopSeries.forRun(runId).startAt(run.getOffset()) : 0.0;
    }

    /**
     * Seconds from the start of the run, its stops taken in, at which its kept part ends, or -1
     * when it is not trimmed at the end.
     */
    static double getKeptEnd(int runId) {
        double end = getTimeLimit(runId);
        // Run time is converted back into time from the start with stops included.
        return end >= 0.0 ? StopSeries.forRun(runId).timeAt(end) : -1.0;
    }

    /**
     * Seconds from the start to the end of the whole run, trimmed or not: its last change of
     * state, else its run and stopped time.
     */
    static double getFullTime(int runId) {
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT MAX(timeOffset) FROM runState WHERE runID=?");
        stmt.bindInt(runId);
        double end = stmt.step() ? stmt.columnDouble() : 0.0;
        stmt.deactivate();
        // The runState table wins when it has any positive time offset; only a run without one
        // falls back to its stored run and stopped time.
        if (end > 0.0) {
            return end;
        }
        ActivityStore run = loadRun(runId);
        return run != null ? run.getTime() : 0.0;
    }

    /**
     * Keeps the part of the run from begin to end seconds of run time; -1 for either leaves that
     * side whole. The run's series are read anew for the kept part, and its run and stopped time,
     * distance and fastest become those of the kept part. Its ascent and descent, which a file or
     * the recording gives for the part kept so far, become the kept part's share of them by its
     * heights, and its calories its share by distance. An empty part (its end at its start) has
     * none to share: it keeps the whole run's, which the next trim shares out.
     */
    static void setTrim(int runId, double begin, double end) {
        // The full time and the stored trim are read before anything changes, so the window below
        // is that of the part kept so far.
        double full = getFullTime(runId);
        ActivityStore run = loadRun(runId);
        StopSeries stops = StopSeries.forRun(runId);
        // The current kept part in full-time seconds; its heights and distance become the
        // denominators of the shares below.
        double beforeStart = stops.startAt(run.getOffset());
        double beforeEnd = run.getTimeLimit() >= 0.0 ? stops.timeAt(run.getTimeLimit()) : full;
        IntervalItem before = IntervalItem.forWindow(runId, 0, beforeStart, beforeEnd, 0.0);
        // An end at or before the begin makes the new part empty: begin 300 with end 300 does, and
        // begin -1 with end 0 does as well, since a negative begin is taken as 0. An end of -1
        // never does.
        boolean keptEmpty = end >= 0.0 && end <= Math.max(0.0, begin);
        IntervalItem whole = null;
        // When the old part or the new one is empty, the end trim is cleared first and the caches
        // are rebuilt, so the whole run's series can be measured to its end.
        if (beforeEnd <= beforeStart || keptEmpty) {
            // The whole run's heights, with the series read to their end.
            write("runTimeEnd", -1.0, runId);
            new RunDataMaintenance(runId).refreshCaches();
            whole = IntervalItem.forWindow(runId, 0, 0.0, full, 0.0);
            // An empty old part has no heights to divide by, so the whole run stands in as the
            // denominator.
            if (beforeEnd <= beforeStart) {
                before = whole;
            }
        }
        // The new trim is stored before the caches are rebuilt, so the kept window reads the
        // series of the new part.
        write("runTimeBegin", begin, runId);
        write("runTimeEnd", end, runId);
        new RunDataMaintenance(runId).refreshCaches();
        // The begin goes through startAt and the end through timeAt into full-time seconds; an end
        // of -1 takes the whole time.
        IntervalItem kept = IntervalItem.forWindow(runId, 0, stops.startAt(begin), end >= 0.0 ? stops.timeAt(end) : full, 0.0);
        // For an empty new part the shares are taken from the whole run, which leaves the stored
        // totals as they are for the next trim.
        IntervalItem share = keptEmpty ? whole : kept;
        // One statement updates every total, so the row never holds a mix of old and new values.
        SQLStatement stmt = new SQLStatement("UPDATE run SET runTime=?, stoppedTime=?, distance=?, maxSpeed=?, minPace=?, ascent=?, descent=?, calories=? WHERE runID=?");
        stmt.bindDouble(kept.getRunTime());
        stmt.bindDouble(kept.getStoppedTime());
        stmt.bindDouble(kept.getDistance());
        stmt.bindDouble(kept.getMaxSpeed());
        stmt.bindDouble(kept.getFastestPace());
        // A stored ascent of 120, with 100 metres of height gain in the old part and 40 in the
        // new, becomes 120 * 40 / 100 = 48; with no gain in the old part the new part's own gain
        // is stored.
        stmt.bindDouble(before.getAscent() > 0.0 ? run.getAscent() * share.getAscent() / before.getAscent() : share.getAscent());
        stmt.bindDouble(before.getDescent() > 0.0 ? run.getDescent() * share.getDescent() / before.getDescent() : share.getDescent());
        // Calories are shared by distance: 500 calories over 10000 metres, 4000 of them kept,
        // become 200; without an old distance the kept part's own calories are stored.
        stmt.bindDouble(before.getDistance() > 0.0 ? run.getCalories() * share.getDistance() / before.getDistance() : kept.getCalories());
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();
        // Listeners hear about the change only once, after the totals are written.
        notifyRunChanged(runId);
    }

    static double getTimeLimit(int runId) {
        ActivityStore run = loadRun(runId);
        return run != null ? run.getTimeLimit() : -1.0;
    }

    static double getStopOffset(int runId) {
        return getTimeLimit(runId);
    }

    /**
     * The run's distance when it is trimmed at the end, else -1.
     */
    static double getDistanceLimit(int runId) {
        ActivityStore run = loadRun(runId);
        // -1 also when the run does not exist.
        return run != null && run.getTimeLimit() >= 0.0 ? run.getDistance() : -1.0;
    }

    static Double getRunOffset(int runId) {
        ActivityStore run = loadRun(runId);
        // Null for a missing run, otherwise its run time.
        return run != null ? run.getDuration() : null;
    }

    /**
     * The activity the run was recorded with, or the selected one.
     */
    static UserActivity getActivity(int runId) {
        // A missing run, or one whose activity is gone, gets the selected activity.
        UserActivity activity = exists(runId) ? UserActivity.getById(readInt("activityID", runId)) : null;
        return activity != null ? activity : UserActivity.getSelected();
    }

    static UserActivity activityFor(int runId) {
        return getActivity(runId);
    }

    /**
     * The run's activity type, for the words that name its kind of activity.
     */
    static ActivityTypeInfo getTerms(int runId) {
        return getActivity(runId).getActivityTypeInfo();
    }

    /**
     * The title of the run's calendar event, its title items; empty when the run has no event.
     */
    static String getCalendarEventTitle(int runId) {
        ActivityStore run = loadRun(runId);
        // No stored event id, or a missing run, gives an empty title rather than one built from
        // the title items.
        if (run == null || !AppUtils.hasText(run.getValue("calendarEventID"))) {
            return "";
        }
        return EmailJobBuilder.textFor(runId, CalendarSettings.getTitleItems(), true);
    }

    //endregion

    //region Data of a run

    static boolean hasTrack(int runId) {
        // Either coordinate rows or a non-empty cCoordinate column count as a track; a missing run
        // reads the length as -1 and has none.
        return countRows("coordinate", runId) > 0 || readInt("length(cCoordinate)", runId) > 0;
    }

    static boolean hasNoTrack(int runId) {
        return !hasTrack(runId);
    }

    static boolean isEmptyRun(int runId) {
        // Empty only when it has no track and neither sensor nor step rows.
        return !hasTrack(runId) && countRows("sensorData", runId) == 0 && countRows("stepData", runId) == 0;
    }

    static boolean isGpsOnly(int runId) {
        return hasTrack(runId) && countRows("sensorData", runId) == 0;
    }

    static boolean hasRunData(int runId) {
        // Needs the row, the lightweight flag clear and some recorded data.
        return exists(runId) && !isLightweightRun(runId) && !isEmptyRun(runId);
    }

    static boolean isEnabled(int runId) {
        return hasRunData(runId);
    }

    static boolean hasElevationData(int runId) {
        // Altitude rows or a non-empty cAltitude column.
        return countRows("altitude", runId) > 0 || readInt("length(cAltitude)", runId) > 0;
    }

    static boolean hasLapData(int runId) {
        return hasRunData(runId);
    }

    static boolean hasPauseData(int runId) {
        // Rows in the stopDetection table for this run.
        return countRows("stopDetection", runId) > 0;
    }

    static boolean hasDistance(int runId) {
        return readDouble("distance", runId) > 0.0;
    }

    static boolean hasCalories(int runId) {
        return readDouble("calories", runId) > 0.0;
    }

    static boolean hasJson(int runId) {
        String properties = readString("runProperties", runId);
        // "{}" is the value saveRun writes, so a new run counts as having none.
        return properties != null && !properties.isEmpty() && !properties.equals("{}");
    }

    /**
     * Averages need a running time.
     */
    static boolean areAveragesDisabled(int runId) {
        return readDouble("runTime", runId) <= 0.0;
    }

    /**
     * Whether the analysis CSVs hold a calories column: as the lap pages show their calories row
     * (hasValidUnit), so that the header and every row agree.
     */
    static boolean isTableBlack(int runId) {
        return hasValidUnit(runId);
    }

    static DataKind getDataKind(int runId) {
        // The checks run in this order, so a run with a track is reported as Coords even when it
        // also has sensor data.
        if (hasTrack(runId)) {
            return DataKind.Coords;
        }
        if (countRows("sensorData", runId) > 0) {
            return DataKind.SensorData;
        }
        if (countRows("heartRateData", runId) > 0) {
            return DataKind.HeartRateData;
        }
        if (countRows("stepData", runId) > 0) {
            return DataKind.StepData;
        }
        return DataKind.None;
    }

    /**
     * Which of a run's values its views and exports leave out: those it has no data for. Every
     * reader (ExtensionsBlock, SeriesBuilder, DataRef) takes a set flag as "hidden", under the
     * setters' names: altitude hides the distances, heart rate the fastest speed and pace,
     * distance the ascent and descent, speed the altitude, labels the temperatures, power the
     * power values and cadence the cadences; time (calories) stays clear, since calories are
     * estimated for every run.
     */
    static ViewFlags getViewFlags(int runId) {
        ViewFlags flags = new ViewFlags();
        boolean track = hasTrack(runId);
        boolean elevation = hasElevationData(runId);
        flags.setShowAltitude(!track && !hasDistance(runId));
        flags.setShowHeartRate(!track);
        flags.setShowLocation(!track);
        flags.setShowDistance(!elevation);
        flags.setShowSpeed(!elevation);
        flags.setShowTime(false);
        flags.setShowLabels(countRows("temperature", runId) == 0);
        flags.setShowPower(!RunSensorData.hasPowerData(runId));
        // Cadence is hidden only when the run has neither crank-rate data nor step rows.
        flags.setShowCadence(!RunSensorData.hasCrankRpmData(runId) && countRows("stepData", runId) == 0);
        return flags;
    }

    static ViewFlags viewFlagsFor(int runId) {
        return getViewFlags(runId);
    }

    static boolean hasFixedPoint(int runId) {
        return getFixedPoint(runId) != null;
    }

    /**
     * The run's first stored coordinate.
     */
    static FixedPoint getFixedPoint(int runId) {
        // The first coordinate by sequenceID; latitude and longitude are read in select order.
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT latitude, longitude FROM coordinate WHERE runID=? ORDER BY sequenceID LIMIT 1");
        stmt.bindInt(runId);
        FixedPoint point = null;
        if (stmt.step()) {
            double latitude = stmt.columnDouble();
            double longitude = stmt.columnDouble();
            // The altitude comes from the altitude table's first sample, 0.0 when there is none.
            point = new FixedPoint(latitude, longitude, firstAltitude(runId));
        }
        stmt.deactivate();
        return point;
    }

    static ActivityPosition getStartPosition(int runId) {
        FixedPoint point = getFixedPoint(runId);
        // Null when the run has no coordinate.
        return point != null ? new ActivityPosition(point.getLatitude(), point.getLongitude(), point.getAltitude()) : null;
    }

    private static double firstAltitude(int runId) {
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT altitude FROM altitude WHERE runID=? ORDER BY sequenceID LIMIT 1");
        stmt.bindInt(runId);
        double altitude = stmt.step() ? stmt.columnDouble() : 0.0;
        stmt.deactivate();
        return altitude;
    }

    /**
     * The run's distance against the time since its start, read from its track; null without one.
     */
    static DistanceSeries getDistanceSeries(int runId) {
        TrackPoints track = TrackPoints.forIndex(runId);
        // Null when TrackPoints has no track for the run.
        return track == null ? null : new TrackDistance(runId, track.getData());
    }

    /**
     * Reads each value by sample index from the track's samples, so indexes run from 0 to size() -
     * 1.
     */
    private static final class TrackDistance extends DistanceSeries {
        private final CadenceSensorCheck track;

        TrackDistance(int runId, CadenceSensorCheck track) {
            super(runId);
            this.track = track;
        }

        @Override
        int size() {
            return track.getSize();
        }

        @Override
        double getTime(int index) {
            return track.getSamples()[index].timeOffset;
        }

        @Override
        double getDistance(int index) {
            return track.getSamples()[index].cumulativeDistance;
        }

        @Override
        double getSpeed(int index) {
            return track.getSamples()[index].speed;
        }

        @Override
        double getCalories(int index) {
            return track.getSamples()[index].calories;
        }

        @Override
        double offsetAt(double distance) {
            // The distance is turned into time by the base class's timeAtDistance.
            return timeAtDistance(distance);
        }

        @Override
        double getAltitudeAt(int index) {
            return getTime(index);
        }
    }

    static DistanceSeries getSeries(int runId) {
        return getDistanceSeries(runId);
    }

    static DistanceSeries loadDistanceSeries(int runId) {
        return getDistanceSeries(runId);
    }

    /**
     * Stored descent, or with compute the descent summed from the altitude samples.
     */
    static double computeDescent(int runId, boolean compute) {
        if (compute) {
            RunAltitude altitude = RunAltitude.forRun(runId);
            if (altitude != null && altitude.getCount() > 0) {
                // Takes the descent held by the last altitude sample; a run without samples falls
                // back to the stored column.
                return altitude.getSamples()[altitude.getCount() - 1].descent;
            }
        }
        return readDouble("descent", runId);
    }

    /**
     * The stored calories, with or without climbing, when the run kept them that way; else null.
     */
    static Double findCalories(int runId, boolean withoutElevation) {
        ActivityStore run = loadRun(runId);
        // Null for a missing run, for no positive calories, or when the run kept them the other
        // way: a run with elevation on answers only withoutElevation false.
        if (run == null || run.getCalories() <= 0.0 || run.usesElevationForCalories() == withoutElevation) {
            return null;
        }
        return run.getCalories();
    }

    static WeatherSnapshot getWeather(int runId) {
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT weatherSummary FROM run WHERE runID=?");
        stmt.bindInt(runId);
        JSONObject json = stmt.step() ? stmt.columnJsonObject() : null;
        stmt.deactivate();
        // An empty summary object counts as no weather.
        if (json == null || json.length() == 0) {
            return null;
        }
        WeatherSnapshot weather = new WeatherSnapshot();
        weather.readFrom(new JsonValueReader(json));
        return weather;
    }

    static WeatherSnapshot findWeather(int runId) {
        return getWeather(runId);
    }

    static void setWeather(WeatherSnapshot weather, int runId) {
        // A null snapshot is stored as an empty string; no notification is published.
        SQLStatement stmt = new SQLStatement("UPDATE run SET weatherSummary=? WHERE runID=?");
        if (weather != null) {
            JsonWriter writer = new JsonWriter();
            weather.writeTo(writer);
            stmt.bindJsonObject(writer.getJson());
        } else {
            stmt.bindString("");
        }
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();
    }

    static void invalidateWeather() {
        // Clears every run's summary, then stores the current cache key in the meter row with key
        // 1.
        SQLStatement.executeSql("UPDATE run SET weatherSummary=''");
        SQLStatement stmt = new SQLStatement("UPDATE meter SET weatherSig=? WHERE key=1");
        stmt.bindString(WeatherSnapshot.cacheKey());
        stmt.step();
        stmt.close();
    }

    /**
     * Current: the number of the interval under way; previous: the one before it.
     */
    static Integer getIntervalNumber(int runId, PeriodType period) {
        if (!exists(runId)) {
            return null;
        }
        // Three stored intervals give 4 for the current one and 3 for the previous; with none, the
        // current one is 1 and the previous null.
        int done = countRows("runInterval", runId);
        if (period == PeriodType.Current) {
            return done + 1;
        }
        return done > 0 ? done : null;
    }

    static boolean intervalSetExists(int runId) {
        return exists(runId);
    }

    //endregion

    //region Interval and split values

    /**
     * A value of the interval or split that the period picks: the current one, the previous one,
     * or with trailing the one that ends at the given distance.
     */
    private static Double segmentValue(int runId, PeriodType period, double distance, boolean splits, SegmentValue value) {
        // The splits list when splits is true, the intervals list otherwise, copied into a plain
        // list.
        IntervalList list = splits ? IntervalList.loadSplits(runId) : IntervalList.load(runId);
        ArrayList items = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.get(i));
        }
        if (items.isEmpty()) {
            return null;
        }
        IntervalItem item;
        if (period == PeriodType.Previous) {
            // Previous needs at least two items, since the last one is the current.
            item = items.size() > 1 ? (IntervalItem) items.get(items.size() - 2) : null;
        } else if (period == PeriodType.Current) {
            item = (IntervalItem) items.get(items.size() - 1);
        } else {
            item = null;
            for (Object candidate : items) {
                // Keeps the last item whose total distance is within the limit: totals of 1000,
                // 2000 and 3000 with a distance of 2500 pick the 2000 one; none within it gives
                // null.
                if (((IntervalItem) candidate).getTotalDistance() <= distance) {
                    item = (IntervalItem) candidate;
                }
            }
        }
        return item != null ? value.of(item) : null;
    }

    private interface SegmentValue {
        Double of(IntervalItem item);
    }

    private static Double find(int runId, PeriodType period, double distance, boolean splits, SegmentValue value) {
        return segmentValue(runId, period, distance, splits, value);
    }

    static Double findSplitTime(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        // The split and interval finders differ only in name; the split argument, not the method
        // name, picks splits or intervals, and int values are widened to double.
        return find(runId, period, distance, split, item -> item.getTime());
    }

    static Double findIntervalTime(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getTime());
    }

    static Double findSplitStoppedTime(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getStoppedTime());
    }

    static Double findIntervalStoppedTime(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getStoppedTime());
    }

    static Double findSplitDistance(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getDistance());
    }

    static Double findIntervalDistance(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getDistance());
    }

    static Double findSplitSpeed(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getAverageSpeed());
    }

    static Double findIntervalSpeed(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getAverageSpeed());
    }

    static Double findSplitAveragePace(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getAveragePace());
    }

    static Double findIntervalAveragePace(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getAveragePace());
    }

    static Double findSplitFastestSpeed(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getFastestSpeed());
    }

    static Double findIntervalFastestSpeed(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getFastestSpeed());
    }

    static Double findSplitFastestPace(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getFastestPace());
    }

    static Double findIntervalFastestPace(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getFastestPace());
    }

    static Double findSplitAscent(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getAscent());
    }

    static Double findIntervalAscent(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getAscent());
    }

    static Double findSplitDescent(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getDescent());
    }

    static Double findIntervalDescent(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getDescent());
    }

    static Double findSplitCalories(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getEnergy());
    }

    static Double findIntervalCalories(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getEnergy());
    }

    static Double findSplitHeartRate(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getAvgHeartRate());
    }

    static Double findIntervalHeartRate(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getAvgHeartRate());
    }

    static Double findSplitMaxHeartRate(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getMaxHeartRate());
    }

    static Double findIntervalMaxHeartRate(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getMaxHeartRate());
    }

    static Double findSplitCycleCadence(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getAvgCadence());
    }

    static Double findIntervalCycleCadence(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getAvgCadence());
    }

    static Double findSplitMaxCycleCadence(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getMaxCadence());
    }

    static Double findIntervalMaxCycleCadence(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getMaxCadence());
    }

    static Double findSplitStepCadence(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getAvgStepCadence());
    }

    static Double findIntervalStepCadence(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getAvgStepCadence());
    }

    static Double findSplitMaxStepCadence(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getMaxStepCadence());
    }

    static Double findIntervalMaxStepCadence(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getMaxStepCadence());
    }

    static Double findSplitSteps(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getSteps());
    }

    static Double findIntervalSteps(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getSteps());
    }

    static Double findSplitAveragePower(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getAvgPower());
    }

    static Double findIntervalAveragePower(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getAvgPower());
    }

    static Double findSplitMaxPower(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getMaxPower());
    }

    static Double findIntervalMaxPower(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getMaxPower());
    }

    static Double findSplitAdjustedPower(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getAdjustedPower());
    }

    static Double findIntervalAdjustedPower(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getAdjustedPower());
    }

    static Double findSplitPowerBalance(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getPowerBalance());
    }

    static Double findIntervalPowerBalance(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getPowerBalance());
    }

    static Double findSplitPowerOutput(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getPowerOutput());
    }

    static Double findIntervalPowerOutput(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getPowerOutput());
    }

    static Double findSplitPowerIntensity(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getPowerIntensity());
    }

    static Double findIntervalPowerIntensity(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getPowerIntensity());
    }

    static Double findSplitPowerScore(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getPowerScore());
    }

    static Double findIntervalPowerScore(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> (double) item.getPowerScore());
    }

    static Double findSplitPowerVariability(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getPowerVariability());
    }

    static Double findIntervalPowerVariability(int runId, PeriodType period, double launchTo, double distance, boolean split) {
        return find(runId, period, distance, split, item -> item.getPowerVariability());
    }

    //endregion

    //region Saving and deleting

    /**
     * Writes a new run row and returns its id.
     */
    static int saveRun(int routeId, int activityId, Timestamp startTime, double runTime, double stoppedTime, double distance,
                       double ascent, double descent, double calories, int editFlags, boolean useIndoors, boolean useSteps,
                       boolean useStepDistance, boolean stopDetection, int bikeId, int shoesId, boolean official) {
        // The activity decides the flags below; an unknown activity id turns them all off.
        UserActivity activity = UserActivity.getById(activityId);
        SQLStatement stmt = new SQLStatement("INSERT INTO run (routeID, activityID, competitorID, startTime, startTimeZone, runTime, "
                + "stoppedTime, distance, ascent, descent, calories, runEditFlags, useIndoors, useSteps, useStepDistance, stopDetection, "
                + "bikeID, shoesID, official, weight, age, sex, vO2Max, pathOnly, import, uuid, runProperties, notes, pathname, runTimeBegin, runTimeEnd, "
                + "cVersion, cAltitude, cCoordinate, cHeartRateData, cSensorData, cStepData) "
                + "VALUES (?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, '{}', '', '', -1.0, -1.0, 0, '', '', '', '', '')");
        stmt.bindInt(routeId);
        stmt.bindInt(activityId);
        stmt.bindUtcDate(startTime);
        stmt.bindTimeZoneId();
        stmt.bindDouble(runTime);
        stmt.bindDouble(stoppedTime);
        stmt.bindDouble(distance);
        stmt.bindDouble(ascent);
        stmt.bindDouble(descent);
        stmt.bindDouble(calories);
        stmt.bindInt(editFlags);
        // Each flag is stored only when both the argument and the activity's own setting allow it.
        stmt.bindBoolean(useIndoors && activity != null && activity.isUseIndoors());
        stmt.bindBoolean(useSteps && activity != null && activity.isUseSteps());
        stmt.bindBoolean(useStepDistance && activity != null && activity.isUseStepDistance());
        stmt.bindBoolean(stopDetection && activity != null && activity.isStopDetection());
        stmt.bindInt(bikeId);
        stmt.bindInt(shoesId);
        stmt.bindBoolean(official);
        // The current profile values from AppUtils are stored with the run, so later profile
        // changes leave it as recorded.
        stmt.bindDouble(AppUtils.weight);
        stmt.bindInt(AppUtils.getAge());
        stmt.bindInt(AppUtils.sex.getCode());
        stmt.bindDouble(AppUtils.vo2Max);
        // A fresh random uuid for each run.
        stmt.bindString(java.util.UUID.randomUUID().toString());
        stmt.step();
        stmt.close();
        // Read right after the insert, before any other statement can change it.
        int runId = SQLStatement.lastInsertRowId();
        NotificationCenter.publish("RunAddRunNotification", runId);
        return runId;
    }

    /**
     * The running values of a recording, written as it goes.
     */
    static void saveTotals(int runId, double runTime, double stoppedTime, double distance, double ascent, double descent,
                           double calories, double maxSpeed, int avgHeartRate, int maxHeartRate) {
        // A cached statement, only deactivated after each write, since a recording calls this
        // again and again.
        SQLStatement stmt = SQLStatement.getCachedStatement("UPDATE run SET runTime=?, stoppedTime=?, distance=?, ascent=?, "
                + "descent=?, calories=?, maxSpeed=?, avgHeartRate=?, maxHeartRate=? WHERE runID=?");
        stmt.bindDouble(runTime);
        stmt.bindDouble(stoppedTime);
        stmt.bindDouble(distance);
        stmt.bindDouble(ascent);
        stmt.bindDouble(descent);
        stmt.bindDouble(calories);
        stmt.bindDouble(maxSpeed);
        stmt.bindInt(avgHeartRate);
        stmt.bindInt(maxHeartRate);
        stmt.bindInt(runId);
        stmt.step();
        stmt.deactivate();
        notifyRunChanged(runId);
    }

    /**
     * Deletes the run and every row recorded for it.
     */
    static void deleteRun(int runId, String reason) {
        // An invalid id deletes nothing and logs nothing.
        if (!isValidRunId(runId)) {
            return;
        }
        ApplicationLog.logFormatted("ActivityStore deleteRun", "%d, %s", runId, reason);
        // All deletes run in one transaction, with the run row itself last.
        SQLStatement.beginTransaction();
        for (String table : new String[] {"coordinate", "altitude", "heartRateData", "sensorData", "stepData", "runInterval",
                "runState", "stopDetection", "stepStopDetection", "bikeSpeedStopDetection", "locationBlob", "headingBlob",
                "runComments", "run"}) {
            SQLStatement stmt = new SQLStatement("DELETE FROM " + table + " WHERE runID=?");
            stmt.bindInt(runId);
            stmt.step();
            stmt.close();
        }
        SQLStatement.endTransactionIfOutermost();
        // The next run may take the deleted run's id, so nothing cached under it may stay.
        DataRef.clearCache(runId);
        NotificationCenter.publish("RunDeleteRunNotification", runId);
    }

    static void delete(int runId, String reason) {
        deleteRun(runId, reason);
    }

    static void deleteActivity(int runId, String reason) {
        deleteRun(runId, reason);
    }

    static void removeRun(int runId, String reason) {
        deleteRun(runId, reason);
    }

    /**
     * Drops the location rows of every run.
     */
    static void deleteLocationRecords() {
        // Also blanks every run's cCoordinate, so hasTrack then finds no track; no notification is
        // published.
        SQLStatement.executeSql("DELETE FROM coordinate");
        SQLStatement.executeSql("DELETE FROM locationBlob");
        SQLStatement.executeSql("UPDATE run SET cCoordinate='', cSumDistanceDelta=0");
    }

    /**
     * Drops the heading and step rows of every run.
     */
    static void deleteMotionRecords() {
        // Also blanks every run's cStepData; no notification is published.
        SQLStatement.executeSql("DELETE FROM headingBlob");
        SQLStatement.executeSql("DELETE FROM stepData");
        SQLStatement.executeSql("UPDATE run SET cStepData=''");
    }

    static void notifyRunChanged(int runId) {
        // An id of 0 or less publishes nothing.
        if (isValidRunId(runId)) {
            NotificationCenter.publish("RunUpdateRunNotification", runId);
        }
    }

    static void invalidateRun(int runId) {
        notifyRunChanged(runId);
    }

    static void refreshRun(int runId) {
        notifyRunChanged(runId);
    }

    static void markChanged(int runId) {
        // The cache is cleared before listeners are told, so they read the run anew.
        DataRef.clearCache(runId);
        notifyRunChanged(runId);
    }

    static void notifyStepStop(int runId) {
        markChanged(runId);
    }

    static void updateStopEvents(int runId) {
        markChanged(runId);
    }

    /**
     * Writes the run as an event of the first calendar the app may write to, replacing the event
     * it had; with remove only the old event goes. The event id is kept in the run row.
     */
    static void syncCalendarEvent(int runId, boolean remove, boolean notify) {
        ActivityStore run = loadRun(runId);
        // A missing run, or calendar use not allowed, leaves the row and the events untouched.
        if (run == null || !CalendarSettings.canUseCalendar(false)) {
            return;
        }
        android.content.ContentResolver resolver = MeterApplication.getAppContext().getContentResolver();
        String eventId = run.getValue("calendarEventID");
        String newEventId = "";
        try {
            // The old event is deleted first in every case, so an update never leaves two events
            // for the run.
            if (eventId != null && !eventId.isEmpty()) {
                resolver.delete(android.content.ContentUris.withAppendedId(android.provider.CalendarContract.Events.CONTENT_URI,
                        Long.parseLong(eventId)), null, null);
            }
            // -1 when no calendar allows writing, and then no event is added.
            long calendarId = writableCalendarId(resolver);
            Timestamp start = run.getStartTimestamp();
            if (!remove && calendarId >= 0 && start != null) {
                long begin = start.toEpochMillis();
                android.content.ContentValues event = new android.content.ContentValues();
                event.put(android.provider.CalendarContract.Events.CALENDAR_ID, calendarId);
                event.put(android.provider.CalendarContract.Events.TITLE, EmailJobBuilder.textFor(runId, CalendarSettings.getTitleItems(), true));
                event.put(android.provider.CalendarContract.Events.DESCRIPTION, EmailJobBuilder.textFor(runId, CalendarSettings.getNoteItems(), false));
                event.put(android.provider.CalendarContract.Events.DTSTART, begin);
                // The end is the start plus the total time, stops included: 1800 seconds add
                // 1800000 milliseconds.
                event.put(android.provider.CalendarContract.Events.DTEND, begin + (long) (run.getTime() * 1000.0));
                // 1 for an all-day event, 0 otherwise.
                event.put(android.provider.CalendarContract.Events.ALL_DAY, CalendarSettings.isAllDayEnabled() ? 1 : 0);
                event.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, run.getTimeZone().getID());
                android.net.Uri uri = resolver.insert(android.provider.CalendarContract.Events.CONTENT_URI, event);
                // The provider's new row id is the last segment of the returned uri; an empty
                // string when the insert returns null.
                newEventId = uri != null ? uri.getLastPathSegment() : "";
                // A map link in the items points at the run's map, which is uploaded for it.
                if (CalendarSettings.hasMapLinkInTitles() || CalendarSettings.hasMapLinkInNotes()) {
                    createMapLink(runId, ActivityContext.OnDone);
                }
            }
        } catch (RuntimeException e) {
            // A bad stored id or a provider error is logged rather than thrown; the id written
            // below is whatever was reached.
            ApplicationLog.logFormatted("ActivityStore syncCalendarEvent", "%s", e.toString());
        }
        // Always written, so after a remove, or a failure before the insert, the run holds no
        // event id.
        SQLStatement stmt = new SQLStatement("UPDATE run SET calendarEventID=? WHERE runID=?");
        stmt.bindString(newEventId);
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();
        if (notify) {
            notifyRunChanged(runId);
        }
    }

    private static long writableCalendarId(android.content.ContentResolver resolver) {
        // Only calendars with at least contributor access are asked for.
        android.database.Cursor cursor = resolver.query(android.provider.CalendarContract.Calendars.CONTENT_URI,
                new String[] {android.provider.CalendarContract.Calendars._ID},
                android.provider.CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
                new String[] {String.valueOf(android.provider.CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        // -1 when the query gives no cursor or no row.
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Distance of the stored runs started in the range whose column has the value; a null column
     * takes every run.
     */
    static double sumDistance(String column, int value, Timestamp from, Timestamp to) {
        // The left join keeps runs whose activity row is missing; path-only and imported runs
        // never count.
        StringBuilder sql = new StringBuilder("SELECT SUM(distance) FROM run LEFT JOIN activity ON run.activityID=activity.activityID "
                + "WHERE pathOnly=0 AND import=0");
        if (column != null) {
            // activityTypeID is read from the activity table, any other column from run; the name
            // is joined into the SQL, so it must be a real column name.
            sql.append(" AND ").append(column.equals("activityTypeID") ? "activity." : "run.").append(column).append("=?");
        }
        if (from != null) {
            // from is inclusive and to exclusive; the values below are bound in the same order as
            // these conditions are added.
            sql.append(" AND startTime>=?");
        }
        if (to != null) {
            sql.append(" AND startTime<?");
        }
        SQLStatement stmt = new SQLStatement(sql.toString());
        if (column != null) {
            stmt.bindInt(value);
        }
        if (from != null) {
            stmt.bindUtcDate(from);
        }
        if (to != null) {
            stmt.bindUtcDate(to);
        }
        // 0.0 when no row comes back.
        double distance = stmt.step() ? stmt.columnDouble() : 0.0;
        stmt.close();
        return distance;
    }

    //endregion

    //region Files and links

    /**
     * "Run-7.kml", or with a tab other than Run "Run-7-Locations.csv".
     */
    static String buildFileName(int runId, String extension, ActivityTab tab) {
        String name = tab == null || tab == ActivityTab.Run || tab == ActivityTab.None
                ? AppUtils.format("Run-%d", runId) : AppUtils.format("Run-%d-%s", runId, tab.name());
        // A null extension gives the name without a dot, such as "Run-7".
        return extension != null ? name + "." + extension : name;
    }

    static String buildFileName(int runId, ActivityTab tab) {
        return buildFileName(runId, null, tab);
    }

    static String getFileName(int runId, String extension, ActivityTab tab) {
        return buildFileName(runId, extension, tab);
    }

    static String getExportFileName(int runId, String extension, ExportKind kind) {
        // Only the Locations kind names the file after its tab; every other kind gets the run's
        // own name.
        return buildFileName(runId, extension, kind == ExportKind.Locations ? ActivityTab.Locations : ActivityTab.Run);
    }

    static String getRunFileName(int runId, String extension) {
        return buildFileName(runId, extension, ActivityTab.Run);
    }

    static String buildRunPath(int runId, String extension) {
        // The run file's full path in the export directory.
        return new File(AppUtils.getExportDirectory(false), buildFileName(runId, extension, ActivityTab.Run)).getPath();
    }

    /**
     * The export file's name; CsvWriter puts it in the export directory.
     */
    static String getFilePath(int runId, String extension, ActivityTab tab) {
        return buildFileName(runId, extension, tab);
    }

    static String exportFilePath(int runId, String extension, ActivityTab tab) {
        return getFilePath(runId, extension, tab);
    }

    static String buildUrl(int runId, String protocol, String extension, ActivityTab tab) {
        // The base url for the protocol, then a slash and the file name.
        return AppUtils.format("%s/%s", AppUtils.getBaseUrl(protocol), buildFileName(runId, extension, tab));
    }

    static String buildLink(int runId, String protocol, String extension, ActivityTab tab) {
        return buildUrl(runId, protocol, extension, tab);
    }

    static String getUrl(int runId, String protocol, String extension, ActivityTab tab) {
        return buildUrl(runId, protocol, extension, tab);
    }

    static String exportUrl(int runId, String protocol, String extension, ActivityTab tab) {
        return buildUrl(runId, protocol, extension, tab);
    }

    /**
     * The activity's name and the run's start, and the tab when it is not the whole run.
     */
    static String getTitle(int runId, ActivityTab tab) {
        ActivityStore run = loadRun(runId);
        String name = getActivity(runId).getName();
        String date = run != null && run.getStartTimestamp() != null ? AppUtils.formatTimestamp(run.getStartTimestamp(), false) : "";
        // Trimmed so a run without a start time yields the activity name alone.
        String title = AppUtils.format("%s %s", name, date).trim();
        return tab == null || tab == ActivityTab.Run || tab == ActivityTab.None ? title : AppUtils.format("%s %s", title, tab.name());
    }

    static String exportName(int runId, ActivityTab tab) {
        return getTitle(runId, tab);
    }

    static String getNameFor(int runId, ActivityTab tab) {
        return getTitle(runId, tab);
    }

    static String getShareSubject(int runId, ActivityTab tab) {
        return getTitle(runId, tab);
    }

    static String getExportTitle(int runId, FileType type) {
        // The file type's name follows the title.
        return getTitle(runId, ActivityTab.Run) + " " + type.name();
    }

    static String exportTitle(int runId, FileType type) {
        return getExportTitle(runId, type);
    }

    static String getExportDescription(int runId, ExportKind kind) {
        return getTitle(runId, kind == ExportKind.Locations ? ActivityTab.Locations : ActivityTab.Run);
    }

    /**
     * The message that goes with an exported file: its title and the run's totals.
     */
    static String buildEmailBody(int runId, FileType type) {
        ActivityStore run = loadRun(runId);
        if (run == null) {
            return "";
        }
        // The distance is shown in the unit of the run's activity.
        DistanceUnit unit = getActivity(runId).getDistanceMeasure();
        // A URL variant's mail carries the link to the uploaded file.
        String extension = type == FileType.RunURL || type == FileType.KMLURL ? "kml" : type == FileType.GPXURL || type == FileType.LocationsGPXURL ? "gpx"
                : type == FileType.CSVURL || type == FileType.LocationsCSVURL ? "csv" : type == FileType.TCXURL ? "tcx" : type == FileType.FITURL ? "fit" : null;
        // Only the two Locations URL types link to the Locations file.
        ActivityTab tab = type == FileType.LocationsGPXURL || type == FileType.LocationsCSVURL ? ActivityTab.Locations : ActivityTab.Run;
        // The title, then distance and duration on one line, then the link line for a URL type,
        // then the app's name.
        return AppUtils.format("%s\n%s %s\n%s%s", getTitle(runId, ActivityTab.Run),
                AppUtils.formatDistance(unit, run.getDistance(), false, true, false),
                TimeFormat.format(run.getDuration(), true), extension != null ? buildLink(runId, "https", extension, tab) + "\n" : "",
                AppUtils.getAppName());
    }

    /**
     * Hands an exported file to the uploader, which sends it with the pending uploads.
     */
    private static void upload(String fileName, byte[] bytes) {
        // Nothing is queued when the name or the content is missing.
        if (fileName == null || bytes == null) {
            return;
        }
        // The file is queued, then the pending uploads are sent.
        UploadFile.sendDataFile(fileName, bytes);
        UploadFile.sendPendingUploads();
    }

    private static byte[] readFile(File file) {
        try {
            return file != null ? java.nio.file.Files.readAllBytes(file.toPath()) : null;
        } catch (java.io.IOException e) {
            // A read error is logged and gives null, so upload sends nothing.
            ApplicationLog.logFormatted("ActivityStore readFile", "%s", e.toString());
            return null;
        }
    }

    static void uploadMapImage(int runId, ActivityContext context) {
        RunKmlWriter writer = new RunKmlWriter(runId, context, true, true, false);
        upload(writer.getFileName(), writer.getFileBytes());
    }

    static void uploadCsv(int runId) {
        CsvExporter exporter = new CsvExporter(runId, true, false);
        upload(exporter.getFileName(), readFile(exporter.getFile()));
    }

    static void uploadGpx(int runId) {
        GpxExporter writer = new GpxExporter(runId, true, true, true);
        upload(writer.getFileName(), readFile(writer.getFile()));
    }

    static void uploadTcx(int runId) {
        RunTcx writer = new RunTcx(runId);
        // The name is built here; a failed generate gives null content, and nothing is uploaded.
        upload(buildFileName(runId, "tcx", ActivityTab.Run), writer.generate() ? writer.getFileBytes() : null);
    }

    static void uploadFit(int runId) {
        RunFitExporter exporter = new RunFitExporter(runId);
        // A failed generate gives null content, and nothing is uploaded.
        byte[] bytes = exporter.generate() ? exporter.getFileBytes() : null;
        upload(exporter.getFileName(), bytes);
    }

    static void createMapLink(int runId, ActivityContext context) {
        // The map link is the run's map file, uploaded.
        uploadMapImage(runId, context);
    }

    static void createCsvLink(int runId) {
        uploadCsv(runId);
    }

    static void createGpxLink(int runId) {
        uploadGpx(runId);
    }

    static void createTcxLink(int runId) {
        uploadTcx(runId);
    }

    static void createFitLink(int runId) {
        uploadFit(runId);
    }

    //endregion
}
