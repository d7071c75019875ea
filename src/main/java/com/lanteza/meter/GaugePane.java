/*
 * Describes the gauge screen pane. It serialises its tab code and a JSON id, but reports itself
 * not ready and supplies no view or settings link.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class GaugePane extends SettingsPane implements JsonWritable {
    @Override
    public void writeTo(JsonWriter writer) {
        super.writeTo(writer);
        // Superclass fields are written first, then the Gauge tab code together with
        // "kStopwatchPaneID".
        writer.put(ScreenTab.Gauge.getCode(), "kStopwatchPaneID");
    }

    @Override
    boolean isReady() {
        return false;
    }

    @Override
    View createView(Context context, LifecycleFragment fragment, FragmentManager fragmentManager) {
        return null;
    }

    @Override
    String getName() {
        return AppUtils.getString("Gauge");
    }

    @Override
    StopwatchSettingsPaneActivity.PaneActivityLink getSettings() {
        return null;
    }

    @Override
    JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // On a JSONException the empty object is returned.
            object.put("paneID", "guage");
        } catch (JSONException e) {
        }
        return object;
    }
}
