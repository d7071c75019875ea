/*
 * Holds a polyline of DoublePoint values, where x is used as longitude and y as latitude in
 * latLngAt, and derives simplified or smoothed copies of it. simplify reduces points recursively,
 * while smooth replaces each corner with a sampled Bezier curve. Both return a BezierPathBuilder,
 * which is itself a Track, so the two can be chained.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

class Track {
    /**
     * A raw list of DoublePoint elements; every accessor casts on read.
     */
    final ArrayList points;

    Track(final ArrayList points) {
        this.points = points;
    }

    // Distance of the point from the line through startPoint and endPoint.
    private double perpendicularDistance(final DoublePoint point, final DoublePoint startPoint, final DoublePoint endPoint) {
        DoublePoint lineVector = DoublePoint.of(endPoint.x -  startPoint.x, endPoint.y - startPoint.y);
        final DoublePoint pointVector = DoublePoint.of(point.x - startPoint.x, point.y - startPoint.y);
        // Uses |p|·sin(angle between p and the line); for line (0,0)-(4,0) and point (1,3), |p| is
        // √10, cos is 1/√10, sin is 3/√10, and the distance is 3.
        final double lineLength = Math.sqrt(lineVector.x*lineVector.x + lineVector.y*lineVector.y);
        final double pointLength = Math.sqrt(pointVector.x*pointVector.x + pointVector.y*pointVector.y);
        // A zero-length line gives the plain distance from the start point.
        if (lineLength == 0.0)
            return pointLength;
        double dotProduct = lineVector.x*pointVector.x + lineVector.y*pointVector.y;
        // A point equal to startPoint makes this 0/0 and the result NaN, which never wins the
        // greater-than test in simplify.
        double angle = Math.acos(dotProduct/(lineLength*pointLength));
        final double distance = pointLength*Math.sin(angle);
        return distance;
    }

    /**
     * Copies size points starting at fromIndex into a new track.
     */
    private Track subTrack(int fromIndex, int size) {
        final ArrayList addPoints = new ArrayList();
        while (size > 0) {
            addPoints.add(points.get(fromIndex++));
            size--;
        }
        final Track track = new Track(addPoints);
        return track;
    }

    int size() {
        return points.size();
    }

    // Ramer-Douglas-Peucker simplification: keeps the farthest point if it lies beyond epsilon and recurses on both halves.
    Track simplify(final double epsilon) {
        int count = size();
        // Two or fewer points cannot be reduced.
        if (count < 3)
            return this;
        double maxDistance = 0.0;
        int index = 0;
        // The end points are excluded; index stays 0 when no inner point is farther than 0.
        for (int j = 1; j < count - 1; j++) {
            final double distance = perpendicularDistance((DoublePoint) points.get(j), (DoublePoint) points.get(0), (DoublePoint) points.get(count - 1));
            if (distance > maxDistance) {
                index = j;
                maxDistance = distance;
            }
        }
        Track results;
        if (maxDistance > epsilon) {
            // The split point belongs to both halves, so removeLast drops it from the left half
            // before the right half is appended.
            Track leftResults = subTrack(0, index + 1).simplify(epsilon);
            Track rightResults = subTrack(index, count - index).simplify(epsilon);
            ArrayList points = new ArrayList(leftResults.points);
            results = new BezierPathBuilder(points);
            ((BezierPathBuilder) results).removeLast();
            ((BezierPathBuilder) results).addAll(rightResults.points);
        } else {
            // No inner point lies beyond epsilon, so only the two ends remain.
            results = new BezierPathBuilder();
            ((BezierPathBuilder) results).add((DoublePoint) points.get(0));
            ((BezierPathBuilder) results).add((DoublePoint) points.get(count - 1));
        }
        return results;
    }

    DoublePoint last() {
        return (DoublePoint) points.get(points.size()-1);
    }

    LatLng latLngAt(final int index) {
        final DoublePoint point = (DoublePoint) points.get(index);
        return new LatLng(point.y, point.x);
    }

    // Replaces each pair of segments with a curve between their midpoints, using the shared point as control.
    Track smooth(final int steps) {
        int count = size();
        // Three or fewer points are returned unchanged.
        if (count <= 3)
            return this;
        int i = 0;
        BezierPathBuilder builder = new BezierPathBuilder();
        builder.add((DoublePoint) points.get(0));
        // i advances by one per pass, so the curves chain together; for points A, B, C and D the
        // curves run from mid(AB) through B to mid(BC), then from mid(BC) through C to mid(CD).
        while (i < count-2) {
            final DoublePoint first = (DoublePoint) points.get(i);
            final DoublePoint second =  (DoublePoint) points.get(++i);
            final DoublePoint third = (DoublePoint) points.get(i + 1);
            double mx = (first.x + second.x) / 2.0;
            double my = (first.y + second.y) / 2.0;
            final DoublePoint startControl = DoublePoint.of(mx, my);
            mx = (second.x + third.x) / 2.0;
            my = (second.y + third.y) / 2.0;
            final DoublePoint endControl = DoublePoint.of(mx, my);
            builder.addBezierCurve(startControl, second, endControl, steps);
        }
        // The last curve ends at a midpoint, so the real end point is appended.
        builder.add(last());
        return builder;
    }
}
