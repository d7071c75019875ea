/*
 * Status entry for the Rflkt sensor type, offered only when its feature flag allows it.
 */
package com.lanteza.meter;

final class RflktStatusIcon extends StatusItem {
    @Override
    boolean isAvailable() {
        return FeatureFlags.isAllowed(Feature.Rflkt);
    }

    @Override
    boolean isConnected() {
        // Reports disconnected unconditionally, whatever the sensor state.
        return false;
    }

    @Override
    String getIconName() {
        return "status_icon_rflkt";
    }

    @Override
    String getDisplayName() {
        return AppUtils.getStringResource("SensorsDisplayRflktType");
    }
}
