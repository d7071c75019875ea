/*
 * Settings pane that hosts an ActivityStatsPanel for splits, created in createView and dropped in
 * onViewClosing. While the panel exists, start and stop calls go to it; before that, start calls
 * fall back to the base class and stop does nothing.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跑步模式下的分段信息
 */
final class SplitsPane extends SettingsPane
{
	private ActivityStatsPanel pane;

	SplitsPane()
	{
	}

	@Override
	void onViewClosing()
	{
		// onExit runs before the reference is cleared; afterwards the update methods take their
		// no-panel paths.
		this.pane.onExit();
		this.pane = null;
	}

	/**
	 * 写入面板 ID
	 * @param jw JsonWriter
	 */
	@Override
	public void writeTo(JsonWriter jw)
	{
		super.writeTo(jw);

		jw.put(ScreenTab.Splits.getCode(), "kStopwatchPaneID");
	}

	@Override
	Integer getOverrideColor()
	{
		return StopwatchSettings.isBlackBackground() ? ColorRes.blackBackgroundColor : ColorRes.defaultBackgroundColor;
	}

	/**
	 * 该界面是否准备好了
	 */
	@Override
	boolean isReady()
	{
		return true;
	}

	@Override
	View createView(Context context, LifecycleFragment fragment, FragmentManager manager)
	{
		this.pane = new ActivityStatsPanel(context, -1, StopwatchSettings.isBlackBackground());

		return this.pane.getContentView();
	}

	/**
	 * 获取模式名称
	 */
	@Override
	String getName()
	{
		return AppUtils.getLocalizedString("SplitsTitle");
	}

	/**
	 * 获取模式的副标题
	 */
	@Override
	String getSubtitle()
	{
		return AppUtils.getLocalizedString("SplitsTitle");
	}

	@Override
	void startContinuous()
	{
		// Continuous mode passes true to startUpdates, and plain start passes false.
		if (this.pane != null)
			this.pane.startUpdates(true);
		else
			super.startContinuous();
	}

	@Override
	void start()
	{
		if (this.pane != null)
			this.pane.startUpdates(false);
		else
			super.start();
	}

	@Override
	void startOnce()
	{
		// Starts only when the pane is not shown, and goes through start so its panel-or-base
		// choice applies.
		if (!isShown())
			start();
	}

	@Override
	void stop()
	{
		if (this.pane != null)
			this.pane.stopUpdates();
	}

	/**
	 * 分段信息面板的设置
	 */
	@Override
	StopwatchSettingsPaneActivity.PaneActivityLink getSettings()
	{
		StopwatchSettingsPaneActivity.PaneActivityLink link;

		link = new StopwatchSettingsPaneActivity.PaneActivityLink();

		link.setPaneTitle(AppUtils.getLocalizedString("SplitsTitle"));

		return link;
	}

	@Override
	JSONObject toJson()
	{
		JSONObject jsonObject = new JSONObject();

		// A JSONException is ignored, which leaves an empty object.
		try
		{
			jsonObject.put("paneID", "splits");
		}
		catch (JSONException ignore)
		{
		}

		return jsonObject;
	}
}
