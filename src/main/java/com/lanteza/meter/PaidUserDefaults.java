/*
 * Caches purchase flags in a JSON object kept as one string under "kUserDefaultsPaidKey" in the
 * app's shared preferences. init loads it, and isElite and isFree read from the cache. save copies
 * four flags from AppState into the cache and writes it back. clear drops only the cache, and
 * clearPersisted drops only the stored string.
 */
package com.lanteza.meter;

import android.content.SharedPreferences;

import org.json.JSONObject;

abstract class PaidUserDefaults {

    private static JSONObject cached;

    static void init() {
        ApplicationLog.logDebug("PaidUserDefaults init");
        load();
    }

    static void clear() {
        if (PaidUserDefaults.cached != null) {
            PaidUserDefaults.cached = null;
        }
    }

    static boolean isElite() {
        boolean result = false;
        try {
            // A missing key, a non-boolean value and a cache set to null by clear all give false,
            // since the exception is swallowed.
            if (cached.has("kHaveElite")) {
                result = cached.getBoolean("kHaveElite");
            }
        } catch (Exception exception) {
        }
        return result;
    }

    static boolean isFree() {
        boolean result = false;
        try {
            if (cached.has("kIsFree")) {
                result = cached.getBoolean("kIsFree");
            }
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Falls back to an empty object when nothing is stored or the text isn't valid JSON, so the
     * cache is never null after loading.
     */
    private static void load() {
        SharedPreferences sharedPreferences = AppUtils.getPreferences();
        if (sharedPreferences != null) {
            String stored = sharedPreferences.getString("kUserDefaultsPaidKey", null);
            if (stored != null) {
                try {
                    PaidUserDefaults.cached = new JSONObject(stored);
                } catch (Exception exception) {
                }
            }
        }
        if (PaidUserDefaults.cached == null) {
            PaidUserDefaults.cached = new JSONObject();
        }
    }

    static void clearPersisted() {
        SharedPreferences sharedPreferences = AppUtils.getPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("kUserDefaultsPaidKey");
            // commit writes synchronously and returns only once the change is stored.
            editor.commit();
        }
    }

    /**
     * If the cache is null, the first put throws and nothing is written.
     */
    static void save() {
        try {
            cached.put("kHaveElite", AppState.hasElite());
            cached.put("kHavePro", AppState.hasPro());
            cached.put("kHaveRflkt", AppState.hasRflkt());
            cached.put("kIsFree", AppState.isFree());
            SharedPreferences sharedPreferences = AppUtils.getPreferences();
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("kUserDefaultsPaidKey", PaidUserDefaults.cached.toString());
                editor.commit();
            }
        } catch (Exception ex) {
        }
    }

    static void release() {
        clear();
    }
}
