/*
 * Shows a vertical stack of MetricGraphView children and a matching list of PathOverlay data sets.
 * setCount fixes the slot count before attaching. Attaching creates null-filled lists of that size
 * and then asks the listener to fill them. setChild stores a view and relays out the stack, and
 * addChild or setChildData hand a data set to the view at the same index. Detaching notifies the
 * listener, resets every series and drops both lists, so the slot methods work only while the view
 * is attached.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Vertical stack of count MetricGraphView slots of equal height, with 1 dp separators between them. The
 * slot lists exist only while the view is attached.
 */
final class SegmentedList extends LinearLayout {

    /**
     * Receives attach and detach events. Only onAttached must be implemented; onDetached does
     * nothing by default.
     */
    static abstract class ChildListener {

        abstract void onAttached(SegmentedList view);

        void onDetached(SegmentedList view) {
        }
    }

    /**
     * Computed once when the class initializes.
     */
    private static final int separatorHeight = AppUtils.dpToPx(1);

    private WeakReference contextRef;
    /**
     * Held weakly, so the caller must keep its own reference to the listener or the callbacks
     * stop.
     */
    private WeakReference listenerRef;

    private int count;
    private ArrayList children;
    private ArrayList extras;

    SegmentedList(Context context) {
        super(context);
        this.setContext(context);
    }

    private Context getStoredContext() {
        return this.contextRef != null ? (Context)this.contextRef.get() : null;
    }

    private void setContext(Context value) {
        this.contextRef = new WeakReference(value);
    }

    /**
     * Rebuilds the layout from the filled slots only, in index order, with separators between
     * neighbours but not after the last. For example, slots [A, null, B] give A, line, B.
     */
    private void rebuild() {
        final ArrayList next = new ArrayList();
        final int count;
        final int last;

        for (Object object : this.children) {
            final MetricGraphView child = (MetricGraphView)object;

            if (child != null) {
                next.add(child);
            }
        }

        this.removeAllViews();

        count = next.size();
        last = count - 1;

        for (int i = 0; i < count; i++) {
            // A height of 0 with weight 1 splits the available height equally among the shown
            // children.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

            this.addView((MetricGraphView)next.get(i), params);

            if (i < last) {
                final Context context = this.getStoredContext();
                // If the context is gone, the separators are left out but the children are still
                // added.
                if (context != null) {
                    final View line = new View(context);
                    line.setBackgroundColor(ThemeColors.separatorColor);
                    this.addView(line, new LinearLayout.LayoutParams(-1, separatorHeight));
                }
            }
        }
    }

    int getCount() {
        // Returns the configured slot count, not the number of views shown.
        return this.count;
    }

    MetricGraphView getChild(int index) {
        // Returns null while detached; while attached, an index outside 0..count-1 throws.
        return this.children != null ? (MetricGraphView)this.children.get(index) : null;
    }

    void setCount(int value) {
        // Vertical orientation is set here rather than in the constructor, so it applies only
        // after setCount is called.
        this.setOrientation(LinearLayout.VERTICAL);
        // Takes effect on the next attach; lists that already exist are not resized.
        this.count = value;
    }

    void setListener(ChildListener value) {
        this.listenerRef = new WeakReference(value);
    }

    void setChild(MetricGraphView view, int index) {
        // Ignored while detached or when the index is out of range.
        if (this.children != null && index >= 0 && index < this.children.size()) {
            this.children.set(index, view);
            this.rebuild();
        }
    }

    void setTextForAll(String value) {
        final int count = this.children != null ? this.children.size() : 0;

        for (int i = 0; i < count; i++) {
            final MetricGraphView view = (MetricGraphView)this.children.get(i);
            if (view != null) {
                // Passes the value to each filled slot's setGroupKey.
                view.setGroupKey(value);
            }
        }
    }

    void setEnabledForAll(boolean value) {
        if (this.children != null) {
            final int count = this.children.size();

            for (int i = 0; i < count; i++) {
                final MetricGraphView view = (MetricGraphView)this.children.get(i);
                if (view != null) {
                    // Passes the flag to each filled slot's setMirrored.
                    view.setMirrored(value);
                }
            }
        }
    }

    void resetAll() {
        if (this.children != null) {
            final int count = this.children.size();

            for (int i = 0; i < count; i++) {
                final MetricGraphView view = (MetricGraphView)this.children.get(i);
                if (view != null) {
                    view.resetSeries();
                }
            }
        }
    }

    void addChild(PathOverlay series, int index) {
        // Inserting shifts later entries, so extras can grow past count while children stays the
        // same size. Both lists must exist, so this must be called while attached.
        this.extras.add(index, series);

        final MetricGraphView child = (MetricGraphView)this.children.get(index);
        if (child != null) {
            child.setDataSet(series);
        }
    }

    /**
     * Replaces the data set of the child at index (a refresh), where addChild inserts one. Call it
     * while attached, with index below count.
     */
    void setChildData(PathOverlay series, int index) {
        this.extras.set(index, series);
        final MetricGraphView child = (MetricGraphView)this.children.get(index);
        if (child != null) {
            child.setDataSet(series);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.setBackgroundColor(ThemeColors.panelBackgroundColor);

        // Fresh lists are created on each attach, because detaching discards them along with the
        // views.
        this.children = new ArrayList();
        this.extras = new ArrayList();

        for (int index = 0; index < this.count; index++) {
            this.children.add(null);
            this.extras.add(null);
        }

        final ChildListener listener = this.listenerRef != null ? (ChildListener)this.listenerRef.get() : null;
        if (listener != null) {
            // Called after the lists exist, so the listener can call setChild right away.
            listener.onAttached(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        final ChildListener listener = this.listenerRef != null ? (ChildListener)this.listenerRef.get() : null;
        if (listener != null) {
            // The listener is told first, while the children are still reachable.
            listener.onDetached(this);
        }

        // Each series is reset before the views are removed and the lists are cleared.
        this.resetAll();
        this.removeAllViews();
        this.children = null;
        this.extras = null;

        super.onDetachedFromWindow();
    }
}
