/*
 * Axis layer that fills the primary range with a background and draws a thin horizontal marker and
 * a text label for each tick, on top of ChartAxis. layoutItems must run before drawAxis. It maps
 * each tick's value from the full range into the secondary range and places the label at that y.
 * It then drops end labels that reach the range's edges and labels that crowd their neighbour.
 * setSelected switches both paints between the normal and selected axis colours.
 */
package com.lanteza.meter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

abstract class IntervalChartBase extends ChartAxis {
    private final Paint backgroundPaint;
    private final Paint markerPaint;

    IntervalChartBase(FloatRect floatRect, int i, DistanceUnit distanceUnit, boolean z) {
        super(floatRect, i, distanceUnit, z);
        Paint backgroundPaint = new Paint();
        this.backgroundPaint = backgroundPaint;
        backgroundPaint.setStyle(Paint.Style.FILL);
        Paint markerPaint = new Paint();
        this.markerPaint = markerPaint;
        markerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    void drawAxis(Canvas canvas) {
        canvas.drawRect(getPrimaryRange().toRectF(), this.backgroundPaint);
        Iterator<StyledLabel> it = getTicks().iterator();
        while (it.hasNext()) {
            StyledLabel next = it.next();
            // A tick whose value has no mapped point gets neither a marker nor a label.
            FloatPoint transformPoint = PointMapper.transformPoint(FloatPoint.fromDoubles(0.0d, toPixel(next.measure())), getFullRange(), getSecondaryRange());
            if (transformPoint != null) {
                float dp = AppUtils.dp(10.0f);
                // The marker's top is the mapped y rounded to a whole pixel. It starts 10 dp in
                // from the tertiary range's left edge, is 10 dp narrower than that range and is
                // 0.5 dp tall.
                canvas.drawRect(FloatRect.create(getTertiaryRange().getLeft() + dp, Math.round(transformPoint.yValue), getTertiaryRange().getWidth() - dp, AppUtils.dp(0.5f)).toRectF(), this.markerPaint);
                if (next.isVisible()) {
                    // A tick whose label is not visible still gets its marker line.
                    canvas.drawText(next.getText(), next.getBounds().getLeft(), next.getBounds().getBottom(), getPaint());
                }
            }
        }
    }

    @Override
    void layoutItems(FloatRect primaryRange, FloatRect secondaryRange, FloatRect tertiaryRange, View view) {
        super.layoutItems(primaryRange, secondaryRange, tertiaryRange, view);
        ArrayList<StyledLabel> ticks = getTicks();
        for (StyledLabel styledLabel : ticks) {
            FloatPoint transformPoint = PointMapper.transformPoint(FloatPoint.fromDoubles(0.0d, toPixel(styledLabel.measure())), getFullRange(), secondaryRange);
            if (transformPoint != null) {
                // Labels are right-aligned to primaryRange's right edge, centred on the tick, and
                // shrunk by BAR_PADDING on each side.
                float right = (primaryRange.getRight() - styledLabel.getPaint().width) + MetricGraphView.BAR_PADDING;
                float f = MetricGraphView.BAR_PADDING;
                styledLabel.setBounds(FloatRect.fromDoubles(right, f + (transformPoint.yValue - (styledLabel.getPaint().height / 2.0d)), (styledLabel.getPaint().width - f) - f, (styledLabel.getPaint().height - f) - f));
            }
        }
        // Each end is checked once: the first label is removed if it reaches the primary range's
        // bottom, and the last label is removed if it reaches the range's top.
        if (!ticks.isEmpty() && ticks.get(0).getBounds().getBottom() >= primaryRange.getBottom()) {
            ticks.remove(0);
        }
        if (!ticks.isEmpty() && ticks.get(ticks.size() - 1).getBounds().getTop() <= primaryRange.getTop()) {
            ticks.remove(ticks.size() - 1);
        }
        // Drop overlapping labels until none remain.
        boolean removed = true;
        // After every removal the scan restarts at index 1, so each comparison is against the
        // label now before it.
        while (removed) {
            removed = false;
            int i = 1;
            while (true) {
                if (i < ticks.size()) {
                    StyledLabel currentLabel = ticks.get(i);
                    StyledLabel previousLabel = ticks.get(i - 1);
                    // For example, a previous label with top 100 and a current label with bottom
                    // 106 differ by 6, which is more than 4, so the current label is removed.
                    if (currentLabel.getBounds().getBottom() - previousLabel.getBounds().getTop() > 4.0f) {
                        ticks.remove(i);
                        removed = true;
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
        }
    }

    @Override
    void setSelected(boolean selected) {
        super.setSelected(selected);
        this.backgroundPaint.setColor(selected ? ColorRes.axisBackgroundSelected : ColorRes.axisBackground);
        this.markerPaint.setColor(selected ? ColorRes.axisMarkerSelected : ColorRes.axisMarker);
    }
}
