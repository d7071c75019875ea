package com.ralrevio.common.android;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.LogHelper;
import app.log.TagLogger;
import app.time.TimeUtils;

/**
 * Wrapper around shared preferences that logs how long loading took and
 * handles int values that were stored with another type.
 */
public class Prefs {
	
	private static final TagLogger log = new TagLogger("Prefs");
	
	private final Context context;
	
	private final String prefsName;
	
	private final SharedPreferences prefs;
	
	public Prefs(Context context, String prefsName) {
		this.context = context;
		this.prefsName = prefsName;
		
		long startMs = TimeUtils.now();
		this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// getAll reads every entry, only to count them for the log.
		log.verbose("Prefs", prefsName, prefs.getAll().size(), "records took", TimeUtils.elapsedMs(startMs), "ms");
	}
	
	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * Falls back to reading a long and truncating it, so a stored 4294967297L becomes 1. Any other
	 * stored type returns defValue.
	 */
	public int getInt(String key, int defValue) {
		try {
			return prefs.getInt(key, defValue);
		} catch (Exception ex1) {
			LogHelper.error3("Prefs", "getInt", key, ex1);
			try {
				// The value may have been stored as a long
				return (int) prefs.getLong(key, defValue);
			} catch (Exception ex2) {
				LogHelper.error3("Prefs", "getInt", key, ex2);
				return defValue;
			}
		}
	}
	
	public String getString(String key) {
		return prefs.getString(key, null);
	}
	
	public String getStringOr(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	/**
	 * @return true if value was changed
	 */
	public boolean putInt(String key, int value) {
		boolean valueChanged;
		// A missing key counts as changed even when value is 0, so the default is still written.
		if (contains(key)) {
			valueChanged = getInt(key, 0) != value;
		} else {
			valueChanged = true;
		}
		if (valueChanged) {
			try {
				// apply updates memory at once and writes to disk in the background.
				prefs.edit().putInt(key, value).apply();
			} catch (Exception ex1) {
				LogHelper.error3("Prefs", "putInt", key, ex1);
				
				// Replace a value stored with another type
				prefs.edit().remove(key).putInt(key, value).apply();
			}
		}
		return valueChanged;
	}
	
	/**
	 * @return true if value was changed
	 */
	public boolean putString(String key, String value) {
		boolean valueChanged;
		if (contains(key)) {
			// A null value always counts as changed, and so does an empty value for a missing key.
			valueChanged = !getStringOr(key, "").equals(value);
		} else {
			valueChanged = true;
		}
		if (valueChanged) {
			prefs.edit().putString(key, value).apply();
		}
		return valueChanged;
	}
	
	@Override
	public String toString() {
		return "Prefs [" + prefsName + "]";
	}
}
