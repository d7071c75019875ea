/*
 * Draws a horizontal row of oval indicator dots, with the dot at the selected index in a distinct
 * color. setCount recreates the dots and setSelected recolors them. The highlighted flag switches
 * both the selected and the unselected color to a second pair. Selection and highlight persist
 * across setCount, so rebuilt dots are colored the same way.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

final class PageDots extends LinearLayout {

    /**
     * Held weakly so the view does not keep the context alive. Once it is cleared, setCount
     * removes all dots and adds none.
     */
    private WeakReference contextRef;
    private boolean highlighted;
    private int selected;

    PageDots(Context context) {
        super(context);
        this.init(context);
    }

    private Context getStoredContext() {
        return this.contextRef != null ? (Context) this.contextRef.get() : null;
    }

    private void init(Context context) {
        this.contextRef = new WeakReference(context);

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // -1 matches no child index, so every dot gets the unselected color.
        this.selected = -1;
        this.highlighted = false;
    }

    void setHighlighted(boolean value) {
        this.highlighted = value;
        // Reapplies colors to the existing dots with the current selection.
        this.setSelected(this.selected);
    }

    void setSelected(int value) {
        final int count = this.getChildCount();

        // Stored even when out of range. No dot then matches, and a later setCount with more dots
        // picks the index up.
        this.selected = value;

        for (int i = 0; i < count; i++) {
            final ImageView dot = (ImageView) this.getChildAt(i);
            // The casts rely on every child being an ImageView with a ShapeDrawable background, as
            // setCount creates them.
            final ShapeDrawable background = (ShapeDrawable) dot.getBackground();

            int color;

            if (i == value) {
                color = this.highlighted ? ThemeColors.highlightedSelectedDotColor : ThemeColors.selectedDotColor;
            } else {
                color = this.highlighted ? ThemeColors.highlightedDotColor : ThemeColors.dotColor;
            }

            background.getPaint().setColor(color);
            // Changing the paint color does not redraw by itself, so the drawable is invalidated.
            dot.invalidateDrawable(background);
        }
    }

    void setCount(int count) {
        final Context context = this.getStoredContext();
        final int size = AppUtils.dpToPx(8);
        int inset = AppUtils.dpToPx(5);
        final int margin = AppUtils.dpToPx(4);

        this.removeAllViews();

        if (count > 15) {
            // Above 15 dots, the side spacing shrinks to two thirds with integer division. For
            // example, 15 px becomes 10 px.
            inset = 2 * inset / 3;
        }

        if (context != null) {
            for (int i = 0; i < count; i++) {
                final ImageView dot = new ImageView(context);
                final ShapeDrawable shape = new ShapeDrawable(new OvalShape());
                final LayoutParams params = new LayoutParams(size, size);

                dot.setBackground(shape);
                params.setMargins(inset, margin, inset, margin / 2);
                dot.setLayoutParams(params);
                this.addView(dot);
            }
        }

        // New shapes start with the default paint color, so this gives them their selected or
        // unselected colors.
        this.setSelected(this.selected);
    }
}
