/*
 * Hosts ActivitiesFragment in a full-screen container and passes the options read from the
 * launching Intent's extras on to the fragment's arguments. It then titles the screen from those
 * same extras. ActivitiesIntent reads and writes the extras under keys passed through prefixKey: a
 * caller builds one with the no-argument constructor and sets options, and the activity rebuilds
 * one around getIntent() to read them back. AssignActivityIntent carries only an assigned activity
 * id under the same key naming.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class ActivitiesActivity extends MeterActivity {

	@Override
	View createContentView() {
		// create the layout
		ContentLayout layout = new ContentLayout(this);
		// The container needs a view id because the fragment transaction below attaches the
		// fragment by that id.
		int containerId = AppUtils.generateId();
		layout.setId(containerId);
		layout.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));

		// instantiate the fragment
		ActivitiesIntent activitiesIntent = new ActivitiesIntent(getIntent());
		// Missing extras fall back to defaults in ActivitiesIntent: false for flags, 0 for the
		// assign and retrieve ids, and -1 for the run id.
		ActivitiesFragment.ActivitiesFragmentArgs builder = new ActivitiesFragment.ActivitiesFragmentArgs();
		builder.setSelection(activitiesIntent.isSelection());
		builder.setDelegate(activitiesIntent.isDelegate());
		builder.setAssignActivityId(activitiesIntent.getAssignActivityID());
		builder.setRetrieveActivityId(activitiesIntent.getRetrieveActivityID());
		builder.setRunId(activitiesIntent.getRunID());
		builder.setAddDisabled(activitiesIntent.isAddDisabled());
		builder.setModal(activitiesIntent.isModal());
		ActivitiesFragment fragment = new ActivitiesFragment();
		fragment.setArguments(builder.getArguments());

		// add the fragment to the layout
		getSupportFragmentManager().beginTransaction()
			.add(containerId, fragment)
			.commit();

		// return the layout
		return(layout);
	}

	/**
	 * The title is chosen here rather than in createContentView, after the superclass has finished
	 * its own content-ready handling.
	 */
	@Override
	void onContentReady()	{
		// chained
		super.onContentReady();

		// set title based on whether we are selecting an activity or just listing all activities
	    setTitle(new ActivitiesIntent(getIntent()).getTitle());
	}

	static final class ActivitiesIntent extends ActivityIntent {

		boolean isAddDisabled() {
			return(getIntent().getBooleanExtra(prefixKey("addDisabled"), false));
		}

		int getAssignActivityID() {
			return(getIntent().getIntExtra(prefixKey("assignActivityID"), 0));
		}

		boolean isDelegate() {
			return(getIntent().getBooleanExtra(prefixKey("delegate"), false));
		}

		int getRetrieveActivityID() {
			return(getIntent().getIntExtra(prefixKey("retrieveActivityID"), 0));
		}

		int getRunID() {
			// Defaults to -1 rather than 0, and getTitle passes this value to ActivityStore.hasRun
			// to decide the title.
			return(getIntent().getIntExtra(prefixKey("runID"), -1));
		}

		boolean isSelection() {
			return(getIntent().getBooleanExtra(prefixKey("selection"), false));
		}

		ActivitiesIntent() {
			super(ActivitiesActivity.class);
		}

		ActivitiesIntent(Intent intent) {
			super(intent);
		}

		/**
		 * Precedence runs selection first, then delegate, then an existing run. For example,
		 * selection=false, delegate=false and runID=5 give "SelectActivity" when
		 * ActivityStore.hasRun(5) is true, otherwise "Activities".
		 */
		String getTitle() {
			return(isSelection() ? AppUtils.localize("Select") : (isDelegate() ? AppUtils.localize("SelectActivity") : (ActivityStore.hasRun(getRunID()) ? AppUtils.localize("SelectActivity") : AppUtils.localize("Activities"))));
		}

		void setAddDisabled(boolean newAddDisabled) {
			getIntent().putExtra(prefixKey("addDisabled"), newAddDisabled);
		}

		void setDelegate(boolean newDelegate) {
			getIntent().putExtra(prefixKey("delegate"), newDelegate);
		}

		void setRetrieveActivityID(int newRetrieveActivityID) {
			getIntent().putExtra(prefixKey("retrieveActivityID"), newRetrieveActivityID);
		}

		void setRunID(int newRunID) {
			getIntent().putExtra(prefixKey("runID"), newRunID);
		}

		void setSelection(boolean newSelection) {
			getIntent().putExtra(prefixKey("selection"), newSelection);
		}

	}

	/**
	 * Unlike ActivitiesIntent, its no-argument constructor names no target activity class, so it
	 * only carries the assignActivityID extra.
	 */
	static final class AssignActivityIntent extends IntentBase {

		int getAssignActivityID() {
			return(getIntent().getIntExtra(prefixKey("assignActivityID"), 0));
		}

		AssignActivityIntent() {
		}

		AssignActivityIntent(Intent intent) {
			super(intent);
		}

		void setAssignActivityID(int newAssignActivityID) {
			getIntent().putExtra(prefixKey("assignActivityID"), newAssignActivityID);
		}

	}

}
