/*
 * Shows a segmented list with one graph view per graph spec held by GraphsManager, placed in a
 * frame container below the top inset. rebuildGraphView replaces the list. When the list attaches,
 * childListener fills its children from the current specs and the current run, then records a
 * GraphSnapshot of what it built. Notifications about graph or calorie settings rebuild at once.
 * updateLaunchState rebuilds only when a fresh snapshot no longer matches the recorded one. The
 * settings listener is subscribed in onContentReady and removed in onDestroy.
 */
package com.lanteza.meter;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public final class GraphsActivity extends MeterActivity {

	/**
	 * Records the run and graph settings that the current views were built from, so
	 * updateLaunchState can tell whether a rebuild is needed. Precondition:
	 * RunModel.getCurrentActivity() must be non-null, and both places that construct it check this
	 * first.
	 */
	private static final class GraphSnapshot {
		private final int settingsVersion;
		private final int unit;
		private final ActivityKind mode;
		private final boolean useCalories;
		private final DistanceUnit profile;
		private final List graphs;

		GraphSnapshot() {
			this.settingsVersion = RunModel.getRunId();
			UserActivity summary = RunModel.getCurrentActivity();
			this.unit = summary.getId();
			this.mode = summary.getType();
			this.useCalories = summary.isSpeedBased();
			this.profile = summary.getDistanceUnit();
			// The list is a new ArrayList, so adding, removing or reordering specs in
			// GraphsManager's list later leaves this snapshot's list as it was.
			this.graphs = new ArrayList();
			List<DisplaySettings> settings = GraphsManager.getSpecs();
			for (DisplaySettings setting : settings) {
				this.graphs.add(new DisplaySettings(setting));
			}
		}

		/**
		 * Returns true only when every scalar field is equal and both lists hold the same graph
		 * types in the same order. Specs are compared by graphType alone, so their other fields
		 * are ignored.
		 */
		boolean matches(GraphSnapshot other) {
			boolean result;
			if (other.settingsVersion != this.settingsVersion) {
				return false;
			} else if (other.unit != this.unit) {
				return false;
			} else if (other.mode != this.mode) {
				return false;
			} else if (other.useCalories != this.useCalories) {
				return false;
			} else if (other.profile != this.profile) {
				return false;
			} else if (other.graphs.size() != this.graphs.size()) {
				return false;
			} else {
				// Order matters: types [A, B] compared with [B, A] fail at i = 0, even though both
				// lists hold the same types.
				for (int i = 0; i < other.graphs.size(); ++i) {
					DisplaySettings otherSpec = ((DisplaySettings) other.graphs.get(i));
					DisplaySettings diffSpec = ((DisplaySettings) this.graphs.get(i));
					GraphType otherType = otherSpec.graphType;
					GraphType diffType = diffSpec.graphType;
					if (otherType != diffType) {
						result = false;
						return result;
					}
				}

				result = true;
				return result;
			}
		}
	}

	private FrameLayout container;

	private SegmentedList graphView;

	private GraphSnapshot lastSnapshot;

	private NotificationListener settingsListener;

	/**
	 * Runs when the segmented list is attached. Without a current activity it sets no children and
	 * leaves lastSnapshot as it is; while there is no current activity, updateLaunchState rebuilds
	 * anyway.
	 */
	private final SegmentedList.ChildListener childListener = new SegmentedList.ChildListener() {
		@Override
		void onAttached(SegmentedList sender) {
			UserActivity currentRun = RunModel.getCurrentActivity();
			if (currentRun != null) {
				// The speed-based flag is passed with each spec's type to resolveSpeedOrPace to
				// pick the view's graph type.
				boolean isCalories = currentRun.isSpeedBased();

				int count = GraphsManager.getSpecs().size();
				for (int i = 0; i < count; ++i) {
					GraphType graphType = ((DisplaySettings) GraphsManager.getSpecs().get(i)).graphType;
					// Child i shows spec i, so the order of views follows the order of
					// GraphsManager's list.
					sender.setChild(MetricGraphView.createView(MetricGraphView.resolveSpeedOrPace(graphType, isCalories), getThisContext()), i);
				} // for

				sender.setTextForAll("GraphsActivity");
				sender.setEnabledForAll(true);
				WorkoutSync.sync();
				// Taken after the children are set, so it describes the views just built; later
				// snapshots from updateLaunchState are compared against it.
				GraphsActivity.this.lastSnapshot = new GraphsActivity.GraphSnapshot();
			} // if
		}
	}; // SegmentedList.ChildListener

	private void onGraphsChanged() {
		this.rebuildGraphView();
	}

	/**
	 * The old list is removed before the new one is added, so the container holds at most one
	 * list. The new list's children are filled later by childListener, not here.
	 */
	private void rebuildGraphView() {
		if (this.graphView != null)
			this.container.removeView(this.graphView);
		this.graphView = new SegmentedList(this.getThisContext());
		this.graphView.setCount(GraphsManager.getSpecs().size());
		this.graphView.setListener(this.childListener);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The top margin keeps the list below AppUtils.topInset, and the other sides fill the
		// container.
		layoutParams.setMargins(0, AppUtils.topInset, 0, 0);
		this.graphView.setLayoutParams(layoutParams);
		this.container.addView(this.graphView);
	}

	/**
	 * Opens the graph settings screen as modal with a localized title, which
	 * GraphsSettingsActivity shows instead of its fallback title.
	 */
	private void openSettings() {
		GraphsSettingsActivity.GraphsSettingsIntent settings = new GraphsSettingsActivity.GraphsSettingsIntent();
		settings.setTitle(AppUtils.localize("SettingsGraphsSettings"));
		settings.setModal(true);
		settings.start(getThisContext());
	}

	@Override
	View createContentView() {
		this.container = new ContentLayout(this.getThisContext());
		return this.container;
	}

	@Override
	void onContentReady() {
		super.onContentReady();
		this.setTitle(AppUtils.localize("TabGraphs"));
		// One listener serves both events, and either one triggers a full rebuild of the graph
		// list.
		this.settingsListener = new NotificationListener() {
			@Override
			public void onNotification(String event, Object sender) {
				switch (event) {
					case "SettingsGraphsChangedNotification":
					case "SettingsAppUseCaloriesChangedNotification":
						GraphsActivity.this.onGraphsChanged();
						break;
					default:
						break;
				}
			}
		}; // NotificationListener
		EventHub.subscribe("SettingsGraphsChangedNotification", this.settingsListener);
		EventHub.subscribe("SettingsAppUseCaloriesChangedNotification", this.settingsListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(AppUtils.localize("Settings"));
		item.setIcon(AppUtils.loadIcon("icon_settings.png", ThemeColors.iconTint));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				GraphsActivity.this.openSettings();
				return true;
			}
		});
		return true;
	}

	@Override
	protected void onDestroy() {
		// Unsubscribes before clearing the field, so the hub stops calling into this activity once
		// it is destroyed.
		if (this.settingsListener != null) {
			EventHub.unsubscribeAll(this.settingsListener);
			this.settingsListener = null;
		} // if
		this.graphView = null;
		this.lastSnapshot = null;
		super.onDestroy();
	}

	@Override
	void updateLaunchState() {
		super.updateLaunchState();
		// Rebuild when nothing has been built yet or there is no current activity. Otherwise
		// rebuild only if the settings differ from those the views were built from.
		if (this.graphView == null || this.lastSnapshot == null || RunModel.getCurrentActivity() == null) {
			// Clearing lastSnapshot means that if the rebuilt list attaches without a current
			// activity, no stale snapshot remains to be matched later.
			this.lastSnapshot = null;
			this.rebuildGraphView();
		} else {
			GraphsActivity.GraphSnapshot snapshot = new GraphsActivity.GraphSnapshot();
			if (!snapshot.matches(this.lastSnapshot)) {
				this.rebuildGraphView();
			} // if
		} // if
		// Sync runs on every call, whether or not the views were rebuilt.
		WorkoutSync.sync();
	}

	@Override
	void onPauseHook() {
		// Resets every child of the list when the screen pauses, before the base pause handling
		// runs.
		this.graphView.resetAll();
		super.onPauseHook();
	}

	/**
	 * Launch helper bound to this activity class.
	 */
	final static class GraphsActivityIntent extends MeterActivity.ActivityIntent {
		GraphsActivityIntent() {
			super(GraphsActivity.class);
		}
	}
}
