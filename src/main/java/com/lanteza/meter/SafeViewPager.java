/*
 * A ViewPager that catches and logs certain runtime exceptions from drawing and from touch
 * handling so they do not propagate. A failed draw leaves that frame incomplete, and a failed
 * touch is reported as not handled.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** View pager with exception handling. */
class SafeViewPager extends ViewPager {
	/* draw */
	@Override
	public void draw(Canvas canvas) {
		try {
			super.draw(canvas);
		}
		catch (IndexOutOfBoundsException exception) {
			ApplicationLog.logFormatted("ABViewPager.onTouchdrawEvent", "exception, %s", exception.toString());
		}
	}

	/* touch */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			return super.onTouchEvent(event);
		}
		catch (IllegalArgumentException | IllegalStateException exception ) {
			ApplicationLog.logFormatted("ABViewPager.onTouchEvent", "exception, %s", exception.toString());
		}
		// Reached only after a caught exception, so the event counts as not consumed.
		return false;
	}

	/* constructors */
	SafeViewPager(Context context) {
		super(context);
	}
}
