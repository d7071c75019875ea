/*
 * Status entry for a thermometer, available when the Rflkt feature is allowed and connected
 * whenever a default power device exists.
 */
package com.lanteza.meter;

final class ThermometerSensor extends StatusItem {

    @Override
    boolean isAvailable() {
        return FeatureGate.isAllowed(Feature.Rflkt);
    }

    @Override
    boolean isConnected() {
        return WahooDevice.getDefaultPower() != null;
    }

    @Override
    String getIconName() {
        return "status_icon_thermometer";
    }

    @Override
    String getDisplayName() {
        return AppUtils.localize("SensorsThermometerType");
    }

}
