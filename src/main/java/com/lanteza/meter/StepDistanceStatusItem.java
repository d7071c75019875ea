/*
 * Status entry for step-based distance: offered when the Pedometer tier check passes, and
 * connected only when a current activity exists and uses step distance.
 */
package com.lanteza.meter;

final class StepDistanceStatusItem extends StatusItem {
   @Override
   boolean isAvailable() {
      return FeatureGate.checkTier(Feature.Pedometer);
   }

   @Override
   boolean isConnected() {
      UserActivity activity = RunModel.getCurrentActivity();
      return activity != null && activity.usesStepDistance();
   }

   @Override
   String getIconName() {
      return "status_icon_distance_from_steps";
   }

   @Override
   String getDisplayName() {
      return AppUtils.localizedString("SettingsUseStepDistance");
   }
}
