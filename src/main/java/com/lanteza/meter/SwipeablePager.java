package com.lanteza.meter;

import android.content.Context;
import android.view.MotionEvent;

/**
 * A view pager whose pages can be swiped only while paging is enabled; setCurrentItem moves it
 * either way.
 */
final class SwipeablePager extends SafeViewPager {
    private boolean pagingEnabled = true;

    SwipeablePager(Context context) {
        super(context);
    }

    void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
