/*
 * Shows one activity's data in a full-screen frame. The activity id is read from the launching
 * intent and handed to a CsvExportFragment through its argument bundle. The title is set once the
 * content is ready, using the same source as the summary activity screen.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunSummariesActivitiesActivity extends MeterActivity {

    static final class ActivitiesIntentArgs extends ActivityIntent
    {
        int getActivityId() {
            // A missing extra gives activity id 0.
            return getIntent().getIntExtra(prefixKey("activityID"), 0);
        }

        void setActivityId(int value) {
            getIntent().putExtra(prefixKey("activityID"), value);
        }

        /**
         * Names this activity as the target, for building a launch intent with setActivityId; the
         * Intent constructor wraps an incoming intent for reading.
         */
        ActivitiesIntentArgs() {
            super(RunSummariesActivitiesActivity.class);
        }

        ActivitiesIntentArgs(Intent intent) {
            super(intent);
        }
    }



    @Override
    View createContentView() {
        final SafeFrameLayout rootView = new SafeFrameLayout(this);

        // The generated id gives addContentFragment a container to place the fragment in.
        final int id = AppUtils.generateViewId();
        rootView.setId(id);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        var intentArgs = new ActivitiesIntentArgs(getIntent());
        var args = new CsvExportFragment.CsvExportArgs();
        args.setActivityId(intentArgs.getActivityId());

        Fragment newFragment = new CsvExportFragment();
        newFragment.setArguments(args.getArguments());
        addContentFragment(id, newFragment);

        return rootView;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(ActivityExportFragment.SummaryPrefs.getPrefsName());
    }
}
