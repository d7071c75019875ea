/*
 * Pedometer status item: available when the user's tier includes the pedometer feature, and
 * connected while the current activity has steps.
 */
package com.lanteza.meter;

final class StepsStatusItem extends StatusItem {

    @Override
    boolean isAvailable() {
        return FeatureGate.checkTier(Feature.Pedometer);
    }

    @Override
    boolean isConnected() {
        UserActivity activity = RunModel.getCurrentActivity();
        // No current activity counts as not connected.
        return activity != null && activity.hasSteps();
    }

    @Override
    String getIconName() {
        return "status_icon_steps";
    }

    @Override
    String getDisplayName() {
        return AppUtils.localizedString("SettingsUseSteps");
    }
}
