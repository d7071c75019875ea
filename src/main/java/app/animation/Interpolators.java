package app.animation;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * Named curves are shared static instances, so every caller uses the same interpolator objects.
 */
public abstract class Interpolators {
    public static final TimeInterpolator LINEAR = new LinearInterpolator();
    public static final TimeInterpolator ANTICIPATE = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator OVERSHOOT = new FastOutLinearInInterpolator();
    public static final TimeInterpolator ANTICIPATE_OVERSHOOT = new FastOutSlowInInterpolator();
    public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();

    /**
     * Linearly interpolate between two values.
     */
    public static float lerp(float start, float end, float alpha) {
        final float diff = end - start;
        return start + (alpha * diff);
    }

    /**
     * Linearly interpolate between start and end as x1 goes from edge0 to edge1, but
     * clamped so that x1 at or below edge0 gives start and x1 at or above edge1 gives end.
     */
    public static float lerpClamped(float start, float end, float edge0, float edge1, float x1) {
        if (x1 <= edge0) {
			return start;
		} else if (x1 >= edge1) {
			return end;
		} else {
            return lerp(start, end, (x1 - edge0) / (edge1 - edge0));
        }
    }

    /**
     * Rounds the offset, not the result: 10 to 20 at alpha 0.25 gives 10 + round(2.5) = 13.
     */
    public static int lerpInt(int start, int end, float alpha) {
        return start + Math.round(alpha * (end - start));
    }
}
