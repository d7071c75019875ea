/*
 * Lists the metric kinds with fixed integer codes and turns a code back into its constant through
 * a lookup table filled once when the enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum MetricType {
    None(0),
    Speed(1),
    Pace(2),
    SpeedPace(3),
    Altitude(4),
    Ascent(5),
    Descent(6),
    Grade(7),
    Calories(8),
    CaloriesRate(9),
    HeartRate(10),
    CycleCadence(11),
    StepCount(12),
    StepCadence(13),
    Power(14),
    PowerBalance(15),
    Temperature(16),
    WheelSpeed(17),
    Automatic(18),
    AverageSpeed(19),
    AveragePace(20),
    LongSpeed(21),
    LongPace(22);

    private static final SparseArray BY_CODE = new SparseArray();
    private final int code;

    static {
        for (MetricType s : EnumSet.allOf(MetricType.class)) {
            MetricType o = (MetricType) BY_CODE.get(s.getCode());
            // If two constants shared a code, the first one in declaration order would keep it.
            if (o == null) {
                BY_CODE.put(s.getCode(), s);
            }
        }
    }

    MetricType(int c) {
        this.code = c;
    }

    static MetricType fromCode(int code) {
        // An unknown code returns null, since SparseArray.get yields null for absent keys.
        return (MetricType) BY_CODE.get(code);
    }

    int getCode() {
        return code;
    }
}
