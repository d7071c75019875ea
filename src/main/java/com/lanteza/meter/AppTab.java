/*
 * Builds a fixed registry of navigation tabs and looks them up by section type. initTabs creates
 * one anonymous subclass per section and registers each into an ordered list and a map keyed by
 * type. Each subclass supplies a type, a localized title, an icon file name and a factory for the
 * intent that opens its screen. initTabs must run before getTab or isTabAvailable, which throw
 * before it and after clearTabs has dropped both collections. Several factories check the user's
 * tier and fall back to an upgrade intent, and some return null, which isTabAvailable reports as
 * an unavailable section.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance describes one section and holds no state of its own; the instances are created in
 * initTabs and reached through getTab.
 */
abstract class AppTab
  {
  /**
   * Raw map from MainSection to AppTab, so getTab has to cast each value it returns; null until
   * initTabs runs and again after clearTabs.
   */
  private static Map tabMap;
  /**
   * Tabs in the order initTabs registers them; null during the same periods as tabMap.
   */
  private static ArrayList tabs;

  /**
   * Adds to both collections, so calling it before initTabs has created them throws
   * NullPointerException. A second tab with the same type would replace the first in the map while
   * the list kept both; every type registered below is distinct.
   */
  private static void registerTab(final AppTab tab)
    {
    tabs.add(tab);
    tabMap.put(tab.getTabType(), tab);
    }

  /**
   * Drops both collections rather than emptying them, so every later getTab throws AppException
   * until initTabs runs again.
   */
  static void clearTabs()
    {
    tabs = null;
    tabMap = null;
    }

  /**
   * Rebuilds the registry from scratch on each call, discarding any earlier tabs; the 28
   * registrations below fix the list order.
   */
  static void initTabs()
    {
    tabs = new ArrayList();
    tabMap = new HashMap();

    // Stopwatch tab; like the other ungated factories that return an intent, it builds a new
    // intent object on every call.
    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Stopwatch; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabRun"); }
      @Override
      String getIconName() { return "tab_stopwatch_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final MeterActivity.ActivityIntent stopwatchController = new StopwatchActivity.StopwatchIntent();
        return stopwatchController;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Map; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabMap"); }
      @Override
      String getIconName() { return "tab_map_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final MapActivity.MapIntent mapController = new MapActivity.MapIntent();
        return mapController;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Calendar; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabCalendar"); }
      @Override
      String getIconName() { return "tab_calendar_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final CalendarActivity.CalendarActivityDescriptor calendarController =
          new CalendarActivity.CalendarActivityDescriptor();
        return calendarController;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.History; }
      @Override
      String getTitle() { return AppUtils.localizedString("History"); }
      @Override
      String getIconName() { return "tab_history_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final HistoryTabActivity.HistoryIntent historyTabController =
          new HistoryTabActivity.HistoryIntent();
        return historyTabController;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Graphs; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabGraphs"); }
      @Override
      String getIconName() { return "tab_graphs_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final GraphsActivity.GraphsActivityIntent graphsControllerRoot =
          new GraphsActivity.GraphsActivityIntent();
        return graphsControllerRoot;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Settings; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabSettings"); }
      @Override
      String getIconName() { return "tab_settings_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final SettingsActivity.SettingsIntent settingsControllerRoot = new SettingsActivity.SettingsIntent();
        return settingsControllerRoot;
        }
      });

    // Uses the generic ActivityIntent pointed at RegisterActivity.class instead of a
    // screen-specific intent subclass.
    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Register; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabRegister"); }
      // Shares the Settings tab's icon.
      @Override
      String getIconName() { return "tab_settings_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final MeterActivity.ActivityIntent registerRoot
          = new MeterActivity.ActivityIntent(RegisterActivity.class);
        return registerRoot;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Help; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabHelp"); }
      @Override
      String getIconName() { return "tab_help_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final HelpActivity.HelpIntent helpControllerRoot
          = new HelpActivity.HelpIntent();
        return helpControllerRoot;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Support; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabSupport"); }
      @Override
      String getIconName() { return "tab_support_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final SupportActivity.SupportActivityRoute supportRoot
          = new SupportActivity.SupportActivityRoute();
        return supportRoot;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.About; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabAbout"); }
      @Override
      String getIconName() { return "tab_about_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final AboutActivity.Launcher aboutRoot
          = new AboutActivity.Launcher();
        return aboutRoot;
        }
      });

    // Announcements, remote control, more, backup, pedometer and one more tab further down have
    // factories that return null.
    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Announcements; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabAnnouncements"); }
      @Override
      String getIconName() { return "tab_announcements_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // A null intent makes isTabAvailable return false for this section.
        final MeterActivity.ActivityIntent announcementsRoot
          = null;
        return announcementsRoot;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.RemoteControl; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabRemoteControl"); }
      @Override
      String getIconName() { return "tab_remote_control_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // Returns null like the announcements tab, so this section is reported as unavailable.
        final MeterActivity.ActivityIntent remoteControlRoot
          = null;
        return remoteControlRoot;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.More; }
      @Override
      String getTitle() { return AppUtils.localizedString("More"); }
      @Override
      String getIconName() { return "tab_more_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // Null again, so the more tab is never reported as available.
        final MeterActivity.ActivityIntent moreRoot
          = null;
        return moreRoot;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Friends; }
      @Override
      String getTitle() { return AppUtils.localizedString("Friends"); }
      @Override
      String getIconName() { return "tab_friends_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final FriendsTabActivity.FriendsTabIntent friendsRoot
          = new FriendsTabActivity.FriendsTabIntent();
        return friendsRoot;
        }
      });

    // Gated tab: checkTier chooses between the email-updates screen and an UpgradeIntent naming
    // the same feature with tease source "none". The competitors, zone-sets and plans tabs, and
    // two tabs near the end, repeat this pattern with their own Feature.
    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.EmailUpdates; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabEmailUpdates"); }
      @Override
      String getIconName() { return "tab_email_updates_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final Feature softFeature = Feature.EmailUpdates;

        // A locked tier still yields a non-null intent, so isTabAvailable counts this tab as
        // available either way.
        if (FeatureGate.checkTier(softFeature))
          {
          return new EmailUpdatesActivity.EmailUpdatesLauncher();
          }

        // Both setters run before the intent is returned, so the caller receives it already
        // configured with the feature and tease source.
        final UpgradeActivity.UpgradeIntent upgradeIntent = new UpgradeActivity.UpgradeIntent();
        upgradeIntent.setFeature(softFeature);
        upgradeIntent.setTeaseFrom("none");
        return upgradeIntent;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Competitors; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabCompetitors"); }
      @Override
      String getIconName() { return "tab_competitors_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // One local serves both the tier check and the upgrade intent, so the two always name the
        // same feature.
        final Feature feature = Feature.Competitors;

        if (FeatureGate.checkTier(feature))
          {
          return new CompetitorsActivity.CompetitorsIntent();
          }

        final UpgradeActivity.UpgradeIntent upgradeIntent = new UpgradeActivity.UpgradeIntent();
        upgradeIntent.setFeature(feature);
        upgradeIntent.setTeaseFrom("none");
        return upgradeIntent;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Activities; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabActivities"); }
      @Override
      String getIconName() { return "tab_activities_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final ActivitiesTabActivity.ActivitiesTabIntent activitiesController
          = new ActivitiesTabActivity.ActivitiesTabIntent();
        return activitiesController;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.ZoneSets; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabZoneSets"); }
      @Override
      String getIconName() { return "tab_zones_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // Zones gating; an unlocked tier opens the zone-sets screen through its SelectArgs intent.
        final Feature softFeature = Feature.Zones;

        if (FeatureGate.checkTier(softFeature))
          {
          return new ZoneSetsActivity.SelectArgs();
          }

        final UpgradeActivity.UpgradeIntent upgradeIntent = new UpgradeActivity.UpgradeIntent();
        upgradeIntent.setFeature(softFeature);
        upgradeIntent.setTeaseFrom("none");
        return upgradeIntent;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Plans; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabPlans"); }
      @Override
      String getIconName() { return "tab_plans_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // Plans gating, with the plans screen reached through its ActivityLink intent when the
        // tier allows it.
        final Feature softFeature = Feature.Plans;

        if (FeatureGate.checkTier(softFeature))
          {
          return new PlansTabActivity.ActivityLink();
          }

        final UpgradeActivity.UpgradeIntent upgradeIntent = new UpgradeActivity.UpgradeIntent();
        upgradeIntent.setFeature(softFeature);
        upgradeIntent.setTeaseFrom("none");
        return upgradeIntent;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Routes; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabRoutes"); }
      @Override
      String getIconName() { return "tab_routes_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final MeterActivity.ActivityIntent routesController
          = new RoutesTabActivity.RoutesTabLauncher();
        return routesController;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Sensors; }
      @Override
      String getTitle() { return AppUtils.localizedString("SensorsSectionTitle"); }
      @Override
      String getIconName() { return "tab_sensors_selected.png"; }

      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // Stays null when the feature is not visible, which makes isTabAvailable false; the tier
        // check runs only for a visible feature.
        MeterActivity.ActivityIntent controller = null;

        final Feature feature = Feature.Sensors;

        if (FeatureGate.isVisible(feature))
          {
          final boolean hasFeature = FeatureGate.checkTier(feature);

          // Once the feature is visible there are three outcomes. With the tier and the device
          // subsystem enabled, the sensors screen opens. With the tier but the subsystem disabled,
          // the devices screen opens. Without the tier, an upgrade intent for Sensors is returned.
          if (hasFeature)
            {
            // Read on each call, so the same tab can open different screens as the subsystem state
            // changes.
            final boolean isEnabled = DeviceSubsystem.isEnabled();

            if (isEnabled)
              {
              controller = new SensorsActivity.SensorsActivityIntent();
              }
            else
              {
              controller = new DevicesActivity.DevicesIntent();
              }
            }
          else
            {
            final Feature softFeature = feature;

            final UpgradeActivity.UpgradeIntent upgradeIntent = new UpgradeActivity.UpgradeIntent();
            upgradeIntent.setFeature(softFeature);
            upgradeIntent.setTeaseFrom("none");
            controller = upgradeIntent;
            }
          }

        return controller;
        }
      }
      );

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Backup; }
      @Override
      String getTitle() { return AppUtils.localizedString("BackupTitle"); }
      @Override
      String getIconName() { return "tab_backup_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // Always null, so the backup section is reported as unavailable.
        MeterActivity.ActivityIntent controller = null;
        return controller;
        }
      }
      );

    // Unlike the gated tabs there is no tier check: this tab always opens the upgrade screen for
    // Feature.Elite and is always available.
    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Upgrade; }
      @Override
      String getTitle() { return AppUtils.localizedString("EliteTitle"); }
      @Override
      String getIconName() { return "tab_upgrade.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final UpgradeActivity.UpgradeIntent controller = new UpgradeActivity.UpgradeIntent();
        controller.setFeature(Feature.Elite);
        controller.setTeaseFrom("none");
        return controller;
        }
      }
      );

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Pedometer; }
      @Override
      String getTitle() { return AppUtils.localizedString("Pedometer"); }
      @Override
      String getIconName() { return "tab_pedometer_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // Always null, so the pedometer section is reported as unavailable.
        MeterActivity.ActivityIntent controller = null;
        return controller;
        }
      }
      );

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Strava; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabStrava"); }
      @Override
      String getIconName() { return "tab_strava_selected.png"; }

      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // Same tier gating as the email-updates tab, with this tab's own Feature and screen
        // intent.
        final Feature softFeature = Feature.Strava;

        if (FeatureGate.checkTier(softFeature))
          {
          return new StravaActivity.StravaActivityRef();
          }

        final UpgradeActivity.UpgradeIntent upgradeIntent = new UpgradeActivity.UpgradeIntent();
        upgradeIntent.setFeature(softFeature);
        upgradeIntent.setTeaseFrom("none");
        return upgradeIntent;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.MyFitnessPal; }
      @Override
      String getTitle() { return AppUtils.localizedString("TabMyFitnessPal"); }
      @Override
      String getIconName() { return "tab_my_fitness_pal_selected.png"; }

      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // Same tier gating again, falling back to an upgrade intent for this tab's Feature.
        final Feature softFeature = Feature.MyFitnessPal;

        if (FeatureGate.checkTier(softFeature))
          {
          return new MyFitnessPalActivity.MyFitnessPalIntent();
          }

        final UpgradeActivity.UpgradeIntent upgradeIntent = new UpgradeActivity.UpgradeIntent();
        upgradeIntent.setFeature(softFeature);
        upgradeIntent.setTeaseFrom("none");
        return upgradeIntent;
        }
      });

    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.AppleWatch; }
      @Override
      String getTitle() { return AppUtils.localizedString("SettingsAppleWatch"); }
      @Override
      String getIconName() { return "tab_apple_watch_selected.png"; }

      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        // Returns null directly, so isTabAvailable is false for this section.
        return null;
        }
      });

    // The title is a literal, not passed through localizedString, and the icon is shared with the
    // support tab.
    registerTab(new AppTab()
      {
      @Override
      MainSection getTabType() { return MainSection.Test; }
      @Override
      String getTitle() { return "Test"; }
      @Override
      String getIconName() { return "tab_support_selected.png"; }
      @Override
      MeterActivity.ActivityIntent createViewController()
        {
        final TestTableViewActivity.TestTableViewIntent testTableViewController
          = new TestTableViewActivity.TestTableViewIntent();
        return testTableViewController;
        }
      });
    }

  /**
   * Availability is judged by actually building a controller. It is false for an unregistered type
   * or a factory that returns null, and true otherwise. Locked gated features still count as
   * available because their factories return an upgrade intent. Each call constructs and discards
   * an intent, and getTab's AppException propagates if the registry is not initialised.
   */
  static boolean isTabAvailable(final MainSection tabType)
    {
    final AppTab tab = AppTab.getTab(tabType);
    final boolean available = (null != tab) && (null != tab.createViewController());
    return available;
    }

  static AppTab getTab(final MainSection tabType)
    {
    // Distinguishes an uninitialised registry, which throws, from a type that was never
    // registered, for which get returns null.
    if (null == AppTab.tabMap)
      {
      throw new AppException("tabNumberToAppTabMap is null");
      }

    return (AppTab) AppTab.tabMap.get(tabType);
    }

  /**
   * Key under which registerTab stores the tab in tabMap.
   */
  abstract MainSection getTabType();
  /**
   * Display title, looked up through localizedString on each call except in the test tab.
   */
  abstract String getTitle();
  /**
   * Asset file name of the tab's icon; several tabs may share one.
   */
  abstract String getIconName();
  /**
   * Builds a new intent for the tab's screen on each call, or returns null when the section has no
   * screen; the result may depend on tier and device state.
   */
  abstract MeterActivity.ActivityIntent createViewController();
  }
