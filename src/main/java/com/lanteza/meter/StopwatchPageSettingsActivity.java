/*
 * Lets the user rename one stopwatch page and add, reorder, delete or open the panes it holds.
 * onBeforeCreate picks the page from the index carried in the launching intent, and onContentReady
 * builds the list of pane types the Add picker offers. refreshPanes rebuilds the row table that
 * the table-view callbacks read. Every change to the page is bracketed by the StopwatchPageList
 * will-change and did-change notifications, with the shared list re-set in between, and is
 * followed by a table refresh. Row indexes in the pane section are used directly as indexes into
 * the page's pane list.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public final class StopwatchPageSettingsActivity extends BaseChartScreen {
	/**
	 * Set once in onBeforeCreate; every other method reads or mutates this page in place.
	 */
	private StopwatchPage page;
	private OptionList pageTypeOptions;
	/**
	 * Row model for the table; replaced by each refreshPanes call, so it must be rebuilt after any
	 * change to the pane list.
	 */
	private MarkerTable table;
	
	/**
	 * Builds a pane for the chosen tab and appends it to the page, or shows the limit alert. A tab
	 * whose feature gate fails produces no pane, and then nothing happens.
	 */
	private void addPane(ScreenTab tab) {
		SettingsPane pane;
		
		switch (tab) {
			case Stats:
				pane = new StatsPane();
				break;
			
			case Map:
				pane = new MapPane();
				break;
			
			case Graph:
				pane = new StopwatchGraphPane();
				break;
			
			case Splits:
				pane = new SplitsPane();
				break;
			
			case Intervals:
				if (FeatureGate.checkTier(Feature.Intervals)) {
					pane = new IntervalsPane();
				}
				else {
					pane = null;
				}
				break;
			
			case Zones:
				if (FeatureGate.checkTier(Feature.Zones)) {
					pane = new ZonesPane();
				}
				else {
					pane = null;
				}
				break;
			
			case Workout:
			{
				ActivityType activityType = AppUtils.currentActivityType();
				
				// Workout and Progress share the gate used in onContentReady: the Plans tier, or a
				// current activity type of Run or Run5K.
				if (FeatureGate.checkTier(Feature.Plans) || activityType == ActivityType.Run || activityType == ActivityType.Run5K) {
					pane = new WorkoutPane();
				}
				else {
					pane = null;
				}
				
				break;
			}
			
			case Progress:
			{
				ActivityType activityType = AppUtils.currentActivityType();
				
				if (FeatureGate.checkTier(Feature.Plans) || activityType == ActivityType.Run || activityType == ActivityType.Run5K) {
					pane = new StopwatchPageFragment();
				}
				else {
					pane = null;
				}
				
				break;
			}
			
			case Music:
				if (FeatureGate.isAllowed(Feature.MusicPlayer)) {
					pane = new MusicPane();
				}
				else {
					pane = null;
				}
				break;
			
			case Weather:
				if (FeatureGate.checkTier(Feature.Weather)) {
					pane = new WeatherPane();
				}
				else {
					pane = null;
				}
				break;
			
			case Gauge:
				if (FeatureGate.checkTier(Feature.Gauges)) {
					pane = new GaugePane();
				}
				else {
					pane = null;
				}
				break;
			
			case Test:
				pane = new StopwatchPane();
				break;
			
			default:
				pane = null;
				break;
		}
		
		// The new pane is refused when the current pane count has reached its priority or the
		// priority of any pane already on the page. For example, with 3 panes, a new pane of
		// priority 3 is refused, and so is a priority-5 pane if an existing pane has priority 2.
		if (pane != null) {
			boolean tooManyPanes = false;
			ArrayList<SettingsPane> panes = page.getPanes();
			int newPanePriority = pane.getPriority();
			int paneCount = panes.size();
			
			if (paneCount >= newPanePriority) {
				tooManyPanes = true;
			}
			
			if (!tooManyPanes) {
				for (SettingsPane existingPane : panes) {
					if (paneCount >= existingPane.getPriority()) {
						tooManyPanes = true;
					}
				}
			}
			
			if (tooManyPanes) {
				FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
				
				alert.setTitle(AppUtils.getString("StopwatchPaneLimitTitle"));
				alert.setMessage(AppUtils.getString("StopwatchPaneLimitMessage"));
				alert.setPositiveButton(AppUtils.getString("OK"));
				alert.show();
			}
			else {
				// A new pane takes the rounded average size of the existing panes, so sizes 100,
				// 150 and 201 give 451 / 3 = 150.33, stored as 150. On an empty page its own size
				// is kept.
				if (paneCount > 0) {
					int totalHeight = 0;
					
					for (SettingsPane existing : panes) {
						totalHeight += existing.getPaneSize();
					}
					
					totalHeight = (int)Math.round(((double)totalHeight) / ((double)paneCount));
					pane.setPaneSize(totalHeight);
				}
				
				StopwatchPageList.postWillChangeNotification();
				
				page.getPanes().add(pane);
				
				StopwatchPageList pages = StopwatchPageList.getInstance();
				
				StopwatchPageList.setInstance(pages, true);
				StopwatchPageList.postDidChangeNotification();
			}
		}
	}
	
	/**
	 * Removes first and then inserts, so toRow is an index into the shortened list; the callers
	 * pass neighbouring rows, which swaps two panes.
	 */
	private void movePane(int fromRow, int toRow) {
		StopwatchPageList.postWillChangeNotification();
		
		ArrayList<SettingsPane> panes = page.getPanes();
		SettingsPane pane = panes.get(fromRow);
		
		panes.remove(fromRow);
		panes.add(toRow, pane);
		
		StopwatchPageList pages = StopwatchPageList.getInstance();
		
		StopwatchPageList.setInstance(pages, true);
		StopwatchPageList.postDidChangeNotification();
	}
	
	/**
	 * Section 0 holds the single page-name row of kind 0, and section 1 holds one kind-1 row per
	 * pane in list order. This order is what lets getCell and onCellSelected map a row straight to
	 * page.getPanes().get(row).
	 */
	private void refreshPanes() {
		table = MarkerTable.create();
		table.addMarkerWith(AppUtils.getString("CSVHeaderName"));
		table.addValueNoData(0);
		
		table.addMarkerWith(AppUtils.getString("Panes"));
		
		ArrayList<SettingsPane> panes = page.getPanes();
		
		for (SettingsPane pane : panes) {
			table.addValue(1, pane.getName());
		}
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
	String getSubtitle(int section) {
		return (String)table.getMarkerValue(section);
	}
	
	@Override
	void onContentReady() {
		super.onContentReady();
		
		TableView graph = getGridView();
		
		graph.setStyle(TableView.TableStyle.Grouped);
		
		// Options are keyed by ScreenTab codes, because the picker's selected id is turned back
		// into a tab with ScreenTab.fromCode. Gated entries here mirror the gates in addPane.
		pageTypeOptions = OptionList.create();
		
		pageTypeOptions.addText(ScreenTab.Stats.getCode(), AppUtils.getString("SettingsStatistics"));
		pageTypeOptions.addText(ScreenTab.Map.getCode(), AppUtils.getString("TabMap"));
		pageTypeOptions.addText(ScreenTab.Graph.getCode(), AppUtils.getString("Graph"));
		pageTypeOptions.addText(ScreenTab.Splits.getCode(), AppUtils.getString("SplitsTitle"));
		
		pageTypeOptions.addText(ScreenTab.Intervals.getCode(), AppUtils.getString("LapsIntervalsTitle"));
		pageTypeOptions.addText(ScreenTab.Zones.getCode(), AppUtils.getString("ZonesTitle"));
		
		ActivityType activityType = AppUtils.currentActivityType();
		
		if (FeatureGate.checkTier(Feature.Plans) || activityType == ActivityType.Run || activityType == ActivityType.Run5K) {
			pageTypeOptions.addText(ScreenTab.Workout.getCode(), AppUtils.getString("StopwatchPageNameWorkout"));
			pageTypeOptions.addText(ScreenTab.Progress.getCode(), AppUtils.getString("StopwatchPageNameProgress"));
		}
		
		if (FeatureGate.isAllowed(Feature.MusicPlayer)) {
			pageTypeOptions.addText(ScreenTab.Music.getCode(), AppUtils.getString("Music"));
		}
		
		if (FeatureGate.checkTier(Feature.Weather)) {
			pageTypeOptions.addText(ScreenTab.Weather.getCode(), AppUtils.getString("Weather"));
		}
		
		// The Test entry is offered only when one of these two build checks passes.
		if (AppUtils.isDevBuild(1) || AppUtils.isDevBuild(2)) {
			pageTypeOptions.addText(ScreenTab.Test.getCode(), "Test");
		}
		
		pageTypeOptions.refresh();
		
		setTitle(AppUtils.getString("Page"));
	}
	
	@Override
	void onBeforeCreate() {
		super.onBeforeCreate();
		
		// The page must be resolved before content is built, since the table callbacks and menu
		// listeners all dereference page.
		int pageIndex = new StopwatchPageIndexIntent(getIntent()).getPageIndex();
		StopwatchPageList pages = StopwatchPageList.getInstance();
		
		page = pages.getPages().get(pageIndex);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem addItem = menu.add(AppUtils.getString("Add"));
		
		addItem.setIcon(AppUtils.loadIcon("icon_add.png", ColorRes.accent));
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem addItem) {
				ArrayList<SettingsPane> panes = page.getPanes();
				
				// A fixed cap of six panes is checked before the picker opens. addPane applies its
				// own priority-based limit after a type is chosen.
				if (panes.size() >= 6) {
					FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
					
					alert.setTitle(AppUtils.getString("StopwatchPaneLimitTitle"));
					alert.setMessage(AppUtils.getString("StopwatchPaneLimitMessage"));
					alert.setPositiveButton(AppUtils.getString("OK"));
					alert.show();
				}
				else {
					ItemPickerDialog picker = new ItemPickerDialog(getThisContext());
					
					picker.setTitle(AppUtils.getString("SettingsAddPane"));
					picker.addItems(pageTypeOptions);
					picker.setListener(new ItemPickerDialog.ItemListener() {
						@Override
						void onItemSelected(int selectedIndex) {
							ScreenTab selectedTab = ScreenTab.fromCode(selectedIndex);
							
							addPane(selectedTab);
							refreshPanes();
							
							TableView.rebuildIfPresent(getGridView());
						}
						
						@Override
						Integer getSelectedIndex() {
							return null;
						}
					});
					
					picker.show();
				}
				
				return true;
			}
		});
		
		return true;
	}
	
	@Override
	void updateLaunchState() {
		super.updateLaunchState();
		
		TableView graph = getGridView();
		
		refreshPanes();
		TableView.rebuildIfPresent(graph);
	}
	
	@Override
	TableViewCell getCell(int section, int row, TableViewCell cell) {
		int cellKind = table.indexOfPair(section, row);
		
		// Cells are inflated only when none is recycled; the content section below runs every
		// time. It sets colour, font, selection and accessory in both branches so that a reused
		// cell keeps none of its earlier state.
		if (cell == null) {
			// Inflate
			switch (cellKind) {
				case 0:
				default:
					cell = new TableViewCell(getThisContext());
					break;
				
				case 1:
					cell = new TableViewCell(getThisContext());
					cell.setStyle(TableViewCell.CellStyle.Subtitle);
					break;
			}
		}
		
		// Set content
		switch (cellKind) {
			case 0:
			{
				String pageTitle = page.getDisplayName();
				
				// Without a custom name the title is built from the pane names plus " - " and the
				// pane subtitle, for example "Map, Graph - Run", and is shown bold with the reset
				// colour. A custom name is shown in the normal font.
				if (pageTitle == null || pageTitle.isEmpty()) {
					pageTitle = page.getPaneNames();
					
					if (pageTitle == null || pageTitle.isEmpty()) {
						pageTitle = "";
					}
					
					String paneSubtitle = page.getPaneSubtitle();
					
					if (paneSubtitle != null && !paneSubtitle.isEmpty()) {
						pageTitle += AppUtils.formatString(" - %s", paneSubtitle);
					}
					
					cell.setText(pageTitle);
					cell.resetTitleColor();
					cell.applyBoldTitleFont();
				}
				else {
					cell.setText(pageTitle);
					cell.updateTitleColor();
					cell.applyTitleFont();
				}
				
				break;
			}
			
			case 1:
			{
				SettingsPane pane = page.getPanes().get(row);
				
				cell.setDetailText(pane.getTitle());
				
				// Only ready panes look tappable, which matches onCellSelected opening settings
				// only for ready panes.
				if (pane.isReady()) {
					cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
					cell.setEditingAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
				}
				else {
					cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
					cell.setAccessoryType(TableViewCell.AccessoryType.None);
					cell.setEditingAccessoryType(TableViewCell.AccessoryType.None);
				}
				
				cell.setText(table.findText(section, row));
				break;
			}
		}
		
		return cell;
	}
	
	@Override
	void onCellSelected(final int section, final int row, TableViewCell cell) {
		int cellKind = table.indexOfPair(section, row);
		
		switch (cellKind) {
			case 0:
			{
				TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.Title);
				
				dialog.setTitle(table.findText(section, row));
				dialog.setListener(new TextInputDialog.TextInputCallback() {
					@Override
					boolean isAcceptable(String text) {
						return true;
					}
					
					@Override
					boolean isValid(String text) {
						// An empty title can't be confirmed.
						return !text.isEmpty();
					}
					
					@Override
					String getInitialText() {
						return page.getDisplayName();
					}
					
					@Override
					void onResult(String title, boolean accepted) {
						if (accepted) {
							StopwatchPageList.postWillChangeNotification();
							
							page.setPageName(title);
							
							StopwatchPageList pages = StopwatchPageList.getInstance();
							
							StopwatchPageList.setInstance(pages, true);
							StopwatchPageList.postDidChangeNotification();
							// Only this row is redrawn, because renaming doesn't change the row
							// count.
							TableView.refreshCellIn(getGridView(), section, row);
						}
					}
				});
				
				dialog.show();
				break;
			}
			
			case 1:
			{
				SettingsPane pane = page.getPanes().get(row);
				
				if (pane.isReady()) {
					StopwatchSettingsPaneActivity.PaneActivityLink activity = pane.getSettings();
					
					// The pane settings screen gets the page position and the row, which equals
					// the pane's index in the list.
					activity.setPageIndex(page.getPosition());
					activity.setPaneIndex(row);
					activity.start(getThisContext());
				}
				
				break;
			}
		}
	}
	
	@Override
	boolean onCellLongClicked(final int section, final int row, TableViewCell cell) {
		// True only when the popup is shown, so a long press on the page-name row or on a page
		// with a single pane is not consumed.
		boolean result = false;
		int cellKind = table.indexOfPair(section, row);
		
		switch (cellKind) {
			case 1:
			{
				ArrayList<SettingsPane> panes = page.getPanes();
				int paneCount = panes.size();
				
				// With a single pane there is no menu at all, so the last pane can't be moved or
				// deleted here.
				if (paneCount > 1) {
					PopupMenuWrapper dialog = new PopupMenuWrapper(getThisContext(), cell);
					
					// Move Up is offered only below the first row, and Move Down only above the
					// last, so movePane never gets an index out of range.
					if (row > 0) {
						dialog.addItem(0, AppUtils.getString("MoveUp"));
					}
					
					if (row < (paneCount - 1)) {
						dialog.addItem(1, AppUtils.getString("MoveDown"));
					}
					
					dialog.addItem(2, AppUtils.getString("Delete"));
					dialog.addEntry(3, AppUtils.getString("Cancel"));
					
					dialog.setListener(new PopupMenuWrapper.ItemClickListener() {
						@Override
						void onItemSelected(PopupMenuWrapper menu, int itemId) {
							if (itemId == 0) {
								movePane(row, row - 1);
								
								refreshPanes();
								TableView.refreshCellIn(getGridView(), section, row);
								TableView.refreshCellIn(getGridView(), section, row - 1);
							}
							else if (itemId == 2) {
								StopwatchPageList.postWillChangeNotification();
								
								page.getPanes().remove(row);
								
								StopwatchPageList pages = StopwatchPageList.getInstance();
								
								StopwatchPageList.setInstance(pages, true);
								StopwatchPageList.postDidChangeNotification();
								
								// Deleting changes the row count, so the whole table is rebuilt
								// rather than single cells refreshed. Cancel (id 3) matches no
								// branch and changes nothing.
								refreshPanes();
								TableView.rebuildIfPresent(getGridView());
							}
							else if (itemId == 1) {
								movePane(row, row + 1);
								
								refreshPanes();
								TableView.refreshCellIn(getGridView(), section, row);
								TableView.refreshCellIn(getGridView(), section, row + 1);
							}
						}
					});
					
					dialog.show();
					result = true;
				}
				
				break;
			}
		}
		
		return result;
	}
	
	static final class StopwatchPageIndexIntent extends ActivityIntent {
		StopwatchPageIndexIntent() {
			super(StopwatchPageSettingsActivity.class);
		}
		
		StopwatchPageIndexIntent(Intent intent) {
			super(intent);
		}
		
		int getPageIndex() {
			// The key goes through prefixKey in both the getter and the setter, so both reach the
			// same extra. Without that extra the index is -1.
			return getIntent().getIntExtra(prefixKey("stopwatchPageIndex"), -1);
		}
		
		void setPageIndex(int pageIndex) {
			getIntent().putExtra(prefixKey("stopwatchPageIndex"), pageIndex);
		}
	}
}
