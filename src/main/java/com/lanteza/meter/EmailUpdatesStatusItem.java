package com.lanteza.meter;

/**
 * Status item of the e-mail updates: connected while they are on and have recipients.
 */
final class EmailUpdatesStatusItem extends StatusItem {
    @Override
    boolean isAvailable() {
        return FeatureGate.checkTier(Feature.EmailUpdates);
    }

    @Override
    boolean isConnected() {
        return AutoMessageSettings.isActive();
    }

    @Override
    String getIconName() {
        return "status_icon_email_updates";
    }

    @Override
    String getDisplayName() {
        return AppUtils.localize("TabEmailUpdates");
    }
}
