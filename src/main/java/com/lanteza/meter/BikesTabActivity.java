/*
 * Shows bikes under swipeable tabs. onBeforeCreate fills an OptionList with tab ids: always the
 * list (0) and the summary (1), and the dashboard tab (2) only when the Dashboards feature is
 * visible. createContentView reads that list for a TabLayout above a pager, whose adapter maps
 * each position to a tab id and then to a title and a fragment. onBeforeCreate has to run before
 * createContentView, which dereferences the tabs field.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public final class BikesTabActivity extends MeterActivity {

    /**
     * Static, so every instance of this activity gives its pager the same generated id.
     */
    private static final int viewPagerId = AppUtils.generateViewId();

    private OptionList tabs;

    @Override
    View createContentView() {
        LinearLayout view = new LinearLayout(getThisContext());
        view.setOrientation(LinearLayout.VERTICAL);

        // This local TabLayout shadows the field, which is why the adapter reaches the id list
        // through BikesTabActivity.this.tabs.
        TabLayout tabs = new TabLayout(getThisContext());
        for (int i = 0; i < this.tabs.size(); ++i) {
            tabs.addTab(tabs.newTab());
        }
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        view.addView(tabs);

        SafeViewPager pager = new SafeViewPager(getThisContext());
        pager.setId(viewPagerId);
        pager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
                int kind = BikesTabActivity.this.tabs.idAt(position);
                CharSequence title = null;
                // An id outside 0 to 2 yields a null title, and getItem below likewise yields a
                // null fragment.
                switch (kind) {
                    case 0: title = AppUtils.getString("List"); break;
                    case 1: title = AppUtils.getString("Summary"); break;
                    case 2: title = AppUtils.getString("Dashboard"); break;
                }
                return title;
            }
            @Override
            public int getCount() {
                return BikesTabActivity.this.tabs.size();
            }
            @Override
            public Fragment getItem(int position) {
                int kind = BikesTabActivity.this.tabs.idAt(position);
                Fragment fragment = null;
                switch (kind) {
                    case 0: {
                        var args = new BikeListFragment.Arguments();
                        // The list tab sets only the selection-requested option; the other list
                        // arguments are left unset.
                        args.setSelectionRequested(true);
                        var f = new BikeListFragment();
                        f.setArguments(args.getArguments());
                        fragment = f;
                        break;
                    }

                    case 1: {
                        var f = new SummaryFragment();
                        fragment = f;
                        break;
                    }

                    case 2: {
                        var args = new UpgradeFragment.UpgradeArguments();
                        args.setFeature(Feature.Dashboards);
                        args.setDismissalKind("none");
                        var f = new UpgradeFragment();
                        f.setArguments(args.getArguments());
                        fragment = f;
                        break;
                    }
                }
                return fragment;
            }
        });
        // setupWithViewPager links the tabs to the pager, so tab selection and titles follow the
        // adapter.
        tabs.setupWithViewPager(pager);
        view.addView(pager);

        return view;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.getString("BikePlu"));
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();

        // Tab ids are consecutive from 0 and match the case labels in the adapter. The order in
        // which they are added sets the tab order.
        final int bikeList = 0;
        final int summary = bikeList + 1;
        final int moreTabs = summary + 1;

        tabs = OptionList.create();
        tabs.add(bikeList);
        tabs.add(summary);

        if (FeatureGate.isVisible(Feature.Dashboards)) {
            tabs.add(moreTabs);
        }
    }

    @SuppressWarnings("unused")
    static final class BikesTabExtras extends MeterActivity.ActivityIntent {
        BikesTabExtras() {
            super(BikesTabActivity.class);
        }
    }
}
