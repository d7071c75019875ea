/*
 * Status entry for the bike speed sensor. It is available when FeatureGate.checkTier passes for
 * Sensors and connected while DeviceSubsystem.getSourceLimits returns a non-null value.
 */
package com.lanteza.meter;

final class SpeedSensorEntry extends StatusItem {
   @Override
   boolean isAvailable() {
      return FeatureGate.checkTier(Feature.Sensors);
   }

   @Override
   boolean isConnected() {
      return DeviceSubsystem.getSourceLimits() != null;
   }

   @Override
   String getIconName() {
      return "status_icon_speed_sensor";
   }

   @Override
   String getDisplayName() {
      return com.lanteza.meter.AppUtils.localizedString("SensorsBikeSpeedType");
   }
}
