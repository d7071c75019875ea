/*
 * Describes the POST_NOTIFICATIONS permission request. It supplies a title and a message chosen by
 * whether the elite tier and the friends store are active, and it allows asking only on API 33 or
 * later when at least one of them applies and no request is already running.
 */
package com.lanteza.meter;

import android.os.Build;

import java.util.ArrayList;

class NotificationPermissionHelper extends PermissionRequest {
    private boolean isPostNotificationsSupported() {
        return Build.VERSION.SDK_INT >= 33 && (AppState.isElite() || FriendsStore.isReady());
    }

    @Override
    String getMessage() {
        boolean hasElite = AppState.isElite();
        boolean hasFriends = FriendsStore.isReady();
        String messageFormat;
        // Having both elite and friends picks the combined text. The last branch also covers the
        // case where neither is active, but canRequest already refuses to ask in that case.
        if (hasElite && hasFriends) {
            messageFormat = AppUtils.localizedString("AndroidPermissionNotificationsFriendsEliteMessageFmt");
        } else if (hasElite) {
            messageFormat = AppUtils.localizedString("AndroidPermissionNotificationsEliteMessageFmt");
        } else {
            messageFormat = AppUtils.localizedString("AndroidPermissionNotificationsFriendsOnlyMessageFmt");
        }

        return AppUtils.formatString(messageFormat, AppUtils.appName());
    }

    @Override
    String getTitle() {
        return AppUtils.localizedString("AndroidPermissionNotificationsTitle");
    }

    @Override
    ArrayList getPermissions() {
        ArrayList permissions = new ArrayList();
        permissions.add("android.permission.POST_NOTIFICATIONS");
        return permissions;
    }

    @Override
    boolean canRequest() {
        return !this.isRequesting() && this.isPostNotificationsSupported();
    }
}
