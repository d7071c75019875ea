/*
 * Shows a tabbed shoes screen: a tab strip above a swipeable pager. The pages are a shoe list, a
 * summary and, only when the dashboards feature is visible, an upgrade page for that feature.
 * onBeforeCreate fills tabSource with tab ids, and the pager adapter and the tab strip both take
 * their count, pages and titles from it. A page is chosen by the id at a position rather than by
 * the position itself, so leaving out the dashboard tab does not change the others.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public final class ShoesTabActivity extends MeterActivity {
	@Override
	View createContentView() {
		LinearLayout contentLayout = new LinearLayout(getThisContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		TabLayout tabHost = new TabLayout(getThisContext());
		for (int ix = 0; ix < tabSource.size(); ix++) {
			tabHost.addTab(tabHost.newTab());
		}
		tabHost.setTabGravity(TabLayout.GRAVITY_FILL);
		contentLayout.addView(tabHost);
		SafeViewPager viewPager = new SafeViewPager(getThisContext());
		// FragmentPagerAdapter tags the fragments it creates with the pager's id, so the pager
		// needs an id before the adapter is set.
		viewPager.setId(tabsViewId);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return tabSource.size();
			}

			@Override
			public Fragment getItem(int position) {
				Fragment fragment;
				switch (tabSource.idAt(position)) {
					case 0:
						// The list tab always asks the fragment to set the selected shoe id.
						final ShoesListFragment.Arguments args = new ShoesListFragment.Arguments();
						args.setSetSelectedShoesId(true);
						fragment = new ShoesListFragment();
						fragment.setArguments(args.getArguments());
						break;
					case 1:
						fragment = new ShoesCsvFragment();
						break;
					case 2:
						final UpgradeFragment.UpgradeArguments flowControl = new UpgradeFragment.UpgradeArguments();
						flowControl.setFeature(Feature.Dashboards);
						flowControl.setDismissalKind("none");
						fragment = new UpgradeFragment();
						fragment.setArguments(flowControl.getArguments());
						break;
					default:
						// An id with no case gets no page and no title.
						fragment = null;
						break;
				}
				return fragment;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				String title;
				switch (tabSource.idAt(position)) {
					case 0:
						title = AppUtils.getLocalizedString("List");
						break;
					case 1:
						title = AppUtils.getLocalizedString("Summary");
						break;
					case 2:
						title = AppUtils.getLocalizedString("Dashboard");
						break;
					default:
						title = null;
						break;
				}
				return title;
			}
		});
		tabHost.setupWithViewPager(viewPager);
		contentLayout.addView(viewPager);
		return contentLayout;
	}

	@Override
	void onContentReady() {
		super.onContentReady();
		setTitle(AppUtils.getLocalizedString("ShoesPlu"));
	}

	@Override
	void onBeforeCreate() {
		super.onBeforeCreate();
		tabSource = OptionList.create();
		tabSource.add(0);
		tabSource.add(1);
		if (FeatureGate.isVisible(Feature.Dashboards)) {
			tabSource.add(2);
		}
	}

	/**
	 * Static, so every instance of this screen gives its pager the same id.
	 */
	private static final int tabsViewId = AppUtils.createViewId();
	private OptionList tabSource;

	static final class TabsActivityLauncher extends ActivityIntent {
		TabsActivityLauncher() {
			super(ShoesTabActivity.class);
		}
	}
}
