/*
 * Simplifies a polyline before BasePathBuilder sees it. Points are grouped into runs anchored at a
 * start point: startRun opens one, addPoint extends or ends it, and flushRun hands it to the base
 * class. A run whose points stay within tolerance of the start's x, or of its y, is emitted as the
 * start, its extent on the other axis and its last point, and finish flushes the pending run
 * before finishing the base path.
 */
package com.lanteza.meter;

import android.graphics.Canvas;

// Collapses runs of points lying on a nearly vertical or horizontal line into the extent of that run.
final class PathSegmentBuilder extends BasePathBuilder {
   /**
    * Last point absorbed into the current vertical or horizontal run; flushRun reads it only while
    * such a run is flagged.
    */
   FloatPoint endPoint;
   /**
    * Extent of the current run, seeded from its start point by startRun.
    */
   private float minX;
   private float minY;
   private float maxX;
   private float maxY;
   private boolean rising;
   private FloatPoint startPoint;
   private boolean xIncreasing;
   private boolean active;
   private boolean verticalRun;
   private boolean horizontalRun;
   private final float unitSize;
   /**
    * Half of unitSize, so 0.5, and always measured from the run's start point rather than the
    * previous point, so slow drift past 0.5 ends a run.
    */
   private final float tolerance;

   private float absDiff(float x1, float x2) {
      if (x1 == x2) {
         return 0.0F;
      } else {
         return x1 > x2 ? x1 - x2 : x2 - x1;
      }
   }

   /**
    * A lone start point is emitted by itself; a flagged run emits the start, a super.finish, the
    * two-point extent, another super.finish, then the end point. E.g. start (10,0) with (10.3,5)
    * and (10.2,-3) absorbed gives (10,0), then (10,-3) to (10,5), then (10.2,-3).
    */
   private void flushRun() {
      if (this.active) {
         super.addPoint(this.startPoint);
         if (this.verticalRun || this.horizontalRun) {
            super.finish();
            FloatPoint start = this.startPoint;
            // The extent is drawn at the start's x, so the small x offsets of absorbed points are
            // dropped.
            if (this.verticalRun) {
               FloatPoint bottom = FloatPoint.of(start.xValue, this.minY);
               FloatPoint top = FloatPoint.of(start.xValue, this.maxY);
               super.addPoint(bottom);
               super.addPoint(top);
               super.finish();
            } else if (this.horizontalRun) {
               FloatPoint left = FloatPoint.of(this.minX, start.yValue);
               FloatPoint right = FloatPoint.of(this.maxX, start.yValue);
               super.addPoint(left);
               super.addPoint(right);
               super.finish();
            }

            super.addPoint(this.endPoint);
         }

         this.active = false;
         this.verticalRun = false;
         this.horizontalRun = false;
      }

   }

   private void startRun(FloatPoint point) {
      this.startPoint = point;
      float value = point.xValue;
      this.maxX = value;
      this.minX = value;
      value = point.yValue;
      this.maxY = value;
      this.minY = value;
      this.active = true;
      this.verticalRun = false;
      this.horizontalRun = false;
   }

   @Override
   protected void addPoint(FloatPoint point) {
      if (this.active) {
         boolean sameX = this.absDiff(point.xValue, this.startPoint.xValue) <= this.tolerance;
         boolean sameY = this.absDiff(point.yValue, this.startPoint.yValue) <= this.tolerance;

         // A point close to the start in both directions is skipped.
         if (!sameX || !sameY) {
            // Moving on both axes ends the run, and the new point anchors the next one.
            if (!sameX && !sameY) {
               this.flushRun();
               this.startRun(point);
            } else {
               float value;
               // Once a run has a direction, a point matching only the other axis ends it.
               if (this.verticalRun) {
                  if (sameX) {
                     value = point.yValue;
                     if (value < this.minY) {
                        this.minY = value;
                     }

                     if (value > this.maxY) {
                        this.maxY = value;
                     }

                     this.endPoint = point;
                  } else {
                     this.flushRun();
                     this.startRun(point);
                  }
               } else if (this.horizontalRun) {
                  if (sameY) {
                     value = point.xValue;
                     if (value < this.minX) {
                        this.minX = value;
                     }

                     if (value > this.maxX) {
                        this.maxX = value;
                     }

                     this.endPoint = point;
                  } else {
                     this.flushRun();
                     this.startRun(point);
                  }
               } else if (sameX) {
                  if (!this.verticalRun) {
                     this.verticalRun = true;
                     this.rising = point.yValue >= this.startPoint.yValue;
                  }

                  value = point.yValue;
                  if (value < this.minY) {
                     this.minY = value;
                  }

                  if (value > this.maxY) {
                     this.maxY = value;
                  }

                  this.endPoint = point;
               } else if (sameY) {
                  if (!this.horizontalRun) {
                     this.horizontalRun = true;
                     this.xIncreasing = point.xValue >= this.startPoint.xValue;
                  }

                  value = point.xValue;
                  if (value < this.minX) {
                     this.minX = value;
                  }

                  if (value > this.maxX) {
                     this.maxX = value;
                  }

                  this.endPoint = point;
               }
            }
         }
      } else {
         this.startRun(point);
      }

   }

   @Override
   protected void finish() {
      // Without this flush, the last run's points would never reach the base builder.
      this.flushRun();
      super.finish();
   }

   PathSegmentBuilder(Canvas canvas, float scale) {
      super(canvas, scale);
      this.unitSize = 1.0F;
      this.tolerance = this.unitSize / 2.0F;
      this.active = false;
      this.verticalRun = false;
      this.horizontalRun = false;
   }
}
