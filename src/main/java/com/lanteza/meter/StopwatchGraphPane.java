/*
 * A stopwatch page that shows a graph in a chosen display mode, defaulting to speed or pace over
 * time. writeTo and readFrom carry the mode through the JSON writer under kGraphViewDisplayID,
 * next to the pane id. createView builds a GraphView set to that mode and to this pane's position
 * in the stopwatch page list.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class StopwatchGraphPane extends SettingsPane implements JsonWritable {
	private GraphType displayMode = GraphType.SpeedPaceByTime;

	StopwatchGraphPane() {
	}

	GraphType getDisplayMode() {
		return displayMode;
	}

	void setDisplayMode(GraphType displayMode) {
		this.displayMode = displayMode;
	}

	@Override
	public void writeTo(JsonWriter writer) {
		// Write it.
		super.writeTo(writer);
		// Arguments go value first, then key.
		writer.putInt(ScreenTab.Graph.getCode(), "kStopwatchPaneID");
		writer.putInt(displayMode.getId(), "kGraphViewDisplayID");
	}

	@Override
	boolean isReady() {
		return true;
	}

	@Override
	public void readFrom(JsonValueReader reader) {
		super.readFrom(reader);
		// Reads back the same key that writeTo wrote.
		this.displayMode = GraphType.fromId(reader.getInt("kGraphViewDisplayID"));
	}

	@Override
	View createView(Context context, LifecycleFragment fragment, FragmentManager fragmentManager) {
		// Find the page index.
		int index = StopwatchPageList.getInstance().indexOfItem(this);

		// Create and set up the view.
		GraphView view = new GraphView(context);
		view.setDisplayMode(displayMode);
		view.setIndex(index);
		return view;
	}

	@Override
	String getName() {
		return AppUtils.localize("Graph");
	}

	@Override
	String getTitle() {
		// Get the title.
		GraphType type = this.displayMode;
		// None has no title, so null is returned without asking the graph view for one.
		return (type == GraphType.None) ? null : MetricGraphView.graphTitle(type);
	}

	@Override
	StopwatchSettingsPaneActivity.PaneActivityLink getSettings() {
		return new StopwatchSettingsPaneGraphActivity.PaneGraphActivityLink();
	}

	@Override
	JSONObject toJson() {
		// Create the object.
		JSONObject json = new JSONObject();
		try {
			json.put("paneID", "graph");
		} catch (JSONException ignored) {
		}
		return json;
	}
}
