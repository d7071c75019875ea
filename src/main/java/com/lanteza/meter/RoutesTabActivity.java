/*
 * Shows the routes area as a swipeable tab strip. onBeforeCreate fills tabs with ids 0, 1 and 3,
 * and inserts 2 before 3 when the Dashboards feature is visible; createContentView reads that
 * list. The pager adapter maps each position to an id with idAt and picks the fragment and the
 * title from that id. For example, with Dashboards hidden, tabs holds 0, 1, 3 and position 2 shows
 * the paths list.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public final class RoutesTabActivity extends MeterActivity {
  private OptionList tabs;
  /**
   * Assigned once when the class loads, so every instance gives its pager the same view id.
   */
  private static final int viewPagerId = AppUtils.newViewId();

  @Override
  View createContentView() {
    LinearLayout container = new LinearLayout(getThisContext());
    container.setOrientation(LinearLayout.VERTICAL);

    TabLayout tabView = new TabLayout(getThisContext());

    // setupWithViewPager below repopulates the strip from the adapter's page titles, replacing
    // these blank tabs.
    for (int i = 0; i < tabs.size(); i++) {
      TabLayout.Tab e = tabView.newTab();

      tabView.addTab(e);
    }
    tabView.setTabGravity(TabLayout.GRAVITY_FILL);

    container.addView(tabView);

    SafeViewPager pager = new SafeViewPager(getThisContext());

    pager.setId(viewPagerId);
    pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
      @Override
      public Fragment getItem(int position) {
        int id = tabs.idAt(position);
        UpgradeFragment.UpgradeArguments args;
        Fragment fragment = null;
        String key;

        switch (id) {
          case 0:
            fragment = new RouteListFragment();
            break;

          case 1: {
            // The summary fragment is given route id -1.
            RouteCsvFragment.RouteArguments prefs = new RouteCsvFragment.RouteArguments();
            prefs.setRouteId(-1);
            fragment = new RouteCsvFragment();
            fragment.setArguments(prefs.getArguments());
            break;
          }

          // The Dashboard tab always shows the upgrade fragment for Dashboards, with dismissal
          // kind "none".
          case 2:
            args = new UpgradeFragment.UpgradeArguments();
            args.setFeature(Feature.Dashboards);
            key = "none";

            args.setDismissalKind(key);
            fragment = new UpgradeFragment();
            fragment.setArguments(args.getArguments());
            break;

          case 3:
            fragment = new PathsListFragment();
            break;
        }
        return fragment;
      }

      @Override
      public int getCount() {
        return tabs.size();
      }

      @Override
      public CharSequence getPageTitle(int position) {
        int id = tabs.idAt(position);
        String titleId = null;

        switch (id) {
          case 0:
            titleId = AppUtils.getString("List");
            break;

          case 1:
            titleId = AppUtils.getString("Summary");
            break;

          case 2:
            titleId = AppUtils.getString("Dashboard");
            break;

          case 3:
            titleId = AppUtils.getString("Paths");
            break;
        }
        return titleId;
      }
    });

    tabView.setupWithViewPager(pager);

    container.addView(pager);

    return container;
  }

  @Override
  void onBeforeCreate() {
    super.onBeforeCreate();

    tabs = OptionList.create();
    tabs.add(0);
    tabs.add(1);
    if (FeatureGate.isVisible(Feature.Dashboards)) {
      tabs.add(2);
    }
    tabs.add(3);
  }

  @Override
  void onContentReady() {
    super.onContentReady();

    String titleString = AppUtils.getString("Routes");
    setTitle(titleString);
  }

  static final class RoutesTabLauncher extends MeterActivity.ActivityIntent {
    RoutesTabLauncher() {
      super(RoutesTabActivity.class);
    }
  }
}
