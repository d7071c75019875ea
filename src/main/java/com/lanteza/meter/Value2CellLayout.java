/*
 * Lays out two optional text views in a row, centred vertically. Weights 1 and 3 split the width
 * 1:3, so on a 320 px row the title gets 80 px, less its end margin. Each setter removes the view
 * it held before adding the new one. Passing null only clears that slot.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Content of a Value2 cell: the small title right-aligned in the first quarter of the row, the
 * detail after it.
 */
final class Value2CellLayout extends LinearLayout {
    private View titleView;
    private View detailView;

    Value2CellLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    void setTitleView(ThemedTextView view) {
        if (titleView != null) {
            removeView(titleView);
        }
        titleView = view;
        if (view != null) {
            view.setGravity(Gravity.END);
            // A width of 0 lets the weight alone decide the share of the row.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(0, 0, TableViewCell.horizontalInset, 0);
            // Index 0 keeps the title before the detail even when the detail was set first.
            addView(view, 0, params);
        }
    }

    void setDetailView(ThemedTextView view) {
        if (detailView != null) {
            removeView(detailView);
        }
        detailView = view;
        if (view != null) {
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f));
        }
    }
}
