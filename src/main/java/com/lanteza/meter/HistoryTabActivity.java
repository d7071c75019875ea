/*
 * Shows the history screen as swipeable tabs. onBeforeCreate builds the list of tab ids, and
 * createContentView needs that list, so the order matters. Id 0 is the route list and 1 the
 * summary; 2 and 3 are added only when the Dashboards feature is visible. A fragment pager adapter
 * maps each position to its id, and each id to a title and a fragment; the tab strip is then bound
 * to the pager.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public final class HistoryTabActivity extends MeterActivity {
    /**
     * Generated once, when the class loads, so the pager keeps one id across activity instances;
     * FragmentPagerAdapter uses the container id in the tags of the fragments it restores.
     */
    private static final int pagerId = AppUtils.generateViewId();
    private OptionList tabs;

    static final class HistoryIntent extends ActivityIntent {
        HistoryIntent() {
            super(HistoryTabActivity.class);
        }
    }

    @Override
    View createContentView() {
        LinearLayout content = new LinearLayout(getThisContext());
        content.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabLay = new TabLayout(getThisContext());
        // These are placeholder tabs; setupWithViewPager below repopulates the strip from the
        // adapter's page titles.
        for (int i = 0; i < this.tabs.size(); i++) {
            TabLayout tabLayout = tabLay;
            tabLayout.addTab(tabLayout.newTab());
        }
        tabLay.setTabGravity(TabLayout.GRAVITY_FILL);
        content.addView(tabLay);
        SafeViewPager pager = new SafeViewPager(getThisContext());
        pager.setId(pagerId);
        pager.setAdapter(new androidx.fragment.app.FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return HistoryTabActivity.this.tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are chosen by tab id, not position, so hidden tabs do not shift labels;
                // an unknown id gets no title.
                int id = HistoryTabActivity.this.tabs.idAt(position);
                if (id == 0) {
                    return AppUtils.getString("List");
                }
                if (id == 1) {
                    return AppUtils.getString("Summary");
                }
                if (id == 2) {
                    return AppUtils.getString("Dashboard");
                }
                if (id != 3) {
                    return null;
                }
                return AppUtils.getString("Keys");
            }

            @Override
            public Fragment getItem(int position) {
                UpgradeFragment.UpgradeArguments args;
                int id = HistoryTabActivity.this.tabs.idAt(position);
                // Ids 2 and 3 both show the Dashboards upgrade fragment with dismissal kind
                // "none"; an unknown id yields null.
                if (id != 0) {
                    if (id != 1) {
                        if (id != 2) {
                            if (id != 3) {
                                return null;
                            }
                            args = new UpgradeFragment.UpgradeArguments();
                            args.setFeature(Feature.Dashboards);
                            args.setDismissalKind("none");
                            UpgradeFragment fragment = new UpgradeFragment();
                            fragment.setArguments(args.getArguments());
                            return fragment;
                        }
                        args = new UpgradeFragment.UpgradeArguments();
                        args.setFeature(Feature.Dashboards);
                        args.setDismissalKind("none");
                        UpgradeFragment fragment = new UpgradeFragment();
                        fragment.setArguments(args.getArguments());
                        return fragment;
                    }
                    return new SummaryFragment();
                }
                // Id 0 shows the route history list with route id -1.
                RouteHistoryFragment.RouteHistoryPrefs prefs = new RouteHistoryFragment.RouteHistoryPrefs();
                prefs.setRouteId(-1);
                RouteHistoryFragment fragment = new RouteHistoryFragment();
                fragment.setArguments(prefs.getArguments());
                return fragment;
            }
        });
        tabLay.setupWithViewPager(pager);
        content.addView(pager);
        return content;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.getString("History"));
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        this.tabs = OptionList.create();
        this.tabs.add(0);
        this.tabs.add(1);
        // Tabs 2 and 3 appear only when FeatureGate reports Dashboards as visible, giving either
        // two or four tabs.
        if (FeatureGate.isVisible(Feature.Dashboards)) {
            this.tabs.add(2);
            this.tabs.add(3);
        }
    }
}
