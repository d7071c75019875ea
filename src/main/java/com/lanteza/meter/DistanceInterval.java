package com.lanteza.meter;

import android.util.SparseArray;

/**
 * A distance step in whole distance units (kilometres or miles, after the activity's unit). The
 * code is the stored and option id; the value is the number of units.
 */
enum DistanceInterval {
    Off(0, 0),
    Distance1(1, 1),
    Distance5(2, 5),
    Distance10(3, 10);

    private static final SparseArray<DistanceInterval> byCode = new SparseArray<>();
    private static final SparseArray<DistanceInterval> byValue = new SparseArray<>();

    static {
        for (DistanceInterval interval : values()) {
            byCode.put(interval.code, interval);
            byValue.put(interval.value, interval);
        }
    }

    private final int code;
    private final int value;

    DistanceInterval(int code, int value) {
        this.code = code;
        this.value = value;
    }

    /**
     * An unknown code gives Off.
     */
    static DistanceInterval fromCode(int code) {
        return byCode.get(code, Off);
    }

    /**
     * An unknown value gives Off.
     */
    static DistanceInterval fromValue(int value) {
        return byValue.get(value, Off);
    }

    int getCode() {
        return code;
    }

    int getId() {
        return code;
    }

    int getValue() {
        return value;
    }

    /**
     * The step in metres for the given unit; 0 for Off.
     */
    double getLength(DistanceUnit unit) {
        return value / AppUtils.convertDistance(unit, 1.0);
    }
}
