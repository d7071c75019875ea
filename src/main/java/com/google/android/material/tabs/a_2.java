package com.google.android.material.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.animation.Interpolators;

class a_2 extends c_2 {

    @Override
    void d(
            TabLayout tabLayout,
            View startView,
            View endView,
            float fraction,
            Drawable indicator) {

        final RectF startBounds = a(tabLayout, startView);
        final RectF endBounds = a(tabLayout, endView);

		float leftFraction;
		float rightFraction;
		// Moving right, the right (leading) edge uses the faster ease-out and the left edge lags
		// with ease-in, so the indicator stretches and then shrinks. At fraction 0.5 the edges are
		// about 71% and 29% of the way.
		if (startBounds.left < endBounds.left) {
			leftFraction = e(fraction);
			rightFraction = f(fraction);
		} else {
			leftFraction = f(fraction);
			rightFraction = e(fraction);
		}
		
        indicator.setBounds(
                Interpolators.lerpInt((int) startBounds.left, (int) endBounds.left, leftFraction),
                indicator.getBounds().top,
                Interpolators.lerpInt((int) startBounds.right, (int) endBounds.right, rightFraction),
                indicator.getBounds().bottom);
    }

	// Sine ease-out
	private static float f(float x) {
		// Both curves map 0 to 0 and 1 to 1, so the ends match the plain linear move.
		return (float) Math.sin((x * Math.PI) / 2);
	}

	// Sine ease-in
	private static float e(float x) {
		return (float) (1 - Math.cos((x * Math.PI) / 2));
	}

}
