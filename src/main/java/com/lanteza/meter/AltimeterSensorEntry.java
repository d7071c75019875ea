/*
 * Status entry for the altimeter. It is available when the Rflkt feature is allowed and connected
 * while WahooDevice.getStubDouble returns a non-null value; its icon and localized name are fixed.
 */
package com.lanteza.meter;

final class AltimeterSensorEntry extends StatusItem {
   @Override
   boolean isAvailable() {
      return FeatureGate.isAllowed(Feature.Rflkt);
   }

   @Override
   boolean isConnected() {
      return WahooDevice.getStubDouble() != null;
   }

   @Override
   String getIconName() {
      return "status_icon_altimeter";
   }

   @Override
   String getDisplayName() {
      return com.lanteza.meter.AppUtils.localizedString("SensorsAltimeterType");
   }
}
