/*
 * Chart view whose values switch between two units: with AppUtils.useCalories set, plotted energy
 * is divided by 4.1868 and the bound values are multiplied by 4.1868.
 */
package com.lanteza.meter;

final class EnergySeriesView extends IntervalChartBase {
   EnergySeriesView(FloatRect range, int itemCount, DistanceUnit distance, boolean pack) {
      super(range, itemCount, distance, pack);
      layoutTicks();
   }

   @Override
   double toPixel(double energy) {
      return !AppUtils.useCalories ? energy : energy / 4.1868;
   }

   @Override
   double getMaxValue() {
      // The maximum comes from the rect's bottom and the minimum from its top; for example, a
      // bottom of 100 gives 418.68 when calories are on.
      double r = getBounds().getBottom();
      return !AppUtils.useCalories ? r : r * 4.1868;
   }

   @Override
   double getMinValue() {
      double r = getBounds().getTop();
      return !AppUtils.useCalories ? r : r * 4.1868;
   }
}
