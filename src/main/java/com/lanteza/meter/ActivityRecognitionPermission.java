/*
 * Describes the activity-recognition runtime permission request: a localized title, a message
 * formatted with the app name, and a one-entry permission list. A request is allowed only on
 * Android 10 (API level Q) or later, and only while none is already in progress.
 */
package com.lanteza.meter;

import android.os.Build;

import java.util.ArrayList;

class ActivityRecognitionPermission extends PermissionRequest {
	private boolean isQOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	@Override
	String getMessage() {
		return AppUtils.format(AppUtils.localized("AndroidPermissionActivityMessageFmt"), AppUtils.appName());
	}

	@Override
	String getTitle() {
		return AppUtils.localized("AndroidPermissionActivityTitle");
	}

	@Override
	ArrayList getPermissions() {
		ArrayList permissions = new ArrayList();
		permissions.add("android.permission.ACTIVITY_RECOGNITION");
		return permissions;
	}

	@Override
	boolean canRequest() {
		return !isRequesting() && isQOrLater();
	}
}
