/*
 * Status entry for stop detection: it is available when the feature tier allows it, and shown as
 * connected only while a current activity has auto-pause enabled.
 */
package com.lanteza.meter;

final class StopDetectionSetting extends StatusItem {
  @Override boolean isAvailable() {
    return FeatureGate.checkTier(Feature.StopDetection);
  }

  @Override boolean isConnected() {
    final var activity = RunModel.getCurrentActivity();
    // Having no current activity counts as not connected.
    return activity != null && activity.isAutoPauseEnabled();
  }

  @Override String getIconName() {
    return "status_icon_stop_detection";
  }

  @Override String getDisplayName() {
    return AppUtils.getString("SettingsStopDetection");
  }
}
