/*
 * Shows one pair of shoes as an editable grouped table with name, initial distance, date and a
 * retired switch. onContentReady reads the shoes id from the launching intent through
 * ShoesRequest, loads that Shoes object and builds the row table that every later callback reads,
 * so it must run before any cell is drawn. getCell fills each row from the shoes' current fields.
 * onCellSelected opens a dialog for the first three rows, and each confirmed edit writes the
 * field, calls create() and refreshes just that cell.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class ShoesActivity extends BaseChartScreen
{
	private MarkerTable rows;
	private Shoes shoes;
	
	@Override
	int getCellKind(int section, int row)
	{
		int ret = rows.indexOfPair(section, row);
		return ret;
	}
	
	@Override
	void onContentReady()
	{
		super.onContentReady();
		getGridView().setStyle(TableView.TableStyle.Grouped);
		
		// Set from intent
		ShoesRequest act = new ShoesRequest(getIntent());
		// Every cell and every edit below reads and changes this one object.
		shoes = Shoes.findById(act.getShoesId());
		
		// Build the rows for the table
		rows = MarkerTable.create();
		// One section with four rows keyed 0 to 3; getCell and onCellSelected both switch on these
		// keys, so a new row needs a new key in both.
		rows.addMarker();
		rows.addValue(0, AppUtils.localize("PlanName"));
		rows.addValue(1, AppUtils.localize("SettingsInitialDistance"));
		rows.addValue(2, AppUtils.localize("PlanDate"));
		rows.addValue(3, AppUtils.localize("SettingsShoesRetired"));
		setTitle(AppUtils.localize("ShoesSng"));
	}
	
	@Override
	void updateLaunchState()
	{
		super.updateLaunchState();
		// Redraws every cell from the shoes' current fields.
		TableView.rebuildIfPresent(getGridView());
	}
	
	@Override
	TableViewCell getCell(int section, int row, TableViewCell unusedView)
	{
		// Initialize the cell
		int a = rows.indexOfPair(section, row);
		// Style is chosen only when no recycled view is given: keys 0 to 2 open an editor, so they
		// get a disclosure arrow, and key 3 holds a switch and is not selectable.
		if (unusedView == null)
		{
			switch (a)
			{
				case 0:
				case 1:
				case 2:
					unusedView = new TableViewCell(getThisContext());
					unusedView.setStyle(TableViewCell.CellStyle.Value1);
					unusedView.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
					unusedView.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
					break;
				default:
					unusedView = new TableViewCell(getThisContext());
					unusedView.setSelectionStyle(TableViewCell.SelectionStyle.None);
					unusedView.setAccessoryType(TableViewCell.AccessoryType.None);
					break;
			}
		}
		unusedView.setText(rows.findText(section, row));
		switch (a)
		{
			case 0:
				unusedView.setDetailText(shoes.getName());
				break;
			case 1:
				// The stored distance is converted into the user's unit, then printed as the
				// formatted number, a space and the unit name.
				double dist = AppUtils.convertDistance(AppUtils.distanceUnit, shoes.getInitialDistance());
				String dText = AppUtils.formatNumber(dist);
				dText = AppUtils.format("%s %s", new Object[] { dText, AppUtils.distanceUnitName(AppUtils.distanceUnit) });
				unusedView.setDetailText(dText);
				break;
			case 2:
				String tText = shoes.getFormattedDate();
				if (tText == null) tText = AppUtils.localize("StatsItemNone");
				unusedView.setDetailText(tText);
				break;
			case 3:
				// A switch change is written and create() is called at once, with no confirm step.
				unusedView.createAccessoryControl(shoes.isRetired(), new CheckableSwitch.OnToggleListener()
					{
						@Override
						boolean onToggle(CheckableSwitch sender, boolean newState)
						{
							shoes.setRetired(newState);
							shoes.create();
							return true;
						}
					});
				break;
		}
		return unusedView;
	}
	
	/**
	 * section and row are final so the dialog callbacks can refresh only this cell after an edit;
	 * key 3 has no case because its switch takes the input.
	 */
	@Override
	void onCellSelected(final int section, final int row, TableViewCell sender)
	{
		// Open the editor for the selected row
		int a = rows.indexOfPair(section, row);
		String label;
		switch (a)
		{
			case 0:
				label = AppUtils.localize("PlanName");
				TextInputDialog nameDialog = new TextInputDialog(getThisContext(), InputType.Title);
				nameDialog.setTitle(label);
				nameDialog.setListener(new TextInputDialog.TextInputCallback()
					{
						@Override
						boolean isAcceptable(String text)
						{
							// Any text is accepted, the empty string included.
							boolean ret = true;
							return ret;
						}
						
						@Override
						String getInitialText()
						{
							String ret = shoes.getName();
							return ret;
						}
						
						@Override
						void onResult(String text, boolean ok)
						{
							if (!ok) return;
							shoes.setName(text);
							shoes.create();
							TableView.refreshCellIn(getGridView(), section, row);
						}
					});
				nameDialog.show();
				break;
			case 1:
				label = AppUtils.localize("SettingsInitialDistance");
				NumberPickerDialog distancePicker = new NumberPickerDialog(getThisContext());
				distancePicker.setTitle(label);
				// Five integer digits and no decimals, so only whole units can be picked.
				distancePicker.setPlacesLeft(5);
				distancePicker.setPlacesRight(0);
				distancePicker.setListener(new NumberPickerDialog.NumberPickerListener()
					{
						@Override
						void onPrepare(NumberPickerDialog sender)
						{
							double dist = AppUtils.convertDistance(AppUtils.distanceUnit, shoes.getInitialDistance());
							sender.setDoubleValue(dist);
						}
						
						@Override
						void onValueSelected(NumberPickerDialog sender, boolean ok)
						{
							if (!ok) return;
							
							// Set initial distance only when confirmed
							double newVal = sender.getDoubleValue() / AppUtils.convertDistance(AppUtils.distanceUnit, 1.);
							// The picked value is divided by the converted size of one unit to
							// turn it back into the stored unit; if that size were 2, picking 10
							// would store 5.
							shoes.setInitialDistance(newVal);
							shoes.create();
							TableView.refreshCellIn(getGridView(), section, row);
						}
					});
				distancePicker.show();
				break;
			case 2:
				label = AppUtils.localize("PlanDate");
				DateTimePickerDialog datePicker = new DateTimePickerDialog(getThisContext());
				datePicker.setTitle(label);
				datePicker.setHideTime(true);
				datePicker.setListener(new DateTimePickerDialog.DialogCallback()
					{
						@Override
						void onShow(DateTimePickerDialog sender)
						{
							Timestamp val = shoes.getDate();
							// With no date stored yet, the picker opens on the current time.
							if (val == null) val = Timestamp.now();
							sender.setDate(val);
						}
						
						@Override
						void onConfirmed(DateTimePickerDialog sender, boolean ok)
						{
							// Store the date when confirmed or when none was set
							if (shoes.getDate() == null || ok)
							{
								// When no date existed, a cancelled dialog (ok false) still stores
								// the date the picker shows.
								shoes.setDate(sender.getDate());
								shoes.create();
								TableView.refreshCellIn(getGridView(), section, row);
							}
						}
					});
				datePicker.show();
				break;
		}
	}
	
	@Override
	int getRowCount()
	{
		return rows.maxOrder();
	}
	
	@Override
	int getRowHeight(int section)
	{
		// Return height of section
		return rows.countMatching(section);
	}
	
	@Override
	int getColumnCount()
	{
		return rows.size();
	}
	
	static final class ShoesRequest extends MeterActivity.ActivityIntent
	{
		int getShoesId()
		{
			Intent data = getIntent();
			// With no id extra the result is -2, which goes straight to Shoes.findById.
			int ret = data.getIntExtra(prefixKey("shoesID"), -2);
			return ret;
		}
		
		void setShoesId(int admShoesID)
		{
			Intent data = getIntent();
			data.putExtra(prefixKey("shoesID"), admShoesID);
		}
		
		/**
		 * Builds a launch intent for this screen; the Intent constructor below wraps a received
		 * one for reading.
		 */
		ShoesRequest()
		{
			super(ShoesActivity.class);
		}
		
		ShoesRequest(Intent intent)
		{
			super(intent);
		}
	}
}
