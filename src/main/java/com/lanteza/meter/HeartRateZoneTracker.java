/*
 * Holds a mutable double and a single PeriodOptions buffer for one zone, and provides a static
 * lookup from a heart-rate zone to its localized display name.
 */
package com.lanteza.meter;

final class HeartRateZoneTracker {
   private double value = 0.0;
   /**
    * Created once and final, so every getBuffer caller receives the same instance, and changes
    * made through it are shared.
    */
   private final PeriodOptions buffer = new PeriodOptions();

   static String getZoneName(HeartRateZone heartRateZone) {
      // Stays null if no case matches. Each of the eight listed zones maps to its own localization
      // key, and a null zone makes the switch throw a NullPointerException.
      String result = null;
      switch (heartRateZone) {
         case HeartRateFatBurning: result = AppUtils.localized("ActivityZoneNameHeartRateFatBurning"); break;
         case HeartRateAerobic:    result = AppUtils.localized("ActivityZoneNameHeartRateAerobic"); break;
         case HeartRateAnaerobic:  result = AppUtils.localized("ActivityZoneNameHeartRateAnaerobic"); break;
         case HeartRateMaximum:    result = AppUtils.localized("ActivityZoneNameHeartRateMaximum"); break;
         case HeartRateHard:       result = AppUtils.localized("ActivityZoneNameHeartRateHard"); break;
         case HeartRateModerate:   result = AppUtils.localized("ActivityZoneNameHeartRateModerate"); break;
         case HeartRateLight:      result = AppUtils.localized("ActivityZoneNameHeartRateLight"); break;
         case HeartRateVeryLight:  result = AppUtils.localized("ActivityZoneNameHeartRateVeryLight"); break;
      }
      return result;
   }

   double getValue() {
      return value;
   }

   void setValue(double value) {
      this.value = value;
   }

   PeriodOptions getBuffer() {
      return buffer;
   }
}
