/*
 * Status item for Twitter that is available only when the tier check for the Twitter feature
 * passes, and that always reports itself disconnected.
 */
package com.lanteza.meter;

final class TwitterPane extends StatusItem {
    @Override
    boolean isAvailable() {
        return FeatureGate.checkTier(Feature.Twitter);
    }

    @Override
    boolean isConnected() {
        return false;
    }

    @Override
    String getIconName() {
        return "status_icon_twitter";
    }

    @Override
    String getDisplayName() {
        return AppUtils.getString("TabTwitter");
    }
}
