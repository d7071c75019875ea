package com.lanteza.meter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Launch flags for trying the app out, such as "lang", "region", "demoRunTime", "calendarDate"
 * and "stopLap": string values kept in the shared preferences named "flags", read once at start.
 */
abstract class FlagStore {
    private static Map<String, String> values;

    private FlagStore() {
    }

    static void init() {
        values = new HashMap<>();
        Map<String, ?> stored = MeterApplication.getAppContext().getSharedPreferences("flags", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    static void release() {
        values = null;
    }

    /**
     * Null when the flag is not set.
     */
    static String getValue(String key) {
        return values != null ? values.get(key) : null;
    }

    static String get(String key) {
        return getValue(key);
    }

    /**
     * "true", "yes" or "1" give true, any other value false, and no value null.
     */
    static Boolean getFlag(String key) {
        String value = getValue(key);
        if (value == null) {
            return null;
        }
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
    }
}
