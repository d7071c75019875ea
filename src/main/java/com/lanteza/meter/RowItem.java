package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * One row of a RowContainer: the label at the left, the value at the right, both in the row's
 * text size when one is given. A compact row drops the vertical padding.
 */
final class RowItem extends LinearLayout {
    private static final int rowPadding = AppUtils.dpToPx(4f);
    private float textSize;

    RowItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setCompact(false);
    }

    /**
     * Applies to the label and value set afterwards.
     */
    void setTextSize(float size) {
        textSize = size;
    }

    void setCompact(boolean compact) {
        int padding = compact ? 0 : rowPadding;
        setPadding(0, padding, 0, padding);
    }

    void setLabelView(ThemedTextView view) {
        applyTextSize(view);
        addView(view, 0, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    void setValueView(ThemedTextView view) {
        applyTextSize(view);
        view.setGravity(Gravity.END);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void applyTextSize(ThemedTextView view) {
        if (textSize > 0f) {
            view.setTextSize(textSize);
        }
    }
}
