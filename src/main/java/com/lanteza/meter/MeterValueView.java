/*
 * Vertical cell showing a day number above an icon for one CalendarDate. build must run before
 * bind or setIconDrawable, since it creates the child views they write to; the highlighted flag
 * and the children list are only stored for callers.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class MeterValueView extends LinearLayout {
    private ThemedTextView valueView;
    private ImageView iconView;
    private boolean selected;
    /**
     * Null until build runs with a live context.
     */
    private ArrayList children;
    private CalendarDate entry;
    /**
     * The context is held weakly, so build does nothing once it has been collected.
     */
    private WeakReference contextRef;

    private Context getStoredContext() {
        WeakReference ref = this.contextRef;
        return ref != null ? (Context)ref.get() : null;
    }

    private void storeContext(Context context) {
        this.contextRef = new WeakReference(context);
    }

    CalendarDate getEntry() {
        return this.entry;
    }

    void build(boolean highlighted) {
        Context context = this.getStoredContext();
        if (context != null) {
            this.setOrientation(LinearLayout.VERTICAL);
            ThemedTextView textView = new ThemedTextView(context);
            this.valueView = textView;
            textView.setStyle(AppUtils.textStyle(16.0F, false));
            textView.setGravity(Gravity.CENTER);
            // One params object with zero height and weight 1 is shared, so the text and the icon
            // split the height equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F);
            this.addView(textView, params);
            ImageView imageView = new ImageView(context);
            this.iconView = imageView;
            this.addView(imageView, params);
            this.children = new ArrayList();
        }

    }

    boolean isHighlighted() {
        return this.selected;
    }

    ArrayList getChildren() {
        return this.children;
    }

    /**
     * Only records the flag; nothing is redrawn here.
     */
    void setHighlighted(boolean highlighted) {
        this.selected = highlighted;
    }

    /**
     * Inactive dates get the secondary text colour; active ones leave the current colour
     * unchanged.
     */
    void bind(CalendarDate date, boolean active) {
        this.entry = date;
        ThemedTextView textView = this.valueView;
        textView.setText(AppUtils.format("%d", Integer.valueOf(date.getDay())));
        if (!active) {
            textView.setTextColor(ThemeColors.secondaryText);
        }

    }

    void setIconDrawable(Drawable drawable) {
        this.iconView.setImageDrawable(drawable);
    }

    MeterValueView(Context context) {
        super(context);
        this.storeContext(context);
    }
}
