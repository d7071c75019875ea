/*
 * Option indexes over heart-rate zones, from the lowest to the highest zone's index, defaulting to
 * None, each shown by its zone name.
 */
package com.lanteza.meter;

final class PeriodOptions extends IndexedStringValue {
   @Override
   int getMinIndex() {
      return HeartRateZone.lowest().getIndex();
   }

   @Override
   int getDefaultIndex() {
      return HeartRateZone.None.getIndex();
   }

   @Override
   int getMaxIndex() {
      return HeartRateZone.highest().getIndex();
   }

   @Override
   String stringAt(int index) {
      return HeartRateZoneTracker.getZoneName(HeartRateZone.fromIndex(index));
   }
}
