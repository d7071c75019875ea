/*
 * Status entry for MyFitnessPal: available when its feature tier check passes, connected when
 * BaseFirmwareHelper reports authorization, with a fixed icon name and localized title.
 */
package com.lanteza.meter;

final class MyFitnessPalStatusItem extends StatusItem {
   @Override
   boolean isAvailable() {
      return FeatureFlags.checkTier(Feature.MyFitnessPal);
   }

   @Override
   boolean isConnected() {
      return BaseFirmwareHelper.isAuthorized();
   }

   @Override
   String getIconName() {
      return "status_icon_my_fitness_pal";
   }

   @Override
   String getDisplayName() {
      return AppUtils.localizedString("TabMyFitnessPal");
   }
}
