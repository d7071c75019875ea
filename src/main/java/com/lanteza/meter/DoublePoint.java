package com.lanteza.meter;

/**
 * A point of a track in double precision: x is the longitude, y the latitude.
 */
final class DoublePoint {
    final double x;
    final double y;

    private DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    static DoublePoint of(double x, double y) {
        return new DoublePoint(x, y);
    }
}
