/*
 * Settings screen for the stopwatch: page list, background, statistics text weight, default route
 * or path, auto-select, run and walk pace-or-speed display, and status icons. buildRows fills a
 * MarkerTable whose value ids (0–7) are the cell kinds that getCell and onCellSelected switch on.
 * Some rows appear only under feature or activity-type conditions, or when the launching intent
 * allows it. Picker rows read the current setting when drawn, store the chosen value through a
 * static setter, and then redraw only their own cell; other rows open further screens.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class StopwatchSettingsActivity extends BaseChartScreen {
	private OptionList runShowOptions;
	private OptionList walkShowOptions;
	private OptionList statisticsOptions;
	private OptionList backgroundOptions;
	
	/**
	 * Read from the launching intent, which defaults to true; decides whether the Pages row
	 * exists.
	 */
	private boolean showPages;
	private MarkerTable table;
	
	/**
	 * Called on every updateLaunchState, so conditional rows and the route label follow the
	 * current tier, activity type and path count.
	 */
	private void buildRows() {
		table = MarkerTable.create();
		
		if (showPages) {
			table.addValue(0, AppUtils.getString("Pages"));
		}
		
		table.addValue(1, AppUtils.getString("Background"));
		table.addValue(2, AppUtils.getString("SettingsStatistics"));
		// The label switches on whether any paths exist, the same test onCellSelected uses to
		// choose between the route-and-path picker and the route-only picker.
		table.addValue(3, AppUtils.getString((PathStore.getPathCount() > 0) ? "SettingsDefaultRoutePath" : "SettingsDefaultRoute"));
		table.addValue(4, AppUtils.getString("SettingsAutoSelectLastActivity"));
		
		ActivityType activityType = AppUtils.currentActivityType();
		
		// Run Shows needs the Activities tier or a current type of Run or Run5K. Walk Shows below
		// also accepts Walk.
		if (FeatureGate.checkTier(Feature.Activities) || activityType == ActivityType.Run || activityType == ActivityType.Run5K) {
			table.addValue(5, AppUtils.getString("SettingsRunShows"));
		}
		
		if (FeatureGate.checkTier(Feature.Activities) || activityType == ActivityType.Walk || activityType == ActivityType.Run || activityType == ActivityType.Run5K) {
			table.addValue(6, AppUtils.getString("SettingsWalkShows"));
		}
		
		table.addValue(7, AppUtils.getString("SettingsStatusIcons"));
	}
	
	@Override
	int getRowCount() {
		return table.maxOrder();
	}
	
	@Override
	int getRowHeight(int section) {
		return table.countMatching(section);
	}
	
	@Override
	int getColumnCount() {
		return table.size();
	}
	
	@Override
	int getCellKind(int section, int row) {
		return table.indexOfPair(section, row);
	}
	
	@Override
	void onBeforeCreate() {
		super.onBeforeCreate();
		
		showPages = new StopwatchShowPagesIntent(getIntent()).getShowPages();
		
		runShowOptions = OptionList.create();
		
		// Option ids match the picker index meaning used by the pace/speed rows: 0 is pace and 1
		// is speed.
		runShowOptions.addText(0, AppUtils.getString("SAEPaceLong"));
		runShowOptions.addText(1, AppUtils.getString("SAESpeedLong"));
		
		walkShowOptions = OptionList.create();
		
		walkShowOptions.addText(0, AppUtils.getString("SAEPaceLong"));
		walkShowOptions.addText(1, AppUtils.getString("SAESpeedLong"));
		
		backgroundOptions = OptionList.create();
		
		// These ids are ThemeMode codes and LineWeight values, because the selected id is decoded
		// with ThemeMode.fromCode and LineWeight.fromValue.
		backgroundOptions.addText(ThemeMode.System.getCode(), AppUtils.getString("White"));
		backgroundOptions.addText(ThemeMode.Black.getCode(), AppUtils.getString("Black"));
		
		statisticsOptions = OptionList.create();
		
		statisticsOptions.addText(LineWeight.Light.getValue(), AppUtils.getString("SettingsTextLight"));
		statisticsOptions.addText(LineWeight.Medium.getValue(), AppUtils.getString("SettingsTextMedium"));
		statisticsOptions.addText(LineWeight.Bold.getValue(), AppUtils.getString("SettingsTextBold"));
		
		setTitle(AppUtils.getString("TabRun"));
	}
	
	@Override
	void updateLaunchState() {
		super.updateLaunchState();
		
		TableView graph = getGridView();
		
		buildRows();
		TableView.rebuildIfPresent(graph);
	}
	
	@Override
	TableViewCell getCell(int section, int row, TableViewCell cell) {
		final int cellKind = table.indexOfPair(section, row);
		
		if (cell == null) {
			// Inflate
			switch (cellKind) {
				// Kind 0 needs a TotalCountCell because the content step casts to it to show the
				// page count.
				case 0:
					cell = new TotalCountCell(getThisContext());
					cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
					break;
				
				case 1:
				case 2:
				case 3:
				case 5:
				case 6:
				case 7:
					cell = new TableViewCell(getThisContext());
					
					// Route and pace/speed rows use the Subtitle style, while background,
					// statistics and status rows use Value1 with the detail on the right.
					if (cellKind == 3 || cellKind == 5 || cellKind == 6) {
						cell.setStyle(TableViewCell.CellStyle.Subtitle);
					}
					else {
						cell.setStyle(TableViewCell.CellStyle.Value1);
					}
					
					cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
					cell.setEditingAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
					break;
				
				// Kind 4 falls here, with no selection and no disclosure accessory, because it
				// carries a switch instead.
				default:
					cell = new TableViewCell(getThisContext());
					cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
					cell.setAccessoryType(TableViewCell.AccessoryType.None);
					cell.setEditingAccessoryType(TableViewCell.AccessoryType.None);
					break;
			}
		}
		
		// Set content
		cell.setText(table.findText(section, row));
		
		switch (cellKind) {
			case 0:
			{
				StopwatchPageList pages = StopwatchPageList.getInstance();
				
				((TotalCountCell)cell).setTotalCellCount(pages.getPages().size());
				break;
			}
			
			case 1:
				cell.setDetailText(backgroundOptions.textById(StopwatchSettings.getBackground().getCode()));
				break;
			
			// A speed-based activity shows speed, otherwise pace. This matches the picker,
			// where index 1 is speed and 0 is pace.
			case 5:
				if (UserActivity.isTypeSpeedBased(ActivityKind.Run)) {
					cell.setDetailText(AppUtils.getString("SAESpeed"));
				}
				else {
					cell.setDetailText(AppUtils.getString("SAEPace"));
				}
				break;
			
			case 6:
				if (UserActivity.isTypeSpeedBased(ActivityKind.Walk)) {
					cell.setDetailText(AppUtils.getString("SAESpeed"));
				}
				else {
					cell.setDetailText(AppUtils.getString("SAEPace"));
				}
				break;
			
			case 2:
				cell.setDetailText(statisticsOptions.textById(AppUtils.stopwatchStatsTextStyle.getValue()));
				break;
			
			case 3:
				// A selectedPathId of -1 means no path is chosen, so the route is shown. The route
				// name is bold when RouteStore.isRouteId rejects the selected id.
				if (AppUtils.defaultPathId == -1) {
					if (RouteStore.isRouteId(AppUtils.defaultRouteId)) {
						cell.resetDetailFont();
					}
					else {
						cell.applyBoldDetailFont();
					}
					
					cell.setDetailText(RouteStore.getRouteName(AppUtils.defaultRouteId));
				}
				else {
					// Resets the font because a reused cell may still be bold from the route
					// branch.
					cell.resetDetailFont();
					cell.setDetailText(PathStore.getPathById(AppUtils.defaultPathId).getName());
				}
				
				break;
			
			case 4:
				// The switch updates the in-memory flag first, then writes it to the settings row
				// with key 1 through a bound parameter. Returning true accepts the new state.
				cell.createAccessoryControl(AppUtils.autoSelectLastActivity, new SwitchCell.ToggleListener() {
					public boolean onToggle(SwitchCell control, boolean isNowOn) {
						AppUtils.autoSelectLastActivity = isNowOn;
						
						String sql = "UPDATE settings SET autoSelectLastActivity=? WHERE key=1";
						SQLStatement stmt = new SQLStatement(sql);
						
						stmt.bindBoolean(isNowOn);
						stmt.step();
						stmt.close();
						
						return true;
					}
				});
				break;
		}
		
		return cell;
	}
	
	@Override
	void onCellSelected(final int section, final int row, TableViewCell cell) {
		int cellKind = table.indexOfPair(section, row);
		ActivityIntent intent;
		
		switch (cellKind) {
			case 0:
			{
				// The Pages list opens modally; no change here is applied from this screen.
				StopwatchSettingsPagesActivity.PagesActivityLink pages = new StopwatchSettingsPagesActivity.PagesActivityLink();
				
				pages.setModal(true);
				pages.start(getThisContext());
				break;
			}
			
			case 1:
			{
				ItemPickerDialog picker = new ItemPickerDialog(getThisContext());
				
				picker.setTitle(AppUtils.getString("Background"));
				picker.addItems(backgroundOptions);
				picker.setListener(new ItemPickerDialog.ItemListener() {
					@Override
					void onItemSelected(int selectedIndex) {
						StopwatchSettings.setBackground(ThemeMode.fromCode(selectedIndex));
						TableView.refreshCellIn(getGridView(), section, row);
					}
					
					@Override
					Integer getSelectedIndex() {
						return StopwatchSettings.getBackground().getCode();
					}
				});
				
				picker.show();
				break;
			}
			
			case 5:
			{
				ItemPickerDialog picker = new ItemPickerDialog(getThisContext());
				
				picker.setTitle(AppUtils.getString("SettingsRunShows"));
				picker.addItems(runShowOptions);
				picker.setListener(new ItemPickerDialog.ItemListener() {
					@Override
					void onItemSelected(int selectedIndex) {
						// Index 1 means speed, so any other index stores pace for the Run type.
						UserActivity.setSpeedBasedForType((selectedIndex == 1), ActivityKind.Run);
						TableView.refreshCellIn(getGridView(), section, row);
					}
					
					@Override
					Integer getSelectedIndex() {
						return UserActivity.isTypeSpeedBased(ActivityKind.Run) ? 1 : 0;
					}
				});
				
				picker.show();
				break;
			}
			
			case 6:
			{
				ItemPickerDialog picker = new ItemPickerDialog(getThisContext());
				
				picker.setTitle(AppUtils.getString("SettingsWalkShows"));
				picker.addItems(walkShowOptions);
				picker.setListener(new ItemPickerDialog.ItemListener() {
					@Override
					void onItemSelected(int selectedIndex) {
						UserActivity.setSpeedBasedForType((selectedIndex == 1), ActivityKind.Walk);
						TableView.refreshCellIn(getGridView(), section, row);
					}
					
					@Override
					Integer getSelectedIndex() {
						return UserActivity.isTypeSpeedBased(ActivityKind.Walk) ? 1 : 0;
					}
				});
				
				picker.show();
				break;
			}
			
			case 2:
			{
				ItemPickerDialog picker = new ItemPickerDialog(getThisContext());
				
				picker.setTitle(AppUtils.getString("SettingsStatistics"));
				picker.addItems(statisticsOptions);
				picker.setListener(new ItemPickerDialog.ItemListener() {
					@Override
					void onItemSelected(int selectedIndex) {
						StopwatchSettings.setStatsTextStyle(LineWeight.fromValue(selectedIndex));
						TableView.refreshCellIn(getGridView(), section, row);
					}
					
					@Override
					Integer getSelectedIndex() {
						return AppUtils.stopwatchStatsTextStyle.getValue();
					}
				});
				
				picker.show();
				break;
			}
			
			case 3:
			{
				if (PathStore.getPathCount() > 0) {
					SelectRoutePathActivity.SelectRoutePathArgs link = new SelectRoutePathActivity.SelectRoutePathArgs();
					
					// The picker preselects the stored path when one is set, otherwise the stored
					// route. Both default flags are set so the choice is saved as the default.
					if (AppUtils.defaultPathId == -1) {
						link.setSelectedRouteId(AppUtils.defaultRouteId);
					}
					else {
						link.setSelectedPathId(AppUtils.defaultPathId);
					}
					
					link.setDefaultRoute(true);
					link.setDefaultPath(true);
					link.setModal(true);
					link.start(getThisContext());
				}
				else {
					SelectRouteActivity.SelectRouteArgs link = new SelectRouteActivity.SelectRouteArgs();
					
					link.setSelectedRouteId(AppUtils.defaultRouteId);
					link.setDefaultRoute(true);
					link.setModal(true);
					link.start(getThisContext());
				}
				
				break;
			}
			
			case 7:
			{
				intent = new StopwatchStatusSettingsActivity.StatusSettingsIntent();
				
				intent.setModal(true);
				intent.start(getThisContext());
				break;
			}
		}
	}
	
	static final class StopwatchShowPagesIntent extends ActivityIntent {
		StopwatchShowPagesIntent() {
			super(StopwatchSettingsActivity.class);
		}
		
		StopwatchShowPagesIntent(Intent intent) {
			super(intent);
		}
		
		boolean getShowPages() {
			// Defaults to true, so launching without this extra shows the Pages row.
			return getIntent().getBooleanExtra(prefixKey("showPages"), true);
		}
		
		void setShowPages(boolean showPages) {
			getIntent().putExtra(prefixKey("showPages"), showPages);
		}
	}
}
