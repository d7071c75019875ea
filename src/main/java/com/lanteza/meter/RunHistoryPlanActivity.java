/*
 * Shows the runs of one plan in a full-screen frame. The plan id comes from the launching intent
 * and is passed to a PlanRunsFragment through its argument bundle. The title is set once the
 * content is ready.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunHistoryPlanActivity extends MeterActivity {

    static final class PlanIntentArgs extends ActivityIntent
    {
        int getPlanId() {
            // A missing extra gives plan id 0.
            return getIntent().getIntExtra(prefixKey("planID"), 0);
        }

        void setPlanId(int value) {
            getIntent().putExtra(prefixKey("planID"), value);
        }

        /**
         * Names this activity as the target, for building a launch intent with setPlanId; the
         * Intent constructor instead wraps an incoming intent so its extras can be read.
         */
        PlanIntentArgs() {
            super(RunHistoryPlanActivity.class);
        }

        PlanIntentArgs(Intent intent) {
            super(intent);
        }
    }

    @Override
    View createContentView() {
        final SafeFrameLayout rootView = new SafeFrameLayout(this);

        // The container needs an id for addContentFragment to place the fragment in.
        final int id = AppUtils.generateViewId();
        rootView.setId(id);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        var intentArgs = new PlanIntentArgs(getIntent());
        var args = new PlanRunsFragment.PlanArgs();
        args.setPlanId(intentArgs.getPlanId());

        Fragment newFragment = new PlanRunsFragment();
        newFragment.setArguments(args.getArguments());
        addContentFragment(id, newFragment);

        return rootView;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(PlanRunsFragment.PlanArgs.getTitle());
    }
}
