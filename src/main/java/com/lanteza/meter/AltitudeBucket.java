package com.lanteza.meter;

/**
 * Sorts the vertical samples of the location chain by the sign of their speed: falling, level or
 * rising. A sample whose bucket differs from its neighbour's marks a turn that must be kept.
 */
final class AltitudeBucket {
    private AltitudeBucket() {
    }

    /**
     * -1 below zero, 0 at zero and 1 above it.
     */
    static int bucketOf(double speed) {
        return speed > 0.0 ? 1 : (speed < 0.0 ? -1 : 0);
    }
}
