/*
 * Shows the run history of one pair of shoes in a full-screen frame. The shoes id comes from the
 * launching intent and is passed to a ShoesFragment through its argument bundle. The title is set
 * once the content is ready.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunHistoryShoesActivity extends MeterActivity {

    static final class ShoesIntentArgs extends ActivityIntent
    {
        int getShoesId() {
            // A missing extra gives -2, not 0, and that value reaches the fragment unchanged.
            return getIntent().getIntExtra(prefixKey("shoesID"), -2);
        }

        void setShoesId(int value) {
            getIntent().putExtra(prefixKey("shoesID"), value);
        }

        /**
         * Names this activity as the target, for building a launch intent with setShoesId; the
         * Intent constructor wraps an incoming intent for reading.
         */
        ShoesIntentArgs() {
            super(RunHistoryShoesActivity.class);
        }

        ShoesIntentArgs(Intent intent) {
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

        var intentArgs = new ShoesIntentArgs(getIntent());
        var args = new ShoesFragment.ShoesFragmentArgs();
        args.setShoesId(intentArgs.getShoesId());

        Fragment newFragment = new ShoesFragment();
        newFragment.setArguments(args.getArguments());
        addContentFragment(id, newFragment);

        return rootView;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(BikeRunsFragment.BikePrefs.historyTitle());
    }
}
