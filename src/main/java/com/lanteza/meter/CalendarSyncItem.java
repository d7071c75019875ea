/*
 * Status entry for calendar sync. It is available when the feature gate allows calendar sync, and
 * connected only when sync is enabled and calendar use is allowed.
 */
package com.lanteza.meter;

final class CalendarSyncItem extends StatusItem {

	@Override
	boolean isAvailable() {
		return FeatureGate.isAllowed(Feature.CalendarSync);
	}

	@Override
	boolean isConnected() {
		return CalendarSettings.isSyncEnabled() && CalendarSettings.canUseCalendar(false);
	}

    @Override
	String getIconName() {
		return "status_icon_calendar";
	}

    @Override
	String getDisplayName() {
		return AppUtils.localize("SyncWithCalendar");
	}
}
