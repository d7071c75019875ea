/*
 * Keeps a shared static list of graph display settings plus two graph flags. init loads them from
 * the JSON property "graphsSettings" when it exists, otherwise from the settings table row.
 * loadDefaults replaces them with a fixed set, and save writes the JSON form and announces the
 * change. getSpecs returns null until init or loadDefaults has run, and again after reset.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class GraphsManager {
	private static List graphSpecs;
	static boolean smoothElevationGraph;
	static boolean graphsLimitEnabled;

	private static void addSpec(final GraphType graphType) {
		DisplaySettings settings = new DisplaySettings();
		settings.graphType = graphType;
		graphSpecs.add(settings);
	}

	static void init() {
		ApplicationLog.logDebug("GraphsManager init");
		load();
	}

	static void reset() {
		graphSpecs = null;
	}

	static List getSpecs() {
		return graphSpecs;
	}

	static List getDisplaySettings() {
		return getSpecs();
	}

	private static void load() {
		// The JSON property takes precedence; the table path only reads, and nothing is written as
		// JSON until save is called.
		if (AppPropertiesStore.has("graphsSettings")) {
			JSONObject settings = AppPropertiesStore.getJsonObject("graphsSettings");
			try {
				// The list is replaced before parsing, so a JSONException part way through leaves
				// only the specs read so far, and the two flags keep their previous values.
				graphSpecs = new ArrayList();
				JSONArray jsonArray = settings.getJSONArray("graphSpecArray");
				int specCount = jsonArray.length();
				for (int specIndex = 0; specIndex < specCount; ++specIndex) {
					JSONObject jsonObject = jsonArray.getJSONObject(specIndex);
					DisplaySettings spec = new DisplaySettings();
					// optInt yields 0 for a missing key, so absent caps reach fromMinutes or
					// fromValue as 0.
					spec.graphType = GraphType.fromId(jsonObject.optInt("graphID"));
					spec.reminderInterval = ReminderInterval.fromMinutes(jsonObject.optInt("timeCap"));
					spec.secondaryReminder = ReminderInterval.fromMinutes(jsonObject.optInt("runTimeCap"));
					spec.distanceInterval = DistanceInterval.fromValue(jsonObject.optInt("distanceCap"));
					graphSpecs.add(spec);
				}
				smoothElevationGraph = settings.optBoolean("smoothElevationGraph");
				graphsLimitEnabled = settings.optBoolean("graphsLimitEnabled");
			}
			catch (JSONException ignored) {
			}
		}
		else {
			SQLStatement statement = new SQLStatement("SELECT graphViewDisplayIDs, smoothElevationGraph, graphsLimitEnabled FROM settings WHERE key=1");
			// The column getters take no index and are called in SELECT column order, so the
			// columnString call and then the two columnBoolean calls must stay in this order.
			statement.step();
			graphSpecs = new ArrayList();
			ArrayList displayedGraphs = GraphType.parseList(statement.columnString());
			for (Iterator displayedGraphsIter = displayedGraphs.iterator(); displayedGraphsIter.hasNext(); ) {
				GraphType graphType = (GraphType) displayedGraphsIter.next();
				// Specs read from the table carry only the graph type; the interval fields keep
				// the DisplaySettings defaults.
				DisplaySettings spec = new DisplaySettings();
				spec.graphType = graphType;
				graphSpecs.add(spec);
			}
			smoothElevationGraph = statement.columnBoolean();
			graphsLimitEnabled = statement.columnBoolean();
			statement.close();
		}
	}

	static void loadDefaults() {
		graphSpecs = new ArrayList();
		addSpec(GraphType.SpeedPaceByDistance);
		addSpec(GraphType.AltitudeByDistance);
		addSpec(GraphType.CaloriesRateByDistance);
		// The fourth graph depends on the tier: heart rate when Sensors passes the tier check,
		// otherwise speed or pace by time.
		if (FeatureGate.checkTier(Feature.Sensors)) {
			addSpec(GraphType.HeartRateByDistance);
		}
		else {
			addSpec(GraphType.SpeedPaceByTime);
		}
		save();
	}

	static void save() {
		try {
			JSONObject root = new JSONObject();
			JSONArray array = new JSONArray();
			Iterator specIter = graphSpecs.iterator();
			while (specIter.hasNext()) {
				DisplaySettings spec = (DisplaySettings) specIter.next();
				JSONObject item = new JSONObject();
				item.put("graphID", spec.graphType.getId());
				item.put("timeCap", spec.reminderInterval.getMinutes());
				item.put("runTimeCap", spec.secondaryReminder.getMinutes());
				item.put("distanceCap", spec.distanceInterval.getValue());
				array.put(item);
			}
			root.put("graphSpecArray", array);
			root.put("smoothElevationGraph", smoothElevationGraph);
			root.put("graphsLimitEnabled", graphsLimitEnabled);
			// The notification is published only after a successful build and write; a
			// JSONException skips both.
			AppPropertiesStore.putJsonObject(root, "graphsSettings");
			EventHub.publish("SettingsGraphsChangedNotification");
		}
		catch (JSONException ignored) {
		}
	}
}
