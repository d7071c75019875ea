/*
 * Shows two tabbed pages over a view pager: page 0 is a run-selection table and page 1 is a paths
 * list in selection mode. Each page's arguments are rebuilt from the launching intent's prefixed
 * extras whenever the adapter creates that page. The intent's selected path id picks the starting
 * page, and the tab strip is then linked to the pager.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public final class SelectRunPathActivity extends MeterActivity {

    /**
     * The id is generated once per class load and shared by every instance of this screen.
     * FragmentPagerAdapter names its fragments by the pager's view id, so the pager needs an id.
     */
    private static final int PAGER_ID = AppUtils.generateViewId();

    static final class SelectRunPathArgs extends MeterActivity.ActivityIntent {

        SelectRunPathArgs() {super(SelectRunPathActivity.class);}

        SelectRunPathArgs(Intent intent) {super(intent);}

        int getSelectedRunId() {return this.getIntent().getIntExtra(this.prefixKey("selectedRunID"), -1);}

        void setSelectedRunId(int value) {this.getIntent().putExtra(this.prefixKey("selectedRunID"), value);}

        /**
         * The route extras default to -2, while the run and path ids default to -1.
         */
        int getSelectRunsFromRouteId() {return this.getIntent().getIntExtra(this.prefixKey("selectRunsFromRouteID"), -2);}

        void setSelectRunsFromRouteId(int value) {this.getIntent().putExtra(this.prefixKey("selectRunsFromRouteID"), value);}

        /**
         * A -1 result means no path was chosen. createContentView uses that value to open on the
         * runs page.
         */
        int getSelectedPathId() {return this.getIntent().getIntExtra(this.prefixKey("selectedPathID"), -1);}

        void setSelectedPathId(int value) {this.getIntent().putExtra(this.prefixKey("selectedPathID"), value);}

        int getSetOfficialForRouteId() {return this.getIntent().getIntExtra(this.prefixKey("setOfficialForRouteID"), -2);}

        void setSetOfficialForRouteId(int value) {this.getIntent().putExtra(this.prefixKey("setOfficialForRouteID"), value);}
    }

    @Override
    View createContentView() {
        LinearLayout rootLayout = new LinearLayout(this.getThisContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabLayout = new TabLayout(this.getThisContext());
        // Two tabs, matching the count of 2 returned by getCount() and the two positions getItem and
        // getPageTitle handle.
        for (int i = 0; i < 2; ++i)
            tabLayout.addTab(tabLayout.newTab());
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        rootLayout.addView(tabLayout);
        SafeViewPager viewPager = new SafeViewPager(this.getThisContext());
        viewPager.setId(PAGER_ID);
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Position 0 builds the runs page and position 1 builds the paths page; any other
                // position returns null.
                if (position != 0) {
                    if (position != 1) {
                        return null;
                    }
                    // The intent is re-read each time a page is created, so the paths page sees
                    // the same extras as the runs page.
                    SelectRunPathArgs pathArgs = new SelectRunPathArgs(SelectRunPathActivity.this.getIntent());
                    PathsListFragment.PathsArguments pathsArgs = new PathsListFragment.PathsArguments();
                    pathsArgs.setSelectPath(true);
                    pathsArgs.setSelectedPathId(pathArgs.getSelectedPathId());
                    // The official-route id is passed to both pages, while the route filter id
                    // goes only to the runs page.
                    pathsArgs.setSetOfficialForRouteId(pathArgs.getSetOfficialForRouteId());
                    pathsArgs.setModal(pathArgs.isModal());
                    Fragment pathsFragment = new PathsListFragment();
                    pathsFragment.setArguments(pathsArgs.getArguments());
                    return pathsFragment;
                }
                SelectRunPathArgs runArgs = new SelectRunPathArgs(SelectRunPathActivity.this.getIntent());
                SelectRunTableFragment.SelectRunState state = new SelectRunTableFragment.SelectRunState();
                state.setSelectedRunId(runArgs.getSelectedRunId());
                state.setRouteId(runArgs.getSelectRunsFromRouteId());
                state.setOfficialRouteId(runArgs.getSetOfficialForRouteId());
                state.setModal(runArgs.isModal());
                Fragment runsFragment = new SelectRunTableFragment();
                // Page 0 gets the same four values that SelectRunActivity passes to its table
                // fragment.
                runsFragment.setArguments(state.build());
                return runsFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The titles follow the same position order as getItem: runs first, then paths.
                if (position != 0) {
                    if (position != 1) {
                        return null;
                    }
                    return AppUtils.localize("Paths");
                }
                return AppUtils.localize("StatsItemRunCount");
            }
        };
        viewPager.setAdapter(pagerAdapter);
        SelectRunPathArgs currentArgs = new SelectRunPathArgs(this.getIntent());
        // Example: a selected path id of 7 opens page 1 (paths); an absent extra reads -1 and
        // opens page 0 (runs).
        viewPager.setCurrentItem(currentArgs.getSelectedPathId() == -1 ? 0 : 1);
        // Links the tab strip to the pager, so tab labels come from getPageTitle and tab selection
        // follows page swipes.
        tabLayout.setupWithViewPager(viewPager);
        rootLayout.addView(viewPager);
        return rootLayout;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        this.setTitle(AppUtils.localize("Select"));
    }
}
