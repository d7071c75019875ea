package com.lanteza.meter;

/** The clock that sensor samples are stamped with: seconds since 1970. */
final class TimeUtils {

    private TimeUtils() {
    }

    static double now() {
        return Timestamp.currentTime();
    }
}
