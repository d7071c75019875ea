/*
 * Shows a two-tab picker with routes on the first tab and paths on the second, each tab backed by
 * its own list fragment. createContentView stacks a TabLayout above a SafeViewPager. The pager's
 * adapter builds each fragment from options stored in the activity's intent through
 * SelectRoutePathArgs. The picker opens on the paths tab when a path id was passed, and
 * onContentReady then sets the screen title.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public final class SelectRoutePathActivity extends MeterActivity
{
    /**
     * Generated once when the class loads and shared by every instance. FragmentPagerAdapter tags
     * its fragments by container id, so a stable id lets a recreated activity find its existing
     * fragments.
     */
    private static final int viewId;

    static {
        viewId = AppUtils.generateViewId();
    }

    @Override
    View createContentView() {
        final LinearLayout linearLayout = new LinearLayout(this.getThisContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final TabLayout tabLayout = new TabLayout(this.getThisContext());
        // Two placeholder tabs are added to match getCount; setupWithViewPager further down
        // rebuilds the tabs from the adapter's page titles.
        for (int i = 0; i < 2; ++i) {
            tabLayout.addTab(tabLayout.newTab());
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        linearLayout.addView(tabLayout);
        final SafeViewPager safeViewPager = new SafeViewPager(this.getThisContext());
        safeViewPager.setId(SelectRoutePathActivity.viewId);
        safeViewPager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(this.getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Must stay in step with getPageTitle and getItem, which return null for any
                // position other than 0 or 1.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(final int n) {
                switch (n) {
                    default: {
                        return null;
                    }
                    case 1: {
                        return AppUtils.localizedString("Paths");
                    }
                    case 0: {
                        return AppUtils.localizedString("Routes");
                    }
                }
            }

            @Override
            public Fragment getItem(final int n) {
                switch (n) {
                    default: {
                        return null;
                    }
                    case 1: {
                        // Arguments are rebuilt from the activity's current intent each time the
                        // adapter asks for this page. The path fragment is put in path-selection
                        // mode and given the run id, the selected path and the default flags.
                        final SelectRoutePathArgs selectRoutePathArgs = new SelectRoutePathArgs(SelectRoutePathActivity.this.getIntent());
                        final PathsListFragment.PathsArguments pathsArguments = new PathsListFragment.PathsArguments();
                        pathsArguments.setSelectPath(true);
                        pathsArguments.setSetRouteForRunId(selectRoutePathArgs.getRouteForRunId());
                        pathsArguments.setSelectedPathId(selectRoutePathArgs.getSelectedPathId());
                        pathsArguments.setSetSelectedPath(selectRoutePathArgs.isSetSelectedPath());
                        pathsArguments.setSetDefaultPath(selectRoutePathArgs.isSetDefaultPath());
                        pathsArguments.setModal(selectRoutePathArgs.isModal());
                        final PathsListFragment pathListFragment = new PathsListFragment();
                        pathListFragment.setArguments(pathsArguments.getArguments());
                        return pathListFragment;
                    }
                    case 0: {
                        // The route page receives the same route options that SelectRouteActivity
                        // passes, read here through SelectRoutePathArgs.
                        final SelectRoutePathArgs selectRoutePathArgs2 = new SelectRoutePathArgs(SelectRoutePathActivity.this.getIntent());
                        final RouteFragment.SelectRouteBundle selectRouteBundle = new RouteFragment.SelectRouteBundle();
                        selectRouteBundle.setSelectedRouteId(selectRoutePathArgs2.getSelectedRouteId());
                        selectRouteBundle.setSelectedRoute(selectRoutePathArgs2.isSetSelectedRoute());
                        selectRouteBundle.setDefaultRoute(selectRoutePathArgs2.isSetDefaultRoute());
                        selectRouteBundle.setRouteForRunId(selectRoutePathArgs2.getRouteForRunId());
                        selectRouteBundle.setModal(selectRoutePathArgs2.isModal());
                        final RouteFragment routeFragment = new RouteFragment();
                        routeFragment.setArguments(selectRouteBundle.build());
                        return routeFragment;
                    }
                }
            }
        });
        int index;
        // -1 is the getter's default, so an intent without a selectedPathID opens on Routes (0),
        // and any other id, e.g. 7, opens on Paths (1).
        if (new SelectRoutePathArgs(this.getIntent()).getSelectedPathId() == -1) {
            index = 0;
        }
        else {
            index = 1;
        }
        safeViewPager.setCurrentItem(index);
        // Linking after setCurrentItem lets the tab strip take its selected tab from the pager's
        // current page.
        tabLayout.setupWithViewPager(safeViewPager);
        linearLayout.addView(safeViewPager);
        return linearLayout;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        this.setTitle(AppUtils.localizedString("Select"));
    }

    static final class SelectRoutePathArgs extends ActivityIntent
    {
        SelectRoutePathArgs() {
            super(SelectRoutePathActivity.class);
        }

        SelectRoutePathArgs(final Intent intent) {
            super(intent);
        }

        int getSelectedPathId() {
            // Returns -1 when unset, the value the tab choice in createContentView treats as no
            // selected path.
            return this.getIntent().getIntExtra(this.prefixKey("selectedPathID"), -1);
        }

        int getSelectedRouteId() {
            // The route id defaults to -2, while the path and run ids default to -1.
            return this.getIntent().getIntExtra(this.prefixKey("selectedRouteID"), -2);
        }

        boolean isSetDefaultPath() {
            return this.getIntent().getBooleanExtra(this.prefixKey("setDefaultPath"), false);
        }

        boolean isSetDefaultRoute() {
            return this.getIntent().getBooleanExtra(this.prefixKey("setDefaultRoute"), false);
        }

        int getRouteForRunId() {
            return this.getIntent().getIntExtra(this.prefixKey("setRouteForRunID"), -1);
        }

        boolean isSetSelectedPath() {
            return this.getIntent().getBooleanExtra(this.prefixKey("setSelectedPath"), false);
        }

        boolean isSetSelectedRoute() {
            return this.getIntent().getBooleanExtra(this.prefixKey("setSelectedRoute"), false);
        }

        void setSelectedPathId(final int n) {
            this.getIntent().putExtra(this.prefixKey("selectedPathID"), n);
        }

        void setSelectedRouteId(final int n) {
            this.getIntent().putExtra(this.prefixKey("selectedRouteID"), n);
        }

        void setDefaultRoute(final boolean b) {
            this.getIntent().putExtra(this.prefixKey("setDefaultRoute"), b);
        }

        void setDefaultPath(final boolean b) {
            this.getIntent().putExtra(this.prefixKey("setDefaultPath"), b);
        }

        void setRouteForRunId(final int n) {
            this.getIntent().putExtra(this.prefixKey("setRouteForRunID"), n);
        }

        void setSelectedRoute(final boolean b) {
            this.getIntent().putExtra(this.prefixKey("setSelectedRoute"), b);
        }

        void setSelectedPath(final boolean b) {
            this.getIntent().putExtra(this.prefixKey("setSelectedPath"), b);
        }
    }
}
