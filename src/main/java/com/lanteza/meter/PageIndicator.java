/*
 * Draws the grid's dots and maps taps back to them, asking the listener for everything each time.
 * update only invalidates, so onDraw asks the listener again for the counts and the states. The
 * cell size comes from the widest column's row count, so a shorter column leaves empty cells at
 * its foot. With no listener the column count is zero, so nothing is drawn and no touch is taken.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A grid of dots beside the plan pager: a column per week, a dot per day down it. The listener
 * gives the grid's shape and each dot's state and hears taps on dots; onReady comes once, after
 * the view first has a size. The selected dot is large and accented, a done one filled, the
 * others outlined.
 */
final class PageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PageIndicatorListener listener;
    /**
     * Set on the first non-zero size and never cleared, so onReady is posted at most once, even if
     * the size changes later.
     */
    private boolean ready;

    PageIndicator(Context context) {
        super(context);
        paint.setStrokeWidth(AppUtils.dpToPx(1f));
    }

    void setListener(PageIndicatorListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws from the listener's current answers.
     */
    void update() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (!ready && width > 0 && height > 0) {
            ready = true;
            // Posted, so that the listener's refresh runs after this layout pass.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onReady(PageIndicator.this);
                    }
                }
            });
        }
    }

    private int columnCount() {
        return listener != null ? listener.getColumnCount(this) : 0;
    }

    private int maxRowCount(int columns) {
        int rows = 0;
        for (int col = 0; col < columns; ++col) {
            // Runs only when columns is above zero, and columnCount gives that only when a
            // listener is set, so listener is never null here.
            rows = Math.max(rows, listener.getRowCount(this, col));
        }
        return rows;
    }

    private float cellWidth(int columns) {
        // Callers pass this only a column count above zero, so the division is never by zero.
        return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
    }

    private float cellHeight(int rows) {
        return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / rows;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int columns = columnCount();
        int maxRows = maxRowCount(columns);
        if (columns == 0 || maxRows == 0) {
            return;
        }
        float width = cellWidth(columns);
        float height = cellHeight(maxRows);
        // Example: 400 px wide with no padding and 8 columns gives a 50 px cell, 210 px high with
        // 7 rows gives 30 px, so the radius is 30 / 4 = 7.5 and a selected dot's is 11.25.
        float radius = Math.min(width, height) / 4f;
        for (int col = 0; col < columns; ++col) {
            int rows = listener.getRowCount(this, col);
            for (int row = 0; row < rows; ++row) {
                // The dot sits at the cell's centre: column 2 of 50 px cells lands at x = (2 +
                // 0.5) * 50 = 125 px past the left padding.
                float x = getPaddingLeft() + (col + 0.5f) * width;
                float y = getPaddingTop() + (row + 0.5f) * height;
                if (listener.isItemSelected(this, col, row)) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(ThemeColors.accent);
                    canvas.drawCircle(x, y, radius * 1.5f, paint);
                } else if (listener.isItemDone(this, col, row)) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(ThemeColors.selectedDotColor);
                    canvas.drawCircle(x, y, radius, paint);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(ThemeColors.selectedDotColor);
                    canvas.drawCircle(x, y, radius, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int columns = columnCount();
        int maxRows = columns > 0 ? maxRowCount(columns) : 0;
        if (maxRows == 0) {
            // With no dots the touch is not consumed, so it goes to the views beneath.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The cast truncates toward zero. At 50 px per cell, a tap at x 120 falls in column 2,
            // and a tap less than one cell left of the padding still counts as column 0.
            int col = (int) ((event.getX() - getPaddingLeft()) / cellWidth(columns));
            int row = (int) ((event.getY() - getPaddingTop()) / cellHeight(maxRows));
            // The row is checked against this column's own count, so a tap in the empty cells
            // below a short column reaches no listener.
            if (col >= 0 && col < columns && row >= 0 && row < listener.getRowCount(this, col)) {
                listener.onItemTapped(this, col, row);
            }
            // Reached on every up event inside a non-empty grid, even one that hit no dot.
            performClick();
        }
        // Consuming the down event is what makes the rest of the gesture, including the up event,
        // come back to this view.
        return true;
    }

    abstract static class PageIndicatorListener {
        abstract boolean isItemSelected(PageIndicator indicator, int col, int row);

        abstract boolean isItemDone(PageIndicator indicator, int col, int row);

        abstract int getColumnCount(PageIndicator indicator);

        abstract int getRowCount(PageIndicator indicator, int col);

        abstract void onReady(PageIndicator indicator);

        abstract void onItemTapped(PageIndicator indicator, int col, int row);
    }
}
