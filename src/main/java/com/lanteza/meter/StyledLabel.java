/*
 * Base for graph labels that hold bounds, visibility, text and the measured size of that text,
 * with each subclass supplying measure.
 */
package com.lanteza.meter;

abstract class StyledLabel {

    abstract double measure();

    private FloatRect bounds = FloatRect.empty();
    private boolean visible = true;
    private String text = null;
    private Dimensions paint = Dimensions.zero();

    FloatRect getBounds() {
        return bounds;
    }

    void setBounds(FloatRect value) {
        bounds = value;
    }

    void setText(String value) {
        // Setting null text keeps the previously measured size rather than resetting it.
        text = value;

        if (value != null) {
            paint = AppUtils.measureText(value, MetricGraphView.subtitleFont);
            // The measured text size is grown by BAR_PADDING on both axes, so the stored size
            // includes padding around the text.
            paint.grow(MetricGraphView.BAR_PADDING, MetricGraphView.BAR_PADDING);
        }
    }

    void setVisible(boolean value) {
        visible = value;
    }

    Dimensions getPaint() {
        return paint;
    }

    String getText() {
        return text;
    }

    boolean isVisible() {
        return visible;
    }
}
