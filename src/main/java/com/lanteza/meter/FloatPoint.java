/*
 * Holds a mutable pair of float coordinates that can only be made through the static factories,
 * because the constructor is private. fromDoubles narrows each double to float and may lose
 * precision.
 */
package com.lanteza.meter;

final class FloatPoint {
    float xValue;
    float yValue;

    static FloatPoint fromDoubles(double x, double y) {
        FloatPoint p = new FloatPoint();
        p.xValue = (float) x;
        p.yValue = (float) y;
        return p;
    }

    static FloatPoint zero() {
        return of(0f, 0f);
    }

    static FloatPoint of(float x, float y) {
        FloatPoint p = new FloatPoint();
        p.xValue = x;
        p.yValue = y;
        return p;
    }

    boolean isZero() {
        return xValue == 0f && yValue == 0f;
    }

    private FloatPoint() {
    }
}
