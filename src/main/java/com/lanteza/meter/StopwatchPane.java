package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Test stopwatch pane that shows a color view in its background color. */
final class StopwatchPane extends SettingsPane implements JsonWritable
{
    /**
     * SystemGreen until readFrom or the setter replaces it.
     */
    private ColorScheme backgroundColor = ColorScheme.SystemGreen;

    void setBackgroundColor(ColorScheme color)
    {
        this.backgroundColor = color;
    }

    @Override
    public void writeTo(JsonWriter JSONWriter)
    {
        // Base settings are written first. JsonWriter.encodeInt takes the value first and the key
        // second.
        super.writeTo(JSONWriter);
        JSONWriter.encodeInt(ScreenTab.Test.getCode(), "kStopwatchPaneID");
        JSONWriter.encodeInt(backgroundColor.getCode(), "kBackgroundColor");
    }

    @Override
    boolean isReady()
    {
        return true;
    }

    @Override
    public void readFrom(JsonValueReader reader)
    {
        super.readFrom(reader);
        // Only the color is read back. The pane id that writeTo wrote is not read here.
        this.backgroundColor = ColorScheme.fromCode(reader.getInt("kBackgroundColor"));
    }

    /** Base view: a color view in the pane's background color. */
    @Override
    View createView(Context context, LifecycleFragment owner, FragmentManager fm)
    {
        // The local name shadows the field. this.backgroundColor is the pane's color.
        ColorBarLayout backgroundColor = new ColorBarLayout(context);
        backgroundColor.addColorBlock(this.backgroundColor);

        return backgroundColor;
    }

    @Override
    String getName()
    {
        return AppUtils.localize("Test");
    }

    @Override
    StopwatchSettingsPaneActivity.PaneActivityLink getSettings()
    {
        StopwatchSettingsPaneActivity.PaneActivityLink paneDesigner = new StopwatchSettingsPaneActivity.PaneActivityLink();
        paneDesigner.setPaneTitle(AppUtils.localize("Test"));

        return paneDesigner;
    }
    
    @Override
    JSONObject toJson()
    {
        // Carries only the paneID. The background color is not included.
        final JSONObject result = new JSONObject();

        try
        {
            result.put("paneID", "test");
        }
        catch (JSONException e)
        {
        }

        return result;
    }
}
