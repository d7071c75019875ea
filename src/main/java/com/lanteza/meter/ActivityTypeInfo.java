/*
 * Keeps one settings object per activity kind. Each object joins a row of the activityType table
 * (speed, rate, stop and distance thresholds plus bike and shoe flags) with the fixed
 * ActivityTypeDefaults for that kind (display name, capability flags, gear). init() seeds the
 * table with defaults when it is empty, then calls loadAll(), which repairs the Other row if
 * needed and reads each listed kind into a static list and a static map keyed by ActivityKind.
 * forType, getAll and getSelectableTypes read that shared state, so they need loadAll() first;
 * clear() empties it again. The other static helpers answer questions from the current sport or
 * the defaults without touching the table.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-activity thresholds come from the activityType table; name, capability flags and gear come
 * from ActivityTypeDefaults. The static list and map are filled by loadAll() and emptied by clear().
 */
final class ActivityTypeInfo {
    /**
     * Entries in the order loadAll() reads them; null until the first loadAll() and again after
     * clear().
     */
    private static ArrayList activityTypes;
    /**
     * Maps ActivityKind to ActivityTypeInfo and is filled in step with activityTypes; forType()
     * throws while it is null.
     */
    private static Map typeMap;
    private ActivityKind activityType;
    private String name;
    private boolean hasSpeed;
    private boolean hasDistance;
    private boolean hasHeartRate;
    private boolean hasCadence;
    private boolean hasSteps;
    private double maxSpeed;
    private double rateTimeThreshold;
    private double longRateTimeThreshold;
    private double rateDistanceThreshold;
    private double oldRateTimeThreshold;
    private double oldRateDistanceThreshold;
    private double stoppedTimeThreshold;
    private double stoppedDistanceThreshold;
    private double maxABDistance;
    private DistanceInterval assignedGear;
    private double motionThreshold;
    private boolean assignBike;
    private boolean assignShoes;

    private ActivityTypeInfo(ActivityKind activityType,
                          double maxSpeed, double rateTimeThreshold, double longRateTimeThreshold,
                          double rateDistanceThreshold, double oldRateTimeThreshold, double oldRateDistanceThreshold,
                          double stoppedTimeThreshold, double stoppedDistanceThreshold, double maxABDistance,
                          double motionThreshold, boolean assignBike, boolean assignShoes) {
        // Only the thresholds and assign flags come from the table. Name, capability flags and
        // gear always come from ActivityTypeDefaults.
        this.activityType = activityType;
        // The name is the translation of the defaults' code at load time, not a value stored in
        // the table.
        ActivityTypeDefaults at = ActivityTypeDefaults.forType(activityType);
        this.name = AppUtils.translate(at.getCode());
        this.hasSpeed = at.usesGps();
        this.hasDistance = at.hasDistance();
        this.hasHeartRate = at.hasHeartRate();
        this.hasCadence = at.hasCadence();
        this.hasSteps = at.hasSteps();
        this.maxSpeed = maxSpeed;
        this.rateTimeThreshold = rateTimeThreshold;
        this.longRateTimeThreshold = longRateTimeThreshold;
        this.rateDistanceThreshold = rateDistanceThreshold;
        this.oldRateTimeThreshold = oldRateTimeThreshold;
        this.oldRateDistanceThreshold = oldRateDistanceThreshold;
        this.stoppedTimeThreshold = stoppedTimeThreshold;
        this.stoppedDistanceThreshold = stoppedDistanceThreshold;
        this.maxABDistance = maxABDistance;
        this.assignedGear = at.getDistanceGoal();
        this.motionThreshold = motionThreshold;
        this.assignBike = assignBike;
        this.assignShoes = assignShoes;
    }

    /**
     * Resets every row: after the DELETE, insertDefaults() writes one fresh row per kind code. The
     * in-memory list and map are not touched here, so they keep the old values until clear() and
     * loadAll() run again.
     */
    static void clearActivityTypes() {
        SQLStatement.executeSql("DELETE FROM activityType");
        insertDefaults();
    }

    /**
     * ActivityKind.None is answered directly as Unknown; every other kind takes its category from
     * ActivityTypeDefaults.
     */
    static ActivityCategory getCategory(ActivityKind activityType) {
        ActivityCategory category;

        if (activityType == ActivityKind.None)
            category = ActivityCategory.Unknown;
        else
            category = ActivityTypeDefaults.forType(activityType).getKind();

        return category;
    }

    /**
     * Returns null for any kind that loadAll() does not read, such as None, because the map holds
     * only the kinds listed there.
     */
    static ActivityTypeInfo forType(ActivityKind activityType) {
        if (typeMap == null)
            throw new AppException("activityTypeMap is null");

        return (ActivityTypeInfo) typeMap.get(activityType);
    }

    static ArrayList<ActivityTypeInfo> getAll() {
        return activityTypes;
    }

    /**
     * One prepared statement is reused for every kind code from 0 up to, but not including,
     * ActivityKind.Limit's code. Values are bound in the order of the column list, so a column
     * added to the INSERT must be bound at the matching position.
     */
    static void insertDefaults() {
        SQLStatement st = new SQLStatement("INSERT INTO activityType(activityTypeID, maxSpeed, rateTimeThreshold, rateDistanceThreshold, oldRateTimeThreshold, oldRateDistanceThreshold, stoppedTimeThreshold, stoppedDistanceThreshold, modified, maxABDistance, longRateTimeThreshold, motionThreshold, assignBike, assignShoes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ActivityTypeDefaults row = null;
        for (int t = 0; t < ActivityKind.Limit.getCode(); t++) {
            row = ActivityTypeDefaults.forType(ActivityKind.fromCode(t));
            st.bindInt(t);
            st.bindDouble(row.getMaxSpeed());
            st.bindDouble(row.getRateTimeThreshold());
            st.bindDouble(row.getRateDistanceThreshold());
            st.bindDouble(row.getOldRateTimeThreshold());
            st.bindDouble(row.getOldRateDistanceThreshold());
            st.bindDouble(row.getStoppedTimeThreshold());
            st.bindDouble(row.getStoppedDistanceThreshold());
            // Rows written here are marked as not modified.
            st.bindBoolean(false);
            st.bindDouble(row.getMaxABDistance());
            st.bindDouble(row.getLongRateTimeThreshold());
            st.bindDouble(row.getMotionThreshold());
            st.bindBoolean(row.isAssignBike());
            st.bindBoolean(row.isAssignShoes());
            // Each row is executed and the statement deactivated before the next kind's values are
            // bound to it.
            st.step();
            st.deactivate();
        }


        st.close();
    }

    /**
     * Run unless the current sport is Cycle or Walk; for example, sport Run5K gives Run.
     */
    static ActivityKind getDefaultType() {
        ActivityKind type = ActivityKind.Run;

        ActivityType sport = AppUtils.currentSport();
        if (sport == ActivityType.Cycle) {
            type = ActivityKind.Cycle;
        } else if (sport == ActivityType.Walk) {
            type = ActivityKind.Walk;
        }

        return type;
    }

    /**
     * Other is selectable under every sport. Under Run or Run5K only Run and Walk are selectable,
     * under Cycle only Cycle and MountainCycle, and under Walk only Walk and Hike. Any sport not
     * named in the switch leaves every kind selectable. For example, Hike under Cycle gives false.
     */
    static boolean isSelectable(ActivityKind activityType) {
        boolean res = true;

        ActivityType sport = AppUtils.currentSport();
        if (activityType != ActivityKind.Other) {
            switch (sport) {
                case Run:
                case Run5K:
                    res = activityType == ActivityKind.Run || activityType == ActivityKind.Walk;
                    break;
                case Cycle:
                    res = activityType == ActivityKind.Cycle || activityType == ActivityKind.MountainCycle;
                    break;
                case Walk:
                    res = activityType == ActivityKind.Walk || activityType == ActivityKind.Hike;
                    break;
            }
        }

        return res;
    }

    /**
     * Keeps the order of activityTypes and needs loadAll() to have run, since it iterates that
     * list directly.
     */
    static ArrayList getSelectableTypes() {
        ArrayList types = new ArrayList();
        Iterator iterator = activityTypes.iterator();

        while (iterator.hasNext()) {
            ActivityTypeInfo activityType = (ActivityTypeInfo) iterator.next();
            if (isSelectable(activityType.getType()))
                types.add(activityType);
        }

        return types;
    }

    /**
     * Counts the rows first so that defaults go only into an empty table; rows already present,
     * edited or not, are kept and then read by loadAll().
     */
    static void init() {
        ApplicationLog.logDebug("ActivityType init");

        SQLStatement stmt = new SQLStatement("SELECT COUNT(*) FROM activityType");
        stmt.step();
        int count = stmt.columnInt();
        stmt.close();
        if (count == 0) {
            insertDefaults();
        }

        loadAll();
    }

    /**
     * Drops only the in-memory copies; the table rows stay.
     */
    static void clear() {
        activityTypes = null;
        typeMap = null;
    }

    /**
     * Repairs the Other row only. When its maxSpeed is zero or negative, the row's speed, rate,
     * stop and distance values are rewritten from Other's defaults and it is marked unmodified.
     * motionThreshold, assignBike and assignShoes are left as they are.
     */
    private static void updateDefaults() {
        SQLStatement stmt = new SQLStatement("SELECT maxSpeed FROM activityType WHERE activityTypeID=?");
        ActivityKind defaultType = ActivityKind.Other;
        stmt.bindInt(defaultType.getCode());
        stmt.step();
        double maxSpeed = stmt.columnDouble();
        stmt.close();

        if (maxSpeed <= 0.0) {
            ActivityTypeDefaults at = ActivityTypeDefaults.forType(defaultType);

            stmt = new SQLStatement("UPDATE activityType SET maxSpeed=?, rateTimeThreshold=?,rateDistanceThreshold=?, oldRateTimeThreshold=?, oldRateDistanceThreshold=?, stoppedTimeThreshold=?, stoppedDistanceThreshold=?, modified=?, maxABDistance=?,longRateTimeThreshold=? WHERE activityTypeID=?");
            stmt.bindDouble(at.getMaxSpeed());
            stmt.bindDouble(at.getRateTimeThreshold());
            stmt.bindDouble(at.getRateDistanceThreshold());
            stmt.bindDouble(at.getOldRateTimeThreshold());
            stmt.bindDouble(at.getOldRateDistanceThreshold());
            stmt.bindDouble(at.getStoppedTimeThreshold());
            stmt.bindDouble(at.getStoppedDistanceThreshold());
            stmt.bindBoolean(false);
            stmt.bindDouble(at.getMaxABDistance());
            stmt.bindDouble(at.getLongRateTimeThreshold());
            stmt.bindInt(defaultType.getCode());
            stmt.step();
            stmt.close();
        }
    }

    static boolean isCycling(ActivityKind a) {
        return a == ActivityKind.Cycle || a == ActivityKind.MountainCycle;
    }

    static boolean isRunning(ActivityKind a) {
        return a == ActivityKind.Run;
    }

    static boolean isWalking(ActivityKind a) {
        return a == ActivityKind.Walk || a == ActivityKind.Hike;
    }

    /**
     * Binds the kind's code, steps to its row and reads the columns in the order of loadAll()'s
     * SELECT, then builds the object and adds it to both the list and the map. The getters are
     * called in column order, and the constructor takes the values in that same order, so the
     * SELECT, this sequence and the parameter list must change together.
     */
    private static void loadType(ActivityKind a, SQLStatement stmt) {
        double maxSpeed;
        double rateTimeThreshold;
        double longRateTimeThreshold;
        double rateDistanceThreshold;
        double oldRateTimeThreshold;
        double oldRateDistanceThreshold;
        double stoppedTimeThreshold;
        double stoppedDistanceThreshold;
        double maxABDistance;
        double motionThreshold;
        boolean assignBike;
        boolean assignShoes;
        ActivityTypeInfo type;

        stmt.bindInt(a.getCode());

        stmt.step();
        maxSpeed = stmt.columnDouble();
        rateTimeThreshold = stmt.columnDouble();
        longRateTimeThreshold = stmt.columnDouble();
        rateDistanceThreshold = stmt.columnDouble();
        oldRateTimeThreshold = stmt.columnDouble();
        oldRateDistanceThreshold = stmt.columnDouble();
        stoppedTimeThreshold = stmt.columnDouble();
        stoppedDistanceThreshold = stmt.columnDouble();
        maxABDistance = stmt.columnDouble();
        motionThreshold = stmt.columnDouble();
        assignBike = stmt.columnBoolean();
        assignShoes = stmt.columnBoolean();

        type = new ActivityTypeInfo(a,
                maxSpeed,
                rateTimeThreshold,
                longRateTimeThreshold,
                rateDistanceThreshold,
                oldRateTimeThreshold,
                oldRateDistanceThreshold,
                stoppedTimeThreshold,
                stoppedDistanceThreshold,
                maxABDistance,
                motionThreshold,
                assignBike,
                assignShoes);
        activityTypes.add(type);
        typeMap.put(a, type);
        // Deactivated so that loadAll() can bind the same statement to the next kind.
        stmt.deactivate();
    }

    /**
     * updateDefaults() runs first so the Other row is repaired before it is read. The list and map
     * are reused when present, so a second loadAll() without clear() adds a second entry per kind
     * to the list, while the map keeps only the newest. Kinds are read in the fixed order below,
     * which becomes the order of getAll() and getSelectableTypes().
     */
    static void loadAll() {
        updateDefaults();

        SQLStatement stmt;

        if (activityTypes == null)
            activityTypes = new ArrayList();
        if (typeMap == null)
            typeMap = new HashMap();
        stmt = new SQLStatement("SELECT maxSpeed, rateTimeThreshold, longRateTimeThreshold, rateDistanceThreshold, oldRateTimeThreshold, oldRateDistanceThreshold, stoppedTimeThreshold, stoppedDistanceThreshold, maxABDistance, motionThreshold, assignBike, assignShoes FROM activityType WHERE activityTypeID=?");
        loadType(ActivityKind.Run, stmt);
        loadType(ActivityKind.Walk, stmt);
        loadType(ActivityKind.NordicWalk, stmt);
        loadType(ActivityKind.Hike, stmt);
        loadType(ActivityKind.Cycle, stmt);
        loadType(ActivityKind.MountainCycle, stmt);
        loadType(ActivityKind.Swim, stmt);
        loadType(ActivityKind.DownhillSki, stmt);
        loadType(ActivityKind.CrossCountrySki, stmt);
        loadType(ActivityKind.Skate, stmt);
        loadType(ActivityKind.Row, stmt);
        loadType(ActivityKind.Wheelchair, stmt);
        loadType(ActivityKind.Car, stmt);
        loadType(ActivityKind.Boat, stmt);
        loadType(ActivityKind.Sail, stmt);
        loadType(ActivityKind.Train, stmt);
        loadType(ActivityKind.Plane, stmt);
        loadType(ActivityKind.Motorcycle, stmt);
        loadType(ActivityKind.HorseRide, stmt);
        loadType(ActivityKind.Other, stmt);
        stmt.close();
    }

    double getMotionThreshold() {
        return motionThreshold;
    }

    double getOldRateDistanceThreshold() {
        return oldRateDistanceThreshold;
    }

    double getOldRateTimeThreshold() {
        return oldRateTimeThreshold;
    }

    double getRateDistanceThreshold() {
        return rateDistanceThreshold;
    }

    double getRateTimeThreshold() {
        return rateTimeThreshold;
    }

    boolean hasSpeedFlag() {
        return hasSpeed;
    }

    DistanceInterval getGear() {
        return assignedGear;
    }

    double getStoppedDistanceThreshold() {
        return stoppedDistanceThreshold;
    }

    double getStoppedTimeThreshold() {
        return stoppedTimeThreshold;
    }

    boolean hasDistanceFlag() {
        return hasDistance;
    }

    boolean hasCadenceFlag() {
        return hasCadence;
    }

    boolean hasHeartRateFlag() {
        return hasHeartRate;
    }

    boolean hasStepsFlag() {
        return hasSteps;
    }

    ActivityKind getType() {
        return activityType;
    }

    /**
     * Translates name after putting this type's display name into any %s. For example, with
     * display name Ride and name Delete%sWarning the key is DeleteRideWarning. If that key
     * translates to itself, the translated template is filled with the translation of
     * ActivityTypeNameForRide instead. A name without %s is simply translated.
     */
    String localize(String name) {
        String key = name.contains("%s") ? AppUtils.format(name, this.name) : name;
        String text = AppUtils.translate(key);
        if (text.equals(key) && !key.equals(name)) {
            // No text under this type's own key (e.g. DeleteRideWarning): the template's text
            // (Delete%sWarning) with the type's display name in it, lower case inside a sentence.
            String template = AppUtils.translate(name);
            if (!template.equals(name)) {
                String typeName = AppUtils.translate("ActivityTypeNameFor" + this.name);
                // The type name is lower-cased unless the template starts with %s. A template that
                // starts with %s still lower-cases it when name ends with Lower. For example, a
                // template "Delete this %s?" lower-cases it, while "%s deleted" keeps the capital.
                boolean lower = !template.startsWith("%s") || name.endsWith("Lower");
                text = AppUtils.format(template, lower ? typeName.toLowerCase(AppUtils.defaultLocale) : typeName);
            }
        }
        return text;
    }

    boolean isAssignBike() {
        return assignBike;
    }

    boolean isAssignShoes() {
        return assignShoes;
    }

    String getName() {
        return name;
    }

    boolean isCycle() {
        return isCycling(activityType);
    }

    boolean isRun() {
        return isRunning(activityType);
    }

    boolean isWalk() {
        return isWalking(activityType);
    }

    double getLongRateTimeThreshold() {
        return longRateTimeThreshold;
    }

    double getMaxABDistance() {
        return maxABDistance;
    }

    double getMaxSpeed() {
        return maxSpeed;
    }

    //region Values under the names their callers give them

    static void release() {
        // Same as clear(); the table is not changed.
        clear();
    }

    /**
     * A type that the current sport offers is free of the Activities tier.
     */
    static boolean isFree(ActivityKind activityType) {
        return isSelectable(activityType);
    }

    String format(String name) {
        return localize(name);
    }

    String formatLabel(String name) {
        return localize(name);
    }

    String formatName(String name) {
        return localize(name);
    }

    String getString(String name) {
        return localize(name);
    }

    String localizedName(String name) {
        return localize(name);
    }

    String localizedString(String name) {
        return localize(name);
    }

    ActivityKind getSportType() {
        return getType();
    }

    /**
     * Speed rather than pace: the flag that ZoneSet.typesFor reads to offer speed zones.
     */
    boolean isSpeedBased() {
        return hasSpeedFlag();
    }

    boolean supportsSpeed() {
        return hasSpeedFlag();
    }

    boolean supportsElevation() {
        return hasHeartRateFlag();
    }

    boolean supportsPower() {
        return hasCadenceFlag();
    }

    boolean supportsSteps() {
        // Reads ActivityTypeDefaults again instead of the cached hasSteps, which the constructor
        // took from the same defaults.
        return ActivityTypeDefaults.forType(getType()).hasSteps();
    }

    boolean usesBike() {
        return isAssignBike();
    }

    boolean usesShoes() {
        return isAssignShoes();
    }

    DistanceInterval getSplitDistanceInterval() {
        return getGear();
    }

    /**
     * Seconds of locations that the speed average spans.
     */
    double getRateWindow() {
        return getRateTimeThreshold();
    }

    double getLongRateWindow() {
        return getLongRateTimeThreshold();
    }

    /**
     * Seconds of locations that the climb, grade and long altitude averages span.
     */
    double getAltitudeSeries() {
        return getRateTimeThreshold();
    }

    double getGradeSeries() {
        return getRateDistanceThreshold();
    }

    double getLongAltitudeSeries() {
        return getLongRateTimeThreshold();
    }

    /**
     * Seconds without moving the stop threshold distance before a stop counts.
     */
    double getTimeWindow() {
        return getStoppedTimeThreshold();
    }

    double getDistanceThreshold() {
        return getStoppedDistanceThreshold();
    }

    double getAutoPauseDelay() {
        return getStoppedTimeThreshold();
    }

    //endregion
}
