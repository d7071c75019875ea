/*
 * Keeps capabilities learned at runtime for each connection type in Android shared preferences and
 * merges them back into a capability set. markCapability stores a capability name as a key;
 * populate later reads every key, turns known names into MessageType values and deletes names that
 * no longer parse. The file name includes params.typeName(), so every connection with the same
 * type name shares one store.
 */
package app.bike;

import app.capability.SensorMessages.MessageType;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map.Entry;
import java.util.Set;

import app.log.TagLogger;

public abstract class CapabilityStore {
    private static final TagLogger log = new TagLogger("CapabilityStore");

    private static SharedPreferences prefs(Context context, ConnectionParams params) {
        return context.getSharedPreferences(String.format("com.ralrevio.connector.conn.connections.params.CapabilityStore-%s", params.typeName()), Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    static void populate(Context context, ConnectionParams params, Set derivedStaticCapabilities) {
        SharedPreferences prefs = prefs(context, params);
        // Only the keys matter here; a stored false value would be counted the same as true.
        for (Entry entry : prefs.getAll().entrySet()) {
            try {
                MessageType dynamicCapability = MessageType.valueOf((String) entry.getKey());
                // add returns false for a capability already in the set, so only newly merged ones
                // are logged.
                if (derivedStaticCapabilities.add(dynamicCapability)) {
                    log.info("populate dynamic CapabilityType", dynamicCapability, "added to", params);
                }
            } catch (IllegalArgumentException e) {
                // stored name no longer matches any capability, drop it
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.remove((String) entry.getKey()).apply();
                    log.error("populate dynamic Capability", entry.getKey(), "removed from ", params);
                }
            } catch (Exception e) {
                log.error("populate Exception", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public static void markCapability(Context context, ConnectionParams params, MessageType capability) {
        prefs(context, params).edit().putBoolean(capability.name(), true).apply();
    }
}
