/*
 * Setup step for sharing that builds a ShareSetupFragment from default ShareArguments. It counts
 * as required only for elite users whose setupShare flag is unset. On launch it sets the separate
 * setupShareHealth flag after the base launch runs.
 */
package com.lanteza.meter;

import androidx.fragment.app.Fragment;

/**
 * 共享设置步骤
 */
final class ShareSetupStep extends SetupStep {

	ShareSetupStep()
	{
	}

	@Override
	String getKey()
	{
		return "setupShare";
	}

	@Override
	Fragment createFragment()
	{
		LifecycleFragment.ModalArguments modalArguments = new ShareSetupFragment.ShareArguments();
		Fragment fragment = new ShareSetupFragment();

		fragment.setArguments(modalArguments.getArguments());

		return fragment;
	}

	@Override
	void launch()
	{
		super.launch();

		DoneFlagStore.markDone("setupShareHealth");
	}

	@Override
	StepType getStepType()
	{
		return StepType.Share;
	}

	@Override
	String getSubtitle()
	{
		return AppUtils.getLocalizedString("Share");
	}

	@Override
	boolean isRequired()
	{
		return !DoneFlagStore.isDone(getKey()) && AppState.isElite();
	}
}
