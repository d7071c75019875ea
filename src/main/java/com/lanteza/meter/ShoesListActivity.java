/*
 * Hosts a shoe list fragment in a full-size container and carries the list's launch options
 * through intent extras. createContentView reads the incoming intent with ShoesListExtras, copies
 * each option into ShoesListFragment.Arguments and adds the fragment to a container whose id is
 * generated at run time. onContentReady then sets the default title. SelectedShoesExtras carries
 * only a selected shoe id.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class ShoesListActivity extends MeterActivity {
	@Override
	View createContentView() {
		View contentLayout = new ContentLayout(this);
		// A generated id gives addContentFragment a container to attach the fragment to, so the
		// view must carry it before it is returned.
		int contentId = AppUtils.createViewId();
		contentLayout.setId(contentId);
		contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		ShoesListExtras extras = new ShoesListExtras(getIntent());
		ShoesListFragment.Arguments args = new ShoesListFragment.Arguments();
		args.setSetSelectedShoesId(extras.isSetSelectedShoesId());
		args.setAllowAppSetting(extras.isAllowAppSetting());
		args.setSelectedShoesId(extras.getSelectedShoesId());
		args.setModal(extras.isModal());
		Fragment fragment = new ShoesListFragment();
		fragment.setArguments(args.getArguments());
		addContentFragment(contentId, fragment);
		return contentLayout;
	}

	@Override
	void onContentReady() {
		super.onContentReady();
		setTitle(ShoesListFragment.Arguments.defaultTitle());
	}

	/**
	 * Reads and writes the options under keys passed through prefixKey, so a launcher and this
	 * activity must both go through this class to agree on them. The no-argument constructor
	 * builds an intent aimed at this activity, and the Intent constructor wraps the one the
	 * activity was started with.
	 */
	static final class ShoesListExtras extends ActivityIntent {
		boolean isAllowAppSetting() {
			return getIntent().getBooleanExtra(prefixKey("allowAppSetting"), false);
		}

		int getSelectedShoesId() {
			// Returns -2 when the extra was never set.
			return getIntent().getIntExtra(prefixKey("selectedShoesID"), -2);
		}

		boolean isSetSelectedShoesId() {
			return getIntent().getBooleanExtra(prefixKey("setSelectedShoesID"), false);
		}

		void setAllowAppSetting(boolean allowAppSetting) {
			getIntent().putExtra(prefixKey("allowAppSetting"), allowAppSetting);
		}

		void setSelectedShoesId(int selectedShoesId) {
			getIntent().putExtra(prefixKey("selectedShoesID"), selectedShoesId);
		}

		void setSetSelectedShoesId(boolean setSelectedShoesId) {
			getIntent().putExtra(prefixKey("setSelectedShoesID"), setSelectedShoesId);
		}

		ShoesListExtras() {
			super(ShoesListActivity.class);
		}

		ShoesListExtras(Intent intent) {
			super(intent);
		}
	}

	/**
	 * Uses the same selectedShoesID key as ShoesListExtras, so both read the same value from one
	 * intent.
	 */
	static final class SelectedShoesExtras extends IntentBase {
		int getSelectedShoesId() {
			return getIntent().getIntExtra(prefixKey("selectedShoesID"), -2);
		}

		void setSelectedShoesId(int selectedShoesId) {
			getIntent().putExtra(prefixKey("selectedShoesID"), selectedShoesId);
		}

		SelectedShoesExtras() {
		}

		SelectedShoesExtras(Intent intent) {
			super(intent);
		}
	}
}
