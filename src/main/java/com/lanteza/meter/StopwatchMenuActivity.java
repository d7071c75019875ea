/*
 * Shows a grouped settings screen for the stopwatch and workout. It lists pages, integrations,
 * gear, per-activity switches, sensors, a workout explorer and a link to all settings.
 * onBeforeCreate caches one tier check per feature, and buildMenu reads those flags when it picks
 * an integer kind for each row. getCell and onCellSelected both switch on that same kind, read
 * back from the table by position. Tapping the workout explorer row writes and uploads a KML
 * export. It then subscribes a listener, so handleUploadSucceeded can open the exported file once
 * the upload reports success.
 */
package com.lanteza.meter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import com.lanteza.meter.SwitchRow.RowListener;
import com.lanteza.meter.TableViewCell.AccessoryType;
import com.lanteza.meter.TableViewCell.CellStyle;
import com.lanteza.meter.TableViewCell.SelectionStyle;

public final class StopwatchMenuActivity extends BaseChartScreen {
  /**
   * Holds the row table that maps each section and row to its integer kind and label. It is only
   * assigned in buildMenu, so every lookup by getCellKind, getCell, onCellSelected and the count
   * methods depends on updateLaunchState having run first.
   */
  private MarkerTable settingsMenu;
  private final boolean allowsSwipe = false;
  private NotificationListener notificationListener;
  /**
   * These flags cache FeatureGate.checkTier results from onBeforeCreate. A false flag makes the
   * matching row call resetTitleColor, and tapping that row opens the upgrade screen instead of
   * the feature. The workout explorer tap is the exception, because it re-checks the tier live
   * rather than reading its flag.
   */
  private boolean emailUpdatesEnabled;
  private boolean stravaEnabled;
  private boolean myFitnessPalEnabled;
  private boolean bikesEnabled;
  private boolean shoesEnabled;
  private boolean stopDetectionEnabled;
  private boolean sensorsEnabled;
  private boolean workoutExplorerEnabled;
  private boolean pedometerEnabled;
  private boolean calendarSyncEnabled;
  private boolean healthEnabled;

  public StopwatchMenuActivity() {
    super();
  }

  /**
   * Rebuilds the table from scratch on each call, so rows follow the current flags, the
   * integration states and the activity type. Every addValue kind must have a matching case in
   * getCell and onCellSelected, or the row falls to their default branches.
   */
  private void buildMenu() {
    settingsMenu = MarkerTable.create();
    MarkerTable menu = settingsMenu;
    menu.addMarker();

    menu.addValue(0, AppUtils.getLabel("SettingsStopwatchPages"));
    menu.addValue(1, AppUtils.getLabel("SettingsStopwatchSettings"));

    menu.addMarker();

    if (FriendsStore.isEnabled()) {
      // The friends row uses kind 3 (a switch row for sharing live workouts) when FriendsStore is
      // ready, and kind 2 (a plain row) otherwise. Both kinds open the friends tab on tap.
      menu.addValue((FriendsStore.isReady() ? 3 : 2),AppUtils.getLabel("Friends"));
    }
    // Kind 4 is a switch row and needs both the tier and at least one recipient. For example, a
    // user with the tier but no recipients gets kind 5, a plain row that opens the email update
    // settings.
    menu.addValue(emailUpdatesEnabled && AutoMessageSettings.hasRecipients() ? 4 : 5,  AppUtils.getLabel("TabEmailUpdates"));
    ActivityType activeType = AppUtils.getCurrentActivityType();

    // Walkers see MyFitnessPal before Strava; everyone else sees Strava first.
    if (activeType == com.lanteza.meter.ActivityType.Walk) {
      if (BaseFirmwareHelper.isAvailable()) {
        // The Strava and MyFitnessPal rows follow the same pattern as email. The even kind (10 or
        // 12) is a switch row, used only when the tier passes and the service is connected. The
        // odd kind (11 or 13) is a plain row.
        menu.addValue(myFitnessPalEnabled && BaseFirmwareHelper.isConnected() ? 12 : 13,  AppUtils.getLabel("TabMyFitnessPal"));
      }
      menu.addValue(stravaEnabled && StravaIntegration.hasAccessToken() ? 10 : 11, AppUtils.getLabel("TabStrava"));
    } else {
      menu.addValue(stravaEnabled && StravaIntegration.hasAccessToken() ? 10 : 11, AppUtils.getLabel("TabStrava"));
      if (BaseFirmwareHelper.isAvailable()) {
        menu.addValue(myFitnessPalEnabled && BaseFirmwareHelper.isConnected() ? 12 : 13,  AppUtils.getLabel("TabMyFitnessPal"));
      }
    }

    menu.addMarker();

    // Only the order changes here: cyclists see the bike row above the shoes row, and everyone
    // else sees shoes first. Both rows are always added.
    if (AppUtils.getCurrentActivityType() == com.lanteza.meter.ActivityType.Cycle) {
      menu.addValue(19, AppUtils.getLabel("BikeSng"));
      menu.addValue(20, AppUtils.getLabel("ShoesSng"));
    } else {
      menu.addValue(20, AppUtils.getLabel("ShoesSng"));
      menu.addValue(19, AppUtils.getLabel("BikeSng"));
    }

    // Kinds 21 to 25 are always present and get an inline switch in getCell rather than opening
    // another screen.
    menu.addValue(21, AppUtils.getLabel("SettingsStopDetection"));
    menu.addValue(22, AppUtils.getLabel("SettingsUseSteps"));
    menu.addValue(23, AppUtils.getLabel("SettingsUseStepDistance"));
    menu.addValue(24, AppUtils.getLabel("SettingsUseIndoors"));
    menu.addValue(25, AppUtils.getLabel("InternetAccessSwitch"));
    // Whether the sensors section appears depends on FeatureGate.isVisible, not on the cached tier
    // flag. A visible but locked sensors row is therefore shown, and a tap on it leads to the
    // upgrade screen.
    if (FeatureGate.isVisible(Feature.Sensors)) {
      menu.addMarker();
      menu.addValue(26, AppUtils.getLabel("SensorsSectionTitle"));
    }
    menu.addMarker();
    menu.addValue(27, AppUtils.getLabel("WorkoutExplorer"));
    menu.addMarker();
    menu.addValue(28, AppUtils.getLabel("SettingsAll"));
  }

  /**
   * Opens the upgrade screen as a modal for the given feature, with the origin string "back".
   * Every locked row in onCellSelected routes here.
   */
  private static void openUpgrade(Feature feature, Context context) {
    UpgradeActivity.UpgradeBuilder intent = new UpgradeActivity.UpgradeBuilder();
    intent.setFeature(feature);
    intent.setOrigin("back");
    intent.setModal(true);
    intent.start(context);
  }

  // Opens the exported KML file once its upload has finished.
  private void handleUploadSucceeded(Object value) {
    // The notification value is cast without a type check, so the hub must deliver a JSONObject or
    // null for this event. A null value is ignored.
    final JSONObject payload = (JSONObject) value;
    if (payload == null) {
      return;
    }
    // Only outputs ending in .kml or .kml.gz count. A missing Output key becomes an empty string
    // and fails both checks, so uploads of other files leave the listener in place.
    final String output = payload.optString("Output", "");
    if (!output.endsWith(".kml") && !output.endsWith(".kml.gz")) {
      return;
    }
    // The file opened is rebuilt from the current run id, not taken from the payload. Any early
    // return keeps the subscription active, so a later matching upload can still open the file.
    final int runId = RunModel.getRunId();
    if (!ActivityStore.isValidRunId(runId)) {
      return;
    }
    final String path = ActivityStore.buildRunPath(runId, "kml");
    Intent intent = AppUtils.buildFileIntent(path);
    // When no app can open the file, the error is shown to the user instead of being thrown.
    // Execution continues to the unsubscribe either way.
    try {
      AppUtils.startFileActivity(this, intent, path);
    } catch (ActivityNotFoundException error) {
      AppUtils.showActivityError(getThisContext(), error);
    }
    // Unsubscribing after a handled upload keeps a later successful upload from reopening the file
    // unless the explorer row is tapped again.
    EventHub.unsubscribe("UploadSucceededNotification", notificationListener);
  }

  /**
   * Returns the row's kind, the same integer that getCell and onCellSelected switch on.
   */
  @Override
  int getCellKind(int section, int row) {
    return settingsMenu.indexOfPair(section, row);
  }

  /**
   * The notification listener is created here, before any tap can subscribe it. It forwards only
   * UploadSucceededNotification and ignores every other name.
   */
  @Override
  void onContentReady() {
    super.onContentReady();
    getGridView().setStyle(TableView.TableStyle.Grouped);
    setTitle(AppUtils.getLabel("SettingsWorkoutSettings"));
    final StopwatchMenuActivity self = this;
    notificationListener = new NotificationListener() {
      @Override
      public void onNotification(String name, Object value) {
        switch (name) {
          case "UploadSucceededNotification":
            self.handleUploadSucceeded(value);
            break;
          default:
            break;
        }
      }
    };
  }

  /**
   * The tier checks run once, before the menu is built. If a tier changes while the screen is
   * open, rows and taps keep the cached result until the screen is recreated.
   */
  @Override
  void onBeforeCreate() {
    super.onBeforeCreate();
    emailUpdatesEnabled = FeatureGate.checkTier(Feature.EmailUpdates);
    stravaEnabled = FeatureGate.checkTier(Feature.Strava);
    myFitnessPalEnabled = FeatureGate.checkTier(Feature.MyFitnessPal);
    bikesEnabled = FeatureGate.checkTier(Feature.Bikes);
    shoesEnabled = FeatureGate.checkTier(Feature.Shoes);
    stopDetectionEnabled = FeatureGate.checkTier(Feature.StopDetection);
    sensorsEnabled = FeatureGate.checkTier(Feature.Sensors);
    workoutExplorerEnabled = FeatureGate.checkTier(Feature.WorkoutExplorer);
    pedometerEnabled = FeatureGate.checkTier(Feature.Pedometer);
    calendarSyncEnabled = FeatureGate.checkTier(Feature.CalendarSync);
    healthEnabled = FeatureGate.checkTier(Feature.Health);
  }

  /**
   * Rebuilds the row table before asking the table view to reload, so the view never reads the old
   * kinds.
   */
  @Override
  void updateLaunchState() {
    super.updateLaunchState();
    buildMenu();
    TableView.rebuildIfPresent(getGridView());
  }

  /**
   * A cell passed in is reused, and style and accessory are set only when a new cell is created.
   * The later casts to TotalCountCell and SwitchRow therefore hold only when any recycled cell was
   * made for the same kind.
   */
  @Override
  TableViewCell getCell(int section, int row, TableViewCell tableViewCell) {
    final int cellKind = settingsMenu.indexOfPair(section, row);
    // The first switch only picks the cell class and its fixed styling. The second switch fills in
    // per-row state on every call, whether the cell is new or reused.
    switch (cellKind) {
      case 26:
      case 27:
      case 28:
        if (tableViewCell == null) {
          tableViewCell = new TableViewCell(getThisContext());
          tableViewCell.setSelectionStyle(SelectionStyle.Blue);
          tableViewCell.setAccessoryType(AccessoryType.DisclosureIndicator);
        }
        break;
      case 0:
        if (tableViewCell == null) {
        tableViewCell = new TotalCountCell(getThisContext());
          tableViewCell.setSelectionStyle(SelectionStyle.Blue);
          tableViewCell.setAccessoryType(AccessoryType.DisclosureIndicator);
        }
        break;
      // These are the switch-row kinds. SwitchRow is created without selection or accessory
      // settings.
      case 3:
      case 4:
      case 6:
      case 10:
      case 12:
      case 14:
      case 16:
        if (tableViewCell == null) {
        tableViewCell = new SwitchRow(getThisContext());
        }
        break;
      // Rows with an inline switch use SelectionStyle.None, so tapping the row body gives no
      // highlight.
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        if (tableViewCell == null) {
          tableViewCell = new TableViewCell(getThisContext());
          tableViewCell.setSelectionStyle(SelectionStyle.None);
        }
        break;
      // These rows use CellStyle.Value1 so that the bike and shoe rows can show the active item's
      // name as detail text.
      case 1:
      case 19:
      case 20:
        if (tableViewCell == null) {
          tableViewCell = new TableViewCell(getThisContext());
          tableViewCell.setStyle(CellStyle.Value1);
          tableViewCell.setSelectionStyle(SelectionStyle.Blue);
          tableViewCell.setAccessoryType(AccessoryType.DisclosureIndicator);
        }
        break;
      default:
        if (tableViewCell == null) {
        tableViewCell = new TableViewCell(getThisContext());
          tableViewCell.setSelectionStyle(SelectionStyle.Blue);
          tableViewCell.setAccessoryType(AccessoryType.DisclosureIndicator);
        }
        break;
    }

    // The label comes from the table by position, so it always matches the text passed to addValue
    // in buildMenu.
    tableViewCell.setText(settingsMenu.findText(section, row));

    switch (cellKind) {
      case 0: {
        // Shows the number of stopwatch pages as the cell's count, read fresh on each call.
        final StopwatchPageList pageList = StopwatchPageList.getInstance();
        ((TotalCountCell) tableViewCell).setTotalCellCount(pageList.getPages()
            .size());
        return tableViewCell;
      }
      case 3: {
        final TableViewCell cellRef = tableViewCell;
        final SwitchRow switchRow = (SwitchRow) tableViewCell;
          switchRow.setChecked(FriendsStore.isShareLiveWorkouts());
          switchRow.setListener(new RowListener() {
            @Override
            void onButtonClick(SwitchRow row) {
              // Tapping the row body of a switch row maps the kind back to its current position
              // and runs the normal selection path. A null position means the kind is no longer in
              // the table, and the tap is ignored.
              RowPosition indexPath = settingsMenu.getKeyAt(cellKind);
              if (indexPath != null) {
                onCellSelected(indexPath.getSection(), indexPath.getRow(), cellRef);
              }
            }

            @Override
          boolean onToggle(SwitchRow row, boolean checked) {
            // Flipping the switch only stores the new setting and opens nothing. Tapping the row
            // body instead opens the friends tab.
            FriendsStore.setShareLiveWorkouts(checked);
            return true;
          }
        });
        return tableViewCell;
      }
      case 4: {
        final TableViewCell cellRef = tableViewCell;
        final SwitchRow switchRow = (SwitchRow) tableViewCell;
          switchRow.setChecked(AutoMessageSettings.isEnabled());
        switchRow.setListener(new RowListener() {
          @Override
          void onButtonClick(SwitchRow row) {
            RowPosition indexPath = settingsMenu.getKeyAt(cellKind);
              if (indexPath != null) {
                onCellSelected(indexPath.getSection(), indexPath.getRow(), cellRef);
              }
            }

            @Override
            boolean onToggle(SwitchRow row, boolean checked) {
              AutoMessageSettings.setEnabled(checked);
            // Turning email updates on calls notifyUpdated. Turning them off also clears
            // emailEveryRun in the register row with key 1, so both stores are kept in step.
            if (checked == true) {
              EmailUpdatesMailbox.notifyUpdated();
            } else {
              SQLStatement.executeSql("UPDATE register SET emailEveryRun=0 WHERE key=1");
            }
            return true;
          }
        });
        return tableViewCell;
      }
      case 5: {
        // This plain email row stays tappable when locked; onCellSelected sends it to the upgrade
        // screen.
        if (!emailUpdatesEnabled) {
          tableViewCell.resetTitleColor();
        }
        return tableViewCell;
      }
      case 10: {
        final TableViewCell cellRef = tableViewCell;
        final SwitchRow switchRow = (SwitchRow) tableViewCell;
        switchRow.setChecked(StravaIntegration.isStravaEnabled());
        switchRow.setListener(new RowListener() {
          @Override
          void onButtonClick(SwitchRow row) {
            RowPosition indexPath = settingsMenu.getKeyAt(cellKind);
            if (indexPath != null) {
              onCellSelected(indexPath.getSection(), indexPath.getRow(), cellRef);
            }
          }

          @Override
          boolean onToggle(SwitchRow row, boolean checked) {
            StravaIntegration.setStravaEnabled(checked);
            return true;
          }
        });
        return tableViewCell;
      }
      case 11: {
        if (!stravaEnabled) {
          tableViewCell.resetTitleColor();
        }
        return tableViewCell;
      }
      case 12: {
        final TableViewCell cellRef = tableViewCell;
        final SwitchRow switchRow = (SwitchRow) tableViewCell;
        // The switch's checked state comes from BaseFirmwareHelper.isEnabled, and toggling writes
        // back through setEnabled on the same helper.
        switchRow.setChecked(BaseFirmwareHelper.isEnabled());
        switchRow.setListener(new RowListener() {
          @Override
          void onButtonClick(SwitchRow row) {
            final RowPosition indexPath = settingsMenu.getKeyAt(cellKind);
            if (indexPath != null) {
              onCellSelected(indexPath.getSection(), indexPath.getRow(), cellRef);
            }
          }

          @Override
          boolean onToggle(SwitchRow row, boolean checked) {
            BaseFirmwareHelper.setEnabled(checked);
            return true;
          }
        });
        return tableViewCell;
      }
      case 13: {
        if (!myFitnessPalEnabled) {
          tableViewCell.resetTitleColor();
        }
        return tableViewCell;
      }
      case 14: {
        final TableViewCell cellRef = tableViewCell;
        final SwitchRow switchRow = (SwitchRow) tableViewCell;
          switchRow.setChecked(CalendarSettings.isSyncEnabled());
        switchRow.setListener(new RowListener() {
          @Override
          void onButtonClick(SwitchRow row) {
            RowPosition indexPath = settingsMenu.getKeyAt(cellKind);
              if (indexPath != null) {
                onCellSelected(indexPath.getSection(), indexPath.getRow(), cellRef);
              }
            }

            @Override
            boolean onToggle(SwitchRow row, boolean checked) {
            CalendarSettings.setSyncEnabled(checked);
            return true;
          }
        });
        return tableViewCell;
      }
      case 15: {
        if (!calendarSyncEnabled) {
          tableViewCell.resetTitleColor();
        }
        return tableViewCell;
      }
      case 16: {
        final TableViewCell cellRef = tableViewCell;
        final SwitchRow switchRow = (SwitchRow) tableViewCell;
        switchRow.setChecked(FeatureFlags.isOffline());
        switchRow.setListener(new RowListener() {
          @Override
          void onButtonClick(SwitchRow row) {
            final RowPosition indexPath = settingsMenu.getKeyAt(cellKind);
            if (indexPath != null) {
              onCellSelected(indexPath.getSection(), indexPath.getRow(), cellRef);
            }
          }

          @Override
          boolean onToggle(SwitchRow row, boolean checked) {
            FeatureFlags.setDebugMode(checked);
            return true;
          }
        });
        return tableViewCell;
      }
      case 17: {
        if (!healthEnabled) {
          tableViewCell.resetTitleColor();
        }
        return tableViewCell;
      }
      case 19: {
        // The detail text is refreshed on each call, so after the user picks another bike in the
        // list, a rebuild shows the new name. Selection style and accessory are set again here
        // because a reused cell may come from the creation branch.
        tableViewCell.setDetailText(Bike.getBikeName(Bike.getActiveBikeId()));
        tableViewCell.setSelectionStyle(SelectionStyle.Blue);
        tableViewCell.setAccessoryType(AccessoryType.DisclosureIndicator);
        if (!bikesEnabled) {
          tableViewCell.resetTitleColor();
        }
        return tableViewCell;
      }
      case 20: {
        tableViewCell.setDetailText(Shoes.getDisplayName(Shoes.getSelectedId()));
        tableViewCell.setSelectionStyle(SelectionStyle.Blue);
        tableViewCell.setAccessoryType(AccessoryType.DisclosureIndicator);
        if (!shoesEnabled) {
          tableViewCell.resetTitleColor();
        }
        return tableViewCell;
      }
      case 21: {
        if (!stopDetectionEnabled) {
          tableViewCell.resetTitleColor();
        }
        // The stop detection switch is attached only when a user activity is selected. Without
        // one, the row shows just its label.
        UserActivity activity = UserActivity.getSelected();
        if (activity != null) {
          tableViewCell.createAccessoryControl(activity
              .isStopDetection(), new com.lanteza.meter.SwitchCell.ToggleListener() {
            @Override
            boolean onToggle(SwitchCell cell, boolean checked) {
              SettingsActivity.onStopDetectionToggle((CheckableSwitch) cell, getThisContext());
              return true;
            }
          });
        }
        return tableViewCell;
      }
      case 22: {
        if (!pedometerEnabled) {
          tableViewCell.resetTitleColor();
        }
        // Kinds 22 and 23 both depend on the pedometer tier for their title reset, but each switch
        // reads and writes its own per-activity setting through SettingsActivity.
        tableViewCell.createAccessoryControl(UserActivity.isSelectedUseSteps(), new com.lanteza.meter.SwitchCell.ToggleListener() {
          @Override
          boolean onToggle(SwitchCell cell, boolean checked) {
            SettingsActivity.onUseStepsToggle((CheckableSwitch) cell, getThisContext());
            return true;
          }
        });
        return tableViewCell;
      }
      case 23: {
        if (!pedometerEnabled) {
          tableViewCell.resetTitleColor();
        }
        tableViewCell.createAccessoryControl(UserActivity.isSelectedUseStepDistance(), new com.lanteza.meter.SwitchCell.ToggleListener() {
          @Override
          boolean onToggle(SwitchCell cell, boolean checked) {
            SettingsActivity.onUseStepDistanceToggle((CheckableSwitch) cell, getThisContext());
            return true;
          }
        });
        return tableViewCell;
      }
      case 24: {
        tableViewCell.createAccessoryControl(UserActivity.isSelectedUseIndoors(), new com.lanteza.meter.SwitchCell.ToggleListener() {
          @Override
          boolean onToggle(SwitchCell cell, boolean checked) {
            SettingsActivity.onUseIndoorsToggle((CheckableSwitch) cell, "SettingsActivity", getThisContext());
            return true;
          }
        });
        return tableViewCell;
      }
      case 25: {
        // This switch is inverted: it is on when offline mode is off. For example, when
        // isOfflineMode returns true, the switch shows off.
        tableViewCell.createAccessoryControl(!UserActivity.isOfflineMode(), new com.lanteza.meter.SwitchCell.ToggleListener() {
          @Override
          boolean onToggle(SwitchCell cell, boolean checked) {
            SettingsActivity.applyOfflineSwitch((CheckableSwitch) cell, getThisContext());
            return true;
          }
        });
        return tableViewCell;
      }
      case 26: {
        if (!sensorsEnabled) {
          tableViewCell.resetTitleColor();
        }
        return tableViewCell;
      }
      case 27: {
        if (!workoutExplorerEnabled) {
          tableViewCell.resetTitleColor();
        }
        return tableViewCell;
      }
      default: {
        return tableViewCell;
      }
    }
  }

  /**
   * Dispatches on the same kind that getCell used. Most entries either launch a modal screen or,
   * when the cached tier flag is false, call openUpgrade. Kinds not listed do nothing.
   */
  @Override
  void onCellSelected(int section, int row, TableViewCell cell) {
    final int cellKind = settingsMenu.indexOfPair(section, row);
    switch (cellKind) {
      case 0: {
        final MeterActivity.ActivityIntent activity = new StopwatchSettingsPagesActivity.PagesActivityLink();
        activity.setModal(true);
        activity.start(getThisContext());
        return;
      }
      case 1: {
        final StopwatchSettingsActivity.StopwatchShowPagesIntent activity = new StopwatchSettingsActivity.StopwatchShowPagesIntent();
        // Opens the stopwatch settings with setShowPages(false), while kind 0 opens the page list
        // itself.
        activity.setShowPages(false);
        activity.setModal(true);
        activity.start(getThisContext());
        return;
      }
      case 2: {
        final MeterActivity.ActivityIntent activity = new FriendsTabActivity.FriendsIntent();
        activity.setModal(true);
        activity.start(getThisContext());
        return;
      }
      case 3: {
        final MeterActivity.ActivityIntent activity = new FriendsTabActivity.FriendsIntent();
        activity.setModal(true);
        activity.start(getThisContext());
        return;
      }
      case 4: {
        // Kind 4 opens the email updates screen and kind 5 opens email update settings. Both fall
        // back to the upgrade screen when the tier check failed.
        if (emailUpdatesEnabled) {
          final MeterActivity.ActivityIntent activity = new EmailUpdatesActivity.EmailUpdatesLauncher();
          activity.setModal(true);
          activity.start(getThisContext());
          return;
        }
        openUpgrade(Feature.EmailUpdates, getThisContext());
        return;
      }
      case 5: {
        if (emailUpdatesEnabled) {
          final MeterActivity.ActivityIntent activity = new EmailUpdatesSettingsActivity.SettingsLauncher();
          activity.setModal(true);
          activity.start(getThisContext());
          return;
        }
        openUpgrade(Feature.EmailUpdates, getThisContext());
        return;
      }
      case 10: {
        if (stravaEnabled) {
          final MeterActivity.ActivityIntent activity = new StravaActivity.StravaActivityRef();
          activity.setModal(true);
          activity.start(getThisContext());
          return;
        }
        openUpgrade(Feature.Strava, getThisContext());
        return;
      }
      case 11: {
        if (stravaEnabled) {
          final MeterActivity.ActivityIntent activity = new StravaActivity.StravaActivityRef();
          activity.setModal(true);
          activity.start(getThisContext());
          return;
        }
        openUpgrade(Feature.Strava, getThisContext());
        return;
      }
      case 12: {
        if (myFitnessPalEnabled) {
          final MeterActivity.ActivityIntent activity = new MyFitnessPalActivity.MyFitnessPalIntent();
          activity.setModal(true);
          activity.start(getThisContext());
          return;
        }
        openUpgrade(Feature.MyFitnessPal, getThisContext());
        return;
      }
      case 13: {
        if (myFitnessPalEnabled) {
          final MeterActivity.ActivityIntent activity = new MyFitnessPalActivity.MyFitnessPalIntent();
          activity.setModal(true);
          activity.start(getThisContext());
          return;
        }
        openUpgrade(Feature.MyFitnessPal, getThisContext());
        return;
      }
      case 14: {
        // Kinds 14 to 17 open nothing when their tier passed and show the upgrade screen
        // otherwise.
        if (calendarSyncEnabled) {
          return;
        }
        openUpgrade(Feature.CalendarSync, getThisContext());
        return;
      }
      case 15: {
        if (calendarSyncEnabled) {
          return;
        }
        openUpgrade(Feature.CalendarSync, getThisContext());
        return;
      }
      case 16: {
        if (healthEnabled) {
          return;
        }
        openUpgrade(Feature.Health, getThisContext());
        return;
      }
      case 17: {
        if (healthEnabled) {
          return;
        }
        openUpgrade(Feature.Health, getThisContext());
        return;
      }
      case 19: {
        if (bikesEnabled) {
          BikesListActivity.BikeListExtras bikeListExtras = new BikesListActivity.BikeListExtras();
          bikeListExtras.setSelectionRequested(true);
          bikeListExtras.setModal(true);
          bikeListExtras.start(getThisContext());
        } else {
          openUpgrade(Feature.Bikes, getThisContext());
        }
        return;
      }
      case 20: {
        if (shoesEnabled) {
          ShoesListActivity.ShoesListExtras shoeListExtras = new ShoesListActivity.ShoesListExtras();
          shoeListExtras.setSetSelectedShoesId(true);
          shoeListExtras.setModal(true);
          shoeListExtras.start(getThisContext());
        } else {
          openUpgrade(Feature.Shoes, getThisContext());
        }
        return;
      }
      case 26: {
        if (sensorsEnabled) {
          // When the device subsystem is off, the Bluetooth permission is flagged as requested and
          // the permission handlers are set up before the devices screen opens, instead of opening
          // the sensors screen.
          if (DeviceSubsystem.isEnabled()) {
            final MeterActivity.ActivityIntent activity = new SensorsActivity.SensorsActivityIntent();
            activity.setModal(true);
            activity.start(getThisContext());
          } else {
            BluetoothPermission.setRequested(true);
            PermissionDispatcher.initHandlers();
            final MeterActivity.ActivityIntent activity = new DevicesActivity.DevicesIntent();
            activity.setModal(true);
            activity.start(getThisContext());
          }
        } else {
          openUpgrade(Feature.Sensors, getThisContext());
        }
        return;
      }
      case 27: {
        Feature feature = Feature.WorkoutExplorer;
        // The tier is checked live here, unlike the cached flags the other rows use.
        if (FeatureGate.checkTier(feature)) {
          // When no run is loaded (state Ready), the latest stored run is loaded for review first,
          // so the export below has a run id to use.
          if (RunModel.getState() == RecordingState.Ready) {
            int runId = ActivityStore.getLatestRunId();
            if (ActivityStore.isValidRunId(runId)) {
              RunModel.startReview(runId);
            }
          }
          int runId = RunModel.getRunId();
          // The export is skipped when the current run id is invalid or the app reports it is
          // busy, and the tap then does nothing visible.
          if (ActivityStore.isValidRunId(runId) && !AppUtils.isBusy()) {
            RunKmlWriter writer = new RunKmlWriter(runId, ActivityContext.OnDone,
                true, AppUtils.defaultOption, false);
            // The file is uploaded only when the writer produced an output file. Queued uploads
            // are then flushed and resumed, and the listener is subscribed afterwards so
            // handleUploadSucceeded can open the result.
            if (writer.getOutputFile() != null) {
              UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
              UploadFile.sendPendingUploads();
              UploadFile.resumeAll();
              EventHub.subscribe("UploadSucceededNotification", notificationListener);
            }
          }
        } else {
          openUpgrade(feature, getThisContext());
        }
        return;
      }
      case 28: {
        // The last row opens the full settings screen as a modal, with no tier check.
        final MeterActivity.ActivityIntent activity = new SettingsActivity.SettingsRoute();
        activity.setModal(true);
        activity.start(getThisContext());
        return;
      }
      default:
        return;
    }
  }

  @Override
  int getRowCount() {
    // All three counts come from the table that buildMenu last filled, so they change only when
    // updateLaunchState rebuilds it.
    return settingsMenu.maxOrder();
  }

  @Override
  int getRowHeight(int section) {
    return settingsMenu.countMatching(section);
  }

  @Override
  int getColumnCount() {
    return settingsMenu.size();
  }

  /**
   * Intent builder that targets this screen, so other screens can open it through the shared
   * ActivityIntent launch path.
   */
  static final class ActivityLauncher extends MeterActivity.ActivityIntent {
    ActivityLauncher() {
      super(StopwatchMenuActivity.class);
    }
  }
}
