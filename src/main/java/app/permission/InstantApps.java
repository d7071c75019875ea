/*
 * Decides whether the app runs as an instant app and caches the answer, per application context,
 * in shared static state under a class lock.
 */
package app.permission;

import com.google.android.gms.common.util.PlatformVersion;

import android.content.Context;

public abstract class InstantApps {

  private static Boolean cachedResult = null;
  private static Context cachedContext = null;

  public static synchronized boolean isInstantApp(Context context) {
    Context applicationContext = context.getApplicationContext();
    // The cache is used only when the same application context object is passed again; any other
    // context recomputes the answer.
    if (cachedContext != null && cachedResult != null && cachedContext == applicationContext) {
      return cachedResult;
    }
    cachedResult = null;
    // From Android O the package manager answers directly; older releases check whether the
    // instant apps runtime class can be loaded.
    if (PlatformVersion.isAtLeastO()) {
      cachedResult = applicationContext.getPackageManager().isInstantApp();
    } else {
      try {
        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        cachedResult = Boolean.TRUE;
      } catch (ClassNotFoundException e) {
        cachedResult = Boolean.FALSE;
      }
    }
    cachedContext = applicationContext;
    return cachedResult;
  }
}
