package com.lanteza.meter;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The graph pane of the stopwatch: one graph of the current run in the pane's display mode, kept
 * up to date by WorkoutSync like the graphs tab.
 */
final class GraphView extends FrameLayout {
    private GraphType displayMode = GraphType.None;
    private int index;

    GraphView(Context context) {
        super(context);
    }

    void setDisplayMode(GraphType displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * The page index of the pane; graphs on one page share their axis label width.
     */
    void setIndex(int index) {
        this.index = index;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UserActivity activity = RunModel.getCurrentActivity();
        if (activity == null) {
            return;
        }
        MetricGraphView graph = MetricGraphView.createView(MetricGraphView.resolveSpeedOrPace(displayMode, activity.isSpeedBased()), getContext());
        if (graph != null) {
            addView(graph, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            graph.setGroupKey(AppUtils.format("StopwatchGraphPane %d", index));
            graph.setMirrored(true);
            WorkoutSync.sync();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeAllViews();
        super.onDetachedFromWindow();
    }
}
