/*
 * Manages a native collection of bike profiles, each keyed by a string id. It creates, looks up,
 * lists, removes and selects profiles, and it loads or saves the whole set by file path, either
 * synchronously or from a TimedAsyncTask. Native handles are wrapped in CruxKickrBikeProfileCfg,
 * and a handle of 0 is reported as a failure by returning null. To persist edits made to a
 * profile, call commit(cfg): it first pushes cfg's cached sub-objects, then hands cfg's native
 * handle to this manager.
 */
package com.ralrevio.crux.product_specific.kickr_bike;


import android.annotation.SuppressLint;

import com.ralrevio.common.android.TimedAsyncTask;
import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.log.FormatUtils;
import app.log.LogHelper;

public class CruxKickrBikeProfileManager extends CruxObject {

	private static final String TAG = "CruxKickrBikeProfileManager";

	@Override
	protected String TAG() {
		return TAG;
	}

	public CruxKickrBikeProfileManager() {
		super();
		initCppObj(create_cpp_obj());
	}

	/**
	 * Prepare request to persist config.
	 *
	 * @param cfg CruxKickrBikeProfileCfg
	 */
	public void commit(CruxKickrBikeProfileCfg cfg) {
		LogHelper.verbose2(TAG, "commit", cfg);
		// Must run first, so the profile has received its cached dimensions and gear configs
		// before its handle is given to the manager's native commit. The boolean result of the
		// native commit is discarded.
		cfg.commit();
		commit(mCppObj, cfg.getCObj());
	}
	
	/**
	 * Each call builds a new wrapper, so cached sub-objects are not shared with an earlier wrapper
	 * for the same id. An unknown id yields handle 0 and returns null.
	 */
	public CruxKickrBikeProfileCfg getProfileCfg(String profileCfgId) {
		long cObj = get_profile_cfg(mCppObj, profileCfgId);
		if (cObj == 0) {
			LogHelper.error(TAG, "getProfileCfg FAILED");
			return null;
		}
		return new CruxKickrBikeProfileCfg(cObj);
	}
	
	/**
	 * Returns a raw ArrayList holding one new CruxKickrBikeProfileCfg per handle, in the order
	 * native code returns them. An empty handle array gives an empty list.
	 */
	public ArrayList getProfiles() { 
		List<CruxObject> profileCfgs = new ArrayList<>();
		long[] cObjs = get_profiles(mCppObj);
		for (long cObj : cObjs) {
			profileCfgs.add(new CruxKickrBikeProfileCfg(cObj));
		}
		return new ArrayList(profileCfgs);
	}

	/**
	 * Returns null when no id is selected, and can also return null when the selected id no longer
	 * resolves to a profile.
	 */
	public CruxKickrBikeProfileCfg getSelectedProfileCfg() {
		String id = getSelectedProfileCfgId();
		if (id == null) {
			return null;
		} else {
			return getProfileCfg(id);
		}
	}
		
	public String getSelectedProfileCfgId() {
		return get_selected_profile_cfg_id(mCppObj);
	}
	
	/**
	 * Returns at once and does not report success; the outcome of loadSync is only logged.
	 */
	@SuppressLint("StaticFieldLeak") public void loadAsync(final File cfgFile) {
		new TimedAsyncTask<Void, Void, Void>(TAG, "loadAsync") {
			@Override protected Void onBackground(Void... params) {
				loadSync(cfgFile);
				return null;
			}
		}.start();
	}

	boolean loadSync(File cfgFile) {
		String cfgFilePath = cfgFile.getPath();
		boolean ok = load(mCppObj, cfgFilePath);
		LogHelper.verboseOrError2(TAG, ok, "loadSync", FormatUtils.okOrFailed(ok));
		return ok;
	}

	@Override
	protected void onDestroyCppObj(long c_obj) {
		destroy_cpp_obj(mCppObj);
	}
	
	/**
	 * Prepare new empty CruxKickrBikeProfileCfg.
	 */
	public CruxKickrBikeProfileCfg registerNewProfileCfg() {
		LogHelper.verbose(TAG, "registerNewProfileCfg");
		// The caller does not choose the id: each new profile receives a random UUID string in the
		// usual 36-character hyphenated form.
		String id = UUID.randomUUID().toString();
		long cObj = register_new_profile_cfg(mCppObj, id);
		if (cObj == 0) {
			LogHelper.error(TAG, "registerNewProfileCfg FAILED");
			return null;
		}
		return new CruxKickrBikeProfileCfg(cObj);
	}
	
	public boolean removeProfileCfg(String id) {
		LogHelper.verbose(TAG, "removeProfileCfg " + id);
		return remove_profile_cfg(mCppObj, id);
	}

	@SuppressLint("StaticFieldLeak") public void saveAsync(final File cfgFile) {
		new TimedAsyncTask<Void, Void, Void>(TAG, "saveAsync") {
			@Override protected Void onBackground(Void... params) {
				saveSync(cfgFile);
				return null;
			}
		}.start();
	}

	boolean saveSync(File cfgFile) {
		File parent = cfgFile.getParentFile();
		// A bare name such as "profiles.cfg" has no parent directory component, so getParentFile()
		// is null and nothing is saved.
		if (parent == null) {
			LogHelper.error2(TAG, "saveSync no parentFile", cfgFile);
			return false;
		}
		// Missing directories are created first. This fails when mkdirs returns false, which
		// includes the case where the parent path exists as a regular file.
		if (!parent.isDirectory() && !parent.mkdirs()) {
			LogHelper.error2(TAG, "saveSync mkdirs FAILED", parent);
			return false;
		}
		String cfgFilePath = cfgFile.getPath();
		boolean ok = save(mCppObj, cfgFilePath);
		LogHelper.verboseOrError2(TAG, ok, "saveSync", FormatUtils.okOrFailed(ok));
		return ok;
	}

	public boolean setSelectedProfileCfgId(String id) {
		return set_selected_profile_cfg_id(mCppObj, id);
	}

	private native long create_cpp_obj();

	private native void destroy_cpp_obj(long c_obj);


	private native boolean commit(long c_obj, long cfgCS);

	private native long get_profile_cfg(long c_obj, String id); // -> CruxKickrBikeProfileCfg
	
	private native long[] get_profiles(long c_obj); // -> CruxKickrBikeProfileCfg

	private native String get_selected_profile_cfg_id(long c_obj);

	private native boolean load(long c_obj, String cfgFilePath);
	
	private native long register_new_profile_cfg(long c_obj, String id); // CruxKickrBikeProfileCfg
	
	private native boolean remove_profile_cfg(long c_obj, String id);

	private native boolean save(long c_obj, String cfgFilePath);

	private native boolean set_selected_profile_cfg_id(long c_obj, String id);

}
