/*
 * A view pager that also claims touch streams its gesture detector reads as mostly horizontal
 * scrolls.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class ScrollInterceptView extends SafeViewPager {
    public ScrollInterceptView(Context context) {
        super(context);
        initGestureDetector();
    }

    // region View overridable methods

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When the detector reports a horizontal scroll, the pager claims the gesture; super still
        // sees the event so its own drag tracking stays current.
        if (gestureDetector.onTouchEvent(event)) {
            super.onInterceptTouchEvent(event);

            return true;
        }

        return super.onInterceptTouchEvent(event);
    }

    // endregion

    // region Private implementation

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new HorizontalScrollListener());
    }

    // endregion

    // region Static nested definitions

    private static final class HorizontalScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // True when horizontal movement exceeds vertical; for example distanceX -12 and
            // distanceY 5 give true, and a tie gives false.
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }

    // endregion

    // region Private data members

    private GestureDetector gestureDetector;

    // endregion
}
