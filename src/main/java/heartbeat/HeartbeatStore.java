package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps, per user agent, the UTC days on which a heartbeat was recorded, and the day of the last
 * global heartbeat, in the shared preferences of one app id.
 */
class HeartbeatStore {

    private static final String LAST_GLOBAL = "last-global-heartbeat";
    private static final String AGENT_PREFIX = "agent:";

    private final SharedPreferences prefs;

    HeartbeatStore(Context context, String appId) {
        prefs = context.getSharedPreferences("FirebaseHeartBeat" + appId, Context.MODE_PRIVATE);
    }

    private static String day(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Records a heartbeat of the agent on the UTC day of millis. */
    synchronized void record(long millis, String userAgent) {
        Set<String> days = new HashSet<>(prefs.getStringSet(AGENT_PREFIX + userAgent, new HashSet<String>()));
        days.add(day(millis));
        prefs.edit().putStringSet(AGENT_PREFIX + userAgent, days).apply();
    }

    /** The recorded heartbeats, one entry per agent. */
    synchronized List<BaseFirmwareHelper> getEntries() {
        List<BaseFirmwareHelper> entries = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(AGENT_PREFIX) && entry.getValue() instanceof Set) {
                List<String> days = new ArrayList<>((Set<String>) entry.getValue());
                Collections.sort(days);
                entries.add(new BaseFirmwareHelper(entry.getKey().substring(AGENT_PREFIX.length()), days));
            }
        }
        return entries;
    }

    synchronized void clearEntries() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(AGENT_PREFIX)) editor.remove(key);
        }
        editor.apply();
    }

    /** Whether no global heartbeat was sent yet on the UTC day of now. */
    synchronized boolean isGlobalDue(long now) {
        return !day(now).equals(prefs.getString(LAST_GLOBAL, null));
    }

    /** Marks today's global heartbeat sent. */
    synchronized void markGlobalSent() {
        prefs.edit().putString(LAST_GLOBAL, day(System.currentTimeMillis())).apply();
    }
}
