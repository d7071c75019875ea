/*
 * Shows a pane of lap intervals backed by a LapListAdapter that createView builds and
 * onViewClosing shuts down. While that view exists, start, startContinuous and stop drive its
 * updates; before it exists the start calls fall back to the base pane. The background color
 * follows the stopwatch black-background setting.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class IntervalsPane extends SettingsPane {
    private LapListAdapter intervalsView;

    IntervalsPane() {
    }

    @Override
    void onViewClosing() {
        this.intervalsView.onExit();
        this.intervalsView = null;
    }

    @Override
    public void writeTo(JsonWriter jsonWriter) {
        super.writeTo(jsonWriter);
        // Stores the pane's fixed string under the Intervals tab code after the base fields.
        jsonWriter.put(ScreenTab.Intervals.getCode(), "kStopwatchPaneID");
    }

    @Override
    Integer getOverrideColor() {
        return StopwatchSettings.isBlackBackground() ? ThemeColors.blackBackgroundColor : ThemeColors.defaultBackgroundColor;
    }

    @Override
    boolean isReady() {
        return true;
    }

    @Override
    View createView(Context context, LifecycleFragment lifecycleFragment, FragmentManager fragmentManager) {
        // The black-background flag is read once here, so a later change reaches the list only
        // when the view is created again.
        this.intervalsView = new LapListAdapter(context, -1, StopwatchSettings.isBlackBackground());
        return this.intervalsView.getContentView();
    }

    @Override
    String getName() {
        return AppUtils.getString("LapsIntervalsTitle");
    }

    @Override
    String getSubtitle() {
        return AppUtils.getString("LapsIntervalsTitle");
    }

    @Override
    void startContinuous() {
        if (this.intervalsView != null) {
            this.intervalsView.startUpdates(true);
        } else {
            super.startContinuous();
        }
    }

    @Override
    void start() {
        if (this.intervalsView != null) {
            this.intervalsView.startUpdates(false);
        } else {
            super.start();
        }
    }

    @Override
    void startOnce() {
        if (!isShown()) {
            start();
        }
    }

    @Override
    void stop() {
        // Before createView or after onViewClosing there is nothing to stop.
        if (this.intervalsView != null) {
            this.intervalsView.stopUpdates();
        }
    }

    @Override
    StopwatchSettingsPaneActivity.PaneActivityLink getSettings() {
        StopwatchSettingsPaneActivity.PaneActivityLink paneConfig = new StopwatchSettingsPaneActivity.PaneActivityLink();
        paneConfig.setPaneTitle(AppUtils.getString("LapsIntervalsTitle"));
        return paneConfig;
    }

    @Override
    JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        // If put throws, the exception is dropped and the object is returned empty.
        try {
            jSONObject.put("paneID", "intervals");
        } catch (JSONException e) {
        }
        return jSONObject;
    }
}
