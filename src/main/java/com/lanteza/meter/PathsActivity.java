/*
 * Shows a full-screen PathsListFragment configured from the extras of the launching intent.
 * PathExtras and PathFragmentArgsBuilder read and write typed extras under keys passed through
 * prefixKey. createContentView copies each PathExtras value into PathsListFragment.PathsArguments,
 * attaches them to the fragment and adds it to a layout with a generated id. onContentReady then
 * sets the localized title.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class PathsActivity extends MeterActivity {

    /**
     * Stores the selected path id on the intent from getIntent, under a key passed through
     * prefixKey.
     */
    static final class PathFragmentArgsBuilder extends IntentBase {

        PathFragmentArgsBuilder() { }

        PathFragmentArgsBuilder(Intent intent) { super(intent); }

        int getSelectedPathId() {

            var i = getIntent();

            // Returns -1 both when there is no intent and when the extra is absent.
            return i != null ? i.getIntExtra(prefixKey("selectedPathID"), -1) : -1;
        }

        void setSelectedPathId(int v) { getIntent().putExtra(prefixKey("selectedPathID"), v); }
    }

    /**
     * Its no-argument constructor builds an intent aimed at PathsActivity; readers return -1 for
     * missing ids and false for missing flags.
     */
    static final class PathExtras extends MeterActivity.ActivityIntent {

        PathExtras() { super(PathsActivity.class); }

        PathExtras(Intent intent) { super(intent); }

        boolean isSelectPath() { return getIntent().getBooleanExtra(prefixKey("selectPath"), false); }

        int getSelectedPathId() { return getIntent().getIntExtra(prefixKey("selectedPathID"), -1); }

        boolean isSetDefaultPath() { return getIntent().getBooleanExtra(prefixKey("setDefaultPath"), false); }

        /**
         * Unlike the other id readers, this one defaults to -2 when the extra is absent.
         */
        int getSetOfficialForRouteId() { return getIntent().getIntExtra(prefixKey("setOfficialForRouteID"), -2); }

        int getSetRouteForRunId() { return getIntent().getIntExtra(prefixKey("setRouteForRunID"), -1); }

        boolean isSetSelectedPathKey() { return getIntent().getBooleanExtra(prefixKey("setSelectedPathKey"), false); }

        void setSelectPath(boolean v) { getIntent().putExtra(prefixKey("selectPath"), v); }

        void setSelectedPathId(int v) { getIntent().putExtra(prefixKey("selectedPathID"), v); }

        void setSetOfficialForRouteId(int v) { getIntent().putExtra(prefixKey("setOfficialForRouteID"), v); }
    }

    @Override
    View createContentView() {

        View layout = new ContentLayout(this);

        // A generated id lets addContentFragment place the fragment into this layout by its id.
        var id = AppUtils.generateViewId();

        layout.setId(id);

        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Every value is copied, so absent extras reach the fragment as the reader defaults shown
        // above.
        var extras = new PathExtras(getIntent());

        var args = new PathsListFragment.PathsArguments();

        args.setSelectPath(extras.isSelectPath());

        args.setSelectedPathId(extras.getSelectedPathId());

        args.setSetDefaultPath(extras.isSetDefaultPath());

        args.setSetSelectedPath(extras.isSetSelectedPathKey());

        args.setSetRouteForRunId(extras.getSetRouteForRunId());

        args.setSetOfficialForRouteId(extras.getSetOfficialForRouteId());

        args.setModal(extras.isModal());

        Fragment f = new PathsListFragment();

        // The arguments are attached before the fragment is added, so the fragment sees them from
        // its first lifecycle call.
        f.setArguments(args.getArguments());

        addContentFragment(id, f);

        return layout;
    }

    @Override
    void onContentReady() {

        super.onContentReady();

        // Runs after super.onContentReady, so this title is the one left in place.
        setTitle(AppUtils.localize("SelectPath"));
    }
}
