package com.lanteza.meter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws a line on a canvas point by point. finish strokes the points added since the last finish
 * and starts a new line; scale is the stroke width.
 */
abstract class BasePathBuilder {
   private final Canvas canvas;
   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final Path path = new SafePath();
   private boolean empty = true;

   BasePathBuilder(Canvas canvas, float scale) {
      this.canvas = canvas;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(scale);
   }

   protected void addPoint(FloatPoint point) {
      if (empty) {
         path.moveTo(point.xValue, point.yValue);
         empty = false;
      } else {
         path.lineTo(point.xValue, point.yValue);
      }
   }

   protected void finish() {
      if (!empty) {
         canvas.drawPath(path, paint);
      }
      path.reset();
      empty = true;
   }
}
