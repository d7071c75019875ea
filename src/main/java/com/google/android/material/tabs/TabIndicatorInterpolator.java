/*
 * Places a tab indicator drawable horizontally over one tab, or between two tabs for a swipe
 * fraction, by linear interpolation of its edges. Both paths measure tabs through
 * calculateIndicatorBoundsForTab. That method uses the whole tab view, or, for a TabView when the
 * layout is not in full-width mode, the tab's content centred in the tab and widened to a minimum
 * width. Only left and right change; top and bottom are copied from the drawable's current bounds.
 */
package com.google.android.material.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.animation.Interpolators;
import com.google.android.material.internal.ViewUtils;

class TabIndicatorInterpolator {

    void updateIndicatorForOffset(
            TabLayout tabLayout,
            View startView,
            View endView,
            float fraction,
            Drawable indicator) {

        final RectF startBounds = calculateIndicatorBoundsForTab(tabLayout, startView);
        final RectF endBounds = calculateIndicatorBoundsForTab(tabLayout, endView);

        indicator.setBounds(
                Interpolators.lerpInt((int) startBounds.left, (int) endBounds.left, fraction),
                indicator.getBounds().top,
                Interpolators.lerpInt((int) startBounds.right, (int) endBounds.right, fraction),
                indicator.getBounds().bottom);
    }

    void setIndicatorBoundsForTab(TabLayout tabLayout, View tabView, Drawable indicator) {
        RectF tabBounds = calculateIndicatorBoundsForTab(tabLayout, tabView);
        indicator.setBounds(
                (int) tabBounds.left,
                indicator.getBounds().top,
                (int) tabBounds.right,
                indicator.getBounds().bottom);
    }

    static RectF calculateIndicatorBoundsForTab(TabLayout tabLayout, View tabView) {
        // Handle edge case where tab is null
        if (tabView == null) {
            // An empty rectangle collapses the indicator to zero width at x 0.
            return new RectF();
        }

        // Tab views use the bounds of their content, at least 24dp wide
        if (!tabLayout.isTabIndicatorFullWidth() && tabView instanceof TabLayout.TabView) {
            return calculateTabViewContentBounds((TabLayout.TabView) tabView, 24);
        }
        return new RectF(
                tabView.getLeft(), tabView.getTop(), tabView.getRight(), tabView.getBottom());
    }

    static RectF calculateTabViewContentBounds(TabLayout.TabView tabView, int minWidthDp) {
        int contentWidth = tabView.getContentWidth();
        int contentHeight = tabView.getContentHeight();
        
		//oops, it only does this to make the tab wide enough...
		int widthPx = (int) ViewUtils.dpToPx(tabView.getContext(), minWidthDp);
		
        if (contentWidth < widthPx) {
            contentWidth = widthPx;
        }
		
		// Example: a tab spanning x 100 to 300 has centre 200; with content 30px wide and a 24dp
		// minimum of 48px at density 2, the width becomes 48 and the bounds run from 176 to 224.
		// Integer halving drops a pixel from odd widths.
		final int cX = (tabView.getLeft() + tabView.getRight()) / 2;
		final int cY = (tabView.getTop() + tabView.getBottom()) / 2;
		
		final int halfWidth = contentWidth / 2; 
		final int halfHeight = contentHeight / 2;
		
        return new RectF(
							cX - halfWidth, 
							cY - halfHeight,
							cX + halfWidth,
							cY + halfHeight);
    }

}
