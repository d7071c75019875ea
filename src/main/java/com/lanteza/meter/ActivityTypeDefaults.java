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

    private final String code;
    private final ActivityCategory kind;
    private final boolean usesSpeed;
    private final boolean usesDistance;
    private final boolean usesHeartRate;
    private final boolean usesCadence;
    private final boolean usesSteps;
    private final boolean usesElevation;
    private final boolean usesCalories;

    private final double baseCalories;
    private final double minSpeed;
    private final double maxSpeed;
    private final double minPace;
    private final double maxPace;
    private final double baseDistance;
    private final double minDistance;
    private final double maxDistance;
    private final double stepLength;
    private final double factor;
    private final DistanceInterval distanceGoal;

    ActivityTypeDefaults(final String code, final ActivityCategory kind, final boolean usesSpeed, final boolean usesDistance, final boolean usesHeartRate,
                  final boolean usesCadence, final boolean usesSteps, final boolean usesElevation, final boolean usesCalories,
                  final double baseCalories, final double minSpeed, final double maxSpeed, final double minPace, final double maxPace,
                  final double baseDistance, final double minDistance, final double maxDistance, final double stepLength, final double factor,
                  final DistanceInterval distanceGoal) {
        this.code = code;
        this.kind = kind;
        this.usesSpeed = usesSpeed;
        this.usesDistance = usesDistance;
        this.usesHeartRate = usesHeartRate;
        this.usesCadence = usesCadence;
        this.usesSteps = usesSteps;
        this.usesElevation = usesElevation;
        this.usesCalories = usesCalories;
        this.baseCalories = baseCalories;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minPace = minPace;
        this.maxPace = maxPace;
        this.baseDistance = baseDistance;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.stepLength = stepLength;
        this.factor = factor;
        this.distanceGoal = distanceGoal;
    }

    /**
     * Builds the table on the first call and returns the same shared instance on every later call.
     * Any ActivityKind not put below yields null.
     */
    static ActivityTypeDefaults forType(final ActivityKind type) {
        if (activityTypes == null) {
            activityTypes = new HashMap();
            // Arguments are positional: code, kind, then the flags speed, distance, heart rate,
            // cadence, steps, elevation, calories, then baseCalories, minSpeed, maxSpeed, minPace,
            // maxPace, baseDistance, minDistance, maxDistance, stepLength, factor, goal. A value
            // shifted by one slot lands silently in the wrong field.
            activityTypes.put(ActivityKind.Run, new ActivityTypeDefaults("ActivityTypeCodeForRun", ActivityCategory.Run, false, true, true, false, true, false, true, AppUtils.convertPace(6.000), 60.0, 120.0, 25.0, 120.0, 400.0, 30.0, 25.0, 15.0, 1.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.Walk, new ActivityTypeDefaults("ActivityTypeCodeForWalk", ActivityCategory.Walk, false, true, true, false, true, false, true, AppUtils.convertPace(6.000), 60.0, 120.000, 25.0, 120.0, 400.0, 30.0, 12.0, 15.0, 0.5, DistanceInterval.Distance1));
            // Several types share one ActivityCategory: Hike and NordicWalk use Walk, MountainCycle
            // uses Cycle, and CrossCountrySki uses Ski. getKind therefore cannot identify the
            // ActivityKind.
            activityTypes.put(ActivityKind.Hike, new ActivityTypeDefaults("ActivityTypeCodeForHike", ActivityCategory.Walk, false, true, true, false, true, false, true, AppUtils.convertPace(6.000), 60.0, 120.0, 25.0, 120.0, 400.0, 30.0, 12.0, 15.0, 0.5, DistanceInterval.Distance1));
            // Speed-based entries fill baseCalories through convertSpeed, while pace-based ones
            // use convertPace.
            activityTypes.put(ActivityKind.Cycle, new ActivityTypeDefaults("ActivityTypeCodeForCycle", ActivityCategory.Cycle, true, true, true, true, false, true, false, AppUtils.convertSpeed(40.000), 3.000, 60.0, 50.0, 30.0, 400.0, 20.0, 25.0, 50.0, 0.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.Swim, new ActivityTypeDefaults("ActivityTypeCodeForSwim", ActivityCategory.Swim, false, true, true, false, false, false, false, AppUtils.convertPace(13.333), 30.000, 60.0, 50.0, 120.0, 400.0, 30.0, 12.0, 15.0, 0.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.DownhillSki, new ActivityTypeDefaults("ActivityTypeCodeForDownhillSki", ActivityCategory.Ski, true, true, true, false, false, false, false, AppUtils.convertSpeed(40.000), 30.000, 60.0, 50.0, 60.0, 400.0, 30.0, 25.0, 15.0, 0.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.Skate, new ActivityTypeDefaults("ActivityTypeCodeForSkate", ActivityCategory.Skate, true, true, true, false, false, false, false, AppUtils.convertSpeed(24.000), 30.000, 60.0, 50.0, 60.0, 400.0, 30.0, 25.0, 15.0, 0.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.Row, new ActivityTypeDefaults("ActivityTypeCodeForRow", ActivityCategory.Row, true, true, true, false, false, false, false, AppUtils.convertSpeed(24.000), 60.0, 60.0, 50.0, 120.0, 400.0, 30.0, 12.0, 15.0, 0.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.Wheelchair, new ActivityTypeDefaults("ActivityTypeCodeForWheelchair", ActivityCategory.Wheelchair, true, false, true, false, false, false, false, AppUtils.convertSpeed(24.000), 60.0, 60.0, 50.0, 120.0, 400.0, 30.0, 25.0, 15.0, 0.0, DistanceInterval.Distance1));
            // Vehicle entries turn off distance, heart rate, steps and calories. They also use the
            // larger Distance5 or Distance10 goal.
            activityTypes.put(ActivityKind.Car, new ActivityTypeDefaults("ActivityTypeCodeForCar", ActivityCategory.Car, true, false, false, false, false, false, false, AppUtils.convertSpeed(90.000), 3.000, 60.0, 100.0, 15.0, 400.0, 20.0, 40.0, 75.0, 0.0, DistanceInterval.Distance5));
            activityTypes.put(ActivityKind.Boat, new ActivityTypeDefaults("ActivityTypeCodeForBoat", ActivityCategory.Boat, true, false, false, false, false, false, false, AppUtils.convertSpeed(48.000), 30.000, 60.0, 50.0, 60.0, 400.0, 20.0, 40.0, 50.0, 0.0, DistanceInterval.Distance5));
            activityTypes.put(ActivityKind.Sail, new ActivityTypeDefaults("ActivityTypeCodeForSail", ActivityCategory.Sail, true, false, false, false, false, false, false, AppUtils.convertSpeed(32.000), 30.000, 60.0, 50.0, 60.0, 400.0, 20.0, 40.0, 50.0, 0.0, DistanceInterval.Distance5));
            activityTypes.put(ActivityKind.Train, new ActivityTypeDefaults("ActivityTypeCodeForTrain", ActivityCategory.Train, true, false, false, false, false, false, false, AppUtils.convertSpeed(240.000), 3.000, 60.0, 200.0, 15.0, 400.0, 20.0, 40.0, 100.0, 0.0, DistanceInterval.Distance5));
            activityTypes.put(ActivityKind.Plane, new ActivityTypeDefaults("ActivityTypeCodeForPlane", ActivityCategory.Plane, true, false, false, false, false, false, false, AppUtils.convertSpeed(480.000), 3.000, 60.0, 200.0, 15.0, 400.0, 20.0, 40.0, 100.0, 0.0, DistanceInterval.Distance10));
            activityTypes.put(ActivityKind.Motorcycle, new ActivityTypeDefaults("ActivityTypeCodeForMotorcycle", ActivityCategory.Motorcycle, true, false, false, false, false, false, false, AppUtils.convertSpeed(90.000), 3.000, 60.0, 100.0, 15.0, 400.0, 20.0, 40.0, 75.0, 0.0, DistanceInterval.Distance5));
            activityTypes.put(ActivityKind.MountainCycle, new ActivityTypeDefaults("ActivityTypeCodeForMountainCycle", ActivityCategory.Cycle, true, true, true, true, false, true, false, AppUtils.convertSpeed(40.000), 5.000, 60.0, 50.0, 30.0, 400.0, 30.0, 12.0, 50.0, 0.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.CrossCountrySki, new ActivityTypeDefaults("ActivityTypeCodeForCrossCountrySki", ActivityCategory.Ski, true, true, true, false, false, false, false, AppUtils.convertSpeed(40.000), 30.000, 60.0, 50.0, 60.0, 400.0, 30.0, 25.0, 15.0, 1.0, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.NordicWalk, new ActivityTypeDefaults("ActivityTypeCodeForNordicWalk", ActivityCategory.Walk, false, true, true, false, true, false, true, AppUtils.convertPace(6.000), 60.0, 60.0, 25.0, 120.0, 400.0, 30.0, 12.0, 15.0, 0.5, DistanceInterval.Distance1));
            activityTypes.put(ActivityKind.HorseRide, new ActivityTypeDefaults("ActivityTypeCodeForHorseRide", ActivityCategory.HorseRide, true, false, false, false, false, false, false, AppUtils.convertSpeed(40.000), 10.000, 60.0, 50.0, 30.0, 400.0, 20.0, 25.0, 50.0, 1.0, DistanceInterval.Distance5));
            activityTypes.put(ActivityKind.Other, new ActivityTypeDefaults("ActivityTypeCodeForOther", ActivityCategory.Other, true, false, true, false, false, false, false, AppUtils.convertSpeed(40.000), 10.000, 60.0, 50.0, 30.0, 400.0, 20.0, 25.0, 50.0, 0.0, DistanceInterval.Distance1));
        }
        // The cast is needed because the map is raw.
        return (ActivityTypeDefaults)activityTypes.get(type);
    }

    ActivityCategory getKind() {
        return this.kind;
    }

    boolean hasElevation() {
        return usesElevation;
    }

    boolean hasCalories() {
        return this.usesCalories;
    }

    String getCode() {
        return this.code;
    }

    double getMaxSpeed() {
        return this.maxSpeed;
    }

    double getStepLength() {
        return this.stepLength;
    }

    double getBaseCalories() {
        return this.baseCalories;
    }

    double getFactor() {
        return this.factor;
    }

    double getBaseDistance() {
        return this.baseDistance;
    }

    double getMaxPace() {
        return this.maxPace;
    }

    double getMinPace() {
        return this.minPace;
    }

    double getMinSpeed() {
        return this.minSpeed;
    }

    /**
     * Returns the usesSpeed flag, since there is no separate GPS field.
     */
    boolean usesGps() {
        return usesSpeed;
    }

    DistanceInterval getDistanceGoal() {
        return this.distanceGoal;
    }

    double getMaxDistance() {
        return this.maxDistance;
    }

    double getMinDistance() {
        return this.minDistance;
    }

    boolean hasDistance() {
        return usesDistance;
    }

    boolean hasCadence() {
        return usesCadence;
    }

    boolean hasHeartRate() {
        return this.usesHeartRate;
    }

    boolean hasSteps() {
        return this.usesSteps;
    }
}
