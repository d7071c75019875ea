/*
 * ViewGroup that holds a primary and a secondary child in one row, primary flush left and
 * secondary flush right, both centred vertically. onMeasure first offers each child at most the
 * full width. If the two plus TableViewCell.horizontalInset overflow, it narrows one or both to
 * exact widths, and onLayout places the children at the widths measured. Both view fields must be
 * set through the setters before measuring, or default ViewGroup measuring is used.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out two views as "split layout" with primary view to the left and secondary view to the right.
 */
class SplitLayout extends ViewGroup {

    /**
     * Held apart from the child list so layout can tell left from right whatever the child order.
     */
    private View primaryView;
    private View secondaryView;

    SplitLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
    }

    void setPrimaryView(View view) {

        // Removing the old view first keeps at most one primary child in the group.
        if (primaryView != null)
            removeView(primaryView);
        primaryView = view;
        addView(view);
    }

    void setSecondaryView(View view) {

        if (secondaryView != null)
            removeView(secondaryView);
        secondaryView = view;
        addView(view);
    }

    // A table cell sets its title and detail labels under these names.
    void setTitleView(View view) {
        setPrimaryView(view);
    }

    void setDetailView(View view) {
        setSecondaryView(view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // With fewer than two children nothing is placed; otherwise the fields, not child indices,
        // decide positions.
        if (getChildCount() >= 2) {

            int rectWidth = right - left;
            int rectHeight = bottom - top;
            int primaryWidth = primaryView.getMeasuredWidth();
            int primaryHeight = primaryView.getMeasuredHeight();
            int secondaryWidth = secondaryView.getMeasuredWidth();
            int secondaryHeight = secondaryView.getMeasuredHeight();

            // Centres vertically: a 40-pixel view in a 60-pixel row gets a top of 10.
            int primaryTop = (rectHeight - primaryHeight) / 2;
            primaryView.layout(0, primaryTop, primaryWidth, primaryTop + primaryHeight);

            int secondaryTop = (rectHeight - secondaryHeight) / 2;
            // Right-aligns by starting at the row width minus the child's measured width.
            secondaryView.layout(rectWidth - secondaryWidth, secondaryTop, rectWidth, secondaryTop + secondaryHeight);
        }
    }

    @Override
    protected void onMeasure(int widthSpecInt, int heightSpecInt) {

        if (primaryView != null && secondaryView != null) {

            int availableWidth = MeasureSpec.getSize(widthSpecInt);

            // AT_MOST lets each child take its natural width, up to the full row, in the first
            // pass.
            int childWidthSpecMode = MeasureSpec.AT_MOST;
            int childWidthSize = availableWidth;
            int childWidthSpecInt = MeasureSpec.makeMeasureSpec(childWidthSize, childWidthSpecMode);

            ViewGroup.LayoutParams primaryParams = primaryView.getLayoutParams();
            ViewGroup.MarginLayoutParams primaryMarginParams = (primaryParams instanceof ViewGroup.MarginLayoutParams) ? (ViewGroup.MarginLayoutParams) primaryParams : null;
            if (primaryMarginParams != null) {
                // Margin-aware measuring is used only when the child's params carry margins; no
                // width or height is counted as already used.
                measureChildWithMargins(primaryView, childWidthSpecInt, 0, heightSpecInt, 0);
            } else {
                measureChild(primaryView, childWidthSpecInt, heightSpecInt);
            }
            int primaryWidth = primaryView.getMeasuredWidth();
            int primaryHeight = primaryView.getMeasuredHeight();

            ViewGroup.LayoutParams secondaryParams = secondaryView.getLayoutParams();
            ViewGroup.MarginLayoutParams secondaryMarginParams = (secondaryParams instanceof ViewGroup.MarginLayoutParams) ? (ViewGroup.MarginLayoutParams) secondaryParams : null;
            if (secondaryMarginParams != null) {
                measureChildWithMargins(secondaryView, childWidthSpecInt, 0, heightSpecInt, 0);
            } else {
                measureChild(secondaryView, childWidthSpecInt, heightSpecInt);
            }
            int secondaryWidth = secondaryView.getMeasuredWidth();
            int secondaryHeight = secondaryView.getMeasuredHeight();

            int horizontalInset = TableViewCell.horizontalInset;
            // Re-measuring happens only when both children have width and their sum plus the inset
            // exceeds the row.
            if (primaryWidth > 0 && secondaryWidth > 0 && (primaryWidth + secondaryWidth + horizontalInset) > availableWidth) {
                // With a 300-pixel row and an inset of 20, halfWidth is 140. Widths 200 and 150
                // both exceed it, so each is measured at exactly 140. Widths 200 and 60 leave the
                // primary at exactly 300 - 60 - 20 = 220.
                int halfWidth = (availableWidth - horizontalInset) / 2;
                if (primaryWidth > halfWidth && secondaryWidth > halfWidth) {
                    childWidthSize = halfWidth;
                    childWidthSpecMode = MeasureSpec.EXACTLY;
                    childWidthSpecInt = MeasureSpec.makeMeasureSpec(childWidthSize, childWidthSpecMode);

                    if (primaryMarginParams != null) {
                        measureChildWithMargins(primaryView, childWidthSpecInt, 0, heightSpecInt, 0);
                    } else {
                        measureChild(primaryView, childWidthSpecInt, heightSpecInt);
                    }
                    primaryHeight = primaryView.getMeasuredHeight();

                    if (secondaryMarginParams != null) {
                        measureChildWithMargins(secondaryView, childWidthSpecInt, 0, heightSpecInt, 0);
                    } else {
                        measureChild(secondaryView, childWidthSpecInt, heightSpecInt);
                    }
                    secondaryHeight = secondaryView.getMeasuredHeight();

                } else if (primaryWidth > halfWidth) {

                    // Only the wide primary is squeezed; the narrow secondary keeps its width and
                    // the primary takes the rest.
                    childWidthSize = availableWidth - secondaryWidth - horizontalInset;
                    childWidthSpecMode = MeasureSpec.EXACTLY;
                    childWidthSpecInt = MeasureSpec.makeMeasureSpec(childWidthSize, childWidthSpecMode);

                    if (primaryMarginParams != null) {
                        measureChildWithMargins(primaryView, childWidthSpecInt, 0, heightSpecInt, 0);
                    } else {
                        measureChild(primaryView, childWidthSpecInt, heightSpecInt);
                    }
                    primaryHeight = primaryView.getMeasuredHeight();

                } else if (secondaryWidth > halfWidth) {

                    // Mirror case: the secondary gets whatever the primary and the inset leave.
                    childWidthSize = availableWidth - primaryWidth - horizontalInset;
                    childWidthSpecMode = MeasureSpec.EXACTLY;
                    childWidthSpecInt = MeasureSpec.makeMeasureSpec(childWidthSize, childWidthSpecMode);

                    if (secondaryMarginParams != null) {
                        measureChildWithMargins(secondaryView, childWidthSpecInt, 0, heightSpecInt, 0);
                    } else {
                        measureChild(secondaryView, childWidthSpecInt, heightSpecInt);
                    }
                    secondaryHeight = secondaryView.getMeasuredHeight();
                }
            }
            // The width always fills the available size, and the height is the taller child's,
            // refreshed after any re-measure.
            setMeasuredDimension(availableWidth, Math.max(primaryHeight, secondaryHeight));

        } else {
            super.onMeasure(widthSpecInt, heightSpecInt);
        }
    }
}
