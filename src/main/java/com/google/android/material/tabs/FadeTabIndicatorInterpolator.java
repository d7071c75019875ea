/*
 * Cross-fades the tab indicator instead of sliding it: the indicator sits on the start tab below
 * fraction 0.5 and on the end tab from 0.5 on, with its alpha changed toward that switch.
 */
package com.google.android.material.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.animation.Interpolators;

class FadeTabIndicatorInterpolator extends TabIndicatorInterpolator {

    @Override
    void updateIndicatorForOffset(
            TabLayout tabLayout,
            View startView,
            View endView,
            float fraction,
            Drawable indicator) {

		// Each half's lerpClamped call is given alpha 0 at fraction 0.5, which is the point where
		// the bounds jump between tabs.
		final RectF bounds = calculateIndicatorBoundsForTab(tabLayout, (fraction < 0.5f ? startView : endView));

		final float alpha;
		if (fraction < 0.5f) {
			alpha = Interpolators.lerpClamped(1.0f, 0.0f, 0.0f, 0.5f, fraction);
		} else {
			alpha = Interpolators.lerpClamped(0.0f, 1.0f, 0.5f, 1.0f, fraction);
		}
		
		indicator.setBounds(
				(int) bounds.left,
				indicator.getBounds().top,
				(int) bounds.right,
				indicator.getBounds().bottom);
		// Drawable alpha runs from 0 to 255, so the float is scaled and truncated.
		indicator.setAlpha((int) (alpha * 255));
    }

}
