/*
 * Line chart renderer whose axis limits and pixel mapping go through AppUtils.scaleValue for the
 * chart's index.
 */
package com.lanteza.meter;

final class UnitScaledStat
   extends LineChartRenderer {

   @Override
   double getMaxValue()
   {
      return AppUtils.scaleValue(getIndex(), getBounds().getRight());
   }

   @Override
   double getMinValue()
   {
      return AppUtils.scaleValue(getIndex(), getBounds().getLeft());
   }

   UnitScaledStat(FloatRect bounds, int index, DistanceUnit unit, boolean useKm)
   {
      super(bounds, index, unit, useKm);
      // Ticks are laid out only after super has stored the bounds and index that the overridden
      // getters read.
      layoutTicks();
   }

   @Override
   double toPixel(double distance)
   {
      return distance / AppUtils.scaleValue(getIndex(), 1.0);
   }
}
