/*
 * A setup step that is required for elite users whose done flag is not set. It sets useSteps on,
 * saves that setting, and shows an upgrade screen for the elite welcome feature.
 */
package com.lanteza.meter;

import androidx.fragment.app.Fragment;

final class SetupWelcomeEliteStep extends SetupStep
{
    private void markSetupDone() {
        AppUtils.useSteps = true;
        // Writes the new value to the settings row whose key is 1, then closes the statement.
        final SQLStatement sqlStatement = new SQLStatement("UPDATE settings SET useSteps=? WHERE key=1");
        sqlStatement.bindBoolean(AppUtils.useSteps);
        sqlStatement.step();
        sqlStatement.close();
    }

    @Override
    String getKey() {
        return "setupWelcomeElite";
    }

    @Override
    Fragment createFragment() {
        // Creating the fragment has side effects: the setting is saved and an event is tracked
        // before the screen is built.
        this.markSetupDone();
        TapstreamStubs.trackTapstreamEvent("setup-welcome-elite");
        final UpgradeFragment.UpgradeArguments upgradeArguments = new UpgradeFragment.UpgradeArguments();
        upgradeArguments.setFeature(Feature.SetupWelcomeElite);
        upgradeArguments.setDismissalKind("none");
        final UpgradeFragment upgradeFragment = new UpgradeFragment();
        upgradeFragment.setArguments(upgradeArguments.build());
        return upgradeFragment;
    }

    @Override
    StepType getStepType() {
        return StepType.WelcomeElite;
    }

    @Override
    String getSubtitle() {
        return AppUtils.localizedString("EliteTourTitle");
    }

    @Override
    boolean isRequired() {
        return !DoneFlagStore.isDone(this.getKey()) && AppState.isElite();
    }
}
