/*
 * Keeps a process-wide set of string keys in memory. init loads it from the JSON array in the
 * capabilities column of meter row key=1, and markDone writes the whole set back. Before init
 * runs, or after clear, isDone reports false and markDone does nothing.
 */
package com.lanteza.meter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

abstract class DoneFlagStore {
    private static Set doneKeys;

    static void init() {
        ApplicationLog.logDebug("DoneFlag init");
        doneKeys = new HashSet();
        SQLStatement stmt = new SQLStatement("SELECT capabilities FROM meter WHERE key=1");
        stmt.step();
        JSONArray seenArray = stmt.columnJsonArray();
        // A null array leaves the set empty; an element that fails to read is logged and skipped.
        if (seenArray != null) {
            for (int i = 0; i < seenArray.length(); i++) {
                try {
                    String k = seenArray.get(i).toString();
                    doneKeys.add(k);
                } catch (JSONException err) {
                    ApplicationLog.logFormatted("DoneFlag classInit", "%s", err.toString());
                }
            }
        }
        stmt.close();
    }

    static void clear() {
        doneKeys = null;
    }

    static boolean isDone(String key) {
        if (AppUtils.lengthOf(key) <= 0 || doneKeys == null) {
            return false;
        }
        return doneKeys.contains(key);
    }

    /** isDone under the name Analytics calls it by. */
    static boolean isSet(String key) {
        return isDone(key);
    }

    private static void save() {
        SQLStatement stmt = SQLStatement.getCachedStatement("UPDATE meter SET capabilities=? WHERE key=1");
        stmt.bindJsonArray(new JSONArray(doneKeys));
        stmt.step();
        stmt.deactivate();
    }

    static void markDone(String key) {
        // Empty keys are ignored; a key that is already present still triggers a save of the full
        // set.
        if (AppUtils.lengthOf(key) > 0 && doneKeys != null) {
            doneKeys.add(key);
            save();
        }
    }
}
