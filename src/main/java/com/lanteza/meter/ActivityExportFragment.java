/*
 * Limits run-history export to a single activity. onCreate reads the activity id from the fragment
 * arguments through SummaryPrefs, and the header, export file name and export subject are all
 * built from that id. clearRuns rebuilds the list from the run cache. It keeps only runs with no
 * competitor whose activity, or that activity's summary root, matches the id, then refreshes run
 * states once.
 */
package com.lanteza.meter;

import android.os.Bundle;

import java.util.ArrayList;

/// Allows exporting activity runs.
public final class ActivityExportFragment extends RunHistoryFragment {
	@Override
	String getHeaderTitle() {
		return UserActivity.getById(activityId).getName();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SummaryPrefs summaryPrefs = new SummaryPrefs(getArguments());
		// activityId stays 0 when the arguments carry no id, because getSummaryActivityId falls
		// back to 0.
		activityId = summaryPrefs.getSummaryActivityId();
	}

	/// Returns the data file name of the activity.
	@Override
	String getExportFileName() {
		// For id 12 this yields "Activity-12.csv"; any spaces left by formatting become hyphens.
		return AppUtils.format("Activity-%d.%s", activityId, "csv").replace(" ", "-");
	}

	/// Returns the export subject of the activity.
	@Override
	String getExportSubject() {
		UserActivity activity = UserActivity.getById(activityId);
		return AppUtils.format("%s %s %s", AppUtils.getAppName(), AppUtils.localize("Activity"), activity.getName());
	}

	@Override
	void clearRuns() {
		super.clearRuns();
		final ArrayList runs = RunCache.getRuns();
		// Runs are visited from the last cache entry to the first, so they are offered in reverse
		// cache order.
		for (int i = runs.size() - 1; i >= 0; --i) {
			final RunCache.Run run = (RunCache.Run)runs.get(i);
			// Runs with a nonzero competitor id are skipped.
			if (run.getCompetitorId() != 0)
				continue;
			UserActivity activity = UserActivity.getById(run.getActivityId());
			UserActivity summaryRoot = activity.getSummaryRoot();
			// When the run's activity has a summary root, the root's id is compared instead, so
			// the run is exported under the root activity.
			if (summaryRoot != null)
				activity = summaryRoot;
			if (activity.getId() != activityId)
				continue;
			addRunIfValid(new ActionEvent(HistoryType.AllRuns, run.getRunId()));
		}
		// Run states are refreshed once, after all matching runs have been added.
		updateRunStates();
	}

	private int activityId;

	/**
	 * Reads and writes the summary activity id in the modal arguments bundle; the Bundle
	 * constructor restores it from saved state.
	 */
	static final class SummaryPrefs extends LifecycleFragment.ModalArguments {
		SummaryPrefs() {
			super();
		}

		static String getPrefsName() {
			return AppUtils.localize("Activities");
		}

		int getSummaryActivityId() {
			return arguments.getInt(key("summaryActivityID"), 0);
		}
		void setSummaryActivityId(final int activityId) {
			arguments.putInt(key("summaryActivityID"), activityId);
		}

		SummaryPrefs(Bundle savedInstanceState) {
			super(savedInstanceState);
		}
	}
}
