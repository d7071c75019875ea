/*
 * Forwards analytics events to a breadcrumb receiver. registerReceiver stores the receiver, and
 * each later logEvent serializes the event name and parameters to JSON, prefixes "$A$:" and passes
 * the string to that receiver. Events logged while no receiver is registered are dropped silently.
 */
package analytics.breadcrumbs;

import E2.SqlCursor;
import G2.Activity2;
import G2.ConfirmDialog;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseBreadcrumbListener implements AnalyticsEventListener, ConfirmDialog {

    private Activity2 receiver;

    @Override
    public void registerReceiver(Activity2 receiver) {
        this.receiver = receiver;
        SqlCursor.getLogger().debug("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void logEvent(String name, Bundle params) {
        // The field is read once into a local, so the null check and the call use the same
        // receiver even if registerReceiver replaces it in between.
        Activity2 handler = receiver;
        if (handler != null) {
            try {
                String message = "$A$:" + eventToJson(name, params);
                handler.handleBreadcrumb(message);
            } catch (JSONException ex) {
                // A serialization failure only logs a warning, and that event is skipped.
                SqlCursor.getLogger().warn("Unable to serialize Firebase Analytics event to breadcrumb.");
            }
        }
    }

    private static String eventToJson(String name, Bundle params) throws JSONException {
        JSONObject event = new JSONObject();
        JSONObject payload = new JSONObject();

        // Each bundle entry is copied unchanged under "parameters"; for example, name "purchase"
        // with {value: 5} yields {"name":"purchase","parameters":{"value":5}}.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            payload.put(key, value);
        }

        event.put("name", name);
        event.put("parameters", payload);

        return event.toString();
    }
}
