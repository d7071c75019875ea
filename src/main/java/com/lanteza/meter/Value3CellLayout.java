/*
 * Stacks two optional text views as full-width rows. Each setter removes the view it held before
 * adding the new one, and passing null only clears that slot.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Content of a Value3 cell: the small title as a caption above the detail.
 */
final class Value3CellLayout extends LinearLayout {
    private View titleView;
    private View detailView;

    Value3CellLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    void setTitleView(ThemedTextView view) {
        if (titleView != null) {
            removeView(titleView);
        }
        titleView = view;
        if (view != null) {
            // Index 0 keeps the title above the detail even when the detail was set first.
            addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    void setDetailView(ThemedTextView view) {
        if (detailView != null) {
            removeView(detailView);
        }
        detailView = view;
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
