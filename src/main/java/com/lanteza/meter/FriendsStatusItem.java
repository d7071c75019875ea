/*
 * Status entry for friends. It counts as connected only when FriendsStore is enabled, ready, and
 * sharing live workouts.
 */
package com.lanteza.meter;

final class FriendsStatusItem extends StatusItem {
    @Override
    boolean isConnected() {
        return FriendsStore.isEnabled() && FriendsStore.isReady()
                && FriendsStore.isShareLiveWorkouts();
    }

    @Override
    String getIconName() {
        return "status_icon_friends";
    }

    @Override
    String getDisplayName() {
        return AppUtils.localized("Friends");
    }
}
