package com.lanteza.meter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * The phone's step counter as the app sees it: whether the hardware counts steps, and the step
 * lengths that turn counted steps into distance when a stride setting is Automatic.
 *
 * The automatic lengths are fixed defaults, round in the units the runner reads: 1.0 m a running
 * step and 0.75 m a walking step in kilometers, 3.3 ft and 2.5 ft in miles. A stride the runner
 * enters (Manual) always wins over them; see stepLength().
 */
final class StepCounter {
    static final double RUN_STEP_METERS = 1.0;
    static final double WALK_STEP_METERS = 0.75;
    static final double RUN_STEP_FEET = 3.3;
    static final double WALK_STEP_FEET = 2.5;

    /** Null until first asked, then whether the phone has a step counter sensor. */
    private static Boolean available;

    private StepCounter() {
    }

    static void init() {
        available = null;
        isAvailable();
    }

    static void release() {
        available = null;
    }

    /**
     * True when the phone reports a hardware step counter. The answer is asked once and kept until
     * release(); with no application context it is false and asked again next time.
     */
    static boolean isAvailable() {
        if (available == null) {
            Context context = MeterApplication.getAppContext();
            if (context == null) {
                return false;
            }
            boolean feature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
            SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            available = feature && manager != null && manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
        }
        return available;
    }

    static boolean isPedometerAvailable() {
        return isAvailable();
    }

    /** The automatic length of a running step, in meters, for runners who read unit. */
    static double runStepLength(DistanceUnit unit) {
        return AppUtils.isMetric(unit) ? RUN_STEP_METERS : RUN_STEP_FEET * AppUtils.METERS_PER_FOOT;
    }

    /** The automatic length of a walking step, in meters, for runners who read unit. */
    static double walkStepLength(DistanceUnit unit) {
        return AppUtils.isMetric(unit) ? WALK_STEP_METERS : WALK_STEP_FEET * AppUtils.METERS_PER_FOOT;
    }

    /**
     * The step length, in meters, that a recording of the selected activity uses now: the
     * activity's own stride when it is Manual, else the app's run or walk stride when that is
     * Manual and valid, else the automatic length. Walk types use the walk values, all others the
     * run values.
     */
    static double stepLength() {
        UserActivity activity = UserActivity.getSelected();
        boolean walk = activity != null && activity.isWalkType();
        DistanceUnit unit = AppUtils.distanceUnit;
        double automatic = walk ? walkStepLength(unit) : runStepLength(unit);

        if (activity != null && activity.getStrideMeasureSetting() == LocationMode.Manual
                && AppUtils.isValidLength(activity.getStrideLength())) {
            return activity.getStrideLength();
        }

        LocationMode appMeasure = walk ? AppUtils.walkStrideMeasure : AppUtils.runStrideMeasure;
        double appLength = walk ? AppUtils.walkStrideLength : AppUtils.runStrideLength;
        if (appMeasure == LocationMode.Manual && AppUtils.isValidLength(appLength)) {
            return appLength;
        }
        return automatic;
    }
}
