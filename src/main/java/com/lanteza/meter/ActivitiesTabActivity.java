/*
 * Builds a vertical screen with a TabLayout above a SafeViewPager whose pages follow tabModel, a
 * list of tab ids filled in onBeforeCreate. Id 0 is the activity list, id 1 the summary, and id 2
 * a dashboards upgrade page. onBeforeCreate must run before createContentView, because the tab
 * loop and the adapter both read tabModel. The adapter maps each position to an id through idAt,
 * so titles and fragments follow the order in which ids were added.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

public final class ActivitiesTabActivity extends MeterActivity {

	/**
	 * Generated once per class load, so every instance gives its pager the same view id.
	 * FragmentPagerAdapter uses the container id when tagging its page fragments.
	 */
	private static final int containerId = AppUtils.generateId();

	private OptionList tabModel;

	@Override
	View createContentView() {
		// create the layout
		LinearLayout layout = new LinearLayout(getThisContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		// create the tab container
		TabLayout tabs = new TabLayout(getThisContext());
		for (int i = 0; i < tabModel.size(); ++i) {
			tabs.addTab(tabs.newTab());
		}
		tabs.setTabGravity(TabLayout.GRAVITY_FILL);
		layout.addView(tabs);

		// create the tab pages
		SafeViewPager body = new SafeViewPager(getThisContext());
		body.setId(containerId);
		body.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return(tabModel.size());
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// An id outside 0 to 2 yields a null title.
				int id = tabModel.idAt(position);
				switch (id) {
					case 0:
						return(AppUtils.localize("List"));

					case 1:
						return(AppUtils.localize("Summary"));

					case 2:
						return(AppUtils.localize("Dashboard"));

					default:
						return(null);
				}
			}

			@Override
			public Fragment getItem(int position) {
				int id = tabModel.idAt(position);
				switch (id) {
					case 0: {
						ActivitiesFragment.ActivitiesFragmentArgs builder = new ActivitiesFragment.ActivitiesFragmentArgs();
						// The list tab shows the fragment modal, leaving every other option at its
						// default.
						builder.setModal(true);
						ActivitiesFragment fragment = new ActivitiesFragment();
						fragment.setArguments(builder.getArguments());
						return(fragment);
					}

					case 1:
						return(new ActivitiesSummaryFragment());

					case 2: {
						UpgradeFragment.UpgradeArguments args = new UpgradeFragment.UpgradeArguments();
						args.setFeature(Feature.Dashboards);
						// The upgrade page is given the dismissal kind "none".
						args.setDismissalKind("none");
						UpgradeFragment upgradeFragment = new UpgradeFragment();
						upgradeFragment.setArguments(args.getArguments());
						return (upgradeFragment);
					}

					default:
						return(null);
				}
			}

		});
		// Links tab selection to the pager and fills the tab titles from getPageTitle.
		tabs.setupWithViewPager(body);
		layout.addView(body);

		// return the layout
		return(layout);
	}

	@Override
	void onContentReady()	{
		// chained
		super.onContentReady();

		// set the title
		setTitle(AppUtils.localize("TabActivities"));
	}

	@Override
	void onBeforeCreate()	{
		// chained
		super.onBeforeCreate();

		// build the tab model
		tabModel = OptionList.create();
		tabModel.add(0);
		tabModel.add(1);
		// When Dashboards is not visible, the model holds only ids 0 and 1, so the screen shows
		// two tabs.
		if (FeatureGate.isVisible(Feature.Dashboards)) {
			tabModel.add(2);
		}
	}

	static final class ActivitiesTabIntent extends ActivityIntent {

		ActivitiesTabIntent() {
			super(ActivitiesTabActivity.class);
		}

	}

}
