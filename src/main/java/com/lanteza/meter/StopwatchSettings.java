/*
 * Reads and writes stopwatch display settings held in static AppUtils fields. Each setter updates
 * the field, writes the matching column of settings row key=1, then publishes a change
 * notification, so subscribers already read the new value. getBackground reports White as System,
 * while isBlackBackground reads the raw field.
 */
package com.lanteza.meter;

abstract class StopwatchSettings {
	static ThemeMode getBackground() {
		final ThemeMode mode = AppUtils.stopwatchBackground;
		return mode == ThemeMode.White ? ThemeMode.System : mode;
	}

	static void setBackground(ThemeMode mode) {
		AppUtils.stopwatchBackground = mode;
		SQLStatement stmt = new SQLStatement("UPDATE settings SET stopwatchBackground=? WHERE key=1");
		stmt.bindInt(mode.getCode());
		stmt.step();
		stmt.close();
		EventHub.publish("StopwatchSettingsStopwatchBackgroundChangedNotification");
	}

	static boolean isBlackBackground() {
		return AppUtils.stopwatchBackground == ThemeMode.Black;
	}

	static void setStatsTextStyle(LineWeight style) {
		AppUtils.stopwatchStatsTextStyle = style;
		SQLStatement stmt = new SQLStatement(
			"UPDATE settings SET stopwatchStatsTextStyle=? WHERE key=1");
		stmt.bindInt(style.getValue());
		stmt.step();
		stmt.close();
		EventHub.publish("StopwatchSettingsStopwatchStatsTextStyleChangedNotification");
	}
}
