/*
 * A settings pane for music that has no view of its own. writeTo adds the Music tab code after
 * whatever the superclass writes, and toJson returns an object with paneID set to "music". The
 * pane always reports itself as expandable and ready, and its title and name are both the
 * localized "Music" string.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

// Stopwatch pane for music; it has no view of its own.
final class MusicPane extends SettingsPane implements Pane
{
	@Override
	public void writeTo(JsonWriter settingsWriter)
	{
		super.writeTo(settingsWriter);
		// The argument order is the value first, then the key.
		settingsWriter.encodeInt(ScreenTab.Music.getCode(),"kStopwatchPaneID");
	}

	@Override
	boolean isExpandable()
	{
		return true;
	}

	@Override
	boolean isReady()
	{
		return true;
	}

	@Override
	StopwatchSettingsPaneActivity.PaneActivityLink getSettings()
	{
		StopwatchSettingsPaneActivity.PaneActivityLink link = new StopwatchSettingsPaneActivity.PaneActivityLink();
		link.setPaneTitle(AppUtils.getLocalizedString("Music"));

		return link;
	}

	@Override
	View createView(Context context, LifecycleFragment parent, FragmentManager fragmentManager)
	{
		// The pane supplies no view, so callers receive null here.
		return null;
	}

	@Override
	String getName()
	{
		return AppUtils.getLocalizedString("Music");
	}

	@Override
	JSONObject toJson()
	{
		JSONObject obj = new JSONObject();
        try
        {
            obj.put("paneID", "music");
        }
        catch (JSONException ignore)
        {
        }
		return obj;
	}

}
