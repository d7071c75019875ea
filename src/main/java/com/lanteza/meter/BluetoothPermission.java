/*
 * Tracks the Bluetooth scan and connect runtime permissions, which are only requested on Android
 * 12 and later. On older versions isGranted reports true without any request. A request is allowed
 * only after setRequested(true), and only while none is in progress. When the base class reports a
 * grant, a shared flag is set and a notification is published.
 */
package com.lanteza.meter;

import android.os.Build;

import java.util.ArrayList;

class BluetoothPermission extends PermissionRequest {

    /**
     * Both flags are static, so all instances share them, and nothing in this class sets granted
     * back to false.
     */
    private static boolean granted = false;
    private static boolean requested = false;

    static boolean isAtLeastAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    static boolean isGranted() {
        return granted || !isAtLeastAndroid12();
    }

    static void setRequested(boolean value) {
        BluetoothPermission.requested = value;
    }

    @Override
    String getMessage() {
        return AppUtils.format(AppUtils.localizedString("AndroidPermissionBluetoothMessageFmt"), AppUtils.appName());
    }

    @Override
    String getTitle() {
        return AppUtils.localizedString("AndroidPermissionBluetoothTitle");
    }

    @Override
    void onPermissionsGranted() {
        super.onPermissionsGranted();
        // The flag is set before publishing, so subscribers that call isGranted from the
        // notification already see true.
        BluetoothPermission.granted = true;
        EventHub.publish("AndroidPermissionBluetooth.GrantedPermissionsNotification");
    }

    @Override
    ArrayList getPermissions() {
        final ArrayList result = new ArrayList();

        result.add("android.permission.BLUETOOTH_SCAN");
        result.add("android.permission.BLUETOOTH_CONNECT");
        return result;
    }

    @Override
    boolean canRequest() {
        // All three conditions must hold, so below Android 12 this is false even after
        // setRequested(true).
        return BluetoothPermission.requested && !this.isRequesting() && BluetoothPermission.isAtLeastAndroid12();
    }
}
