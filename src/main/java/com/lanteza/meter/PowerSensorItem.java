/*
 * Status item for the bike power sensor: offered only when the Sensors feature tier check passes,
 * shown connected while DeviceSubsystem reports a source setting.
 */
package com.lanteza.meter;

final class PowerSensorItem extends StatusItem {
   @Override
   boolean isAvailable() {
      return FeatureGate.checkTier(Feature.Sensors);
   }

   /**
    * Connected while a power reading exists.
    */
   @Override
   boolean isConnected() {
      return DeviceSubsystem.getSourceSetting() != null;
   }

   @Override
   String getIconName() {
      return "status_icon_power_sensor";
   }

   @Override
   String getDisplayName() {
      return AppUtils.localizedString("SensorsBikePowerType");
   }
}
