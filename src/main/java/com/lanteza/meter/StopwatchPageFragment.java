/*
 * Describes the stopwatch progress page: its priority, name and view, and how it serializes to
 * JSON.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

// Stopwatch progress page.
final class StopwatchPageFragment extends SettingsPane implements Pane {
    // Write kv-pair.
    @Override
    public void writeTo(JsonWriter writer) {
        super.writeTo(writer);
        // The superclass entries are written first, then the progress tab code under
        // kStopwatchPaneID.
        writer.encodeInt(ScreenTab.Progress.getCode(), "kStopwatchPaneID");
    }

    // Check if fragment has animation.
    @Override
    boolean isAnimated() {
        return true;
    }

    // Check readiness.
    @Override
    boolean isReady() {
        // Always reports not ready, while isAnimated always reports true.
        return false;
    }

    // Create view.
    @Override
    View createView(Context context, LifecycleFragment parent, FragmentManager manager) {
        return new RunMetricsView(context);
    }

    // Get priority.
    @Override
    int getPriority() {
        return 1;
    }

    // Get label.
    @Override
    String getName() {
        return AppUtils.getString("StopwatchPageNameProgress");
    }

    // Serialize as JSON.
    @Override
    JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // put only throws for a null name or a non-finite number, and neither can happen here,
            // so the empty catch is never reached.
            json.put("paneID", "progress");
        } catch (JSONException ignored) {
        }

        return json;
    }
}
