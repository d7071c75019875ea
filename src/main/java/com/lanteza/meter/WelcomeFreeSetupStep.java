/*
 * Supplies the free-tier welcome setup step as an UpgradeFragment for the SetupWelcomeFree feature
 * with dismissal kind "none", logging a tracking event each time the fragment is created.
 */
package com.lanteza.meter;

import androidx.fragment.app.Fragment;

final class WelcomeFreeSetupStep extends SetupStep {

    @Override
    Fragment createFragment() {
        TapstreamStubs.trackTapstreamEvent("setup-welcome-free");
        UpgradeFragment.UpgradeArguments args = new UpgradeFragment.UpgradeArguments();
        args.setFeature(Feature.SetupWelcomeFree);
        args.setDismissalKind("none");
        Fragment fragment = new UpgradeFragment();
        fragment.setArguments(args.build());
        return fragment;
    }

    @Override
    String getKey() {
        return "setupWelcomeFree";
    }

    @Override
    SetupStep.StepType getStepType() {
        return SetupStep.StepType.WelcomeFree;
    }

    @Override
    String getSubtitle() {
        return AppUtils.getWelcomeSubtitle();
    }

    @Override
    boolean isRequired() {
        // getKey also names the done flag, so changing that key would make the step required
        // again.
        return !DoneFlagStore.isDone(getKey()) && !AppState.isElite() && !AppState.isTrial();
    }
}
