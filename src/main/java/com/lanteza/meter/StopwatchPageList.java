/*
 * Keeps the ordered list of stopwatch pages, caches it in a static instance and stores it as JSON
 * in the settings row with key 1. getInstance loads that JSON lazily through readFrom, prunes
 * hidden panes with refreshPages and caches the result. reset instead builds a default list with
 * addDefaultPages, which asks createPage for each layout and skips any layout that yields null.
 * Each page carries a position that addPage, insertPage, removePage and readFrom set from its list
 * index. registerNotifications rebuilds pages through StopwatchPageBuilder on launch and
 * device-added events, and unregisterNotifications drops both the listener and the cached list.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pages field holds StopwatchPage objects in display order, and writeTo and readFrom share the
 * kPageArray key.
 */
final class StopwatchPageList implements JsonWritable {

	/**
	 * Set by other code in the package; when it is true at the launch notification,
	 * disableUnsupportedPages runs once and the flag is cleared, so a later launch notification
	 * skips that step.
	 */
	static boolean pendingReset;
	/**
	 * The single listener subscribed to both notification names; kept so unregisterNotifications
	 * can remove it, and null when nothing is subscribed.
	 */
	private static NotificationListener notificationObserver;

	/**
	 * Cached list returned by getInstance; null until a list is loaded from the database or set
	 * through reset, and set back to null by unregisterNotifications.
	 */
	private static StopwatchPageList instance;

	/**
	 * After addPage, insertPage or removePage, each page's position equals its index in this list.
	 */
	private ArrayList pages = new ArrayList();

	private StopwatchPageList() {
		// keep people out - this isn't meant to be created directly
	}

	/**
	 * The listener is stored into the field inside the first subscribe call so the same object can
	 * be subscribed again below. Calling this a second time replaces the stored listener, and
	 * unregisterNotifications removes only the one stored last.
	 */
	static void registerNotifications() {
		ApplicationLog.logDebug("StopwatchPageList init");
		// Observe the notification that indicates when the application has finished being launched
		EventHub.subscribe("ABApplicationDidFinishLaunchingNotification", notificationObserver = new NotificationListener() {
			@Override
			public void onNotification(String name, Object param) {
				// The incoming name picks the branch, so one listener serves both subscriptions;
				// any other name falls through the switch and does nothing.
				switch (name) {
					case "ABApplicationDidFinishLaunchingNotification":
						// disableUnsupportedPages runs before the builder is configured, and
						// clearing the flag afterwards limits it to one run each time the flag is
						// set.
						if (pendingReset) {
							disableUnsupportedPages();
							pendingReset = false;
						}
						// Every launch notification configures a new builder, whether or not the
						// reset step ran.
						new StopwatchPageBuilder().configure();
						break;
					// A device added later rebuilds through a fresh builder without the reset
					// step.
					case "DeviceAddedNotification":
						new StopwatchPageBuilder().configure();
						break;
				}
			}
		});

		// Reuses the listener stored above, so both names reach the same switch.
		EventHub.subscribe("DeviceAddedNotification", notificationObserver);
	}

	/**
	 * Clears the cached list without saving it, so the next getInstance reloads from the settings
	 * row.
	 */
	static void unregisterNotifications() {
		setInstance(null, false);
		if (notificationObserver != null) {
			EventHub.unsubscribeAll(notificationObserver);
			notificationObserver = null;
		}
	}

	/**
	 * Returns null when the column holds no JSON object, which getInstance treats as nothing
	 * stored; otherwise it builds an empty list and fills it through readFrom.
	 */
	private static StopwatchPageList loadFromDatabase() {
		SQLStatement statement = new SQLStatement("SELECT stopwatchPageList FROM settings WHERE key=1");
		// Steps once, so only the first row matching key 1 is read, and the statement is closed
		// before the JSON is parsed.
		statement.step();
		JSONObject jsonObject = statement.columnJsonObject();
		statement.close();

		StopwatchPageList pageList = null;
		if (jsonObject != null) {
			JsonValueReader jsonReader = new JsonValueReader(jsonObject);
			pageList = new StopwatchPageList();
			pageList.readFrom(jsonReader);
		}
		return pageList;
	}

	/**
	 * Reads the same column as text; both a null column and an empty string count as empty.
	 */
	static boolean isSettingsEmpty() {
		SQLStatement statement = new SQLStatement("SELECT stopwatchPageList FROM settings WHERE key=1");
		statement.step();
		String t = statement.columnString();
		statement.close();

		return t == null || t.isEmpty();
	}

	/**
	 * Builds a new page for one layout, or returns null when no branch matches or the branch's
	 * feature check fails. Gated branches test the layout and the tier in one condition, so a
	 * failed check falls through the remaining branches, none of which compare equal to that
	 * layout, and page stays null. Each branch sets the page type, adds panes in display order and
	 * fills stat slots by index through statAt, calling finish after each metric is set.
	 */
	static StopwatchPage createPage(RunLayout layout) {
		// When true, the branches below pick the variants with more stat slots and different pane
		// sizes.
		boolean bigScreen = MeterApplication.alwaysEnabled();
		StopwatchPage page = null;

		// A Blank page gets no page type set here and no panes.
		if (layout == RunLayout.Blank) {
			page = new StopwatchPage();

		} else if (layout == RunLayout.Test) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				// The Test page has three panes colored red, green and blue, with no pane sizes
				// set.
				StopwatchPane pane = new StopwatchPane();
				pane.setBackgroundColor(ColorScheme.SystemRed);
				page.getPanes().add(pane);
			}
			{
				StopwatchPane pane = new StopwatchPane();
				pane.setBackgroundColor(ColorScheme.SystemGreen);
				page.getPanes().add(pane);
			}
			{
				StopwatchPane pane = new StopwatchPane();
				pane.setBackgroundColor(ColorScheme.SystemBlue);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.MainOverview) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				MapPane pane = new MapPane();
				// On a big screen the three panes are sized 40, 40 and 30; otherwise they are
				// sized 20, 40 and 20.
				pane.setPaneSize(bigScreen ? 40 : 20);
				page.getPanes().add(pane);
			}
			{
				StatsPane pane = new StatsPane();
				pane.setPaneSize(40);
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.RunTime);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(1);
					stat.setMetric(MetricField.Distance);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(2);
					stat.setMetric(MetricField.SpeedPace);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(3);
					// The Walk sport shows calories in the fourth slot; every other sport shows
					// AverageSpeedPace there.
					stat.setMetric(AppUtils.getSportType() == SportType.Walk ? MetricField.Calories : MetricField.AverageSpeedPace);
					stat.finish();
				}
				page.getPanes().add(pane);
			}
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setPaneSize(bigScreen ? 30 : 20);
				pane.setDisplayMode(GraphType.SpeedPaceByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.MainStats) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.RunTime);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(1);
					stat.setMetric(MetricField.Distance);
					stat.finish();
				}
				// The big-screen variant fills twelve slots, indexes 0 to 11, and the other
				// variant fills eight, indexes 0 to 7; both share the first two metrics set above.
				if (bigScreen) {
					{
						StatField stat = pane.statAt(2);
						stat.setMetric(MetricField.FromAnyBMWTime);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(3);
						stat.setMetric(MetricField.RemainingDistance);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.SpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.OdometerAll);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(6);
						stat.setMetric(MetricField.AverageSpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(7);
						stat.setMetric(MetricField.Calories);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(8);
						stat.setMetric(MetricField.FastestSpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(9);
						stat.setMetric(MetricField.Elevation);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(10);
						stat.setMetric(MetricField.Ascent);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(11);
						stat.setMetric(MetricField.Descent);
						stat.finish();
					}
				} else {
					{
						StatField stat = pane.statAt(2);
						stat.setMetric(MetricField.SpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(3);
						stat.setMetric(MetricField.RemainingDistance);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.AverageSpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.Calories);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(6);
						stat.setMetric(MetricField.FastestSpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(7);
						stat.setMetric(MetricField.FromAnyBMWTime);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.MainStatsAndMap) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				pane.setPaneSize(50);
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.RunTime);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(1);
					stat.setMetric(MetricField.Distance);
					stat.finish();
				}
				// Six slots on a big screen and four otherwise; in the four-slot form the last
				// metric depends on the sport, as on the overview page.
				if (bigScreen) {
					{
						StatField stat = pane.statAt(2);
						stat.setMetric(MetricField.SpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(3);
						stat.setMetric(MetricField.RemainingDistance);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.AverageSpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.Calories);
						stat.finish();
					}
				} else {
					{
						StatField stat = pane.statAt(2);
						stat.setMetric(MetricField.SpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(3);
						stat.setMetric(AppUtils.getSportType() == SportType.Walk ? MetricField.Calories : MetricField.AverageSpeedPace);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}
			{
				MapPane pane = new MapPane();
				pane.setPaneSize(50);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.ElevationStatsAndGraph) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				pane.setPaneSize(50);
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.Ascent);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(1);
					stat.setMetric(MetricField.Descent);
					stat.finish();
				}
				if (bigScreen) {
					{
						StatField stat = pane.statAt(2);
						stat.setMetric(MetricField.Elevation);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(3);
						stat.setMetric(MetricField.Grade);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.PreviousSplitAscent);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.CurrentSplitAscent);
						stat.finish();
					}
				} else {
					{
						StatField stat = pane.statAt(2);
						stat.setMetric(MetricField.Elevation);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(3);
						stat.setMetric(MetricField.Distance);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setPaneSize(50);
				pane.setDisplayMode(GraphType.AltitudeByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.SpeedPaceStatsAndGraph) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				pane.setPaneSize(50);
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.SpeedPace);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(1);
					stat.setMetric(MetricField.AverageSpeedPace);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(2);
					stat.setMetric(MetricField.FastestSpeedPace);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(3);
					stat.setMetric(MetricField.FromAnyBMWTime);
					stat.finish();
				}
				// Only big screens get the previous and current split averages in slots 4 and 5;
				// the graph pane below is the same either way.
				if (bigScreen) {
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.PreviousSplitAverageSpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.CurrentSplitAverageSpeedPace);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setPaneSize(50);
				pane.setDisplayMode(GraphType.SpeedPaceByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.HeartRateStatsAndGraph && FeatureGate.checkTier(Feature.Sensors)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				pane.setPaneSize(50);
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.HeartRate);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(1);
					stat.setMetric(MetricField.AverageHeartRate);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(2);
					stat.setMetric(MetricField.MaximumHeartRate);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(3);
					stat.setMetric(MetricField.Calories);
					stat.finish();
				}
				if (bigScreen) {
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.PreviousSplitAverageHeartRate);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.CurrentSplitAverageHeartRate);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setPaneSize(50);
				pane.setDisplayMode(GraphType.HeartRateByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.CycleCadenceStatsAndGraph && FeatureGate.checkTier(Feature.Sensors)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				pane.setPaneSize(50);
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.CycleCadence);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(1);
					stat.setMetric(MetricField.AverageCycleCadence);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(2);
					stat.setMetric(MetricField.WheelRPM);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(3);
					stat.setMetric(MetricField.MaximumCycleCadence);
					stat.finish();
				}
				if (bigScreen) {
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.PreviousSplitAverageCycleCadence);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.CurrentSplitAverageCycleCadence);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setPaneSize(50);
				pane.setDisplayMode(GraphType.CycleCadenceByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.StepCadenceStatsAndGraph && FeatureGate.checkTier(Feature.Pedometer)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				pane.setPaneSize(50);
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.StepCadence);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(1);
					stat.setMetric(MetricField.MaximumStepCadence);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(2);
					stat.setMetric(MetricField.Steps);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(3);
					stat.setMetric(MetricField.AverageStepCadence);
					stat.finish();
				}
				if (bigScreen) {
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.CurrentSplitSteps);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.CurrentSplitAverageStepCadence);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setPaneSize(50);
				pane.setDisplayMode(GraphType.StepCadenceByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.PowerStats && FeatureGate.checkTier(Feature.Sensors)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				if (bigScreen) {
					{
						StatField stat = pane.statAt(0);
						stat.setMetric(MetricField.Power);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(1);
						stat.setMetric(MetricField.AveragePower);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(2);
						stat.setMetric(MetricField.AveragePower3Sec);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(3);
						stat.setMetric(MetricField.AdjustedPower);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.AveragePower5Min);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.PowerOutput);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(6);
						stat.setMetric(MetricField.PeakPower5Min);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(7);
						stat.setMetric(MetricField.PowerVariability);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(8);
						stat.setMetric(MetricField.PowerIntensity);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(9);
						stat.setMetric(MetricField.PowerScore);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(10);
						stat.setMetric(MetricField.PowerBalance);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(11);
						stat.setMetric(MetricField.AveragePowerBalance);
						stat.finish();
					}
				} else {
					{
						StatField stat = pane.statAt(0);
						stat.setMetric(MetricField.Power);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(1);
						stat.setMetric(MetricField.AveragePower);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(2);
						stat.setMetric(MetricField.AveragePower3Sec);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(3);
						stat.setMetric(MetricField.AdjustedPower);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.PowerIntensity);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.PowerScore);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(6);
						stat.setMetric(MetricField.PowerBalance);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(7);
						stat.setMetric(MetricField.PowerOutput);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.PowerStatsAndGraph && FeatureGate.checkTier(Feature.Sensors)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				pane.setPaneSize(50);
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.Power);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(1);
					stat.setMetric(MetricField.AveragePower);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(2);
					stat.setMetric(MetricField.AveragePower3Sec);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(3);
					stat.setMetric(MetricField.CycleCadence);
					stat.finish();
				}
				if (bigScreen) {
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.PreviousSplitAveragePower);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.CurrentSplitAveragePower);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setPaneSize(50);
				pane.setDisplayMode(GraphType.PowerByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.Map) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				MapPane pane = new MapPane();
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.SpeedPaceGraphAndElevationGraph) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setPaneSize(50);
				pane.setDisplayMode(GraphType.SpeedPaceByDistance);
				page.getPanes().add(pane);
			}
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setPaneSize(50);
				pane.setDisplayMode(GraphType.AltitudeByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.SpeedPaceGraph) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setDisplayMode(GraphType.SpeedPaceByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.HeartRateGraph && FeatureGate.checkTier(Feature.Sensors)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setDisplayMode(GraphType.HeartRateByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.CycleCadenceGraph && FeatureGate.checkTier(Feature.Sensors)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setDisplayMode(GraphType.CycleCadenceByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.StepCadenceGraph && FeatureGate.checkTier(Feature.Pedometer)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setDisplayMode(GraphType.StepCadenceByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.PowerGraph && FeatureGate.checkTier(Feature.Sensors)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StopwatchGraphPane pane = new StopwatchGraphPane();
				pane.setDisplayMode(GraphType.PowerByDistance);
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.Splits) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				SplitsPane pane = new SplitsPane();
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.Intervals && FeatureGate.checkTier(Feature.Intervals)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				IntervalsPane pane = new IntervalsPane();
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.HeartRateZones && FeatureGate.checkTier(Feature.Zones)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				ZonesPane pane = new ZonesPane();
				// The zone set id is set only when a heart rate zone set is found; otherwise the
				// pane keeps whatever id it was constructed with.
				ZoneSet z = ZoneSet.findHeartRate();
				if (z != null) {
					pane.setZoneSetId(z.getId());
				}
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.Odometers) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.OdometerYesterday);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(1);
					stat.setMetric(MetricField.OdometerToday);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(2);
					stat.setMetric(MetricField.OdometerLastWeek);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(3);
					stat.setMetric(MetricField.OdometerThisWeek);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(4);
					stat.setMetric(MetricField.OdometerLastMonth);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(5);
					stat.setMetric(MetricField.OdometerThisMonth);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(6);
					stat.setMetric(MetricField.OdometerLastYear);
					stat.finish();
				}
				{
					StatField stat = pane.statAt(7);
					stat.setMetric(MetricField.OdometerThisYear);
					stat.finish();
				}
				if (bigScreen) {
					{
						StatField stat = pane.statAt(11);
						stat.setMetric(MetricField.OdometerAll);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.Workout) {
			// Workout and Progress test the activity type, not the sport type: they are built when
			// the Plans tier is present or the activity is Run or Run5K, and otherwise page is set
			// to null.
			ActivityType activityType = AppUtils.getActivityType();
			if (FeatureGate.checkTier(Feature.Plans) || activityType == ActivityType.Run ||
					activityType == ActivityType.Run5K) {
				page = new StopwatchPage();
				page.setPageType(layout);
				{
					WorkoutPane pane = new WorkoutPane();
					page.getPanes().add(pane);
				}
				
			} else {
				page = null;
			}
			
		} else if (layout == RunLayout.Progress) {
			ActivityType activityType = AppUtils.getActivityType();
			if (FeatureGate.checkTier(Feature.Plans) || activityType == ActivityType.Run ||
					activityType == ActivityType.Run5K) {
				page = new StopwatchPage();
				page.setPageType(layout);
				{
					// The Progress page holds a StopwatchPageFragment as its only pane.
					StopwatchPageFragment pane = new StopwatchPageFragment();
					page.getPanes().add(pane);
				}
				
			} else {
				page = null;
			}
			
		} else if (layout == RunLayout.Music && FeatureFlags.isAllowed(Feature.MusicPlayer)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				MusicPane pane = new MusicPane();
				page.getPanes().add(pane);
			}
			
		} else if (layout == RunLayout.LargeAndSmallStats) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				StatsPane pane = new StatsPane();
				pane.setPaneSize(50);
				// The first pane shows only RunTime at large text size; the second pane carries
				// six stats on a big screen and four otherwise.
				pane.setTextSize(ScaleSize.Large);
				{
					StatField stat = pane.statAt(0);
					stat.setMetric(MetricField.RunTime);
					stat.finish();
				}
				page.getPanes().add(pane);
			}
			{
				StatsPane pane = new StatsPane();
				pane.setPaneSize(50);
				if (bigScreen) {
					{
						StatField stat = pane.statAt(0);
						stat.setMetric(MetricField.SpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(1);
						stat.setMetric(MetricField.Distance);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(2);
						stat.setMetric(MetricField.AverageSpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(3);
						stat.setMetric(MetricField.Calories);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(4);
						stat.setMetric(MetricField.FastestSpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(5);
						stat.setMetric(MetricField.RemainingDistance);
						stat.finish();
					}
				} else {
					{
						StatField stat = pane.statAt(0);
						stat.setMetric(MetricField.SpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(1);
						stat.setMetric(MetricField.Distance);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(2);
						stat.setMetric(MetricField.AverageSpeedPace);
						stat.finish();
					}
					{
						StatField stat = pane.statAt(3);
						stat.setMetric(MetricField.RemainingDistance);
						stat.finish();
					}
				}
				page.getPanes().add(pane);
			}

		} else if (layout == RunLayout.WeatherAndRoute && FeatureGate.checkTier(Feature.Weather)) {
			page = new StopwatchPage();
			page.setPageType(layout);
			{
				WeatherPane pane = new WeatherPane();
				// The two panes split the page 33 and 67 on a big screen and 50 and 50 otherwise,
				// and the map is set to TrackRoute mode.
				pane.setPaneSize(bigScreen ? 33 : 50);
				page.getPanes().add(pane);
			}
			{
				MapPane pane = new MapPane();
				pane.setMapMode(TrackingMode.TrackRoute);
				pane.setPaneSize(bigScreen ? 67 : 50);
				page.getPanes().add(pane);
			}

		}
		return page;
	}

	/**
	 * While no list is cached, each call queries the settings row again, so it keeps returning
	 * null until a list is stored or reset sets one. A loaded list has its hidden panes pruned
	 * before caching but is not written back, so the stored JSON keeps those panes until the next
	 * save.
	 */
	static StopwatchPageList getInstance() {
		if (instance == null) {
			StopwatchPageList storedList = loadFromDatabase();
			if (storedList != null) {
				storedList.refreshPages();
				setInstance(storedList, false);
			}
		}
		return instance;
	}

	/**
	 * Publishes the notification by name only, with no parameter object.
	 */
	static void postDidChangeNotification() {
		EventHub.publish("StopwatchPageListDidChangeNotification");
	}

	static void postWillChangeNotification() {
		EventHub.publish("StopwatchPageListWillChangeNotification");
	}

	/**
	 * Strips hidden panes from each page that has them and drops any page left with no panes. The
	 * index advances only when a page is kept, because removePage shifts the next page into the
	 * same slot: with pages A, B and C where B ends up empty, i stays 1 and C is checked next at
	 * index 1.
	 */
	private void refreshPages() {
		int i = 0;
		while (i < pages.size()) {
			StopwatchPage itemContainer = (StopwatchPage)pages.get(i);
			if (itemContainer.hasHiddenPane()) {
				itemContainer.removeHiddenPanes();
				// a page left without panes is dropped; the next page moves into slot i
				if (itemContainer.getPanes().isEmpty()) {
					removePage(i);
					continue;
				}
			}
			++i;
		}
	}

	/**
	 * Replaces the cached list with a new default one. The flag is passed as setInstance's saving
	 * argument, so true also writes the list to the settings row; no notification is published
	 * here.
	 */
	static void reset(boolean postNotification) {
		StopwatchPageList returnVal = new StopwatchPageList();
		returnVal.addDefaultPages();
		setInstance(returnVal, postNotification);
	}

	/**
	 * Serializes through writeTo and updates the settings row with key 1; an UPDATE creates no
	 * row, so nothing is stored if that row is absent.
	 */
	private static void save(StopwatchPageList pageList) {
		JsonWriter jsonWriter = new JsonWriter();
		pageList.writeTo(jsonWriter);

		SQLStatement statement = new SQLStatement("UPDATE settings SET stopwatchPageList=? WHERE key=1");
		statement.bindJsonObject(jsonWriter.getJson());
		statement.step();
		statement.close();
	}

	/**
	 * Marks page item ids in DoneFlagStore: seven ids when isPremium is true and six when isPlus
	 * is true. Each device source check marks the id of the page that addDefaultPages adds under
	 * the same check. An id can be marked more than once, for example stopwatchPageIntervals when
	 * both the premium and plus checks pass.
	 */
	static void disableUnsupportedPages() {
		if (AppState.isPremium()) {
			final String[] itemIds = {
					"stopwatchPageCycleCadenceStatsAndGraph",
					"stopwatchPageHeartRateStatsAndGraph",
					"stopwatchPageIntervals",
					"stopwatchPageMusic",
					"stopwatchPagePowerStatsAndGraph",
					"stopwatchPageProgress",
					"stopwatchPageWorkout"
			};
			for (String itemId : itemIds) {
				DoneFlagStore.markDone(itemId);
			}
		}
		if (DeviceSubsystem.isSourceReady()) {
			DoneFlagStore.markDone("stopwatchPageHeartRateStatsAndGraph");
		}
		if (DeviceSubsystem.isSourceAvailable()) {
			DoneFlagStore.markDone("stopwatchPageCycleCadenceStatsAndGraph");
		}
		if (DeviceSubsystem.isSourceSupported()) {
			DoneFlagStore.markDone("stopwatchPagePowerStatsAndGraph");
		}
		if (AppState.isPlus()) {
			final String[] itemIds = {
					"stopwatchPageIntervals",
					"stopwatchPageMusic",
					"stopwatchPageProgress",
					"stopwatchPageStepCadenceStatsAndGraph",
					"stopwatchPageWeatherAndRoute",
					"stopwatchPageWorkout"
			};
			for (String itemId : itemIds) {
				DoneFlagStore.markDone(itemId);
			}
		}
	}

	/**
	 * Caches the list, and only with saving true is it also persisted; save calls writeTo on the
	 * list, so saving a null list throws.
	 */
	static void setInstance(StopwatchPageList pageList, boolean saving) {
		instance = pageList;
		if (saving) {
			save(pageList);
		}
	}

	/**
	 * Returns the index of the first page with a pane needing location, or -1; the loop's update
	 * step keeps index in step with the iterator.
	 */
	int findActiveIndex() {
		int index = 0;
		for (Iterator pageIterator = pages.iterator(); pageIterator.hasNext(); ++index) {
			StopwatchPage page = (StopwatchPage)pageIterator.next();
			if (page.hasPaneNeedingLocation()) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public void writeTo(JsonWriter writer) {
		// Writes the pages under kPageArray, the key readFrom reads back.
		writer.encodeArrayList(pages, "kPageArray");
	}

	/**
	 * Appends the page and sets its position to the new last index, for example 3 when the list
	 * held three pages.
	 */
	void addPage(StopwatchPage page) {
		pages.add(page);
		page.setPosition(pages.size() - 1);
	}

	/**
	 * A null from createPage, for a layout that is unmatched or fails its feature check, is
	 * skipped without any signal.
	 */
	void addPageOfType(RunLayout layout) {
		StopwatchPage page = createPage(layout);
		if (page != null) {
			addPage(page);
		}
	}

	/**
	 * Builds the default order. For the Run5K sport, Workout and Progress lead the list; for any
	 * other sport they come last, as Progress then Workout. Pages guarded here by device checks
	 * are also tier-gated inside createPage, so both checks must pass, while Intervals has no
	 * check here and depends only on createPage's tier gate.
	 */
	void addDefaultPages() {
		SportType sportType = AppUtils.getSportType();
		if (sportType == SportType.Run5K) {
			addPageOfType(RunLayout.Workout);
			addPageOfType(RunLayout.Progress);
		}
		addPageOfType(RunLayout.MainOverview);
		addPageOfType(RunLayout.SpeedPaceStatsAndGraph);
		if (FeatureGate.checkTier(Feature.Pedometer)) {
			addPageOfType(RunLayout.StepCadenceStatsAndGraph);
		}
		addPageOfType(RunLayout.ElevationStatsAndGraph);
		if (DeviceSubsystem.isSourceReady()) {
			addPageOfType(RunLayout.HeartRateStatsAndGraph);
		}
		if (DeviceSubsystem.isSourceAvailable()) {
			addPageOfType(RunLayout.CycleCadenceStatsAndGraph);
		}
		if (DeviceSubsystem.isSourceSupported()) {
			addPageOfType(RunLayout.PowerStatsAndGraph);
		}
		if (FeatureGate.checkTier(Feature.Weather)) {
			addPageOfType(RunLayout.WeatherAndRoute);
		}
		if (FeatureFlags.isAllowed(Feature.MusicPlayer)) {
			addPageOfType(RunLayout.Music);
		}
		addPageOfType(RunLayout.Odometers);
		addPageOfType(RunLayout.Splits);
		addPageOfType(RunLayout.Intervals);
		if (AppUtils.getSportType() != SportType.Run5K) {
			addPageOfType(RunLayout.Progress);
			addPageOfType(RunLayout.Workout);
		}
	}

	/**
	 * True when any page has this type, using the first-match search in indexOfType.
	 */
	boolean hasPage(RunLayout layout) {
		return indexOfType(layout) >= 0;
	}

	/**
	 * Discards the current pages and rebuilds them from kPageArray. Entries that optJSONObject
	 * does not return as objects are skipped, and each kept page takes its array index as its
	 * position.
	 */
	public void readFrom(JsonValueReader jsonReader) {
		pages = new ArrayList();
		JSONArray arr = jsonReader.getJsonArray("kPageArray");
		int len = arr.length();
		for (int i = 0; i < len; i++) {
			JSONObject pageObj = arr.optJSONObject(i);
			if (pageObj != null) {
				JsonValueReader reader = new JsonValueReader(pageObj);
				StopwatchPage page = new StopwatchPage();
				page.readFrom(reader);
				page.setPosition(i);
				pages.add(page);
			}
		}
	}

	/**
	 * Inserts at position, shifting later pages right, then renumbers from position to the end;
	 * inserting at 1 into four pages renumbers indexes 1 to 4. Position must lie between 0 and the
	 * current size, or ArrayList.add throws.
	 */
	void insertPage(StopwatchPage page, int position) {
		pages.add(position, page);
		int numPages = pages.size();
		for (int i = position; i < numPages; ++i) {
			((StopwatchPage)pages.get(i)).setPosition(i);
		}
	}

	/**
	 * Returns the backing list itself, so adding or removing through it skips the position
	 * renumbering done by addPage, insertPage and removePage.
	 */
	ArrayList<StopwatchPage> getPages() {
		return pages;
	}

	/**
	 * Index of the first page whose type equals the layout, or -1 when no page matches.
	 */
	int indexOfType(RunLayout layout) {
		int typeCount = 0;
		for (Iterator pageCursor = pages.iterator(); pageCursor.hasNext();) {
			StopwatchPage page = (StopwatchPage)pageCursor.next();
			if (page.getPageType() == layout) {
				return typeCount;
			}
			typeCount++;
		}
		return -1;
	}

	/**
	 * Finds the index of the page holding this exact pane, comparing by reference. The break
	 * leaves only the pane loop, so scanning continues and the index of the last page holding it
	 * is returned, or -1 when none does.
	 */
	int indexOfItem(SettingsPane item) {
		int count = -1;
		int index = 0;
		for (Iterator pageCursor = pages.iterator(); pageCursor.hasNext(); index++) {
			StopwatchPage page = (StopwatchPage)pageCursor.next();
			for (Iterator paneCursor = page.getPanes().iterator(); paneCursor.hasNext();) {
				SettingsPane pane = (SettingsPane)paneCursor.next();
				if (pane == item) {
					count = index;
					break;
				}
			}
		}
		return count;
	}

	/**
	 * Same reference search as indexOfItem, but it returns the page itself, the last one holding
	 * the pane, or null when no page holds it.
	 */
	StopwatchPage findPageOfItem(SettingsPane item) {
		StopwatchPage returnVal = null;
		for (Iterator pagesIterator = pages.iterator(); pagesIterator.hasNext();) {
			StopwatchPage page = (StopwatchPage)pagesIterator.next();
			for (Iterator paneIterator = page.getPanes().iterator(); paneIterator.hasNext(); ) {
				SettingsPane pane = (SettingsPane)paneIterator.next();
				if (pane == item) {
					returnVal = page;
					break;
				}
			}
		}
		return returnVal;
	}

	/**
	 * Index of the first page with a pane needing refresh, or -1 when none has one.
	 */
	int indexOfFlaggedPage() {
		int index = 0;
		for (Iterator pageIterator = pages.iterator(); pageIterator.hasNext(); ++index) {
			StopwatchPage page = (StopwatchPage)pageIterator.next();
			if (page.hasPaneNeedingRefresh()) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Removes the page and renumbers only the pages that shifted left; removing index 1 from four
	 * pages gives the former pages 2 and 3 positions 1 and 2. A position out of range throws from
	 * ArrayList.remove.
	 */
	void removePage(int position) {
		pages.remove(position);
		int numPages = pages.size();
		for (int i = position; i < numPages; ++i) {
			((StopwatchPage)pages.get(i)).setPosition(i);
		}
	}
}
