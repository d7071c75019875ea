/*
 * Shows one summary activity in a full-screen frame. Its id is read from the launching intent and
 * handed to an ActivityExportFragment through its argument bundle. The title is set once the
 * content is ready.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunHistorySummaryActivityActivity extends MeterActivity {

    static final class SummaryIntentArgs extends ActivityIntent
    {
        int getSummaryId() {
            // A missing extra gives id 0, which is passed on to the fragment as is.
            return getIntent().getIntExtra(prefixKey("summaryActivityID"), 0);
        }

        void setSummaryId(int value) {
            getIntent().putExtra(prefixKey("summaryActivityID"), value);
        }

        /**
         * Names this activity as the target, for building a launch intent with setSummaryId; the
         * Intent constructor wraps an incoming intent so its extras can be read.
         */
        SummaryIntentArgs() {
            super(RunHistorySummaryActivityActivity.class);
        }

        SummaryIntentArgs(Intent intent) {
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

        var intentArgs = new SummaryIntentArgs(getIntent());
        var args = new ActivityExportFragment.SummaryPrefs();
        args.setSummaryActivityId(intentArgs.getSummaryId());

        Fragment newFragment = new ActivityExportFragment();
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
