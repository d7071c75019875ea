/*
 * Checks whether the calling process or this app holds one permission, or any of several.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class PermissionUtils {

	/**
	 * Return true if the specified permission is granted.
	 */
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean hasAnyPermission(Context context, String...permissions) {
		// Stops at the first granted permission; an empty list returns false.
		for (String permission : permissions) {
			if (hasPermission(context, permission)) {
				return true;
			}
		}
		return false;
	}
}
