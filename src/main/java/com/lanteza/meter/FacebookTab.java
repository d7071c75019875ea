package com.lanteza.meter;

/**
 * The Facebook item of the status bar: offered as the user's tier allows, never connected.
 */
final class FacebookTab extends StatusItem {
    @Override
    boolean isAvailable() {
        return FeatureGate.checkTier(Feature.Facebook);
    }

    @Override
    String getIconName() {
        return "status_icon_facebook";
    }

    @Override
    String getDisplayName() {
        return AppUtils.getString("TabFacebook");
    }
}
