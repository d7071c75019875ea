/*
 * Status entry for the bike cadence sensor. It is available when the Sensors feature passes the
 * tier check, and connected whenever DeviceSubsystem reports a primary source.
 */
package com.lanteza.meter;

final class CadenceSensorStatusItem extends StatusItem {
    @Override
    boolean isAvailable() {
        return FeatureGate.checkTier(Feature.Sensors);
    }

    @Override
    boolean isConnected() {
        return DeviceSubsystem.getPrimarySource() != null;
    }

    @Override
    String getIconName() {
        return "status_icon_crank_sensor";
    }

    @Override
    String getDisplayName() {
        return AppUtils.localizedString("SensorsBikeCadenceType");
    }
}
