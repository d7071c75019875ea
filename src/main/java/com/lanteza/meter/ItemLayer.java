package com.lanteza.meter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * The paths and icons that a map or a path preview shows. Every path added is listed; only those
 * added with draw set are drawn and count toward the visible rectangle.
 */
class ItemLayer {
    private final ArrayList<SeriesDescriptor> lines = new ArrayList<>();
    private final ArrayList<Place> icons = new ArrayList<>();

    /**
     * The draw flag is kept as the line's enabled state.
     */
    void addLine(SeriesDescriptor line, boolean draw) {
        line.setEnabled(draw);
        lines.add(line);
    }

    ArrayList<SeriesDescriptor> getLines() {
        return lines;
    }

    ArrayList<Place> getIcons() {
        return icons;
    }

    boolean isEmpty() {
        return lines.isEmpty() && icons.isEmpty();
    }

    /**
     * The value a graph caps its range at; 0, none, unless a layer sets one.
     */
    float getThreshold() {
        return 0f;
    }

    /**
     * Whether a graph shows its axis ticks highlighted for this layer; not unless a layer says so.
     */
    boolean isHighlighted() {
        return false;
    }

    /**
     * The bounds of the drawn lines together, in their value space; empty when none is drawn.
     */
    FloatRect getVisibleRect() {
        FloatRect visible = null;
        for (SeriesDescriptor line : lines) {
            FloatRect bounds = line.isEnabled() ? line.getSource().getBounds() : null;
            if (bounds == null || bounds.isInvalid()) {
                continue;
            }
            if (visible == null) {
                visible = bounds;
            } else {
                float left = Math.min(visible.getLeft(), bounds.getLeft());
                float top = Math.min(visible.getTop(), bounds.getTop());
                float right = Math.max(visible.getRight(), bounds.getRight());
                float bottom = Math.max(visible.getBottom(), bounds.getBottom());
                visible = FloatRect.create(left, top, right - left, bottom - top);
            }
        }
        return visible != null ? visible : FloatRect.empty();
    }

    /**
     * Draws each drawn line in its color and width, its points mapped from range into target. A
     * break in a series starts a new stroke at that point.
     */
    void draw(Canvas canvas, FloatRect range, FloatRect target) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (SeriesDescriptor line : lines) {
            if (!line.isEnabled()) {
                continue;
            }
            SeriesBase series = line.getSource();
            Path path = new Path();
            boolean open = false;
            for (int i = 0, count = series.size(); i < count; ++i) {
                FloatPoint point = series.isValidAt(i) ? PointMapper.transformPoint(series.getPoint(i), range, target) : null;
                if (point == null) {
                    open = false;
                    continue;
                }
                if (open && !series.isBreakAt(i)) {
                    path.lineTo(point.xValue, point.yValue);
                } else {
                    path.moveTo(point.xValue, point.yValue);
                    open = true;
                }
            }
            paint.setColor(line.getValue());
            paint.setStrokeWidth(line.getScale());
            canvas.drawPath(path, paint);
        }
    }
}
