/*
 * Draws a view as one filled circle in a single color, centered and as large as the shorter side
 * allows. onSizeChanged stores the size that onDraw reads, and setColor supplies the paint.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class ColorDot extends View
{
    private Paint paint;
    private int dotWidth;
    private int dotHeight;

    ColorDot(Context context)
    {
        super(context);
    }

    void setColor(int color)
    {
        // A fresh fill paint is built on each call, and the view is not invalidated here, so a new
        // color shows on the next draw.
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int centerX = dotWidth / 2;
        int centerY = dotHeight / 2;
        // For a 40x30 view the center is (20,15) and the radius is 15.
        int radius = Math.min(centerX, centerY);

        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        this.dotWidth = width;
        this.dotHeight = height;
    }
}
