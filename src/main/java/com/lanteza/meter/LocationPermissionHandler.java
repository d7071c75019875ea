/*
 * Requests fine and coarse location permissions with a localized title and a message naming the
 * app, and records a grant in a static flag.
 */
package com.lanteza.meter;

import java.util.ArrayList;

class LocationPermissionHandler extends PermissionRequest {
    /**
     * Shared by all instances; set true when permissions are granted and never reset in this
     * class.
     */
    private static boolean granted;

    static boolean isGranted() {
        return granted;
    }

    @Override
    String getTitle() {
        return AppUtils.label("AndroidPermissionLocationTitle");
    }

    @Override
    String getMessage() {
        return AppUtils.format(AppUtils.label("AndroidPermissionLocationMessageFmt"), AppUtils.getAppName());
    }

    @Override
    void onPermissionsGranted() {
        super.onPermissionsGranted();
        granted = true;
    }

    @Override
    void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // The location manager is unloaded and loaded again before the base class processes the
        // result.
        RunModel.unloadLocationManager("AndroidPermissionLocation onRequestPermissionsResult");
        RunModel.loadLocationManager("AndroidPermissionLocation onRequestPermissionsResult");
        super.onRequestPermissionsResult(permissions, grantResults);
    }

    @Override
    ArrayList getPermissions() {
        ArrayList list = new ArrayList();
        list.add("android.permission.ACCESS_FINE_LOCATION");
        list.add("android.permission.ACCESS_COARSE_LOCATION");
        return list;
    }
}
