/*
 * Settings screen for one announcement trigger: which metrics are spoken, and when. onContentReady
 * reads the trigger from the launching intent, loads that trigger's saved metric list, picks the
 * title and builds the option lists. rebuildItems describes the rows in a MarkerTable with three
 * sections: the trigger's own setting (kind 0), a test-announcement row (kind 1), and one row per
 * chosen metric (kind 2). Adding through the menu, or moving and deleting through a long-click
 * popup, edits items, stores it as CSV through Announcements.setItemList, rebuilds the
 * MarkerTable, and then rebuilds the grid. The test row plays an announcement and sets
 * speechActive, so onStopState can cut the audio off.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public final class AnnouncementsItemsActivity extends BaseChartScreen {

	/**
	 * Row model rebuilt by rebuildItems. getCellKind, getCell and the click handlers all call
	 * indexOfPair to get back the kind code 0, 1 or 2 that rebuildItems gave each row.
	 */
	private MarkerTable listAdapter;

	/**
	 * Ordered metrics for this trigger. A row index in section 2 indexes this list directly, and
	 * its order is the order saved to CSV.
	 */
	private ArrayList<MetricField> items;
	/**
	 * Set to false in onContentReady and to true only in stopAnnouncements. Nothing shown here
	 * sets it back to false after playback.
	 */
	private boolean speechActive;

    private AnnouncementTrigger announcementsType;
    /**
     * Candidate metrics for the Add dialog, built once in onContentReady.
     */
    private ArrayList fieldList;

    private String title;
    /**
     * Each list maps a stored setting's id to its display text. The same list fills the picker and
     * shows the current value in the section-0 cell.
     */
    private OptionList timeIntervalChoices, distanceIntervalChoices;
    private OptionList onDemandChoices;	
	
	/**
	 * Builds a fresh table on every call instead of editing the old one. For three items, section
	 * 2 gets three data-less kind-2 rows; getCell supplies their text from items. Call this after
	 * any change to items and before rebuilding the grid, or the row counts will disagree with
	 * items.
	 */
	private void rebuildItems() {
		listAdapter = MarkerTable.create();
		listAdapter.addMarker();
		listAdapter.addValue(0, title);
		listAdapter.addMarker();
		listAdapter.addValue(1, AppUtils.localized("AnnouncementsTestAnnouncement"));		
		listAdapter.addMarker();
		// Only the number of loop passes matters; the loop value itself is not used.
		for (MetricField value: items)
			listAdapter.addValueNoData(2);
	}
	
	/**
	 * Stops any audio list that is already playing, then asks Announcements to speak for this
	 * trigger at once. Setting speechActive lets onStopState stop that playback if the screen goes
	 * away.
	 */
	private void stopAnnouncements() {
		
		if (AudioListPlayer.isPlaying())
			AudioListPlayer.stopAll();
		Announcements.announce(announcementsType, true);
		speechActive = true;
	}

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single Add action. Its picker offers fieldList, and the chosen metric is appended to
		// the end of items.
		MenuItem key = menu.add(AppUtils.localized("Add"));
		key.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.iconTint));
		key.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		key.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				CategoryPickerDialog dlg = new CategoryPickerDialog(getThisContext());
				dlg.setTitle(AppUtils.localized("AutoMessageAddItem"));				
				dlg.setItems(fieldList);
				dlg.setSubtitle("EmailUpdatesMessageDetailActivity");				
				dlg.setSelectListener(new CategoryPickerDialog.SelectListener() {
					@Override
					void onSelected(MetricField value) {					
						items.add(value);
						// Order matters: persist the list first, then rebuild the row model, then
						// refresh the grid from that model.
						Announcements.setItemList(MetricField.toCsv(items), announcementsType);
						rebuildItems();
						TableView.rebuildIfPresent(getGridView());
					}
				});
				dlg.show();
				return true;
			}
		});
		return true;
	}

	@Override
	int getCellKind(int section, int row) {
		return listAdapter.indexOfPair(section, row);
	}
	
	@Override
	String getSubtitle(int section) {
		return (String)listAdapter.getMarkerValue(section);
	}
	
	@Override
	void onContentReady() {
		super.onContentReady();

		getGridView().setStyle(TableView.TableStyle.Grouped);
		
		// The assignment inside the argument sets announcementsType from the intent and then loads
		// that trigger's saved CSV list.
		items = MetricField.parseList(Announcements.
				getItemList(announcementsType = new AnnouncementsItemsExtras(getIntent()).getItemsType()));

        switch (announcementsType) {
            case Time:      title = AppUtils.localized("AnnouncementsSettingTimeInterval"); break;
            case Distance:  title = AppUtils.localized("AnnouncementsSettingDistanceInterval"); break;
            case OnDemand:  title = AppUtils.localized("AnnouncementsSettingOnDemand"); break;
            case EndSplit:      title = AppUtils.localized("AnnouncementsSettingEndSplit"); break;
            case EndInterval:   title = AppUtils.localized("AnnouncementsSettingEndInterval"); break;
            // For any other trigger, such as the None default from the intent wrapper, title is
            // left unset.
            default:        break;
        }

        setTitle(title);

		timeIntervalChoices = AppUtils.timeIntervalOptions(true);
		distanceIntervalChoices = AppUtils.distanceIntervalOptions(true, AppUtils.distanceUnit);
		onDemandChoices = OptionList.create();
        // Ids are AutoPauseMode codes, so textById in getCell and AutoPauseMode.fromCode in the
        // picker resolve the same values.
        onDemandChoices.addText(AutoPauseMode.Off.getCode(),          AppUtils.localized("AnnouncementsOnDemandOff"));
        onDemandChoices.addText(AutoPauseMode.OnIPodPause.getCode(),  AppUtils.localized("AnnouncementsOnDemandOnIPodPause"));
        onDemandChoices.addText(AutoPauseMode.OnEveryClick.getCode(), AppUtils.localized("AnnouncementsOnDemandOnEveryClick"));
		
		// A new screen starts with no test speech to stop.
		speechActive = false;
        // Candidates are passed through MetricField.validOf and then AppUtils.toFieldList before
        // the Add dialog shows them.
        fieldList = AppUtils.toFieldList(MetricField.validOf(MetricField.RunTime, MetricField.StoppedTime, MetricField.ClockTime,
                MetricField.Distance, MetricField.RemainingDistance, MetricField.SpeedPace, MetricField.AverageSpeedPace,
                MetricField.Elevation, MetricField.Calories, MetricField.Ascent, MetricField.FromBestTime, MetricField.FromBestDistance,
                MetricField.FromMedianTime, MetricField.FromMedianDistance, MetricField.FromWorstTime, MetricField.FromWorstDistance,
                MetricField.FromAnyBMWTime, MetricField.FromAnyBMWDistance, MetricField.RemainingTime, MetricField.FastestSpeedPace,
                MetricField.FromCompetitorsTime, MetricField.FromCompetitorsDistance, MetricField.Descent, MetricField.TrailingSplitAverageSpeedPace,
                MetricField.Grade, MetricField.Speed, MetricField.Pace, MetricField.AverageSpeed, MetricField.AveragePace,
                MetricField.FastestSpeed, MetricField.FastestPace, MetricField.TrailingSplitAverageSpeed, MetricField.TrailingSplitAveragePace,
                MetricField.Direction, MetricField.TotalTime, MetricField.ArrivalTime, MetricField.HeartRate, MetricField.AverageHeartRate,
                MetricField.MaximumHeartRate, MetricField.CycleCadence, MetricField.AverageCycleCadence, MetricField.MaximumCycleCadence,
                MetricField.CurrentSplitRunTime, MetricField.CurrentSplitStoppedTime, MetricField.CurrentSplitDistance,
                MetricField.CurrentSplitAverageSpeed, MetricField.CurrentSplitAveragePace, MetricField.CurrentSplitAverageSpeedPace,
                MetricField.CurrentSplitFastestSpeed, MetricField.CurrentSplitFastestPace, MetricField.CurrentSplitFastestSpeedPace,
                MetricField.CurrentSplitAscent, MetricField.CurrentSplitDescent, MetricField.CurrentSplitCalories,
                MetricField.CurrentSplitAverageHeartRate, MetricField.CurrentSplitMaximumHeartRate, MetricField.CurrentSplitAverageCycleCadence,
                MetricField.CurrentSplitMaximumCycleCadence, MetricField.CurrentIntervalRunTime, MetricField.CurrentIntervalStoppedTime,
                MetricField.CurrentIntervalDistance, MetricField.CurrentIntervalAverageSpeed, MetricField.CurrentIntervalAveragePace,
                MetricField.CurrentIntervalAverageSpeedPace, MetricField.CurrentIntervalFastestSpeed, MetricField.CurrentIntervalFastestPace,
                MetricField.CurrentIntervalFastestSpeedPace, MetricField.CurrentIntervalAscent, MetricField.CurrentIntervalDescent,
                MetricField.CurrentIntervalCalories, MetricField.CurrentIntervalAverageHeartRate, MetricField.CurrentIntervalMaximumHeartRate,
                MetricField.CurrentIntervalAverageCycleCadence, MetricField.CurrentIntervalMaximumCycleCadence, MetricField.CurrentIntervalName,
                MetricField.CurrentIntervalNumber, MetricField.CurrentIntervalRepetition, MetricField.CurrentSplitRemainingDistance,
                MetricField.CurrentSplitRemainingTime, MetricField.CurrentIntervalRemainingDistance, MetricField.CurrentIntervalRemainingTime,
                MetricField.PreviousSplitRunTime, MetricField.PreviousSplitStoppedTime, MetricField.PreviousSplitDistance,
                MetricField.PreviousSplitAverageSpeed, MetricField.PreviousSplitAveragePace, MetricField.PreviousSplitAverageSpeedPace,
                MetricField.PreviousSplitFastestSpeed, MetricField.PreviousSplitFastestPace, MetricField.PreviousSplitFastestSpeedPace,
                MetricField.PreviousSplitAscent, MetricField.PreviousSplitDescent, MetricField.PreviousSplitCalories,
                MetricField.PreviousSplitAverageHeartRate, MetricField.PreviousSplitMaximumHeartRate, MetricField.PreviousSplitAverageCycleCadence,
                MetricField.PreviousSplitMaximumCycleCadence, MetricField.PreviousIntervalRunTime, MetricField.PreviousIntervalStoppedTime,
                MetricField.PreviousIntervalDistance, MetricField.PreviousIntervalAverageSpeed, MetricField.PreviousIntervalAveragePace,
                MetricField.PreviousIntervalAverageSpeedPace, MetricField.PreviousIntervalFastestSpeed, MetricField.PreviousIntervalFastestPace,
                MetricField.PreviousIntervalFastestSpeedPace, MetricField.PreviousIntervalAscent, MetricField.PreviousIntervalDescent,
                MetricField.PreviousIntervalCalories, MetricField.PreviousIntervalAverageHeartRate, MetricField.PreviousIntervalMaximumHeartRate,
                MetricField.PreviousIntervalAverageCycleCadence, MetricField.PreviousIntervalMaximumCycleCadence, MetricField.PreviousIntervalName,
                MetricField.PreviousIntervalNumber, MetricField.TrailingSplitRunTime, MetricField.TrailingSplitStoppedTime,
                MetricField.TrailingSplitDistance, MetricField.TrailingSplitFastestSpeed, MetricField.TrailingSplitFastestPace,
                MetricField.TrailingSplitFastestSpeedPace, MetricField.TrailingSplitAscent, MetricField.TrailingSplitDescent,
                MetricField.TrailingSplitCalories, MetricField.TrailingSplitAverageHeartRate, MetricField.TrailingSplitMaximumHeartRate,
                MetricField.TrailingSplitAverageCycleCadence, MetricField.TrailingSplitMaximumCycleCadence, MetricField.Power,
                MetricField.AveragePower, MetricField.MaximumPower, MetricField.CurrentSplitAveragePower, MetricField.CurrentSplitMaximumPower,
                MetricField.CurrentIntervalAveragePower, MetricField.CurrentIntervalMaximumPower, MetricField.PreviousSplitAveragePower,
                MetricField.PreviousSplitMaximumPower, MetricField.PreviousIntervalAveragePower, MetricField.PreviousIntervalMaximumPower,
                MetricField.TrailingSplitAveragePower, MetricField.TrailingSplitMaximumPower, MetricField.AdjustedPower, MetricField.PowerVariability,
                MetricField.PowerIntensity, MetricField.PowerScore, MetricField.PeakPower20Sec, MetricField.PeakPower1Min, MetricField.PeakPower5Min,
                MetricField.PeakPower10Min, MetricField.PeakPower20Min, MetricField.PeakPower1Hr, MetricField.AveragePower3Sec, MetricField.AveragePower20Sec,
                MetricField.AveragePower1Min, MetricField.AveragePower5Min, MetricField.AveragePower10Min, MetricField.AveragePower20Min,
                MetricField.AveragePower1Hr, MetricField.CurrentSplitAdjustedPower, MetricField.CurrentSplitPowerVariability,
                MetricField.CurrentSplitPowerIntensity, MetricField.CurrentSplitPowerScore, MetricField.PreviousSplitAdjustedPower,
                MetricField.PreviousSplitPowerVariability, MetricField.PreviousSplitPowerIntensity, MetricField.PreviousSplitPowerScore,
                MetricField.TrailingSplitAdjustedPower, MetricField.TrailingSplitPowerVariability, MetricField.TrailingSplitPowerIntensity,
                MetricField.TrailingSplitPowerScore, MetricField.CurrentIntervalAdjustedPower, MetricField.CurrentIntervalPowerVariability,
                MetricField.CurrentIntervalPowerIntensity, MetricField.CurrentIntervalPowerScore, MetricField.PreviousIntervalAdjustedPower,
                MetricField.PreviousIntervalPowerVariability, MetricField.PreviousIntervalPowerIntensity, MetricField.PreviousIntervalPowerScore,
                MetricField.Steps, MetricField.StepCadence, MetricField.AverageStepCadence, MetricField.MaximumStepCadence, MetricField.CurrentSplitSteps,
                MetricField.CurrentSplitAverageStepCadence, MetricField.CurrentSplitMaximumStepCadence, MetricField.PreviousSplitSteps,
                MetricField.PreviousSplitAverageStepCadence, MetricField.PreviousSplitMaximumStepCadence, MetricField.TrailingSplitSteps,
                MetricField.TrailingSplitAverageStepCadence, MetricField.TrailingSplitMaximumStepCadence, MetricField.CurrentIntervalSteps,
                MetricField.CurrentIntervalAverageStepCadence, MetricField.CurrentIntervalMaximumStepCadence, MetricField.PreviousIntervalSteps,
                MetricField.PreviousIntervalAverageStepCadence, MetricField.PreviousIntervalMaximumStepCadence, MetricField.PowerBalance,
                MetricField.AveragePowerBalance, MetricField.CurrentSplitAveragePowerBalance, MetricField.PreviousSplitAveragePowerBalance,
                MetricField.TrailingSplitAveragePowerBalance, MetricField.CurrentIntervalAveragePowerBalance,
                MetricField.PreviousIntervalAveragePowerBalance, MetricField.PowerOutput, MetricField.CurrentSplitPowerOutput,
                MetricField.PreviousSplitPowerOutput, MetricField.TrailingSplitPowerOutput, MetricField.CurrentIntervalPowerOutput,
                MetricField.PreviousIntervalPowerOutput, MetricField.Temperature, MetricField.Humidity, MetricField.BatteryLevel));
	}
	
	@Override
	void onStopState() {
		super.onStopState();
		// Stops audio only if this screen started a test announcement at some point.
		if (speechActive && AudioListPlayer.isPlaying())
			AudioListPlayer.stopAll();
	}

	@Override
	void onResumeState() {
		super.onResumeState();
		// Rebuilds the rows from the in-memory items on every resume. listAdapter is first created
		// by rebuildItems, so the size hooks below depend on it having run.
		rebuildItems();
		TableView.rebuildIfPresent(getGridView());
	}

	@Override
	TableViewCell getCell(int section, int row, TableViewCell result) {

		final int tp = listAdapter.indexOfPair(section, row);
		
		// A new cell is made only when none is passed in for reuse. The section-0 cell of the
		// three picker triggers uses Value1 style, which shows the current choice as detail text.
		if (result == null) {
			if (tp != 0) result = new TableViewCell(getThisContext());					
			else {
				switch (announcementsType) {
                    case Time:
                    case Distance:
                    case OnDemand:  result = new TableViewCell(getThisContext()); result.setStyle(TableViewCell.CellStyle.Value1); break;
                    default:        result = new TableViewCell(getThisContext()); break;
                }	        
		    }
		}

		// The label text comes from the table first; kind-2 rows then overwrite it with the
		// metric's name.
		result.setText(listAdapter.findText(section, row));

		switch (tp) {
		case 0:
			switch (announcementsType) {
            	case Time:
            		// Each stored setting is turned into text through its own option list. Time
            		// uses minutes as the id, so a 5-minute interval is looked up as textById(5).
            		// Distance and on-demand use their codes.
            		result.setDetailText(timeIntervalChoices.textById(Announcements.getTimeInterval().getMinutes()));
            		break;
	            case Distance:		
	            	result.setDetailText(distanceIntervalChoices.textById(Announcements.getDistanceInterval().getCode()));
	            	break;
	            case OnDemand:
	            	result.setDetailText(onDemandChoices.textById(Announcements.getOnDemand().getCode()));
	            	break;
	            case EndSplit:
	            	// The end-of-split and end-of-interval triggers get a switch in place of
	            	// detail text, and each toggle is written straight to Announcements.
	            	result.createAccessoryControl(Announcements.isEndSplit(), new SwitchCell.ToggleListener() {
						@Override
						boolean onToggle(SwitchCell cell, boolean isOn) {
							Announcements.setEndSplit(isOn);
							return true;
						}
					});
	            	break;
	            case EndInterval:
	            	result.createAccessoryControl(Announcements.isEndInterval(), new SwitchCell.ToggleListener() {
						@Override
						boolean onToggle(SwitchCell cell, boolean isOn) {
							Announcements.setEndInterval(isOn);
							return true;
						}
					});				
            		break;
	            default:
	            	break;
	            }
			break;
		case 1:
			result.setTextGravity(Gravity.CENTER_HORIZONTAL);
			break;
		case 2:
			final int row_ = row;
			// In section 2, row 0 shows the first entry in items, row 1 the second, and so on.
			result.setText(AppUtils.metricName(items.get(row_)));
			break;
		}
				
		return result;
	}

	@Override
	void onCellSelected(int section, int row, TableViewCell cell)  {
		switch (listAdapter.indexOfPair(section, row)) {
		case 0: 
			switch (announcementsType) {
            	case Time:
            		ItemPickerDialog dlg600 = new ItemPickerDialog(getThisContext());
            		dlg600.setTitle(AppUtils.localized("AutoMessageTimeInterval"));
            		dlg600.addItems(timeIntervalChoices);
            		// getSelectedIndex returns the stored id so the picker can mark the current
            		// choice. onItemSelected turns the chosen id back into a setting and refreshes
            		// just this cell.
            		dlg600.setListener(new ItemPickerDialog.ItemListener() {
						@Override
						void onItemSelected(int code) {
							Announcements.setTimeInterval(ReminderInterval.fromMinutes(code));
							TableView.refreshCellIn(getGridView(), section, row);
						}

						@Override
						Integer getSelectedIndex() {
                            return Announcements.getTimeInterval().getMinutes();
						}
					});
                    dlg600.show();
            		break;
	            case Distance:		
	            	ItemPickerDialog dlg601 = new ItemPickerDialog(getThisContext());
            		dlg601.setTitle(AppUtils.localized("AutoMessageDistanceInterval"));
	                dlg601.addItems(distanceIntervalChoices);
	                dlg601.setListener(new ItemPickerDialog.ItemListener() {
						@Override
						void onItemSelected(int code) {
							Announcements.setDistanceInterval(DistanceInterval.fromCode(code));
							TableView.refreshCellIn(getGridView(), section, row);
						}

						@Override
						Integer getSelectedIndex() {
							return Announcements.getDistanceInterval().getCode();
						}
					});
                    dlg601.show();
	                break;
	            case OnDemand:
	            	ItemPickerDialog dlg602 = new ItemPickerDialog(getThisContext());
            		dlg602.setTitle(AppUtils.localized("AnnouncementsSettingOnDemand"));
	                dlg602.addItems(onDemandChoices);
	                dlg602.setListener(new ItemPickerDialog.ItemListener() {
						@Override
						void onItemSelected(int code) {
							Announcements.setOnDemand(AutoPauseMode.fromCode(code));
							TableView.refreshCellIn(getGridView(), section, row);
						}

						@Override
						Integer getSelectedIndex() {
							return Announcements.getOnDemand().getCode();
						}
					});
                    dlg602.show();
	            	break;
	            default:
	            	break;		            	
            }; break;
		case 1:
			// The test announcement starts only in the callback passed to requestAdLoad.
			requestAdLoad(0.5,new AsyncRunner.DoneCallback() { @Override void onResult(Object value) {
				stopAnnouncements();
			}});
			break;
		}
	}
	
	@Override
	boolean onCellLongClicked(int section, int row, TableViewCell cell)  {
		if (listAdapter.indexOfPair(section, row) == 2) {
			int itemCount = items.size();
			if (row < itemCount) {
				PopupMenuWrapper pm = new PopupMenuWrapper(getThisContext(), cell);
				if (itemCount > 1 && row > 0)
					pm.addItem(0, AppUtils.localized("MoveUp"));
				if (itemCount > 1 && row < itemCount - 1)
					pm.addItem(1, AppUtils.localized("MoveDown"));
				pm.addItem(2, AppUtils.localized("Delete"));
				pm.addEntry(3, AppUtils.localized("Cancel"));				
				final int row_ = row;
				pm.setListener(new PopupMenuWrapper.ItemClickListener() {
					@Override
					void onItemSelected(PopupMenuWrapper popup, int index) {
						// A move is done as remove, then insert. Moving C up in [A, B, C] removes
						// it at index 2 and inserts it at 1, giving [A, C, B]. Cancel (index 3)
						// matches no branch, so the list is saved and rebuilt unchanged.
						if (index == 0) { 
							MetricField value = items.get(row_);							
							items.remove(row_);
							items.add(row_ - 1, value);						
						} else if (index == 2) {
							items.remove(row_);
						} else if (index == 1) {
							MetricField value = items.get(row_);
							items.remove(row_);
							items.add(row_ + 1, value);						
						} 
						Announcements.setItemList(MetricField.toCsv(items), announcementsType);
						rebuildItems();
						TableView.rebuildIfPresent(getGridView());						
					}
				});
				pm.show();
				return true;
			}
		}
		return false;
	}

    /**
     * Typed wrapper for this screen's launch intent. Every extra key goes through prefixKey, and a
     * missing trigger type reads back as AnnouncementTrigger.None.
     */
    static final class AnnouncementsItemsExtras extends MeterActivity.ActivityIntent {

		AnnouncementsItemsExtras() {
			super(AnnouncementsItemsActivity.class);
		}

		AnnouncementTrigger getItemsType() {
			return AnnouncementTrigger.fromValue(
                    getIntent().getIntExtra(prefixKey("announcementsItemsType"), AnnouncementTrigger.None.getValue()));
		}

        void setItemsType(AnnouncementTrigger value) {
			getIntent().putExtra(prefixKey("announcementsItemsType"), value.getValue());
		}

		void setSpeechActive(boolean value) {
			getIntent().putExtra(prefixKey("speechActive"), value);
		}

		AnnouncementsItemsExtras(Intent intent) {
			super(intent);
		}
	}
	
	/**
	 * The base screen's size hooks are answered from listAdapter, so they hold only after
	 * rebuildItems has run.
	 */
	@Override
	int getRowCount() { return listAdapter.maxOrder(); }

    @Override
    int getRowHeight(int section) {
        return listAdapter.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return listAdapter.size();
    }
}
