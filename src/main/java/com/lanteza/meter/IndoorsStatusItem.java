/*
 * Status item that reads as connected only while a current activity exists and is marked indoors;
 * it shows a fixed icon and a label looked up by key.
 */
package com.lanteza.meter;

final class IndoorsStatusItem extends StatusItem {

    @Override
    boolean isConnected() {
        final UserActivity currentActivity = RunModel.getCurrentActivity();
        return currentActivity != null && currentActivity.isIndoors();
    }

    @Override
    String getIconName() {
        return "status_icon_indoors";
    }

    @Override
    String getDisplayName() {
        return AppUtils.getString("SettingsUseIndoors");
    }
}
