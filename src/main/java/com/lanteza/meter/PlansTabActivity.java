/*
 * Builds a vertical layout with a tab strip above a pager of the plan fragments. A list of tab ids
 * decides which pages exist and in what order. The adapter turns each position into its id and
 * then into a fragment and a title, so adding or hiding a tab only changes the list.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

/**
 * The Plans tab: the plan list, the plans' summary and, where dashboards are visible, the
 * dashboard upgrade page, as the other tabs hold theirs.
 */
public final class PlansTabActivity extends MeterActivity {

    /**
     * Static, so each instance of the activity gives its pager the same id. FragmentPagerAdapter
     * tags its fragments by the pager's id and the position, and finds restored ones that way.
     */
    private static final int tabsViewId = AppUtils.createViewId();
    private OptionList tabSource;

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        // Ids 0, 1 and 2 stand for list, summary and dashboard in getItem and getPageTitle.
        tabSource = OptionList.create();
        tabSource.add(0);
        tabSource.add(1);
        // The dashboard tab is appended last, so hiding it never shifts the positions of the other
        // two.
        if (FeatureGate.isVisible(Feature.Dashboards)) {
            tabSource.add(2);
        }
    }

    @Override
    View createContentView() {
        LinearLayout contentLayout = new LinearLayout(getThisContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabHost = new TabLayout(getThisContext());
        tabHost.setTabGravity(TabLayout.GRAVITY_FILL);
        contentLayout.addView(tabHost);
        SafeViewPager viewPager = new SafeViewPager(getThisContext());
        viewPager.setId(tabsViewId);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return tabSource.size();
            }

            @Override
            public Fragment getItem(int position) {
                switch (tabSource.idAt(position)) {
                    case 0:
                        return new PlanListFragment();
                    case 1:
                        return new PlanExportFragment();
                    // Reached for id 2, and for any id other than 0 or 1.
                    default:
                        UpgradeFragment.UpgradeArguments args = new UpgradeFragment.UpgradeArguments();
                        args.setFeature(Feature.Dashboards);
                        args.setDismissalKind("none");
                        UpgradeFragment fragment = new UpgradeFragment();
                        fragment.setArguments(args.getArguments());
                        return fragment;
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (tabSource.idAt(position)) {
                    case 0:
                        return AppUtils.localize("List");
                    case 1:
                        return AppUtils.localize("Summary");
                    default:
                        return AppUtils.localize("Dashboard");
                }
            }
        });
        // The tabs take their labels from getPageTitle and follow the pager's count.
        tabHost.setupWithViewPager(viewPager);
        contentLayout.addView(viewPager);
        return contentLayout;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("TabPlans"));
    }

    static final class ActivityLink extends ActivityIntent {
        ActivityLink() {
            super(PlansTabActivity.class);
        }
    }
}
