/*
 * Sizes chart viewports from rectangles. computeCorners measures the four edges of a rectangle
 * with AppUtils.angleBetween, and computeCenter averages opposite edges into a width and a height.
 * fitToAspect uses those measures to grow small bounds to a target measured area while keeping
 * their aspect, then pads results that barely grew.
 */
package com.lanteza.meter;

abstract class ViewportUtils {
    /**
     * Measured lengths of the edges along y1, x1, x2 and y2, in that order.
     */
    private static final class Corners {
        private double angle1;
        private double angle2;
        private double angle3;
        double angle4;
    };

    /**
     * Holds the mean measured width in x and the mean measured height in y, not a position.
     */
    static final class Center {
        private double x;
        private double y;

        double getY() { return y; }

        double getX() {
            return x;
        }
    };

    private static void computeCorners(FloatRect rect, Corners corners) {
        final double originX1 = rect.getLeft();
        final double originX2 = rect.getRight();
        final double originY1 = rect.getTop();
        final double originY2 = rect.getBottom();

        // Each corner is passed as (y, x).
        final CoordinateConverter p1 = new CoordinateConverter(originY1, originX1);
        final CoordinateConverter p2 = new CoordinateConverter(originY1, originX2);
        final CoordinateConverter p3 = new CoordinateConverter(originY2, originX1);
        final CoordinateConverter p4 = new CoordinateConverter(originY2, originX2);

        corners.angle1 = AppUtils.angleBetween(p2, p1);
        corners.angle2 = AppUtils.angleBetween(p3, p1);
        corners.angle3 = AppUtils.angleBetween(p4, p2);
        corners.angle4 = AppUtils.angleBetween(p4, p3);
    }

    static void computeCenter(FloatRect rect, Center center) {
        final Corners corners = new Corners();
        final double totalWidth;
        final double totalHeight;

        computeCorners(rect, corners);

        totalWidth = corners.angle4 + corners.angle1;
        totalHeight = corners.angle2 + corners.angle3;

        center.x = totalWidth / 2.0;
        center.y = totalHeight / 2.0;
    }

    static FloatRect fromPoint(FloatPoint point, boolean isHeartRate) {
        return fitToAspect(FloatRect.fromDoubles(point.xValue, point.yValue, 0.0, 0.0), isHeartRate);
    }

    static FloatRect fitToAspect(FloatRect bounds, boolean isHeartRate) {
        if (!bounds.isZero()) {
            final float width;
            final float newWidth;
            final FloatRect width0;
            final float check;

            // The target measured area is 400000 for heart-rate charts and 200000 otherwise.
            if (isHeartRate)
                width = 400000.0F;
            else
                width = 200000.0F;

            // A zero-size rectangle has no extent to measure. Each side is therefore sqrt(target)
            // in measured units, converted back through the 0.001 probe and centred on the origin.
            if (bounds.isEmpty()) {
                final FloatPoint origin = bounds.origin;

                // A tiny rectangle at the origin gives the local scale of each axis
                final FloatRect probe = FloatRect.create(origin.xValue, origin.yValue, 0.001F, 0.001F);

                final Center center0 = new Center();

                ViewportUtils.computeCenter(probe, center0);

                final float sqrtArea = (float)Math.sqrt((double)width);

                newWidth = (float)((0.001F / center0.getX()) * sqrtArea);
                check = (float)((0.001F / center0.getY()) * sqrtArea);

                width0 = FloatRect.fromDoubles(bounds.origin.xValue - newWidth / 2.0, bounds.origin.yValue - check / 2.0, newWidth, check);
            } else {
                final Center center = new Center();

                computeCenter(bounds, center);

                // Only bounds whose measured area is below the target grow. newWidth = sqrt(target
                // * x / y) and check = y * newWidth / x keep the x:y ratio with a product equal to
                // the target. For x 100, y 400 and target 200000 they are about 223.6 and 894.4,
                // so each side of bounds scales by about 2.236 around its centre.
                if ((float)(center.getX() * center.getY()) < width) {
                    newWidth = (float)Math.sqrt((double)width * center.getX() / center.getY());
                    check = (float)(center.getY() * (double)newWidth / center.getX());

                    final float scaledWidth = (float)((bounds.getWidth() / center.getX()) * (double)newWidth);
                    final float scaledHeight = (float)((bounds.getHeight() / center.getY()) * (double)check);

                    width0 = FloatRect.fromDoubles(bounds.getCenterX() - scaledWidth / 2.0, bounds.getCenterY() - scaledHeight / 2.0, scaledWidth, scaledHeight);
                } else {
                    width0 = bounds;
                }
            }

            // If either side grew by less than 10%, the result gets negative insets of half of 10%
            // of the original bounds per axis; bounds 100 wide give a horizontal inset of -5.
            if ((width0.getWidth() / bounds.getWidth()) < 1.1000000014901161 || (width0.getHeight() / bounds.getHeight()) < 1.1000000014901161) {
                final float padX = bounds.getWidth() * 0.1F;
                final float padY = bounds.getHeight() * 0.1F;

                return FloatRect.inset(width0, -(padX / 2.0F), -(padY / 2.0F));
            } else {
                return width0;
            }
        } else {
            // Bounds for which isZero holds come back unchanged.
            return bounds;
        }
    }
}
