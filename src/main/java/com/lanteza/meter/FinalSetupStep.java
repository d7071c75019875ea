package com.lanteza.meter;

import android.content.Context;
import android.os.PowerManager;

import androidx.fragment.app.Fragment;

/**
 * The last setup step: the guide to letting the app record while the phone saves battery. It is
 * needed only while battery optimization still restricts the app.
 */
final class FinalSetupStep extends SetupStep {

    @Override
    String getKey() {
        return "setupBattery";
    }

    @Override
    StepType getStepType() {
        return StepType.Battery;
    }

    @Override
    String getSubtitle() {
        return AppUtils.getString("SetupBatteryTitle");
    }

    @Override
    boolean isRequired() {
        Context context = MeterApplication.getAppContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean restricted = powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        return !DoneFlagStore.isDone(getKey()) && restricted;
    }

    @Override
    Fragment createFragment() {
        Fragment fragment = new BatterySetupFragment();
        fragment.setArguments(new BatterySetupFragment.BatteryReminderState().getArguments());
        return fragment;
    }
}
