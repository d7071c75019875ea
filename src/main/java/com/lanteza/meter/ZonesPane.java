/*
 * Builds a vertical list with one row per zone of the chosen zone set, highest zone first, and
 * highlights the row holding the run's current value. Each refresh clears the container and
 * rebuilds every row. startContinuous repeats refresh once a second on the main thread until stop,
 * start or onViewClosing ends it. The zone set id is kept through readFrom and writeTo under the
 * same key.
 */
package com.lanteza.meter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stopwatch pane with the zones of a zone set, highest first, each with its colour and range; the
 * zone that the run's current value (heart rate, cadence, power, speed or pace, by the set's type)
 * lies in is marked, and follows the value while the pane is updating.
 */
final class ZonesPane extends SettingsPane {

    /**
     * -1 until setZoneSetId or readFrom sets it; whenever ZoneSet.byId finds no set for the id,
     * getZoneSet falls back to the heart-rate set.
     */
    private int zoneSetId = -1;
    private LinearLayout rowsView;
    /**
     * Bound to the main looper so that tick's refresh touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean continuous;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (continuous) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    void setZoneSetId(int zoneSetId) {
        this.zoneSetId = zoneSetId;
    }

    private ZoneSet getZoneSet() {
        ZoneSet zoneSet = ZoneSet.byId(zoneSetId);
        return zoneSet != null ? zoneSet : ZoneSet.findHeartRate();
    }

    /**
     * The run's current value in the units of the zone set's type; null without one.
     */
    private static Double currentValue(ZoneSet zoneSet) {
        ZoneSetType type = zoneSet.getType();
        if (type == ZoneSetType.HeartRate) {
            Integer value = RunModel.getHeartRateValue();
            return value != null ? Double.valueOf(value) : null;
        } else if (type == ZoneSetType.CycleCadence) {
            Integer value = RunModel.getCadenceValue();
            return value != null ? Double.valueOf(value) : null;
        } else if (type == ZoneSetType.StepCadence) {
            BoxedInteger value = RunModel.getStepCadence(false);
            return value != null ? Double.valueOf(value.value) : null;
        } else if (type == ZoneSetType.Power) {
            Integer value = RunModel.getPower();
            return value != null ? Double.valueOf(value) : null;
        } else if (ZoneSet.isPaceType(type)) {
            // Pace is the inverse of speed, so 4.0 gives 0.25; it is null when not running or when
            // speed is not positive, which also avoids dividing by zero.
            Double speed = RunModel.isRunning() ? RunModel.getCurrentSpeed() : null;
            return speed != null && speed > 0.0 ? 1.0 / speed : null;
        }
        // Any other type, None included, uses the raw current speed, which may be null.
        return RunModel.getCurrentSpeed();
    }

    private void refresh() {
        if (rowsView == null) {
            return;
        }
        rowsView.removeAllViews();
        ZoneSet zoneSet = getZoneSet();
        if (zoneSet == null) {
            return;
        }
        Context context = rowsView.getContext();
        Double value = currentValue(zoneSet);
        // zoneIndexFor is treated as 1-based, so zone 3 maps to row index 2; no value, or a result
        // of 0, leaves -1, which matches no row.
        int current = value != null ? zoneSet.zoneIndexFor(value) - 1 : -1;
        // Counting down puts the highest zone first: with 5 zones, rows are added for i = 4 down
        // to 0.
        for (int i = zoneSet.getZoneCount() - 1; i >= 0; i--) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = AppUtils.dpToPx(4);
            row.setPadding(padding, padding, padding, padding);
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(zoneSet.createIcon(zoneSet.getZoneColor(i)));
            row.addView(icon);
            ThemedTextView name = new ThemedTextView(context);
            name.setStyle(AppUtils.textStyle(16.0F, i == current));
            // Name and range take the 1-based zone number, while colour and label take the 0-based
            // index; an empty name falls back to the label.
            String zoneName = zoneSet.zoneNameAt(i + 1);
            name.setText(AppUtils.hasText(zoneName) ? zoneName : zoneSet.zoneLabel(i));
            name.setPadding(padding * 2, 0, 0, 0);
            // Zero width with weight 1 lets the name take the spare width, pushing the range to
            // the row's end.
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            ThemedTextView range = new ThemedTextView(context);
            range.setStyle(AppUtils.textStyle(16.0F, i == current));
            range.setText(zoneSet.formatLabel(i + 1, true));
            row.addView(range);
            if (i == current) {
                row.setBackgroundColor(ThemeColors.selectedRow);
            }
            rowsView.addView(row);
        }
    }

    @Override
    View createView(Context context, LifecycleFragment fragment, FragmentManager manager) {
        rowsView = new LinearLayout(context);
        rowsView.setOrientation(LinearLayout.VERTICAL);
        refresh();
        return rowsView;
    }

    @Override
    void onViewClosing() {
        // Stopping first keeps a queued tick from repeating after the view is dropped.
        stop();
        rowsView = null;
    }

    @Override
    boolean isReady() {
        return true;
    }

    @Override
    String getName() {
        return AppUtils.localize("Zones");
    }

    @Override
    String getSubtitle() {
        ZoneSet zoneSet = getZoneSet();
        return zoneSet != null ? zoneSet.getName().getString() : null;
    }

    @Override
    void startContinuous() {
        continuous = true;
        // Removing any queued tick first keeps one repeat chain, so a second call does not double
        // the rate.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    void start() {
        // One refresh only; a tick already queued still runs once but does not post again.
        continuous = false;
        refresh();
    }

    @Override
    void stop() {
        continuous = false;
        handler.removeCallbacks(tick);
    }

    @Override
    public void readFrom(JsonValueReader reader) {
        super.readFrom(reader);
        zoneSetId = reader.getInt("kZoneSetID");
    }

    @Override
    public void writeTo(JsonWriter writer) {
        super.writeTo(writer);
        // Writes the zones tab code under the pane id key next to the zone set id; in these calls
        // the value comes before the key.
        writer.put(ScreenTab.Zones.getCode(), "kStopwatchPaneID");
        writer.writeInt(zoneSetId, "kZoneSetID");
    }

    @Override
    JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("paneID", "zones");
            object.put("zoneSetID", zoneSetId);
        } catch (JSONException e) {
            // put throws only on a null key
        }
        return object;
    }
}
