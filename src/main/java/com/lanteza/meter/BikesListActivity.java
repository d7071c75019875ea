/*
 * Hosts the bike list fragment full-screen. createContentView makes a frame with a freshly
 * generated id, copies the launch extras into the fragment's arguments and commits a transaction
 * that places the fragment in that frame. onContentReady then sets the title from the fragment's
 * arguments class. BikeListExtras reads and writes the launch options, and BikeSelectionExtras
 * carries a selected bike id in an Intent of its own.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class BikesListActivity extends MeterActivity {

    @Override
    View createContentView() {
        View view = new SafeFrameLayout(this);

        // The frame needs a unique id because the fragment transaction below targets its container
        // by that id.
        int viewId = AppUtils.generateViewId();
        view.setId(viewId);

        var layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layout);

        // populate the view with the desired fragment
        var extras = new BikeListExtras(getIntent());
        // Each launch option is passed through unchanged, one setter per extra, so the fragment
        // sees exactly what the caller put in the intent.
        var args = new BikeListFragment.Arguments();
        args.setSelectionRequested(extras.getSelectionRequested());
        args.setAllowAppSetting(extras.getAllowAppSetting());
        args.setSelectedBikeId(extras.getSelectedBikeId());
        args.setModal(extras.isModal());

        Fragment f = new BikeListFragment();
        f.setArguments(args.getArguments());
        getSupportFragmentManager().beginTransaction()
                .replace(viewId, f)
                .commit();
        return view;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(BikeListFragment.Arguments.getTitle());
    }

    /**
     * Launch extras for picking a bike from the list.
     */
    static final class BikeListExtras extends MeterActivity.ActivityIntent {

        BikeListExtras() {
            super(BikesListActivity.class);
        }

        BikeListExtras(Intent intent) {
            super(intent);
        }

        /**
         * Stored under the key setSelectedBikeID, which is distinct from the selectedBikeID key
         * used for the id itself. Both booleans default to false and the id defaults to -2.
         */
        @SuppressWarnings("WeakerAccess")
        boolean getSelectionRequested() { return getIntent().getBooleanExtra(prefixKey("setSelectedBikeID"), false); }
        void setSelectionRequested(boolean value) { getIntent().putExtra(prefixKey("setSelectedBikeID"), value); }

        @SuppressWarnings("SameParameterValue")
        boolean getAllowAppSetting() { return getIntent().getBooleanExtra(prefixKey("allowAppSetting"), false); }
        void setAllowAppSetting(boolean value) { getIntent().putExtra(prefixKey("allowAppSetting"), value); }
        int getSelectedBikeId() { return getIntent().getIntExtra(prefixKey("selectedBikeID"), -2); }
        void setSelectedBikeId(int value) { getIntent().putExtra(prefixKey("selectedBikeID"), value); }
    }

    /**
     * Carries the selected bike id.
     */
    static final class BikeSelectionExtras extends MeterActivity.IntentBase {
        BikeSelectionExtras() {
            super();
        }

        BikeSelectionExtras(Intent intent) {
            super(intent);
        }

        /**
         * Uses the same key name as BikeListExtras, but it is read and written through getIntent.
         * It returns -2 when absent.
         */
        int getSelectedBikeId() { return getIntent().getIntExtra(prefixKey("selectedBikeID"), -2); }
        void setSelectedBikeId(int value) { getIntent().putExtra(prefixKey("selectedBikeID"), value); }
    }
}
