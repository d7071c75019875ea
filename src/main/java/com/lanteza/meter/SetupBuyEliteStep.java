package com.lanteza.meter;

import androidx.fragment.app.Fragment;

// Buy Elite setup step.
final class SetupBuyEliteStep extends SetupStep {
    // Key under which completion of this step is stored.
    @Override
    String getKey() {
        // isRequired looks this key up in DoneFlagStore, so renaming it makes finished steps show
        // again.
        return "setupBuyElite";
    }

    // Create fragment.
    @Override
    Fragment createFragment() {
        UpgradeFragment.UpgradeArguments args = new UpgradeFragment.UpgradeArguments();
        args.setFeature(Feature.SetupBuyElite);
        args.setDismissalKind("none");
        Fragment fragment = new UpgradeFragment();
        fragment.setArguments(args.getArguments());
        return fragment;
    }

    // Get dismissal button label.
    @Override
    String getTitle() {
        return AppUtils.getString("Skip");
    }

    // Get step type.
    @Override
    SetupStep.StepType getStepType() {
        return StepType.BuyElite;
    }

    // Get subtitle.
    @Override
    String getSubtitle() {
        return AppUtils.getString("GoEliteTitle");
    }

    // Check if step is required.
    @Override
    boolean isRequired() {
        // Required only when the step is not yet done and the user is neither elite nor on a
        // trial.
        return !DoneFlagStore.isDone(this.getKey()) && !AppState.isElite() && !AppState.isTrial();
    }
}
