/*
 * Wraps a Context to answer package questions: permission checks, application and package info,
 * labels and icons, instant-app status of a caller, and whether a package belongs to a uid. Most
 * methods forward to the PackageManager and pass its NameNotFoundException on.
 */
package app.permission;

import android.util.Pair;
import com.google.android.gms.common.util.PlatformVersion;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

public class PackageHelper{
	protected final Context context;

	public PackageHelper(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Returns PERMISSION_GRANTED or PERMISSION_DENIED; outside an IPC call, it checks this app's
	 * own permission.
	 */
	public int checkCallingPermission(String permission){
		return context.checkCallingOrSelfPermission(permission);
	}

	public int checkPermission(String permission, String packageName){
		return context.getPackageManager().checkPermission(permission, packageName);
	}
	public ApplicationInfo getAppInfo(String pkgName, int flags) throws PackageManager.NameNotFoundException{
		return context.getPackageManager().getApplicationInfo(pkgName, flags);
	}
	public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException{
		return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
	}

	/**
	 * The raw Pair holds the label first and the icon second, both taken from one ApplicationInfo
	 * lookup with flags 0.
	 */
	public Pair getAppLabelAndIcon(String packageName) throws PackageManager.NameNotFoundException{
		android.content.pm.ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
		return Pair.create(context.getPackageManager().getApplicationLabel(ai),
					context.getPackageManager().getApplicationIcon(ai));
	}
	
	public PackageInfo getPkgInfo(String pkgName, int flags) throws PackageManager.NameNotFoundException{
		return context.getPackageManager().getPackageInfo(pkgName, flags);
	}

	public boolean isCallerInstantApp(){
		boolean isInstantApp = false;
		// A call from this process's own uid uses the cached InstantApps check; another caller is
		// looked up by uid name, but only from Android O, and otherwise the result stays false.
		if (Binder.getCallingUid() == android.os.Process.myUid()) {
			isInstantApp = InstantApps.isInstantApp(context);
		} else {
			if (PlatformVersion.isAtLeastO()) {
				String callingPackageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
				if (callingPackageName != null) {
					isInstantApp = context.getPackageManager().isInstantApp(callingPackageName);
				}
			}
		}
		return isInstantApp;
	}

	public final boolean isPackageOfUid(int uid, String packageName){
		// From KitKat, checkPackage throws SecurityException when the uid does not own the
		// package, which maps to false.
		if (PlatformVersion.isAtLeastKitKat()) {	
				try {
					AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
					if (appOpsMgr == null) throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
					appOpsMgr.checkPackage(uid, packageName);
					return true;
				} catch (final SecurityException e) {
					return false;
				}
		}
		PackageManager pm = context.getPackageManager();
		String[] packages = pm.getPackagesForUid(uid);
		// Before KitKat, a null package name or a uid with no packages gives false; otherwise the
		// uid's packages are searched for an exact match.
		if (packageName == null || packages == null) {
			return false;
		}
		int N = packages.length;
		for (int i = 0; i < N; i++) {
			if (packageName.equals(packages[i])) {
				return true;
			}
		}
		return false;
	}
}
