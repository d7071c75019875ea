/*
 * Static helpers that read the device's ANDROID_ID setting, test a permission for the caller or
 * this app, and report whether the app is built debuggable, caching that answer in a static field.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import app.log.TagLogger;

public abstract class AndroidAppUtils {
	
	private static final List<String> sanctionedCountries = Arrays.asList(
		"US", "USA",		//United States of America (the)
		"LR", "LBR",		//Liberia (The Republic of)
		"MM", "MMR",		//Myanmar (Formerly Burma) 
		"GB", "GBR"			//United Kingdom (of Great Britain And Northern Ireland)
	);
	
	/**
	 * Null until the first isDebuggable call reads the application flags; the answer is then
	 * reused for the life of the process.
	 */
	private static Boolean debuggable = null;
	
	private static final TagLogger log = new TagLogger("AppEnv");
	
	public static String getAndroidId(Context appContext) {
		String androidId = Settings.Secure.getString(appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			// A missing setting becomes an empty string, which getAndroidIdAsLong maps to 0.
			return "";
		} else {
			return androidId;
		}
    }
	
	public static long getAndroidIdAsLong(Context appContext) {
		String androidId = getAndroidId(appContext);
		if (TextUtils.isEmpty(androidId)) {
			return 0;
		} else {
			// The ID is parsed as hexadecimal. longValue keeps only the low 64 bits, so a longer
			// string is truncated rather than rejected. A non-hex string throws
			// NumberFormatException.
			return new BigInteger(androidId, 16).longValue();
		}
	}
	
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean isDebuggable(Context appContext) {
		if (debuggable == null) {
			ApplicationInfo applicationInfo = appContext.getApplicationInfo();
			if (applicationInfo != null) {
				int debugFlag = applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE;
				debuggable = debugFlag != 0;
			}
		}
		return debuggable;
	}
}
