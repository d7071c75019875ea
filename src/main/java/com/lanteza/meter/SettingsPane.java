/*
 * Base for panes whose view is created on demand, with start and stop requests forwarded to the
 * view when it is a PaneController. A request made while no view exists is kept in pendingState
 * and replayed by setView or getOrCreateView once a view arrives. shown records that a start has
 * reached the view, which lets startOnce act only once until readFrom resets it. The pane size, 50
 * by default, is the only field written to and read from JSON.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;

abstract class SettingsPane implements JsonWritable {
	private int paneSize;
	private View view;
	private RecordingMode pendingState;
	private boolean shown;

	SettingsPane() {
		this.paneSize = 50;
		this.shown = false;
	}

	abstract View createView(Context context, LifecycleFragment activity, FragmentManager groupParent);

	abstract boolean isReady();

	abstract String getName();

	Integer getOverrideColor() {
		return null;
	}

	boolean isExpandable() {
		return false;
	}

	boolean isAnimated() {
		return false;
	}

	boolean isFixed() {
		return false;
	}

	boolean hasView() {
		return this.view != null;
	}

	int getPriority() {
		return Integer.MAX_VALUE;
	}

	int getPaneSize() {
		return this.paneSize;
	}

	void setPaneSize(int val) {
		this.paneSize = val;
	}

	String getTitle() {
		return null;
	}

	String getSubtitle() {
		return null;
	}

	void onViewAttached() {
	}

	void onViewDetached() {
	}

	void onViewClosing() {
	}

	/**
	 * Closes and detaches the old view before swapping in the new one. Only the three start modes
	 * are replayed; a pending Stop is cleared to None without reaching the view.
	 */
	void setView(View view) {
		if (this.view != null) {
			this.onViewClosing();
			this.onViewDetached();
		}
		this.view = view;
		if (view != null) {
			this.onViewAttached();
			if (this.pendingState == RecordingMode.Once)
				this.start();
			else if (this.pendingState == RecordingMode.OnlyOnce)
				this.start();
			else if (this.pendingState == RecordingMode.Continuous)
				this.startContinuous();
			this.pendingState = RecordingMode.None;
		} // if
	}

	/**
	 * Returns the existing view without calling createView again. If createView returns null,
	 * pendingState is kept for a later attempt.
	 */
	View getOrCreateView(Context context, LifecycleFragment owner, FragmentManager fragmentManager) {
		if (this.view != null)
			return this.view;
		this.view = createView(context, owner, fragmentManager);
		if (this.view != null) {
			this.onViewAttached();
			if (this.pendingState == RecordingMode.Once)
				this.start();
			else if (this.pendingState == RecordingMode.OnlyOnce)
				this.start();
			else if (this.pendingState == RecordingMode.Continuous)
				this.startContinuous();
			this.pendingState = RecordingMode.None;
		} // if
		return this.view;
	}

	View getView() {
		return this.view;
	}

	int getPaneWidth() {
		StopwatchPage page = StopwatchPageList.getInstance().findPageOfItem(this);
		// Returns the item count of the page holding this pane, or 0 when no page holds it.
		return page != null ? page.getItemCount() : 0;
	}

	StopwatchSettingsPaneActivity.PaneActivityLink getSettings() {
		return null;
	}

	void startContinuous() {
		if (this.view != null) {
			if (this.view instanceof PaneController)
				((PaneController) this.view).startContinuous();
			this.shown = true;
		} else
			this.pendingState = RecordingMode.Continuous;
	}

	void start() {
		if (this.view != null) {
			if (this.view instanceof PaneController)
				((PaneController) this.view).startOnce();
			this.shown = true;
		} else {
			this.pendingState = RecordingMode.Once;
		}
	}

	/**
	 * Unlike start, this does nothing once shown is true, and it asks the controller for
	 * startOnlyOnce rather than startOnce.
	 */
	void startOnce() {
		if (this.view != null) {
			if (!this.shown) {
				if (this.view instanceof PaneController)
					((PaneController) this.view).startOnlyOnce();
				this.shown = true;
			} // if
		} else
			this.pendingState = RecordingMode.OnlyOnce;
	}

	/**
	 * Stopping does not clear shown, so a later startOnce still does nothing.
	 */
	void stop() {
		if (this.view != null) {
			if (this.view instanceof PaneController)
				((PaneController) this.view).stopUpdates();
		} else {
			this.pendingState = RecordingMode.Stop;
		} // if
	}

	boolean isShown() {
		return this.shown;
	}

	public void readFrom(JsonValueReader reader) {
		// Loading resets shown, so the next startOnce after a reload reaches the view again.
		this.paneSize = reader.getInt("kPaneSize");
		this.shown = false;
	}

	@Override
	public void writeTo(JsonWriter writer) {
		writer.writeInt(this.paneSize, "kPaneSize");
	}

	abstract JSONObject toJson();
}
