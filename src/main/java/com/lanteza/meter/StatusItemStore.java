/*
 * Keeps the app-wide ordered list of status icons in static state backed by the
 * stopwatchStatusIcon table. initialize must run first: it creates the list and the type map,
 * loads the saved order, appends any default icons not yet present and subscribes to the launch
 * notification; shutdown undoes the subscription and drops the collections. icons holds the order
 * and iconMap gives lookup by type, and the two are filled together; saveIcons rewrites the whole
 * table from the list.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

abstract class StatusItemStore
{
	private static ArrayList icons;
	private static Map iconMap;
	private static StatusItem moreIcon;
	private static boolean dirty;
	private static NotificationListener launchListener;

	static void onAppLaunched()
	{
		StatusItemStore.onLaunchedEvent();
	}

	/**
	 * Skips null or Unused types, types already in the map and unavailable icons. Icons loaded
	 * from storage therefore keep their saved position and enabled flag, and new ones go to the
	 * end and set dirty.
	 */
	private static void addIcon(Integration type, boolean enabled)
	{
		if(isUnused(type) == false && iconMap.containsKey(type) == false)
		{
			final StatusItem icon_1 = StatusItem.create(type);
			if(icon_1 != null && icon_1.isAvailable())
			{
				icon_1.setEnabled(enabled);
				icons.add(icon_1);
				iconMap.put(type, icon_1);
				StatusItemStore.dirty = true;
			}
		}
	}

	// Adds any icons missing from the stored list and saves if something was added
	private static void addDefaultIcons()
	{
		// dirty is cleared first, so the save below happens only when this pass added an icon.
		StatusItemStore.dirty = false;
		StatusItemStore.addIcon(Integration.Indoors, true);
		StatusItemStore.addIcon(Integration.Offline, true);
		StatusItemStore.addIcon(Integration.StopDetection, true);
		// The boolean is the enabled state of a newly added icon; Steps, Altimeter, Thermometer,
		// LantezaDisplay and Health start disabled.
		StatusItemStore.addIcon(Integration.Steps, false);
		StatusItemStore.addIcon(Integration.DistanceFromSteps, true);
		StatusItemStore.addIcon(Integration.HeartRateSensor, true);
		StatusItemStore.addIcon(Integration.SpeedSensor, true);
		StatusItemStore.addIcon(Integration.CrankSensor, true);
		StatusItemStore.addIcon(Integration.PowerSensor, true);
		StatusItemStore.addIcon(Integration.Altimeter, false);
		StatusItemStore.addIcon(Integration.Thermometer, false);
		StatusItemStore.addIcon(Integration.LantezaDisplay, false);
		StatusItemStore.addIcon(Integration.Rflkt, true);
		StatusItemStore.addIcon(Integration.CasioWatch, true);
		StatusItemStore.addIcon(Integration.Friends, true);
		StatusItemStore.addIcon(Integration.EmailUpdates, true);
		StatusItemStore.addIcon(Integration.Facebook, true);
		StatusItemStore.addIcon(Integration.Twitter, true);
		StatusItemStore.addIcon(Integration.Strava, true);
		StatusItemStore.addIcon(Integration.MyFitnessPal, true);
		StatusItemStore.addIcon(Integration.Calendar, true);
		StatusItemStore.addIcon(Integration.Health, false);
		if(StatusItemStore.dirty == true)
		{
			StatusItemStore.saveIcons();
		}
	}

	private static void onLaunchedEvent()
	{
	}

	static void initialize()
	{
		ApplicationLog.logDebug("StopwatchStatus init");
		StatusItemStore.icons = new ArrayList();
		StatusItemStore.iconMap = new HashMap();
		StatusItemStore.moreIcon = StatusItem.create(Integration.More);
		StatusItemStore.loadIcons();
		StatusItemStore.addDefaultIcons();
		EventHub.subscribe("ABApplicationDidFinishLaunchingNotification", StatusItemStore.launchListener = new NotificationListener()
		{

			@Override
			public void onNotification(final String id, final Object object)
			{
				if(id.equals("ABApplicationDidFinishLaunchingNotification"))
				{
					StatusItemStore.onAppLaunched();
				}
			}
		});
	}

	static void shutdown()
	{
		if(StatusItemStore.launchListener != null)
		{
			EventHub.unsubscribeAll(StatusItemStore.launchListener);
			StatusItemStore.launchListener = null;
		}
		StatusItemStore.icons = null;
		StatusItemStore.iconMap = null;
		StatusItemStore.moreIcon = null;
	}

	// Returns at most maxCount icons; when more are shown, the last slot becomes the "more" icon
	static ArrayList getEnabledIcons(int maxCount)
	{
		// With maxCount 3 and five enabled, connected icons a to e, the icons a, b and c are
		// added; then d finds the list full and slot 2 becomes the more icon, giving [a, b, more].
		// Exactly three such icons give [a, b, c], and a maxCount of 0 or less gives an empty
		// list.
		final ArrayList result = new ArrayList();
		if(maxCount > 0)
		{
			int size = 0;
			for(final StatusItem icon : (ArrayList<StatusItem>) StatusItemStore.icons)
			{
				if(icon.isEnabled() && icon.isConnected())
				{
					size = result.size();
					if(size >= maxCount)
					{
						result.set(size - 1, StatusItemStore.moreIcon);
						return result;
					}
					result.add(icon);
				}
			}
		}
		return result;
	}

	static ArrayList getIcons()
	{
		// Returns the live list, so changes made through it are seen by getEnabledIcons and
		// written by the next saveIcons.
		return StatusItemStore.icons;
	}

	private static void loadIcons()
	{
		final SQLStatement select = new SQLStatement("SELECT iconID, enabled FROM stopwatchStatusIcon ORDER BY iconIndex ASC");
		while(select.step() == true)
		{
			final int code = select.columnInt();
			final Integration type = Integration.fromCode(code);
			final boolean enabled = select.columnBoolean();
			// Unknown codes, Unused types and unavailable icons are dropped here, so the next save
			// leaves them out of the table.
			if(type != null && isUnused(type) == false)
			{
				final StatusItem icon = StatusItem.create(type);
				if(icon != null && icon.isAvailable())
				{
					icon.setEnabled(enabled);
					StatusItemStore.icons.add(icon);
					StatusItemStore.iconMap.put(icon.getType(), icon);
				}
			}
		}
		select.close();
	}

	private static boolean isUnused(Integration integration)
	{
		return integration == null || integration == Integration.Unused;
	}

	static void reset()
	{
		// Discards the current icons, rebuilds the defaults in their declared order, then always
		// saves.
		StatusItemStore.icons = new ArrayList();
		StatusItemStore.iconMap = new HashMap();
		StatusItemStore.addDefaultIcons();
		StatusItemStore.saveIcons();
	}

	static void saveIcons()
	{
		// The table is emptied first and rows are re-inserted with iconIndex equal to list
		// position, so loadIcons' ORDER BY iconIndex reproduces this order.
		SQLStatement statement = SQLStatement.getCachedStatement("DELETE FROM stopwatchStatusIcon");
		statement.step();
		statement.deactivate();
		int count = StatusItemStore.icons.size();
		statement = SQLStatement.getCachedStatement("INSERT INTO stopwatchStatusIcon(iconIndex, iconID, enabled) VALUES (?, ?, ?)");
		for(int i = 0; i < count; i++)
		{
			final StatusItem icon = (StatusItem) StatusItemStore.icons.get(i);
			// The three placeholders are bound in column order, and each row is stepped and
			// deactivated before the next is bound.
			statement.bindInt(i);
			statement.bindInt(icon.getType().getCode());
			statement.bindBoolean(icon.isEnabled());
			statement.step();
			statement.deactivate();
		}
		EventHub.publish("StopwatchStatusChangedNotification");
	}
}
