/*
 * Collects x/y points on the Track base class, storing a map LatLng as x = longitude and y =
 * latitude, and flattens quadratic Bezier segments into evenly spaced samples.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

final class BezierPathBuilder extends Track {
    BezierPathBuilder() {
        super(new ArrayList());
    }

    void addLatLng(LatLng latLng) {
        this.points.add(DoublePoint.of(latLng.longitude, latLng.latitude));
    }

    void add(DoublePoint doublePoint) {
        this.points.add(doublePoint);
    }

    void addAll(ArrayList arrayList) {
        this.points.addAll(arrayList);
    }

    // Samples a quadratic Bezier curve at i steps, excluding the end point.
    void addBezierCurve(DoublePoint doublePoint, DoublePoint doublePoint2, DoublePoint doublePoint3, int i) {
        for (int step = 0; step < i; step++) {
            // t takes the values 0, 1/i, …, (i-1)/i. For example, i = 4 gives t = 0, 0.25, 0.5 and
            // 0.75, so the first sample is doublePoint itself. If i is zero or negative, nothing
            // is added.
            double t = (double) step / i;
            double pow = Math.pow(1.0d - t, 2.0d);
            double controlWeight = (1.0d - t) * 2.0d * t;
            double pow2 = Math.pow(t, 2.0d);
            this.points.add(DoublePoint.of((doublePoint.x * pow) + (doublePoint2.x * controlWeight) + (doublePoint3.x * pow2), (pow * doublePoint.y) + (controlWeight * doublePoint2.y) + (doublePoint3.y * pow2)));
        }
    }

    void removeLast() {
        ArrayList arrayList = this.points;
        // The list must not be empty, because remove(-1) throws.
        arrayList.remove(arrayList.size() - 1);
    }

    BezierPathBuilder(ArrayList arrayList) {
        super(arrayList);
    }
}
