/*
 * Interval chart axis whose values pass to pixels unchanged; its minimum is the bounds' top and
 * its maximum the bottom, and ticks are laid out once on construction.
 */
package com.lanteza.meter;

final class IdentityRateSeries extends IntervalChartBase {
   IdentityRateSeries(FloatRect bounds, int seriesIndex, DistanceUnit unit, boolean showLabels) {
      super(bounds, seriesIndex, unit, showLabels);
      this.layoutTicks();
   }

   @Override
   double toPixel(double value) {
      return value;
   }

   @Override
   double getMaxValue() {
      return this.getBounds().getBottom();
   }

   @Override
   double getMinValue() {
      return this.getBounds().getTop();
   }
}
