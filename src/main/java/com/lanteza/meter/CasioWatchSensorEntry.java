/*
 * Status entry for the Casio watch. It is available when the Casio feature is allowed and is never
 * reported as connected; its icon and localized name are fixed.
 */
package com.lanteza.meter;

final class CasioWatchSensorEntry extends StatusItem {
   @Override
   boolean isAvailable() {
      return FeatureGate.isAllowed(Feature.Casio);
   }

   @Override
   boolean isConnected() {
      return false;
   }

   @Override
   String getIconName() {
      return "status_icon_casio_watch";
   }

   @Override
   String getDisplayName() {
      return com.lanteza.meter.AppUtils.localizedString("SensorsDisplayCasioType");
   }
}
