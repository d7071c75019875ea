/*
 * Moves the tab indicator's left and right edges between two tabs at different sine-eased rates,
 * so the indicator stretches during the move and settles on the end tab. It reuses the base
 * class's bounds calculation and keeps the drawable's current top and bottom.
 */
package com.google.android.material.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.animation.Interpolators;

class ElasticTabIndicatorInterpolator extends TabIndicatorInterpolator {

    @Override
    void updateIndicatorForOffset(
            TabLayout tabLayout,
            View startView,
            View endView,
            float fraction,
            Drawable indicator) {

        final RectF startBounds = calculateIndicatorBoundsForTab(tabLayout, startView);
        final RectF endBounds = calculateIndicatorBoundsForTab(tabLayout, endView);

		float leftFraction;
		float rightFraction;
		// When moving right, the left edge eases in and the right edge eases out, so the leading
		// edge runs ahead; at fraction 0.5 easeIn gives about 0.29 and easeOut about 0.71. When
		// moving left, the roles swap.
		if (startBounds.left < endBounds.left) {
			leftFraction = easeIn(fraction);
			rightFraction = easeOut(fraction);
		} else {
			leftFraction = easeOut(fraction);
			rightFraction = easeIn(fraction);
		}
		
        indicator.setBounds(
                Interpolators.lerpInt((int) startBounds.left, (int) endBounds.left, leftFraction),
                indicator.getBounds().top,
                Interpolators.lerpInt((int) startBounds.right, (int) endBounds.right, rightFraction),
                indicator.getBounds().bottom);
    }

	// Sine ease-out
	private static float easeOut(float x) {
		return (float) Math.sin((x * Math.PI) / 2);
	}

	// Sine ease-in
	private static float easeIn(float x) {
		return (float) (1 - Math.cos((x * Math.PI) / 2));
	}

}
