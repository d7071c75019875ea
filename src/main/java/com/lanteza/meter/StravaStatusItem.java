package com.lanteza.meter;

/**
 * Status item of the Strava link: connected while uploads are on and an account is linked.
 */
final class StravaStatusItem extends StatusItem {
    @Override
    boolean isConnected() {
        return StravaIntegration.isStravaEnabled() && StravaIntegration.hasAccessToken();
    }

    @Override
    String getIconName() {
        return "status_icon_strava";
    }

    @Override
    String getDisplayName() {
        return AppUtils.localize("TabStrava");
    }
}
