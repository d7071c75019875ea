/*
 * A fixed pane for the workout tab: createView returns a PlanPagerView bound to the fragment
 * manager, writeTo adds the workout tab code to what the base pane writes, and toJson yields an
 * object holding only a workout paneID.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

final class WorkoutPane extends SettingsPane implements JsonWritable {


    @Override
    public void writeTo(final JsonWriter writer) {

        super.writeTo(writer);
        writer.encodeInt(ScreenTab.Workout.getCode(), "kStopwatchPaneID");
    }

    @Override
    boolean isReady() {

        return(false);
    }

    @Override
    boolean isFixed() {

        return(true);
    }

    @Override
    View createView(final Context context, final LifecycleFragment hostFragment, final FragmentManager fragmentManager) {

        final PlanPagerView pagerView = new PlanPagerView(context);
        pagerView.setFragmentManager(fragmentManager);

        return(pagerView);
    }

    @Override
    int getPriority() {

        return(1);
    }

    @Override
    String getName() {

        return(AppUtils.localize("StopwatchPageNameWorkout"));
    }

    @Override
    JSONObject toJson() {

        JSONObject object = new JSONObject();
        try {

            // Nothing here can make put throw, so the JSONException is ignored and the object is
            // returned as built.
            object.put("paneID", "workout");
        }
        catch (final JSONException ignore) {

        }

        return(object);
    }


}
