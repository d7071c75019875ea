package com.lanteza.meter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

/**
 * Horizontal axis of a graph: a thin grid line through the plot at each tick, and the tick labels
 * centred under their lines in the label strip.
 */
abstract class LineChartRenderer extends ChartAxis {

    /**
     * The horizontal span of the axis bounds.
     */
    static final class Axis {
        private final FloatRect range;

        Axis(FloatRect range) {
            this.range = range;
        }

        double getMinValue() {
            return range.getLeft();
        }

        double getMaxValue() {
            return range.getRight();
        }
    }

    private final Paint gridPaint;

    LineChartRenderer(FloatRect bounds, int tickCount, DistanceUnit unit, boolean niceSteps) {
        super(bounds, tickCount, unit, niceSteps);
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.FILL);
    }

    DistanceUnit getIndex() {
        return getScale();
    }

    Axis getAxis() {
        return new Axis(getFullRange());
    }

    /**
     * Time axes take their ticks from the time step table.
     */
    void setup() {
        layoutTimeTicks();
    }

    private FloatPoint tickPoint(StyledLabel tick, FloatRect target) {
        return PointMapper.transformPoint(FloatPoint.fromDoubles(toPixel(tick.measure()), 0.0d), getFullRange(), target);
    }

    @Override
    void drawAxis(Canvas canvas) {
        for (Object object : getTicks()) {
            StyledLabel tick = (StyledLabel) object;
            FloatPoint point = tickPoint(tick, getSecondaryRange());
            if (point != null) {
                canvas.drawRect(FloatRect.create(Math.round(point.xValue), getTertiaryRange().getTop(), AppUtils.dp(0.5f), getTertiaryRange().getHeight()).toRectF(), gridPaint);
                if (tick.isVisible()) {
                    canvas.drawText(tick.getText(), tick.getBounds().getLeft(), tick.getBounds().getBottom(), getPaint());
                }
            }
        }
    }

    /**
     * Labels are centred on their tick and shrunk by BAR_PADDING on each side. Labels that stick
     * out of the strip, or overlap the label before them, are dropped.
     */
    @Override
    void layoutItems(FloatRect labelRect, FloatRect innerRect, FloatRect plotRect, View view) {
        super.layoutItems(labelRect, innerRect, plotRect, view);
        ArrayList ticks = getTicks();
        float pad = MetricGraphView.BAR_PADDING;
        for (int i = 0; i < ticks.size(); ) {
            StyledLabel tick = (StyledLabel) ticks.get(i);
            FloatPoint point = tickPoint(tick, innerRect);
            Dimensions size = tick.getPaint();
            float left = point != null ? point.xValue - size.width / 2.0f : labelRect.getLeft() - size.width;
            FloatRect bounds = FloatRect.fromDoubles(left + pad, labelRect.getTop() + pad, size.width - pad - pad, size.height - pad - pad);
            boolean overlaps = i > 0 && bounds.getLeft() < ((StyledLabel) ticks.get(i - 1)).getBounds().getRight() + 4.0f;
            if (bounds.getLeft() < labelRect.getLeft() || bounds.getRight() > labelRect.getRight() || overlaps) {
                ticks.remove(i);
            } else {
                tick.setBounds(bounds);
                i++;
            }
        }
    }

    @Override
    void setSelected(boolean selected) {
        super.setSelected(selected);
        gridPaint.setColor(selected ? ColorRes.axisMarkerSelected : ColorRes.axisMarker);
    }
}
