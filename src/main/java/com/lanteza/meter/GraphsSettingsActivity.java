/*
 * Edits the ordered list of graph specs held by GraphsManager in a grouped table. The first
 * section has one row per graph plus a reset row, and the second section has a smoothing switch.
 * reloadEntries rebuilds settingsStore, which maps each section and row to a cell kind; getCell,
 * onCellSelected and onCellLongClicked all branch on that kind. Graphs are added through a
 * two-step picker, moved or deleted from a long-press menu, or reset to defaults after a
 * confirmation. Each change to the spec list is followed by GraphsManager.save, reloadEntries and
 * a table refresh, so the stored list, the row map and the visible rows stay in step.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

public final class GraphsSettingsActivity extends BaseChartScreen {

	private MarkerTable settingsStore;

	/**
	 * Draws a column of stripes, one per graph, with the stripe at selectedIndex in the
	 * selected-row color, so each graph row shows its place in the list. Example on a phone with 3
	 * graphs: width 16 + 2·6 = 28 dp and height 3·12 + 2·3 + 2·6 = 54 dp, before the float sizes
	 * are cast down to whole pixels.
	 */
	private Drawable createColorIcon(int selectedIndex) {
		boolean isTablet = AppUtils.isLargeScreen();

		float stripeWidth = AppUtils.dp(16.0F);
		float stripeHeight = AppUtils.dp(isTablet ? 7.0F : 12.0F);
		float gap = AppUtils.dp(3.0F);
		float padding = AppUtils.dp(6.0F);

		int count = GraphsManager.getSpecs().size();

		float bitmapWidth = stripeWidth + 2 * padding;
		float bitmapHeight = count * stripeHeight + (count - 1) * gap + 2 * padding;

		Bitmap bitmap = Bitmap.createBitmap((int) bitmapWidth, (int) bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint fillSelected = new Paint();
		fillSelected.setStyle(Paint.Style.FILL);
		fillSelected.setColor(ThemeColors.selectedRow);

		Paint fillNormal = new Paint();
		fillNormal.setStyle(Paint.Style.FILL);
		fillNormal.setColor(ThemeColors.normalRow);

		for (int i = 0; i < count; i++) {
			float left = padding;
			// Stripe i starts after i stripes and i gaps. With the phone sizes above, stripe 2
			// starts at 6 + 2·(12 + 3) = 36 dp.
			float top = padding + i * (stripeHeight + gap);
			float right = left + stripeWidth;
			float bottom = top + stripeHeight;
			if (i == selectedIndex) {
				canvas.drawRect(left, top, right, bottom, fillSelected);
			} else {
				canvas.drawRect(left, top, right, bottom, fillNormal);
			} // if
		} // for

		return new BitmapDrawable(MeterApplication.getAppContext().getResources(), bitmap);
	}

	/**
	 * Removes and then reinserts the entry, which shifts the items between the two positions by
	 * one. Callers pass only adjacent indices, and the long-press menu offers a move only when the
	 * neighbour exists. Example: moving index 2 to 1 in [A, B, C] removes C to give [A, B], then
	 * inserts it at 1 to give [A, C, B]. The new order is saved at once.
	 */
	private void moveEntry(int fromIndex, int toIndex) {
		List<DisplaySettings> specs = GraphsManager.getSpecs();
		DisplaySettings entry = specs.get(fromIndex);
		specs.remove(fromIndex);
		specs.add(toIndex, entry);
		GraphsManager.save();
	}

	// First section: one row per graph, then the reset row; second section: the smoothing switch.
	private void reloadEntries() {
		// A fresh table is built on every call, so the row map always matches the current number
		// of specs. The numbers passed to addValueNoData are the kinds that the table callbacks
		// switch on: 0 for a graph, 1 for reset and 3 for smoothing.
		this.settingsStore = MarkerTable.create();
		this.settingsStore.addMarker();
		int count = GraphsManager.getSpecs().size();
		for (int idx = 0; idx < count; ++idx)
			this.settingsStore.addValueNoData(0);
		this.settingsStore.addValueNoData(1);
		this.settingsStore.addMarker();
		this.settingsStore.addValueNoData(3);
	}

	@Override
	int getCellKind(int section, int row) {
		return this.settingsStore.indexOfPair(section, row);
	}

	@Override
	void onContentReady() {
		super.onContentReady();
		this.getGridView().setStyle(TableView.TableStyle.Grouped);
		// Wraps the launching intent to read its title extra. A missing or blank title falls back
		// to the localized graphs tab name.
		GraphsSettingsIntent intent = new GraphsSettingsIntent(this.getIntent());
		String title = intent.getTitle();
		title = AppUtils.isBlank(title) ? AppUtils.localize("TabGraphs") : title;
		this.setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(AppUtils.localize("Add"));
		item.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.iconTint));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// A two-step pick: the first dialog chooses a metric and the second a statistic of
				// that metric. Choosing None at either step adds nothing.
				ItemPickerDialog dialog = new ItemPickerDialog(GraphsSettingsActivity.this.getThisContext());
				dialog.setTitle(AppUtils.localize("Graph"));
				dialog.addItems(MetricGraphView.buildItemTable());
				dialog.setListener(new ItemPickerDialog.ItemListener() {
					@Override
					Integer getSelectedIndex() {
						return null;
					}

					@Override
					void onItemSelected(int item) {
						MetricType metricType = MetricType.fromCode(item);
						if (metricType != MetricType.None) {
							ItemPickerDialog seriesDialog = new ItemPickerDialog(GraphsSettingsActivity.this.getThisContext());
							seriesDialog.setTitle(AppUtils.localize("Graph"));
							seriesDialog.addItems(MetricGraphView.buildStatsTable(metricType));
							seriesDialog.setListener(new ItemPickerDialog.ItemListener() {
								@Override
								Integer getSelectedIndex() {
									return null;
								}

								@Override
								void onItemSelected(int item) {
									StatsColumn seriesType = StatsColumn.fromId(item);
									if (seriesType != StatsColumn.None) {
										DisplaySettings tmp = new DisplaySettings();
										// The chosen metric and statistic are combined into one
										// graph type for the new spec.
										tmp.graphType = MetricGraphView.resolveSeriesType(metricType, seriesType);
										// New graphs go to the top of the list at index 0. The
										// list is then saved and the whole table rebuilt, because
										// the row count changed.
										GraphsManager.getSpecs().add(0, tmp);
										GraphsManager.save();
										GraphsSettingsActivity.this.reloadEntries();
										TableView.rebuildIfPresent(GraphsSettingsActivity.this.getGridView());
									} // if
								}
							});
							seriesDialog.show();
						} // if
					}
				});
				dialog.show();
				return true;
			}
		});
		return true;
	}

	@Override
	void updateLaunchState() {
		super.updateLaunchState();
		// Rebuilding the row map on every launch-state update picks up any change to the spec list
		// made elsewhere since the last update.
		this.reloadEntries();
		TableView.rebuildIfPresent(this.getGridView());
	}

	@Override
	TableViewCell getCell(int section, int row, TableViewCell cell) {
		// A reused cell keeps the style set when it was created. The first switch therefore styles
		// only new cells, while the second sets content on every call.
		int kind = this.settingsStore.indexOfPair(section, row);
		if (cell == null) {
			switch (kind) {
				case 0:
					cell = new TableViewCell(this.getThisContext());
					cell.setStyle(TableViewCell.CellStyle.Value1);
					cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
					cell.setAccessoryType(TableViewCell.AccessoryType.None);
					break;

				case 2:
				case 3:
					cell = new TableViewCell(this.getThisContext());
					cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
					cell.setAccessoryType(TableViewCell.AccessoryType.None);
					break;

				case 1:
				default:
					cell = new TableViewCell(this.getThisContext());
					cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
					cell.setAccessoryType(TableViewCell.AccessoryType.None);
					break;
			} // switch
		} // if
		// Clears any stripe icon left on a reused cell that earlier showed a graph row.
		cell.setImage(null);
		switch (kind) {
			case 1:
				cell.setText(AppUtils.localize("ResetButtonRunViewLabel"));
				cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
				break;

			case 0:
				// Graph rows come first in their section, so the row number is also the spec index
				// and the stripe to highlight.
				cell.setDetailText(MetricGraphView.graphTitle(((DisplaySettings) GraphsManager.getSpecs().get(row)).graphType));
				cell.setImage(this.createColorIcon(row));
				break;

			case 2:
				cell.setText(AppUtils.localize("SettingsGraphsLimitEnabled"));
				// Updates the in-memory flag and then persists it to settings row key 1 and to the
				// graph settings. Only this switch notifies RunModel.
				cell.createAccessoryControl(GraphsManager.graphsLimitEnabled, new CheckableSwitch.OnToggleListener() {
					@Override
					boolean onToggle(CheckableSwitch sender, boolean newState) {
						GraphsManager.graphsLimitEnabled = newState;
						SQLStatement stmt = new SQLStatement("UPDATE settings SET graphsLimitEnabled=? WHERE key=1");
						stmt.bindBoolean(newState);
						stmt.step();
						stmt.close();
						GraphsManager.save();
						RunModel.notifyUpdate();
						return true;
					}
				});
				break;

			case 3:
				cell.setText(AppUtils.localize("SAESmoothElevationGraph"));
				cell.createAccessoryControl(GraphsManager.smoothElevationGraph, new CheckableSwitch.OnToggleListener() {
					@Override
					boolean onToggle(CheckableSwitch sender, boolean newState) {
						GraphsManager.smoothElevationGraph = newState;
						SQLStatement stmt = new SQLStatement("UPDATE settings SET smoothElevationGraph=? WHERE key=1");
						stmt.bindBoolean(newState);
						stmt.step();
						stmt.close();
						GraphsManager.save();
						return true;
					}
				});
				break;
		} // switch

		return cell;
	}

	@Override
	void onCellSelected(int section, int row, TableViewCell cell) {
		// Only the reset row responds to a tap; the other kinds are created with no selection
		// style.
		int kind = this.settingsStore.indexOfPair(section, row);
		if (kind == 1) {
			FadingAlertDialog dialog = new FadingAlertDialog(this.getThisContext());
			dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
			dialog.setNegativeButton(AppUtils.localize("No"));
			dialog.setPositiveButton(AppUtils.localize("Yes"));
			dialog.setListener(new FadingAlertDialog.DialogListener() {
				@Override
				void onPositive() {
					// On confirmation the spec list is replaced by the defaults, and the row map
					// and table are rebuilt because the number of rows may change. Declining
					// leaves everything as it was.
					GraphsManager.loadDefaults();
					GraphsSettingsActivity.this.reloadEntries();
					TableView.rebuildIfPresent(GraphsSettingsActivity.this.getGridView());
				}
			});
			dialog.show();
		} // if
	}

	@Override
	boolean onCellLongClicked(int section, int row, TableViewCell cell) {
		// The menu is offered only for graph rows and only when at least two graphs exist, so a
		// delete never leaves the list empty. In every other case the method returns false.
		int kind = this.settingsStore.indexOfPair(section, row);
		if (kind == 0) {
			int count = GraphsManager.getSpecs().size();
			if (count > 1) {
				PopupMenuWrapper menu = new PopupMenuWrapper(this.getThisContext(), cell);
				// Move up is offered only below the first row and move down only above the last,
				// so moveEntry always gets an index in range.
				if (row > 0)
					menu.addItem(0, AppUtils.localize("MoveUp"));
				if (row < count - 1)
					menu.addItem(1, AppUtils.localize("MoveDown"));
				menu.addItem(2, AppUtils.localize("Delete"));
				menu.addEntry(3, AppUtils.localize("Cancel"));
				menu.setListener(new PopupMenuWrapper.ItemClickListener() {
					@Override
					void onItemSelected(PopupMenuWrapper sender, int itemId) {
						if (itemId == 0) {
							// A move keeps the row count, so only the two swapped rows are
							// refreshed; a delete shortens the list and needs the full rebuild.
							// Item 3 matches no branch and does nothing.
							moveEntry(row, row - 1);
							reloadEntries();
							TableView.refreshCellIn(getGridView(), section, row);
							TableView.refreshCellIn(getGridView(), section, row - 1);
						} else if (itemId == 2) {
							GraphsManager.getSpecs().remove(row);
							GraphsManager.save();
							reloadEntries();
							TableView.rebuildIfPresent(GraphsSettingsActivity.this.getGridView());
						} else if (itemId == 1) {
							moveEntry(row, row + 1);
							reloadEntries();
							TableView.refreshCellIn(getGridView(), section, row);
							TableView.refreshCellIn(getGridView(), section, row + 1);
						} // if
					}
				});
				menu.show();
				return true;
			} // if
		} // if
		return false;
	}

	/**
	 * These three counts are all read from settingsStore, so they depend on reloadEntries having
	 * run first.
	 */
	@Override
	int getRowCount() {
		return this.settingsStore.maxOrder();
	}

	@Override
	int getRowHeight(int order) {
		return this.settingsStore.countMatching(order);
	}

	@Override
	int getColumnCount() {
		return this.settingsStore.size();
	}

	final static class GraphsSettingsIntent extends MeterActivity.ActivityIntent {
		/**
		 * The no-argument form builds a new intent for launching this screen. The form taking an
		 * Intent wraps one that was received, so its title extra can be read.
		 */
		GraphsSettingsIntent() {
			super(GraphsSettingsActivity.class);
		}

		String getTitle() {
			// The title is stored under a prefixed key. setTitle writes the same key.
			return this.getIntent().getStringExtra(this.prefixKey("title"));
		}

		void setTitle(String val) {
			this.getIntent().putExtra(this.prefixKey("title"), val);
		}

		GraphsSettingsIntent(Intent intent) {
			super(intent);
		}
	}
}
