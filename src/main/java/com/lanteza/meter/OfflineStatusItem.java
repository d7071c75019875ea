/*
 * Status entry that counts as connected only while the app is in offline mode, shown with its own
 * icon and a name taken from resources.
 */
package com.lanteza.meter;

final class OfflineStatusItem extends StatusItem {
    @Override
    boolean isConnected() {
        return AppUtils.isOfflineMode();
    }

    @Override
    String getIconName() {
        return "status_icon_offline";
    }

    @Override
    String getDisplayName() {
        return AppUtils.getString("InternetAccessOffSwitch");
    }
}
