/*
 * Builds and serves one fixed set of settings per ActivityKind: which measurements the activity
 * records, whether bike or shoes get assigned, a set of numeric thresholds and a distance goal.
 * forType fills a shared raw map on its first call and returns the same instances afterwards, and
 * the getters only read the final fields. The numeric values and assign flags seed the
 * activityType table through ActivityTypeInfo.insertDefaults, while the name key, measurement
 * flags and goal are read from here each time ActivityTypeInfo builds an entry.
 */
package com.lanteza.meter;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for one activity type: which measurements it records, plus its numeric ranges and
 * defaults. All fields are final, and instances are only built inside forType.
 */
final class ActivityTypeDefaults
{
    /**
     * Stays null until the first forType call. It then holds one entry for each ActivityKind
     * constant put below.
     */
    private static Map activityTypes = null;

    /**
     * Used as a translation key, since ActivityTypeInfo passes it to AppUtils.translate to get the
     * display name.
     */
    private final String code;
    private final ActivityCategory kind;
    /**
     * Also reported by usesGps, and ActivityTypeInfo copies it as hasSpeed, which isSpeedBased and
     * supportsSpeed return.
     */
    private final boolean usesSpeed;
    private final boolean usesDistance;
    private final boolean usesHeartRate;
    private final boolean usesCadence;
    private final boolean usesSteps;
    /**
     * Both assign flags only seed the activityType row, because ActivityTypeInfo reads its own
     * assign flags back from the table.
     */
    private final boolean assignBike;
    private final boolean assignShoes;

    /**
     * Stored already converted by AppUtils.convertPace or convertSpeed, so it is not the literal
     * written in the table below.
     */
    private final double maxSpeed;
    /**
     * These threshold fields each seed the column of the same name. insertDefaults binds
     * longRateTimeThreshold after maxABDistance, so column order differs from constructor order.
     */
    private final double rateTimeThreshold;
    private final double longRateTimeThreshold;
    private final double rateDistanceThreshold;
    private final double oldRateTimeThreshold;
    private final double oldRateDistanceThreshold;
    private final double stoppedTimeThreshold;
    private final double stoppedDistanceThreshold;
    private final double maxABDistance;
    private final double motionThreshold;
    /**
     * Never written to the table. ActivityTypeInfo copies it on every load and exposes it through
     * getGear and getSplitDistanceInterval.
     */
    private final DistanceInterval distanceGoal;

    /**
     * Copies each argument to the matching field without checks, taking the twenty parameters by
     * position in field order.
     */
    ActivityTypeDefaults(final String code, final ActivityCategory kind, final boolean usesSpeed, final boolean usesDistance, final boolean usesHeartRate,
                  final boolean usesCadence, final boolean usesSteps, final boolean assignBike, final boolean assignShoes,
                  final double maxSpeed, final double rateTimeThreshold, final double longRateTimeThreshold, final double rateDistanceThreshold, final double oldRateTimeThreshold,
                  final double oldRateDistanceThreshold, final double stoppedTimeThreshold, final double stoppedDistanceThreshold, final double maxABDistance, final double motionThreshold,
                  final DistanceInterval distanceGoal) {
        this.code = code;
        this.kind = kind;
        this.usesSpeed = usesSpeed;
        this.usesDistance = usesDistance;
        this.usesHeartRate = usesHeartRate;
        this.usesCadence = usesCadence;
        this.usesSteps = usesSteps;
        this.assignBike = assignBike;
        this.assignShoes = assignShoes;
        this.maxSpeed = maxSpeed;
        this.rateTimeThreshold = rateTimeThreshold;
        this.longRateTimeThreshold = longRateTimeThreshold;
        this.rateDistanceThreshold = rateDistanceThreshold;
        this.oldRateTimeThreshold = oldRateTimeThreshold;
        this.oldRateDistanceThreshold = oldRateDistanceThreshold;
        this.stoppedTimeThreshold = stoppedTimeThreshold;
        this.stoppedDistanceThreshold = stoppedDistanceThreshold;
        this.maxABDistance = maxABDistance;
        this.motionThreshold = motionThreshold;
        this.distanceGoal = distanceGoal;
    }

    /**
     * Builds the table on the first call and returns the same shared instance on every later call.
     * Any ActivityKind not put below yields null.
     */
    static ActivityTypeDefaults forType(final ActivityKind type) {
        // Nothing here resets the map, so after the first call every later call skips straight to
        // the lookup.
        if (activityTypes == null) {
            // Every entry uses 400.0 for oldRateDistanceThreshold. A new ActivityKind with a code
            // below Limit needs an entry here, because insertDefaults reads every getter on
            // forType's result for each such code.
            activityTypes = new HashMap();
            // Arguments are positional: code, kind, then the flags speed, distance, heart rate,
            // cadence, steps, assignBike, assignShoes, then the activityType column defaults
            // maxSpeed, rateTimeThreshold, longRateTimeThreshold, rateDistanceThreshold,
            // oldRateTimeThreshold, oldRateDistanceThreshold, stoppedTimeThreshold,
            // stoppedDistanceThreshold, maxABDistance, motionThreshold, then goal. A value
            // shifted by one slot lands silently in the wrong field.
            activityTypes.put(ActivityKind.Run, new ActivityTypeDefaults("ActivityTypeCodeForRun", ActivityCategory.Run, false, true, true, false, true, false, true, AppUtils.convertPace(6.000), 60.0, 120.0, 25.0, 120.0, 400.0, 30.0, 25.0, 15.0, 1.0, DistanceInterval.Distance1));
            // Walk matches Run except for its kind, stoppedDistanceThreshold 12.0 instead of 25.0
            // and motionThreshold 0.5 instead of 1.0.
            activityTypes.put(ActivityKind.Walk, new ActivityTypeDefaults("ActivityTypeCodeForWalk", ActivityCategory.Walk, false, true, true, false, true, false, true, AppUtils.convertPace(6.000), 60.0, 120.000, 25.0, 120.0, 400.0, 30.0, 12.0, 15.0, 0.5, DistanceInterval.Distance1));
            // Several types share one ActivityCategory: Hike and NordicWalk use Walk, MountainCycle
            // uses Cycle, and CrossCountrySki uses Ski. getKind therefore cannot identify the
            // ActivityKind.
            activityTypes.put(ActivityKind.Hike, new ActivityTypeDefaults("ActivityTypeCodeForHike", ActivityCategory.Walk, false, true, true, false, true, false, true, AppUtils.convertPace(6.000), 60.0, 120.0, 25.0, 120.0, 400.0, 30.0, 12.0, 15.0, 0.5, DistanceInterval.Distance1));
            // Speed-based entries fill maxSpeed through convertSpeed, while pace-based ones
            // use convertPace.
            activityTypes.put(ActivityKind.Cycle, new ActivityTypeDefaults("ActivityTypeCodeForCycle", ActivityCategory.Cycle, true, true, true, true, false, true, false, AppUtils.convertSpeed(40.000), 3.000, 60.0, 50.0, 30.0, 400.0, 20.0, 25.0, 50.0, 0.0, DistanceInterval.Distance1));
            // Swim is the only pace entry not using 6.000. It records distance and heart rate but
            // no steps, and assigns no gear.
            activityTypes.put(ActivityKind.Swim, new ActivityTypeDefaults("ActivityTypeCodeForSwim", ActivityCategory.Swim, false, true, true, false, false, false, false, AppUtils.convertPace(13.333), 30.000, 60.0, 50.0, 120.0, 400.0, 30.0, 12.0, 15.0, 0.0, DistanceInterval.Distance1));
            // DownhillSki differs from CrossCountrySki only in code and in motionThreshold, 0.0
            // here against 1.0 there.
            activityTypes.put(ActivityKind.DownhillSki, new ActivityTypeDefaults("ActivityTypeCodeForDownhillSki", ActivityCategory.Ski, true, true, true, false, false, false, false, AppUtils.convertSpeed(40.000), 30.000, 60.0, 50.0, 60.0, 400.0, 30.0, 25.0, 15.0, 0.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.Skate, new ActivityTypeDefaults("ActivityTypeCodeForSkate", ActivityCategory.Skate, true, true, true, false, false, false, false, AppUtils.convertSpeed(24.000), 30.000, 60.0, 50.0, 60.0, 400.0, 30.0, 25.0, 15.0, 0.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.Row, new ActivityTypeDefaults("ActivityTypeCodeForRow", ActivityCategory.Row, true, true, true, false, false, false, false, AppUtils.convertSpeed(24.000), 60.0, 60.0, 50.0, 120.0, 400.0, 30.0, 12.0, 15.0, 0.0, DistanceInterval.Distance1));
            // Wheelchair is the human-powered entry with distance off while heart rate stays on.
            activityTypes.put(ActivityKind.Wheelchair, new ActivityTypeDefaults("ActivityTypeCodeForWheelchair", ActivityCategory.Wheelchair, true, false, true, false, false, false, false, AppUtils.convertSpeed(24.000), 60.0, 60.0, 50.0, 120.0, 400.0, 30.0, 25.0, 15.0, 0.0, DistanceInterval.Distance1));
            // Vehicle entries turn off distance, heart rate, steps and assignShoes. They also use the
            // larger Distance5 or Distance10 goal.
            activityTypes.put(ActivityKind.Car, new ActivityTypeDefaults("ActivityTypeCodeForCar", ActivityCategory.Car, true, false, false, false, false, false, false, AppUtils.convertSpeed(90.000), 3.000, 60.0, 100.0, 15.0, 400.0, 20.0, 40.0, 75.0, 0.0, DistanceInterval.Distance5));
            // Boat and Sail differ only in the speed passed to convertSpeed, 48.000 against
            // 32.000.
            activityTypes.put(ActivityKind.Boat, new ActivityTypeDefaults("ActivityTypeCodeForBoat", ActivityCategory.Boat, true, false, false, false, false, false, false, AppUtils.convertSpeed(48.000), 30.000, 60.0, 50.0, 60.0, 400.0, 20.0, 40.0, 50.0, 0.0, DistanceInterval.Distance5));
            activityTypes.put(ActivityKind.Sail, new ActivityTypeDefaults("ActivityTypeCodeForSail", ActivityCategory.Sail, true, false, false, false, false, false, false, AppUtils.convertSpeed(32.000), 30.000, 60.0, 50.0, 60.0, 400.0, 20.0, 40.0, 50.0, 0.0, DistanceInterval.Distance5));
            // Train and Plane differ in speed, 240.000 against 480.000, and in goal. Plane is the
            // only entry using Distance10.
            activityTypes.put(ActivityKind.Train, new ActivityTypeDefaults("ActivityTypeCodeForTrain", ActivityCategory.Train, true, false, false, false, false, false, false, AppUtils.convertSpeed(240.000), 3.000, 60.0, 200.0, 15.0, 400.0, 20.0, 40.0, 100.0, 0.0, DistanceInterval.Distance5));
            activityTypes.put(ActivityKind.Plane, new ActivityTypeDefaults("ActivityTypeCodeForPlane", ActivityCategory.Plane, true, false, false, false, false, false, false, AppUtils.convertSpeed(480.000), 3.000, 60.0, 200.0, 15.0, 400.0, 20.0, 40.0, 100.0, 0.0, DistanceInterval.Distance10));
            // Motorcycle repeats Car's values, apart from its code and category.
            activityTypes.put(ActivityKind.Motorcycle, new ActivityTypeDefaults("ActivityTypeCodeForMotorcycle", ActivityCategory.Motorcycle, true, false, false, false, false, false, false, AppUtils.convertSpeed(90.000), 3.000, 60.0, 100.0, 15.0, 400.0, 20.0, 40.0, 75.0, 0.0, DistanceInterval.Distance5));
            // MountainCycle differs from Cycle in rateTimeThreshold (5.000 against 3.000),
            // stoppedTimeThreshold (30.0 against 20.0) and stoppedDistanceThreshold (12.0 against
            // 25.0).
            activityTypes.put(ActivityKind.MountainCycle, new ActivityTypeDefaults("ActivityTypeCodeForMountainCycle", ActivityCategory.Cycle, true, true, true, true, false, true, false, AppUtils.convertSpeed(40.000), 5.000, 60.0, 50.0, 30.0, 400.0, 30.0, 12.0, 50.0, 0.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.CrossCountrySki, new ActivityTypeDefaults("ActivityTypeCodeForCrossCountrySki", ActivityCategory.Ski, true, true, true, false, false, false, false, AppUtils.convertSpeed(40.000), 30.000, 60.0, 50.0, 60.0, 400.0, 30.0, 25.0, 15.0, 1.0, DistanceInterval.Distance1));
            // NordicWalk differs from Walk only in code and longRateTimeThreshold, 60.0 against
            // 120.0.
            activityTypes.put(ActivityKind.NordicWalk, new ActivityTypeDefaults("ActivityTypeCodeForNordicWalk", ActivityCategory.Walk, false, true, true, false, true, false, true, AppUtils.convertPace(6.000), 60.0, 60.0, 25.0, 120.0, 400.0, 30.0, 12.0, 15.0, 0.5, DistanceInterval.Distance1));
            // HorseRide turns off distance, heart rate and steps and uses Distance5 like the
            // vehicles, but keeps motionThreshold at 1.0.
            activityTypes.put(ActivityKind.HorseRide, new ActivityTypeDefaults("ActivityTypeCodeForHorseRide", ActivityCategory.HorseRide, true, false, false, false, false, false, false, AppUtils.convertSpeed(40.000), 10.000, 60.0, 50.0, 30.0, 400.0, 20.0, 25.0, 50.0, 1.0, DistanceInterval.Distance5));
            // ActivityTypeInfo.updateDefaults copies these thresholds back into the Other row when
            // its stored maxSpeed is 0 or below.
            activityTypes.put(ActivityKind.Other, new ActivityTypeDefaults("ActivityTypeCodeForOther", ActivityCategory.Other, true, false, true, false, false, false, false, AppUtils.convertSpeed(40.000), 10.000, 60.0, 50.0, 30.0, 400.0, 20.0, 25.0, 50.0, 0.0, DistanceInterval.Distance1));
        }
        // The cast is needed because the map is raw.
        return (ActivityTypeDefaults)activityTypes.get(type);
    }

    /**
     * ActivityTypeInfo.getCategory maps None to Unknown before calling this, since forType has no
     * None entry and returns null for it.
     */
    ActivityCategory getKind() {
        return this.kind;
    }

    /**
     * Used only when seeding the table, since ActivityTypeInfo keeps the stored value.
     */
    boolean isAssignBike() {
        return assignBike;
    }

    boolean isAssignShoes() {
        return this.assignShoes;
    }

    /**
     * Returns the translation key, not display text.
     */
    String getCode() {
        return this.code;
    }

    double getLongRateTimeThreshold() {
        return this.longRateTimeThreshold;
    }

    /**
     * Seeds the maxABDistance column, which insertDefaults binds just before
     * longRateTimeThreshold.
     */
    double getMaxABDistance() {
        return this.maxABDistance;
    }

    /**
     * Returns the converted value, which insertDefaults and updateDefaults store as maxSpeed.
     */
    double getMaxSpeed() {
        return this.maxSpeed;
    }

    /**
     * updateDefaults leaves this column untouched, so only insertDefaults writes it.
     */
    double getMotionThreshold() {
        return this.motionThreshold;
    }

    double getOldRateDistanceThreshold() {
        return this.oldRateDistanceThreshold;
    }

    double getOldRateTimeThreshold() {
        return this.oldRateTimeThreshold;
    }

    double getRateDistanceThreshold() {
        return this.rateDistanceThreshold;
    }

    double getRateTimeThreshold() {
        return this.rateTimeThreshold;
    }

    /**
     * Returns the usesSpeed flag, since there is no separate GPS field.
     */
    boolean usesGps() {
        return usesSpeed;
    }

    /**
     * Read straight from this table on every ActivityTypeInfo load, so clearing the table does not
     * reset it.
     */
    DistanceInterval getDistanceGoal() {
        return this.distanceGoal;
    }

    double getStoppedDistanceThreshold() {
        return this.stoppedDistanceThreshold;
    }

    /**
     * Seeds the stoppedTimeThreshold column, which ActivityTypeInfo returns as both getTimeWindow
     * and getAutoPauseDelay.
     */
    double getStoppedTimeThreshold() {
        return this.stoppedTimeThreshold;
    }

    /**
     * ActivityTypeInfo copies this flag at construction and never reads a table column for it.
     */
    boolean hasDistance() {
        return usesDistance;
    }

    boolean hasCadence() {
        return usesCadence;
    }

    /**
     * ActivityTypeInfo.supportsElevation returns this flag through its copied hasHeartRate field.
     */
    boolean hasHeartRate() {
        return this.usesHeartRate;
    }

    /**
     * ActivityTypeInfo.supportsSteps calls this on every use through forType rather than keeping a
     * copy.
     */
    boolean hasSteps() {
        return this.usesSteps;
    }
}
