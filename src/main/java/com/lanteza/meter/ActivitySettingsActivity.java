/*
 * Shows and edits the settings of one stored user activity as a grouped table, picked by the
 * activity and plan ids carried in the launching intent. onContentReady loads the activity and
 * plan, reads the feature tiers once and builds the fixed option lists; updateLaunchState then
 * builds the row layout with rebuildRows. Each row has a numeric kind, and getCell and
 * onCellSelected both switch on that kind, so the same number must mean the same setting in all
 * three places. Every edit goes through the UserActivity setters and then persistAndRefresh, and
 * redraws either one cell or, when rows can appear or disappear, the whole table. Locked features
 * lead to the upgrade screen instead of changing anything.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public final class ActivitySettingsActivity extends BaseChartScreen {
   /**
    * The activity whose settings are shown; loaded once in onContentReady and changed in place by
    * every picker, toggle and dialog callback.
    */
   private UserActivity activity;
   /**
    * Plan looked up from the intent's plan id; when it is non-null the name dialog accepts any
    * text, even blank or duplicate names.
    */
   private TrainingPlans plan;
   /**
    * Tier flags read once in onContentReady; later tier changes are not seen until the screen
    * loads again.
    */
   private boolean hasStopDetection;
   private boolean hasBikes;
   private boolean hasShoes;
   private boolean hasPedometer;
   private boolean hasIntervals;
   /**
    * True when the Activities tier is unlocked; it picks between all activity types and only the
    * selectable ones, and between all activities and only plan activities in the summary picker.
    */
   private boolean showActivities;
   /**
    * True when the Intervals tier is unlocked or the current type is Run or Run5K; it gates the
    * "stop at end" switch.
    */
   private boolean canUseIntervals;
   /**
    * Metric choices for the two summary layout cells; rebuilt in updateLaunchState and handed to
    * the category picker.
    */
   private ArrayList layoutFields;
   /**
    * Each option list maps a setting enum code to its label; getCell uses it for the detail text
    * and the matching picker shows the same entries, so the two always agree.
    */
   private OptionList stopDetectionOptions;
   private OptionList internetOptions;
   private OptionList indoorsOptions;
   private OptionList stepsOptions;
   private OptionList stepDistanceOptions;
   private OptionList stepMeasureOptions;
   /**
    * Split distance choices, built from the activity's units in updateLaunchState; getCell looks
    * up the current interval's code in it.
    */
   private OptionList splitDistances;
   /**
    * Strava lists use each name's array index as the option id, so the stored value is the name
    * string, not the index.
    */
   private OptionList stravaActivityOptions;
   private OptionList stravaSportOptions;
   /**
    * Row layout of the table: markers start sections and values add rows tagged with a kind
    * number; rebuilt by rebuildRows whenever the set of visible rows can change.
    */
   private MarkerTable settingsTable;

   /**
    * Uses the stored stride value when the stride mode is not Automatic and the value is a valid
    * number; otherwise it falls back to the default walk or run step length for the activity's
    * units, chosen by whether the activity is a walk type.
    */
   private double getStepLength() {
      return this.activity.getStrideMode() != LocationMode.Automatic && AppUtils.isValidNumber(this.activity.getStrideValue()) ? this.activity.getStrideValue() : (this.activity.isWalkType() ? StepCounter.walkStepLength(this.activity.getUnits()) : StepCounter.runStepLength(this.activity.getUnits()));
   }

   /**
    * Type choices for the type picker; without the Activities tier only the selectable subset is
    * offered.
    */
   private ArrayList getActivityTypes() {
      return this.showActivities ? ActivityTypeInfo.getAll() : ActivityTypeInfo.getSelectableTypes();
   }

   /**
    * Candidate activities for the "summarizes into" picker: all activities from
    * getActivities(true) when the Activities tier is unlocked, otherwise only those used as plan
    * activities.
    */
   private ArrayList getIntervalActivities() {
      ArrayList activities = UserActivity.getActivities(true);
      if(this.showActivities) {
         return activities;
      } else {
         ArrayList planActivities = new ArrayList();

         // Keeps the order of getActivities, so the picker lists plan activities in the same order
         // as the full list.
         for(UserActivity candidate : (ArrayList<UserActivity>) activities) {
            if(candidate.isUsedAsPlanActivity()) {
               planActivities.add(candidate);
            }
         }

         return planActivities;
      }
   }

   /**
    * Effective pedometer choice: forced to No when the Pedometer tier is locked, whatever the
    * activity stores, so the step rows below it stay hidden.
    */
   private SettingChoice getPedometerSetting() {
      return !FeatureGate.checkTier(Feature.Pedometer)?SettingChoice.No:this.activity.getStepsSetting();
   }

   /**
    * Replaces settingsTable with a fresh layout; callers must reload the table view afterwards,
    * since the view reads its sections and rows from this object.
    */
   private void rebuildRows() {
      // Section one holds name, notes and, when the activity allows it, the done flag.
      this.settingsTable = MarkerTable.create();
      this.settingsTable.addMarker();
      this.settingsTable.addValue(0, AppUtils.getString("SAEName"));
      this.settingsTable.addValue(4, AppUtils.getString("Notes"));
      // The Done row exists only when the activity reports it visible, so its presence shifts the
      // rows after it.
      if(this.activity.isDoneRowVisible()) {
         this.settingsTable.addValue(5, AppUtils.getString("Done"));
      }

      // Section two holds the gear rows; the cycle type puts the bike first, every other type puts
      // shoes first.
      this.settingsTable.addMarker();
      if(AppUtils.getCurrentType() == ActivityType.Cycle) {
         this.settingsTable.addValue(2, AppUtils.getString("BikeSng"));
         this.settingsTable.addValue(3, AppUtils.getString("ShoesSng"));
      } else {
         this.settingsTable.addValue(3, AppUtils.getString("ShoesSng"));
         this.settingsTable.addValue(2, AppUtils.getString("BikeSng"));
      }

      // Section three holds type, summary target, splits, stop detection and indoors, followed by
      // a titled "Steps" section.
      this.settingsTable.addMarker();
      this.settingsTable.addValue(1, AppUtils.getString("SAEType"));
      this.settingsTable.addValue(10, AppUtils.getString("SAESummarizesInto"));
      this.settingsTable.addValue(12, AppUtils.getString("SAESplitDistance"));
      this.settingsTable.addValue(14, AppUtils.getString("SettingsStopDetection"));
      this.settingsTable.addValue(16, AppUtils.getString("SettingsUseIndoors"));
      // addMarkerWith starts a new section with a header, which getSubtitle returns for that
      // section.
      this.settingsTable.addMarkerWith(AppUtils.getString("StatsItemSteps"));
      this.settingsTable.addValue(17, AppUtils.getString("SettingsUseSteps"));
      // Step distance and step measure appear only when the effective pedometer choice is not No,
      // and step length appears only when step measure is not AppSetting; for example a locked
      // Pedometer tier leaves just the "use steps" row in this section.
      if(this.getPedometerSetting() != SettingChoice.No) {
         this.settingsTable.addValue(18, AppUtils.getString("SettingsUseStepDistance"));
         this.settingsTable.addValue(19, AppUtils.getString("SettingsStepMeasure"));
         // Because this depends on step measure, the step measure picker rebuilds all rows after a
         // change.
         if(this.activity.getStepMeasure() != LocationMode.AppSetting) {
            this.settingsTable.addValue(20, AppUtils.getString("SettingsStepLength"));
         }
      }

      // Section of display, sync and toggle options, ending with the Strava activity and sport
      // rows.
      this.settingsTable.addMarker();
      this.settingsTable.addValue(11, AppUtils.getString("SAESpeedPace"));
      this.settingsTable.addValue(13, AppUtils.getString("SAEDistanceIn"));
      this.settingsTable.addValue(15, AppUtils.getString("InternetAccessSwitch"));
      this.settingsTable.addValue(21, AppUtils.getString("Summaries"));
      this.settingsTable.addValue(22, AppUtils.getString("SAEFilterLocations"));
      this.settingsTable.addValue(23, AppUtils.getString("SAEDampenFastest"));
      this.settingsTable.addValue(24, AppUtils.getString("SettingsShowProgressPage"));
      this.settingsTable.addValue(6, AppUtils.getString("SAEStopAtEnd"));
      this.settingsTable.addValue(7, AppUtils.getString("SAEPhysicalActivity"));
      this.settingsTable.addValue(8, AppUtils.getString("SAEStravaActivity"));
      this.settingsTable.addValue(9, AppUtils.getString("SAEStravaSport"));
      // Last section holds the summary layout: two rows with no title text, which getCell fills
      // with icons, and the weather switch.
      this.settingsTable.addMarkerWith(AppUtils.getString("SAESummaryLayout"));
      // addValueNoData adds a row without a label; getCell also clears the text for kinds 25 and
      // 26.
      this.settingsTable.addValueNoData(25);
      this.settingsTable.addValueNoData(26);
      this.settingsTable.addValue(27, AppUtils.getString("Weather"));
   }

   /**
    * Saves and refreshes totals only for an activity with a valid id; for any other id the edit
    * stays in memory only.
    */
   private void persistAndRefresh() {
      // The save is skipped rather than failing, so callers can call this after every change
      // without checking the id.
      if(UserActivity.isValidId(this.activity.getId())) {
         this.activity.saveToDatabase();
         this.activity.refreshTotals();
      }

   }

   /**
    * Shows the upgrade screen for one locked feature, with a "back" label and allowed to be
    * dismissed, on the given context.
    */
   private static void openUpgrade(Feature feature, Context context) {
      UpgradeActivity.UpgradeBuilder builder = new UpgradeActivity.UpgradeBuilder();
      builder.setFeature(feature);
      builder.setBackLabel("back");
      builder.setDismissible(true);
      builder.show(context);
   }

   /**
    * Maps a distance unit to its string key for the detail text; a unit outside the four listed
    * cases leaves the key null.
    */
   private static String getDistanceUnitKey(DistanceUnit unit) {
      String key = null;
      switch(unit) {
      case AppSetting:
         key = "SAEAppSetting";
         break;
      case Miles:
         key = "SettingsMiles";
         break;
      case Kilometers:
         key = "SettingsKilometers";
         break;
      case NauticalMiles:
         key = "SettingsNauticalMiles";
         break;
      default:
         break;
      }

      return key;
   }

   /**
    * True gives the speed label key, false the pace label key; used by the speed/pace cell.
    */
   private static String getSpeedPaceKey(boolean speedBased) {
      String key;
      if(speedBased) {
         key = "SAESpeed";
      } else {
         key = "SAEPace";
      }

      return key;
   }

   /**
    * The kind of a cell is the number given to addValue for that section and row in rebuildRows.
    */
   @Override
   int getCellKind(int section, int row) {
      return this.settingsTable.indexOfPair(section, row);
   }

   /**
    * Returns the header text stored with addMarkerWith; sections started with plain addMarker have
    * no header text.
    */
   @Override
   String getSubtitle(int section) {
      return (String)this.settingsTable.getMarkerValue(section);
   }

   /**
    * Must run before updateLaunchState, since rebuildRows and the split options read the activity
    * loaded here.
    */
   @Override
   void onContentReady() {
      super.onContentReady();
      // Grouped style renders each MarkerTable section as its own group.
      this.getGridView().setStyle(TableView.TableStyle.Grouped);
      // Ids missing from the intent default to 0 in ActivitySettingsIntent.
      ActivitySettingsIntent settingsIntent = new ActivitySettingsIntent(this.getIntent());
      this.activity = UserActivity.getById(settingsIntent.getActivityId());
      this.plan = TrainingPlans.getPlanById(settingsIntent.getPlanId());
      this.hasStopDetection = FeatureGate.checkTier(Feature.StopDetection);
      this.hasBikes = FeatureGate.checkTier(Feature.Bikes);
      this.hasShoes = FeatureGate.checkTier(Feature.Shoes);
      this.showActivities = FeatureGate.checkTier(Feature.Activities);
      this.hasIntervals = FeatureGate.checkTier(Feature.Intervals);
      this.hasPedometer = FeatureGate.checkTier(Feature.Pedometer);
      // Starts as allowed and is cleared only without the Intervals tier and for types other than
      // Run and Run5K; for example a locked tier with type Run keeps it true, with type Cycle
      // makes it false.
      this.canUseIntervals = true;
      if(!this.hasIntervals) {
         ActivityType currentType = AppUtils.getCurrentType();
         if(currentType != ActivityType.Run && currentType != ActivityType.Run5K) {
            this.canUseIntervals = false;
         }
      }

      // The three-state lists share one pattern: AppSetting defers to the app-wide value, while
      // Yes and No override it for this activity.
      this.stopDetectionOptions = OptionList.create();
      this.stopDetectionOptions.addText(SettingChoice.AppSetting.getCode(), AppUtils.getString("SAEAppSetting"));
      this.stopDetectionOptions.addText(SettingChoice.Yes.getCode(), AppUtils.getString("Yes"));
      this.stopDetectionOptions.addText(SettingChoice.No.getCode(), AppUtils.getString("No"));
      this.internetOptions = OptionList.create();
      this.internetOptions.addText(SettingOption.AppSetting.getCode(), AppUtils.getString("SAEAppSetting"));
      this.internetOptions.addText(SettingOption.No.getCode(), AppUtils.getString("Yes"));
      this.internetOptions.addText(SettingOption.Yes.getCode(), AppUtils.getString("No"));
      this.indoorsOptions = OptionList.create();
      this.indoorsOptions.addText(SettingChoice.AppSetting.getCode(), AppUtils.getString("SAEAppSetting"));
      this.indoorsOptions.addText(SettingChoice.Yes.getCode(), AppUtils.getString("Yes"));
      this.indoorsOptions.addText(SettingChoice.No.getCode(), AppUtils.getString("No"));
      this.stepsOptions = OptionList.create();
      this.stepsOptions.addText(SettingChoice.AppSetting.getCode(), AppUtils.getString("SAEAppSetting"));
      this.stepsOptions.addText(SettingChoice.Yes.getCode(), AppUtils.getString("On"));
      this.stepsOptions.addText(SettingChoice.No.getCode(), AppUtils.getString("Off"));
      this.stepDistanceOptions = OptionList.create();
      this.stepDistanceOptions.addText(SettingChoice.AppSetting.getCode(), AppUtils.getString("SAEAppSetting"));
      this.stepDistanceOptions.addText(SettingChoice.Yes.getCode(), AppUtils.getString("On"));
      this.stepDistanceOptions.addText(SettingChoice.No.getCode(), AppUtils.getString("Off"));
      this.stepMeasureOptions = OptionList.create();
      this.stepMeasureOptions.addText(LocationMode.AppSetting.getCode(), AppUtils.getString("SAEAppSetting"));
      this.stepMeasureOptions.addText(LocationMode.Automatic.getCode(), AppUtils.getString("ActivityZoneSetAutomatic"));
      this.stepMeasureOptions.addText(LocationMode.Manual.getCode(), AppUtils.getString("ActivityZoneSetManual"));
      // Strava names come as arrays, and each name gets its array index as id; for example the
      // third name gets id 2.
      this.stravaActivityOptions = OptionList.create();
      String[] activityTypes = StravaIntegration.getActivityTypes();

      int index;
      // The same index variable is reused by the sport loop below.
      for(index = 0; index < activityTypes.length; ++index) {
         this.stravaActivityOptions.addText(index, activityTypes[index]);
      }

      this.stravaSportOptions = OptionList.create();
      String[] sportTypes = StravaIntegration.getSportTypes();

      for(index = 0; index < sportTypes.length; ++index) {
         this.stravaSportOptions.addText(index, sportTypes[index]);
      }

      this.setTitle(AppUtils.getString("Settings"));
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request codes 2 and 3 are the ones passed to showForResult for the bike and shoes rows.
      // A picked id of -2 means nothing was chosen. An id equal to the current one is skipped so
      // no needless save happens.
      if(resultCode == RESULT_OK) {
         // Only an OK result is read; a cancelled picker leaves the bike and shoes unchanged.
         switch(requestCode) {
         case 2:
            // The picked id is read from the result intent through the bike list's extras wrapper.
            int bikeId = new BikesListActivity.BikeSelectionExtras(data).getSelectedBikeId();
            if(bikeId != -2 && bikeId != this.activity.getBikeId()) {
               this.activity.setBikeId(bikeId);
               this.activity.saveToDatabase();
            }
            break;
         case 3:
            int shoesId = new ShoesListActivity.SelectedShoesExtras(data).getSelectedShoesId();
            if(shoesId != -2 && shoesId != this.activity.getShoesId()) {
               this.activity.setShoesId(shoesId);
               this.activity.saveToDatabase();
            }
         }
      }

   }

   @Override
   void updateLaunchState() {
      super.updateLaunchState();
      // Both lists are rebuilt on every launch-state update; the split options are built from the
      // activity's current distance unit.
      this.layoutFields = MetricField.validOf(MetricField.RunTime, MetricField.Distance, MetricField.SpeedPace, MetricField.Speed, MetricField.Pace, MetricField.None);
      this.splitDistances = AppUtils.buildSplitOptions(false, this.activity.getUnits());
      // Rows are built before the view reloads, because the reload reads row counts and kinds from
      // settingsTable.
      this.rebuildRows();
      TableView.rebuildIfPresent(this.getGridView());
   }

   /**
    * Every row can be selected except step length while step measure is Automatic, when that
    * length is derived and not entered.
    */
   @Override
   boolean canSelect(int section, int row) {
      int kind = this.settingsTable.indexOfPair(section, row);
      // For example kind 20 with step measure Manual is selectable, and kind 20 with Automatic is
      // not.
      return kind != 20 || this.activity.getStepMeasure() != LocationMode.Automatic;
   }

   /**
    * Fills a new or reused cell for the row's kind; dispatch uses the same kind numbers as
    * onCellSelected.
    */
   @Override
   TableViewCell getCell(int section, int row, TableViewCell cell) {
      int kind = this.settingsTable.indexOfPair(section, row);
      // New cells get Subtitle style for the notes row, so long notes show under the title, and
      // Value1 style for every other row.
      if(cell == null) {
         if(kind == 4) {
            cell = new TableViewCell(this.getScreenContext());
            cell.setStyle(TableViewCell.CellStyle.Subtitle);
         } else {
            cell = new TableViewCell(this.getScreenContext());
            cell.setStyle(TableViewCell.CellStyle.Value1);
         }
      }

      // Title text, image and detail are reset on every call so a reused cell does not keep a
      // previous row's icon or value.
      cell.setText(this.settingsTable.findText(section, row));
      cell.layoutSubviews();
      cell.setImage(null);
      cell.setDetailText("");
      // Rows with DisclosureIndicator open a picker or dialog in onCellSelected; switch rows set
      // SelectionStyle None and change on toggle.
      switch(kind) {
      case 0:
         cell.setDetailText(this.activity.getName());
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 1:
         cell.setDetailText(ActivityTypeInfo.forType(this.activity.getType()).localize("ActivityTypeNameFor%s"));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 2:
         cell.setDetailText(Bike.getBikeName(this.activity.getBikeId()));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         // Locked bike and shoes rows stay visible with their title colour reset; selecting them
         // leads to the upgrade screen.
         if(!this.hasBikes) {
            cell.resetTitleColor();
         }
         break;
      case 3:
         cell.setDetailText(Shoes.getDisplayName(this.activity.getShoesId()));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         if(!this.hasShoes) {
            cell.resetTitleColor();
         }
         break;
      case 4:
         cell.setDetailText(this.activity.getActivityNotes().getString());
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 5:
         cell.setDetailText(AppUtils.getString(this.activity.isDone()?"Yes":"No"));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 6:
         cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
         // The switch is still drawn when intervals are not allowed, but toggling it is undone in
         // the listener below.
         if(!this.canUseIntervals) {
            cell.resetTitleColor();
         }

         // Each switch listener writes its new state to the activity and saves at once; no further
         // step is needed to keep the change.
         cell.createAccessoryControl(this.activity.isStopAtEnd(), new CheckableSwitch.OnToggleListener() {
            @Override
            boolean onToggle(CheckableSwitch toggle, boolean isOn) {
               if(ActivitySettingsActivity.this.canUseIntervals) {
                  ActivitySettingsActivity.this.activity.setStopAtEnd(isOn);
                  ActivitySettingsActivity.this.persistAndRefresh();
               } else {
                  // Puts the switch back to its old position and opens the upgrade screen, so the
                  // activity's stored flag is never changed.
                  toggle.setOn(!isOn);
                  openUpgrade(Feature.Intervals, ActivitySettingsActivity.this.getScreenContext());
               }

               // Returns true in both branches, including the one that reverted the switch.
               return true;
            }
         });
         break;
      case 7:
         cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
         cell.createAccessoryControl(this.activity.isPhysicalActivity(), new CheckableSwitch.OnToggleListener() {
            @Override
            boolean onToggle(CheckableSwitch toggle, boolean isOn) {
               ActivitySettingsActivity.this.activity.setPhysicalActivity(isOn);
               ActivitySettingsActivity.this.persistAndRefresh();
               return true;
            }
         });
         break;
      case 8:
         cell.setDetailText(this.activity.getStravaActivityName());
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 9:
         cell.setDetailText(this.activity.getStravaSportName());
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 10:
         // An activity without a summary root shows an empty detail.
         UserActivity summaryRoot = this.activity.getSummaryRoot();
         if(summaryRoot != null) {
            cell.setDetailText(summaryRoot.getName());
         } else {
            cell.setDetailText("");
         }

         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 11:
         cell.setDetailText(AppUtils.getString(getSpeedPaceKey(this.activity.isSpeedBased())));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 12:
         // Looks up the label by the split interval's code in the list built from the activity's
         // units.
         cell.setDetailText(this.splitDistances.textById(this.activity.getSplitDistanceInterval().getCode()));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 13:
         cell.setDetailText(AppUtils.getString(getDistanceUnitKey(this.activity.getDistanceUnit())));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 14:
         cell.setDetailText(this.stopDetectionOptions.textById(this.activity.getStopDetectionSetting().getCode()));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         if(!this.hasStopDetection) {
            cell.resetTitleColor();
         }
         break;
      case 15:
         cell.setDetailText(this.internetOptions.textById(this.activity.getInternetSetting().getCode()));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 16:
         cell.setDetailText(this.indoorsOptions.textById(this.activity.getIndoorsSetting().getCode()));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         break;
      case 17:
         // Shows the effective value, so a locked Pedometer tier shows the No label even when the
         // activity stores another choice.
         cell.setDetailText(this.stepsOptions.textById(this.getPedometerSetting().getCode()));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         if(!this.hasPedometer) {
            cell.resetTitleColor();
         }
         break;
      case 18:
         cell.setDetailText(this.stepDistanceOptions.textById(this.activity.getStepDistanceSetting().getCode()));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         if(!this.hasPedometer) {
            cell.resetTitleColor();
         }
         break;
      case 19:
         cell.setDetailText(this.stepMeasureOptions.textById(this.activity.getStepMeasure().getCode()));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         if(!this.hasPedometer) {
            cell.resetTitleColor();
         }
         break;
      case 20:
         if(!this.hasPedometer) {
            cell.resetTitleColor();
         }

         // The length comes from getStepLength, so it shows either the entered stride or the
         // default for walk or run in the activity's units.
         cell.setDetailText(AppUtils.formatStepLength(this.activity.getUnits(), this.getStepLength(), true));
         // This matches canSelect: in Automatic mode the row shows no indicator and does not
         // highlight, since the length cannot be entered.
         if(this.activity.getStepMeasure() == LocationMode.Automatic) {
            cell.setAccessoryType(TableViewCell.AccessoryType.None);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
         } else {
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
         }
         break;
      case 21:
         cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
         cell.createAccessoryControl(this.activity.isInSummaries(), new CheckableSwitch.OnToggleListener() {
            @Override
            boolean onToggle(CheckableSwitch toggle, boolean isOn) {
               ActivitySettingsActivity.this.activity.setInSummaries(isOn);
               ActivitySettingsActivity.this.persistAndRefresh();
               return true;
            }
         });
         break;
      case 22:
         cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
         cell.createAccessoryControl(this.activity.isFilterLocations(), new CheckableSwitch.OnToggleListener() {
            @Override
            boolean onToggle(CheckableSwitch toggle, boolean isOn) {
               ActivitySettingsActivity.this.activity.setFilterLocations(isOn);
               ActivitySettingsActivity.this.persistAndRefresh();
               return true;
            }
         });
         break;
      case 23:
         cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
         cell.createAccessoryControl(this.activity.isDampenFastest(), new CheckableSwitch.OnToggleListener() {
            @Override
            boolean onToggle(CheckableSwitch toggle, boolean isOn) {
               ActivitySettingsActivity.this.activity.setDampenFastest(isOn);
               ActivitySettingsActivity.this.persistAndRefresh();
               return true;
            }
         });
         break;
      case 24:
         cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
         cell.createAccessoryControl(this.activity.isShowProgressPage(), new CheckableSwitch.OnToggleListener() {
            @Override
            boolean onToggle(CheckableSwitch toggle, boolean isOn) {
               ActivitySettingsActivity.this.activity.setShowProgressPage(isOn);
               ActivitySettingsActivity.this.persistAndRefresh();
               return true;
            }
         });
         break;
      case 25:
         // Layout rows have no title; the icon and the formatted stat in the detail text identify
         // them.
         cell.setText("");
         // The detail depends on both the chosen stat and the weather flag, which the weather
         // switch changes.
         cell.setDetailText(AppUtils.formatRunCell(this.activity.getRunCellTopLeftStat(), this.activity.getRunCellWeather()));
         cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
         cell.setImage(AppUtils.loadImage("run_cell_top_left.png"));
         break;
      case 26:
         cell.setText("");
         cell.setDetailText(AppUtils.formatRunCell(this.activity.getRunCellBotLeftStat(), this.activity.getRunCellWeather()));
         cell.setImage(AppUtils.loadImage("run_cell_bot_left.png"));
         break;
      case 27:
         cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
         cell.createAccessoryControl(this.activity.isRunCellWeather(), new CheckableSwitch.OnToggleListener() {
            @Override
            boolean onToggle(CheckableSwitch toggle, boolean isOn) {
               ActivitySettingsActivity.this.activity.setRunCellWeather(isOn);
               ActivitySettingsActivity.this.persistAndRefresh();
               return true;
            }
         });
         break;
      default:
         break;
      }

      return cell;
   }

   @Override
   void onCellSelected(final int section, final int row, TableViewCell cell) {
      // section and row are final because the dialog and picker callbacks use them to refresh the
      // edited cell later.
      final int kind = this.settingsTable.indexOfPair(section, row);
      switch(kind) {
      case 0:
         // The name dialog checks each proposed name with isAcceptable before onResult is called
         // with the accepted text.
         TextInputDialog nameDialog = new TextInputDialog(this.getScreenContext(), InputType.Title);
         nameDialog.setTitle(this.settingsTable.findText(section, row));
         nameDialog.setListener(new TextInputDialog.TextInputCallback() {
            @Override
            boolean isAcceptable(String text) {
               // With a plan present, any text is accepted, so neither the blank check nor the
               // duplicate check applies.
               if(ActivitySettingsActivity.this.plan != null) {
                  return true;
               }
               // Without a plan, a blank name is rejected silently, with no alert.
               if(AppUtils.isBlank(text)) {
                  return false;
               }

               // Duplicate names are compared without case against all activities except this one;
               // for example, while editing activity 3, "morning run" is rejected if activity 7 is
               // named "Morning Run", but keeping activity 7's own name while editing activity 7
               // is accepted.
               for(UserActivity existing : UserActivity.getActivities(true)) {
                  if(text.compareToIgnoreCase(existing.getName()) == 0 && existing.getId() != ActivitySettingsActivity.this.activity.getId()) {
                     FadingAlertDialog alert = new FadingAlertDialog(ActivitySettingsActivity.this.getScreenContext());
                     alert.setTitle(AppUtils.getString("SAENameExistsTitle"));
                     alert.setMessage(AppUtils.getString("SAENameExistsMessage"));
                     alert.setPositiveButton(AppUtils.getString("OK"));
                     alert.show();
                     return false;
                  }
               }

               return true;
            }

            @Override
            String getInitialText() {
               return ActivitySettingsActivity.this.activity.getName();
            }

            @Override
            void onResult(String text, boolean accepted) {
               if(accepted) {
                  // The new text goes into the activity's name object, then the save, then the
                  // single-cell redraw.
                  ActivitySettingsActivity.this.activity.getNameObject().setText(text);
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }

            }
         });
         nameDialog.show();
         return;
      // Bike and shoes use request codes 2 and 3, which onActivityResult maps back to the matching
      // setter.
      case 2:
         if(this.hasBikes) {
            BikesListActivity.BikeListExtras bikePicker = new BikesListActivity.BikeListExtras();
            bikePicker.setAllowAppSetting(true);
            bikePicker.setSelectedBikeId(this.activity.getBikeId());
            bikePicker.setModal(true);
            // The picker opens with the current bike selected and an AppSetting entry allowed; the
            // result comes back through onActivityResult.
            bikePicker.startForResult(this, 2);
            return;
         }
         openUpgrade(Feature.Bikes, this.getScreenContext());
         return;
      case 3:
         if(this.hasShoes) {
            ShoesListActivity.ShoesListExtras shoesPicker = new ShoesListActivity.ShoesListExtras();
            shoesPicker.setAllowAppSetting(true);
            shoesPicker.setSelectedShoesId(this.activity.getShoesId());
            shoesPicker.setModal(true);
            shoesPicker.startForResult(this, 3);
            return;
         }
         openUpgrade(Feature.Shoes, this.getScreenContext());
         return;
      case 4:
         // Notes accept any text, including empty, because isAcceptable always returns true.
         InputDialog notesDialog = new InputDialog(this.getScreenContext(), InputType.LongMessage);
         notesDialog.setTitle(this.settingsTable.findText(section, row));
         notesDialog.setCallback(new InputDialog.InputCallback() {
            @Override
            boolean isAcceptable(String text) {
               return true;
            }

            @Override
            String getInitialText() {
               return ActivitySettingsActivity.this.activity.getActivityNotes().getString();
            }

            @Override
            void onSave(String text, boolean accepted) {
               if(accepted) {
                  ActivitySettingsActivity.this.activity.getActivityNotes().setString(text);
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }
            }
         });
         notesDialog.show();
         return;
      // Both layout rows share one picker; the captured kind decides which stat is shown as
      // selected and which one is written.
      case 25:
      case 26:
         CategoryPickerDialog metricPicker = new CategoryPickerDialog(this.getScreenContext());
         metricPicker.setItems(this.layoutFields);
         metricPicker.setTitle(this.settingsTable.findText(section, row));
         metricPicker.setShowWeather(this.activity.getRunCellWeather());
         // Kind 25 is the top-left stat and kind 26 the bottom-left stat.
         metricPicker.setSelection(kind == 25 ? this.activity.getRunCellTopLeftStat() : this.activity.getRunCellBotLeftStat());
         metricPicker.setSubtitle("RunLayout");
         metricPicker.setSelectListener(new CategoryPickerDialog.SelectListener() {
            @Override
            void onSelected(MetricField metric) {
               // The else-if on 26 keeps a kind outside these two from writing either stat, though
               // it would still save and redraw.
               if(kind == 25) {
                  ActivitySettingsActivity.this.activity.setRunCellTopLeftStat(metric);
               } else if(kind == 26) {
                  ActivitySettingsActivity.this.activity.setRunCellBotLeftStat(metric);
               }
               ActivitySettingsActivity.this.persistAndRefresh();
               TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
            }
         });
         metricPicker.show();
         return;
      // Reached only when canSelect allowed it, so step measure is not Automatic here.
      case 20:
         NumberPickerDialog stepLengthPicker = new NumberPickerDialog(this.getScreenContext());
         stepLengthPicker.setTitle(AppUtils.getString("SettingsStepLength"));
         stepLengthPicker.setPlacesLeft(1);
         stepLengthPicker.setPlacesRight(3);
         stepLengthPicker.setListener(new NumberPickerDialog.NumberPickerListener() {
            @Override
            void onPrepare(NumberPickerDialog picker) {
               // An invalid length is shown as 0 instead of being passed to the converter.
               double stepLength = ActivitySettingsActivity.this.getStepLength();
               if(!AppUtils.isValidNumber(stepLength)) {
                  stepLength = 0.0D;
               }

               picker.setDoubleValue(AppUtils.convertStepLength(ActivitySettingsActivity.this.activity.getUnits(), stepLength));
            }

            @Override
            void onValueSelected(NumberPickerDialog picker, boolean accepted) {
               if(accepted) {
                  // The picked value is in display units, so it is divided by the display value of
                  // one stored unit; for example, if converting 1.0 gave 2.0, a picked 1.6 is
                  // stored as 0.8. This holds only while that conversion is a plain factor.
                  ActivitySettingsActivity.this.activity.setStrideLength(picker.getDoubleValue() / AppUtils.convertStepLength(ActivitySettingsActivity.this.activity.getUnits(), 1.0D));
                  ActivitySettingsActivity.this.persistAndRefresh();
                  // Tells the app settings screen that the step length changed.
                  SettingsActivity.notifyStepLengthChanged();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }

            }
         });
         stepLengthPicker.show();
         return;
      // These kinds open option pickers in the shared stage below, after the tier checks and
      // warnings.
      case 1:
      case 5:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
         break;
      // Switch rows (6, 7, 21 to 24, 27) and unknown kinds do nothing on selection.
      default:
         return;
      }

      // Rows that open an option picker; locked features lead to the upgrade screen instead
      if(kind == 14 && !this.hasStopDetection) {
         openUpgrade(Feature.StopDetection, this.getScreenContext());
      } else if(!this.hasPedometer && (kind == 17 || kind == 18 || kind == 19)) {
         openUpgrade(Feature.Pedometer, this.getScreenContext());
      } else {
         // Both warnings show before the picker opens, and only when the setting is not already
         // Yes; they do not stop the picker.
         if(kind == 16 && AppUtils.indoorsWarningEnabled && this.activity.getIndoorsSetting() != SettingChoice.Yes) {
            FadingAlertDialog indoorsAlert = new FadingAlertDialog(this.getScreenContext());
            indoorsAlert.setTitle(AppUtils.getString("SettingsUseIndoors"));
            indoorsAlert.setMessage(AppUtils.getString("SettingsUseIndoorsWarningMessage"));
            indoorsAlert.setPositiveButton(AppUtils.getString("OK"));
            indoorsAlert.show();
         } else if(kind == 18 && this.activity.getStepDistanceSetting() != SettingChoice.Yes) {
            FadingAlertDialog stepDistanceAlert = new FadingAlertDialog(this.getScreenContext());
            stepDistanceAlert.setTitle(AppUtils.getString("SettingsUseStepDistance"));
            stepDistanceAlert.setMessage(AppUtils.getString("SettingsDistanceFromStepsWarningMessage"));
            stepDistanceAlert.setPositiveButton(AppUtils.getString("OK"));
            stepDistanceAlert.show();
         }

         // Each picker's getSelectedIndex returns the id of the current value, which must be one
         // of the ids added to that picker.
         switch(kind) {
         case 1:
            OptionPicker typePicker = new OptionPicker(this.getScreenContext());
            typePicker.setTitle(this.settingsTable.findText(section, row));
            ArrayList types = this.getActivityTypes();

            // Type items use the type's code as id, so onItemSelected can rebuild the kind with
            // ActivityKind.fromCode.
            for(int index = 0; index < types.size(); ++index) {
               ActivityTypeInfo type = (ActivityTypeInfo)types.get(index);
               typePicker.addItem(type.getType().getCode(), type.localize("ActivityTypeNameFor%s"));
            }

            typePicker.clearItems();
            typePicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  ActivitySettingsActivity.this.activity.setType(ActivityKind.fromCode(code));
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.getType().getCode());
               }
            });
            typePicker.show();
            break;
         case 5:
            OptionPicker donePicker = new OptionPicker(this.getScreenContext());
            donePicker.setTitle(this.settingsTable.findText(section, row));
            donePicker.addItem(0, AppUtils.getString("No"));
            donePicker.addItem(1, AppUtils.getString("Yes"));
            donePicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  ActivitySettingsActivity.this.activity.setDone(code == 1);
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.isDone()?1:0);
               }
            });
            donePicker.show();
            break;
         case 8:
            OptionPicker stravaActivityPicker = new OptionPicker(this.getScreenContext());
            stravaActivityPicker.setTitle(AppUtils.getString("SAEStravaActivity"));
            stravaActivityPicker.addItems(this.stravaActivityOptions);
            stravaActivityPicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  // The chosen id is turned back into the name string through the same option
                  // list.
                  String value = (String)ActivitySettingsActivity.this.stravaActivityOptions.valueById(code);
                  ActivitySettingsActivity.this.activity.setStravaActivity(value);
                  // Both the Strava activity and the Strava sport are set to the chosen name,
                  // which is why all rows are rebuilt rather than one cell redrawn.
                  ActivitySettingsActivity.this.activity.setStravaSport(value);
                  ActivitySettingsActivity.this.persistAndRefresh();
                  ActivitySettingsActivity.this.rebuildRows();
                  TableView.rebuildIfPresent(ActivitySettingsActivity.this.getGridView());
               }

               @Override
               Integer getSelectedIndex() {
                  // Finds the option whose name equals the stored one and returns its index id; it
                  // returns null when nothing is stored or no name matches.
                  String current = ActivitySettingsActivity.this.activity.getStravaActivityName();
                  if(current != null) {
                     for(int index = 0; index < ActivitySettingsActivity.this.stravaActivityOptions.size(); ++index) {
                        if(current.equals((String)ActivitySettingsActivity.this.stravaActivityOptions.valueAt(index))) {
                           return Integer.valueOf(ActivitySettingsActivity.this.stravaActivityOptions.idAt(index));
                        }
                     }
                  }

                  return null;
               }
            });
            stravaActivityPicker.show();
            break;
         case 9:
            OptionPicker stravaSportPicker = new OptionPicker(this.getScreenContext());
            stravaSportPicker.setTitle(AppUtils.getString("SAEStravaSport"));
            stravaSportPicker.addItems(this.stravaSportOptions);
            stravaSportPicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  String value = (String)ActivitySettingsActivity.this.stravaSportOptions.valueById(code);
                  ActivitySettingsActivity.this.activity.setStravaSport(value);
                  ActivitySettingsActivity.this.persistAndRefresh();
                  ActivitySettingsActivity.this.rebuildRows();
                  TableView.rebuildIfPresent(ActivitySettingsActivity.this.getGridView());
               }

               @Override
               Integer getSelectedIndex() {
                  String current = ActivitySettingsActivity.this.activity.getStravaSportName();
                  if(current != null) {
                     for(int index = 0; index < ActivitySettingsActivity.this.stravaSportOptions.size(); ++index) {
                        if(current.equals((String)ActivitySettingsActivity.this.stravaSportOptions.valueAt(index))) {
                           return Integer.valueOf(ActivitySettingsActivity.this.stravaSportOptions.idAt(index));
                        }
                     }
                  }

                  return null;
               }
            });
            stravaSportPicker.show();
            break;
         case 10:
            OptionPicker summaryPicker = new OptionPicker(this.getScreenContext());
            summaryPicker.setTitle(this.settingsTable.findText(section, row));
            // Id 0 stands for no summary target, and each other item uses the activity's own id.
            summaryPicker.addItem(0, AppUtils.getString("IntervalNone"));
            ArrayList summaryActivities = this.getIntervalActivities();

            for(int index = 0; index < summaryActivities.size(); ++index) {
               UserActivity summaryActivity = (UserActivity)summaryActivities.get(index);
               // Names are shown as stored; two activities with the same name would look alike
               // here but keep separate ids.
               summaryPicker.addItem(summaryActivity.getId(), summaryActivity.getName());
            }

            summaryPicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  // Setting code 0 clears the target, according to the "IntervalNone" item added
                  // above.
                  ActivitySettingsActivity.this.activity.setSummaryActivityId(code);
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
                  NotificationCenter.publish("ActivitySummariesChangedNotification");
               }

               @Override
               Integer getSelectedIndex() {
                  // Returns the stored target id directly, so the current choice is marked by id,
                  // not by list position.
                  return ActivitySettingsActivity.this.activity.getSummaryActivityId();
               }
            });
            summaryPicker.show();
            break;
         case 11:
            OptionPicker speedPacePicker = new OptionPicker(this.getScreenContext());
            speedPacePicker.setTitle(this.settingsTable.findText(section, row));
            // Speed uses code 1 and pace code 0, matching isSpeedBased in getSelectedIndex.
            speedPacePicker.addItem(1, AppUtils.getString("SAESpeed"));
            speedPacePicker.addItem(0, AppUtils.getString("SAEPace"));
            speedPacePicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  ActivitySettingsActivity.this.activity.setSpeedBased(code == 1);
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.isSpeedBased()?1:0);
               }
            });
            speedPacePicker.show();
            break;
         case 12:
            OptionPicker splitPicker = new OptionPicker(this.getScreenContext());
            splitPicker.setTitle(AppUtils.getString("SAESplitDistance"));
            splitPicker.addItems(this.splitDistances);
            splitPicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  // The picker ids are DistanceInterval codes taken from splitDistances, so
                  // fromCode turns each back into an interval.
                  ActivitySettingsActivity.this.activity.setSplitDistance(DistanceInterval.fromCode(code));
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.getSplitDistanceInterval().getCode());
               }
            });
            splitPicker.show();
            break;
         case 13:
            OptionPicker distanceUnitPicker = new OptionPicker(this.getScreenContext());
            distanceUnitPicker.setTitle(this.settingsTable.findText(section, row));
            distanceUnitPicker.addItem(DistanceUnit.AppSetting.getCode(), AppUtils.getString("SAEAppSetting"));
            distanceUnitPicker.addItem(DistanceUnit.Miles.getCode(), AppUtils.getString("SettingsMiles"));
            distanceUnitPicker.addItem(DistanceUnit.Kilometers.getCode(), AppUtils.getString("SettingsKilometers"));
            distanceUnitPicker.addItem(DistanceUnit.NauticalMiles.getCode(), AppUtils.getString("SettingsNauticalMiles"));
            distanceUnitPicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  // The notification is published before persistAndRefresh, so its listeners run
                  // before the new unit is saved.
                  ActivitySettingsActivity.this.activity.setDistanceUnit(DistanceUnit.fromCode(code));
                  NotificationCenter.publish("SettingsAppDistanceMeasureChangedNotification");
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.getDistanceUnit().getCode());
               }
            });
            distanceUnitPicker.show();
            break;
         case 14:
            OptionPicker stopDetectionPicker = new OptionPicker(this.getScreenContext());
            stopDetectionPicker.setTitle(AppUtils.getString("SettingsStopDetection"));
            stopDetectionPicker.addItems(this.stopDetectionOptions);
            stopDetectionPicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  // The new choice is stored on this activity first; the live-run update below
                  // runs only when this activity is the one being recorded.
                  ActivitySettingsActivity.this.activity.setStopDetectionSetting(SettingChoice.fromCode(code));
                  // The recording activity is matched by id, not by object.
                  UserActivity current = RunModel.getCurrentActivity();
                  if(current.getId() == ActivitySettingsActivity.this.activity.getId()) {
                     ApplicationLog.logFormatted("ActivitySettingsActivity switchChanged", "Stop Detection turned %s", current.isStopDetection()?"ON":"OFF");
                     int runId = RunModel.getRunId();
                     // A live run is updated only while it is active and in the Running or Stopped
                     // state.
                     if(ActivityStore.isRunActive(runId)) {
                        RecordingState state = RunModel.getState();
                        if(state == RecordingState.Running || state == RecordingState.Stopped) {
                           // Pushes the resolved stop-detection state into the stored run.
                           ActivityStore.setStopDetectionForRun(current.isStopDetection(), runId);
                           // Run and stopped times are read again after the change and written to
                           // the run row; a null result skips the write.
                           ActivityStore.RunTimes runTimes = ActivityStore.getRunTimes(runId);
                           if(runTimes != null) {
                              // Values are bound in order: run time, stopped time, then run id,
                              // matching the three placeholders.
                              SQLStatement statement = new SQLStatement("UPDATE run SET runTime=?, stoppedTime=? WHERE runID=?");
                              statement.bindDouble(runTimes.getRunTime());
                              statement.bindDouble(runTimes.getStoppedTime());
                              statement.bindInt(runId);
                              statement.step();
                              statement.close();
                           }
                        }
                     }
                  }

                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.getStopDetectionSetting().getCode());
               }
            });
            stopDetectionPicker.show();
            break;
         case 15:
            OptionPicker internetPicker = new OptionPicker(this.getScreenContext());
            internetPicker.setTitle(AppUtils.getString("InternetAccessSwitch"));
            internetPicker.addItems(this.internetOptions);
            internetPicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  ActivitySettingsActivity.this.activity.setInternetSetting(SettingOption.fromCode(code));
                  NotificationCenter.publish("SettingsOfflineChangedNotification");
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.getInternetSetting().getCode());
               }
            });
            internetPicker.show();
            break;
         case 16:
            OptionPicker indoorsPicker = new OptionPicker(this.getScreenContext());
            indoorsPicker.setTitle(AppUtils.getString("SettingsUseIndoors"));
            indoorsPicker.addItems(this.indoorsOptions);
            indoorsPicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  // Same live-run path as stop detection, but only the run's indoors flag is
                  // updated and no times are rewritten.
                  ActivitySettingsActivity.this.activity.setIndoorsSetting(SettingChoice.fromCode(code));
                  UserActivity current = RunModel.getCurrentActivity();
                  if(current.getId() == ActivitySettingsActivity.this.activity.getId()) {
                     int runId = RunModel.getRunId();
                     if(ActivityStore.isRunActive(runId)) {
                        RecordingState state = RunModel.getState();
                        if(state == RecordingState.Running || state == RecordingState.Stopped) {
                           ActivityStore.setIndoorsForRun(current.isUseIndoors(), runId);
                        }
                     }
                  }

                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.getIndoorsSetting().getCode());
               }
            });
            indoorsPicker.show();
            break;
         case 17:
            OptionPicker stepsPicker = new OptionPicker(this.getScreenContext());
            stepsPicker.setTitle(AppUtils.getString("SettingsUseSteps"));
            stepsPicker.addItems(this.stepsOptions);
            stepsPicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  // Changing "use steps" can show or hide the later step rows, yet only this cell
                  // is redrawn here.
                  ActivitySettingsActivity.this.activity.setStepsSetting(SettingChoice.fromCode(code));
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
                  // The step-related notify calls run after the save.
                  SettingsActivity.notifyStepsChanged();
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.getStepsSetting().getCode());
               }
            });
            stepsPicker.show();
            break;
         case 18:
            OptionPicker stepDistancePicker = new OptionPicker(this.getScreenContext());
            stepDistancePicker.setTitle(AppUtils.getString("SettingsUseStepDistance"));
            stepDistancePicker.addItems(this.stepDistanceOptions);
            stepDistancePicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  ActivitySettingsActivity.this.activity.setStepDistanceSetting(SettingChoice.fromCode(code));
                  ActivitySettingsActivity.this.persistAndRefresh();
                  TableView.refreshCellIn(ActivitySettingsActivity.this.getGridView(), section, row);
                  SettingsActivity.notifyStepDistanceChanged();
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.getStepDistanceSetting().getCode());
               }
            });
            stepDistancePicker.show();
            break;
         case 19:
            OptionPicker stepMeasurePicker = new OptionPicker(this.getScreenContext());
            stepMeasurePicker.setTitle(AppUtils.getString("SettingsStepMeasure"));
            stepMeasurePicker.addItems(this.stepMeasureOptions);
            stepMeasurePicker.setListener(new OptionPicker.ItemListener() {
               @Override
               void onItemSelected(int code) {
                  // Rebuilding all rows is needed because the step length row exists only when
                  // step measure is not AppSetting.
                  ActivitySettingsActivity.this.activity.setStepMeasure(LocationMode.fromCode(code));
                  ActivitySettingsActivity.this.persistAndRefresh();
                  // The rows must be rebuilt before the table reload, or the view would still use
                  // the old layout.
                  ActivitySettingsActivity.this.rebuildRows();
                  TableView.rebuildIfPresent(ActivitySettingsActivity.this.getGridView());
                  SettingsActivity.notifyStepLengthChanged();
               }

               @Override
               Integer getSelectedIndex() {
                  return Integer.valueOf(ActivitySettingsActivity.this.activity.getStepMeasure().getCode());
               }
            });
            stepMeasurePicker.show();
            break;
         default:
            break;
         }
      }
   }

   /**
    * The table's dimensions come from the MarkerTable built in rebuildRows.
    */
   @Override
   int getRowCount() {
      return this.settingsTable.maxOrder();
   }

   @Override
   int getRowHeight(int section) {
      // Counts the entries belonging to the given section.
      return this.settingsTable.countMatching(section);
   }

   @Override
   int getColumnCount() {
      return this.settingsTable.size();
   }

   /**
    * Intent wrapper for launching this screen; the activity and plan ids are stored under keys
    * passed through prefixKey.
    */
   static final class ActivitySettingsIntent extends MeterActivity.ActivityIntent {
      ActivitySettingsIntent() {
         super(ActivitySettingsActivity.class);
      }

      /**
       * Returns 0 when the extra is missing; getActivityId and getPlanId share this default.
       */
      int getActivityId() {
         return this.getIntent().getIntExtra(this.prefixKey("activityID"), 0);
      }

      int getPlanId() {
         return this.getIntent().getIntExtra(this.prefixKey("planID"), 0);
      }

      /**
       * Setters write into the same prefixed keys the getters read, so a launch must set both ids
       * before the screen reads them in onContentReady.
       */
      void setActivityId(int activityId) {
         this.getIntent().putExtra(this.prefixKey("activityID"), activityId);
      }

      void setPlanId(int planId) {
         this.getIntent().putExtra(this.prefixKey("planID"), planId);
      }

      /**
       * Wraps an existing intent, as onContentReady does with the one that launched the screen.
       */
      ActivitySettingsIntent(Intent intent) {
         super(intent);
      }
   }
}
