/*
 * Shows one route's data in a full-screen frame. The route id is read from the launching intent
 * and handed to a RouteCsvFragment through its argument bundle. The title is set once the content
 * is ready, taken from the route history screen.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class RunSummariesRoutesActivity extends MeterActivity {

    static final class RoutesIntentArgs extends ActivityIntent
    {
        int getRouteId() {
            // A missing extra gives -2, not 0, and that value is passed to the fragment unchanged.
            return getIntent().getIntExtra(prefixKey("routeID"), -2);
        }

        void setRouteId(int value) {
            getIntent().putExtra(prefixKey("routeID"), value);
        }

        /**
         * Names this activity as the target, for building a launch intent with setRouteId; the
         * Intent constructor wraps an incoming intent for reading.
         */
        RoutesIntentArgs() {
            super(RunSummariesRoutesActivity.class);
        }

        RoutesIntentArgs(Intent intent) {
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

        var intentArgs = new RoutesIntentArgs(getIntent());
        var args = new RouteCsvFragment.RouteArguments();
        args.setRouteId(intentArgs.getRouteId());

        Fragment newFragment = new RouteCsvFragment();
        newFragment.setArguments(args.getArguments());
        addContentFragment(id, newFragment);

        return rootView;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(RouteHistoryFragment.RouteHistoryPrefs.getTitle());
    }
}
