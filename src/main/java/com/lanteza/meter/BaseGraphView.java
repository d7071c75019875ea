package com.lanteza.meter;

import android.content.Context;
import android.view.View;

abstract class BaseGraphView extends View {
    BaseGraphView(Context context) {
        super(context);
        init(context);
    }

    // region Graph properties

    FloatRect getBounds() {
        // Empty until the first size change; afterwards the whole view in pixels from 0,0.
        return bounds;
    }

    // endregion

    // region View methods

    void redraw() {
        // Only schedules a redraw through invalidate; it must be called on the UI thread.
        invalidate();
    }

    // endregion

    // region View lifecycle

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A 300 by 200 view gives bounds at 0,0 with width 300 and height 200.
        bounds = FloatRect.create(0, 0, w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    // endregion

    // region Private implementation

    private void init(Context context) {
        bounds = FloatRect.empty();
    }

    // endregion

    // region Private data members

    private FloatRect bounds;

    // endregion
}
