/*
 * Pairs each integration with a fixed int code from 0 to 25 and looks constants up by that code
 * through a SparseArray built once at class load. The codes follow declaration order, so Strava is
 * 13.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Enum for tracking optional hardware and software integrations
 */
enum Integration {

    None(0),
    HeartRateSensor(1),
    SpeedSensor(2),
    CrankSensor(3),
    PowerSensor(4),
    Altimeter(5),
    Thermometer(6),
    Rflkt(7),
    CasioWatch(8),
    EmailUpdates(9),
    Facebook(10),
    Twitter(11),
    Dailymile(12),
    Strava(13),
    MyFitnessPal(14),
    StopDetection(15),
    Steps(16),
    DistanceFromSteps(17),
    Indoors(18),
    Offline(19),
    Unused(20),
    More(21),
    Calendar(22),
    Health(23),
    Friends(24),
    LantezaDisplay(25);

    private final int code;

    private static final SparseArray byId = new SparseArray();

    static {
        // Only the first constant seen for a code is stored.
        for (Integration Integration : EnumSet.allOf(Integration.class)) {
            if (byId.get(Integration.getCode()) == null)
                byId.put(Integration.getCode(), Integration);
        }
    }

    /**
     * Returns null for a code with no constant, such as 26 or -1.
     */
    static Integration fromCode(int code) {
        return (Integration) byId.get(code);
    }

    Integration(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
