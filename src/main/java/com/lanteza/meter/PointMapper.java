package com.lanteza.meter;

/**
 * Maps a point from a chart's value space to the screen rectangle that shows it. In value space y
 * grows upward; on screen it grows downward, so the value range's top edge (its smallest y) lands
 * on the target's bottom edge.
 */
final class PointMapper {
    private PointMapper() {
    }

    /**
     * The screen position of point, given that range (in values) is drawn into target (in pixels).
     * A range with no width or no height cannot be mapped, and gives null.
     * Example: range x 0..100, y 0..50 drawn into target x 10..210, y 20..120 maps (25, 10) to
     * (60, 100).
     */
    static FloatPoint transformPoint(FloatPoint point, FloatRect range, FloatRect target) {
        if (point == null || range == null || target == null) {
            return null;
        }
        float width = range.getWidth();
        float height = range.getHeight();
        if (!(width > 0f) || !(height > 0f)) {
            return null;
        }
        float x = target.getLeft() + (point.xValue - range.getLeft()) / width * target.getWidth();
        float y = target.getBottom() - (point.yValue - range.getTop()) / height * target.getHeight();
        if (Float.isNaN(x) || Float.isNaN(y) || Float.isInfinite(x) || Float.isInfinite(y)) {
            return null;
        }
        return FloatPoint.of(x, y);
    }
}
