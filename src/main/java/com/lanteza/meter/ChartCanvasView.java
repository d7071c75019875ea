/*
 * Graph view that hands its drawing to a RunChartSeries: setContent stores the data rect and the
 * painter and requests a redraw, and onDraw paints only once both are set.
 */
package com.lanteza.meter;

import android.content.Context;
import android.graphics.Canvas;

final class ChartCanvasView extends BaseGraphView
{
    private FloatRect data;
    private RunChartSeries painter;

    ChartCanvasView(Context context)
    {
        super(context);

        init(context);
    }

    private void init(Context context)
    {
        data = null;
        painter = null;
    }

    void setContent(FloatRect data, RunChartSeries painter)
    {
        this.data = data;
        this.painter = painter;

        redraw();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (painter != null && data != null)
            painter.draw(canvas, data, getBounds());
    }
}
