/*
 * Shows a list of chosen runs in a full-screen frame. The run id list and an optional header title
 * are read from the launching intent and handed to a RunListFragment through its argument bundle.
 * The title is set once the content is ready.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public final class RunHistoryRunsActivity extends MeterActivity {

    static final class RunsIntentArgs extends ActivityIntent
    {
        String getHeaderTitle() {
            // Returns null when the extra is absent, and that null is passed on as the header
            // title.
            return getIntent().getStringExtra(prefixKey("headerTitle"));
        }

        ArrayList getRunIds() {
            // Unlike the header key, this key is not passed through prefixKey, so the sender must
            // store the ids under the plain name runIDArray. A missing list comes back as null.
            return getIntent().getIntegerArrayListExtra("runIDArray");
        }

        RunsIntentArgs(Intent intent) {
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

        var intentArgs = new RunsIntentArgs(getIntent());

        var args = new RunListFragment.RunListArgs();
        args.setRunIds(intentArgs.getRunIds());
        args.setHeaderTitle(intentArgs.getHeaderTitle());

        Fragment newFragment = new RunListFragment();
        newFragment.setArguments(args.getArguments());
        addContentFragment(id, newFragment);

        return rootView;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(RunListFragment.RunListArgs.getRunCountKey());
    }
}
