/*
 * Lists the interval target types that apply to one user activity and shows each type's current
 * target range. onBeforeCreate loads the activity named by the intent's id and fills targetList
 * with the matching types in IntervalTypes' sorted order. The table callbacks then read that same
 * list by (section, row) to build cells and choose what to edit. Selecting a row hands the type
 * and activity id to TargetActivity for editing.
 */
package com.lanteza.meter;

import android.content.Intent;

import java.util.ArrayList;

public final class ActivityTargetActivity extends BaseChartScreen {

	// state
	private UserActivity targetStats;
	/**
	 * Ids of the shown meter types, paired with their labels; the order of this list is the order
	 * of the rows.
	 */
	private MarkerTable targetList;

	@Override
	int getCellKind(int section, int row) {
		return 0;
	}

	@Override
	void onBeforeCreate() {
		super.onBeforeCreate();

		ActivityTargetIntent intent = new ActivityTargetIntent(getIntent());
		targetStats = UserActivity.getById(intent.getTargetId());

		targetList = MarkerTable.create();
		// Each meter type is kept only when the activity uses it; a type that has no case below
		// stays false and is left out.
		for (MeterType mt : (ArrayList<MeterType>) IntervalTypes.getSortedTypes()) {

			boolean s = false;
			switch (mt) {
				case HeartRate:
					s = targetStats.usesHeartRate();
					break;
				case Speed:
					s = targetStats.usesSpeed();
					break;
				case Pace:
					// Pace is the inverse of Speed, so each activity shows exactly one of the two
					// rows: a speed-based activity gets Speed and any other gets Pace.
					s = !targetStats.usesSpeed();
					break;
				case CycleCadence:
					s = targetStats.usesCycleCadence();
					break;
				case StepCadence:
					s = targetStats.usesStepCadence();
					break;
				case Power:
					s = targetStats.usesPower();
					break;
			}

			if (s) {
				targetList.addValue(mt.getId(), IntervalTypes.getLabel(mt));
			}

			setTitle(AppUtils.localize("IntervalTargets"));
		}
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		TableView tv = getGridView();
		tv.setStyle(TableView.TableStyle.Grouped);
	}

	@Override
	void updateLaunchState() {
		super.updateLaunchState();

		TableView tv = getGridView();
		TableView.rebuildIfPresent(tv);
	}

	@Override
	int getRowCount() {
		return 1;
	}

	@Override
	int getRowHeight(int section) {
		// Row count for a section comes from how many targetList entries fall in it, so removing a
		// type in onBeforeCreate shrinks the table with no other change.
		return targetList.countMatching(section);
	}

	@Override
	int getColumnCount() {
		return targetList.size();
	}

	@Override
	TableViewCell getCell(int section, int row, TableViewCell cell) {

		// load indexes
		MeterType mt = MeterType.fromId(targetList.indexOfPair(section, row));

		// setup cell
		if (cell == null) {
			cell = new TableViewCell(getThisContext());
			cell.setStyle(TableViewCell.CellStyle.Value1);
		}

		// Set outside the null check so a reused cell is also given the indicator.
		cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);

		// populate with data
		cell.setText(targetList.findText(section, row));

		// A type with no case here keeps whatever detail text the reused cell already had.
		switch(mt) {

			case Pace:

				// Both bounds at zero or below mean no target is set; if either bound is positive
				// the range is formatted, e.g. min 0 and max 7.5 still shows a range.
				if (targetStats.getPaceMaxTarget() <= 0 && targetStats.getPaceMinTarget() <= 0) {
					cell.setDetailText(AppUtils.localize("IntervalNone"));
				} else {
					cell.setDetailText(AppUtils.formatPaceRange(targetStats.getUnits(), targetStats.getPaceMinTarget(), targetStats.getPaceMaxTarget(), true));
				}

				break;

			case Speed:

				if (targetStats.getSpeedMinTarget() <= 0 && targetStats.getSpeedMaxTarget() <= 0) {
					cell.setDetailText(AppUtils.localize("IntervalNone"));
				} else {
					cell.setDetailText(AppUtils.formatSpeedRange(targetStats.getUnits(), targetStats.getSpeedMinTarget(), targetStats.getSpeedMaxTarget(), true));
				}

				break;

			case HeartRate:

				// Same rule as Pace and Speed written the other way round: a range is shown once
				// either bound is positive, e.g. min 0 and max 170 shows a range and 0 and 0 shows
				// the none label.
				if (targetStats.getHeartRateMinTarget() > 0 || targetStats.getHeartRateMaxTarget() > 0) {
					cell.setDetailText(AppUtils.formatHeartRateRange(targetStats.getHeartRateMinTarget(), targetStats.getHeartRateMaxTarget(), true));
				} else {
					cell.setDetailText(AppUtils.localize("IntervalNone"));
				}

				break;

			case CycleCadence:

				if (targetStats.getCrankCadenceMinTarget() > 0 || targetStats.getCrankCadenceMaxTarget() > 0) {
					cell.setDetailText(AppUtils.formatCycleCadenceRange(targetStats.getCrankCadenceMinTarget(), targetStats.getCrankCadenceMaxTarget(), true));
				} else {
					cell.setDetailText(AppUtils.localize("IntervalNone"));
				}

				break;

			case StepCadence:

				if (targetStats.getStrideCadenceMinTarget() > 0 || targetStats.getStrideCadenceMaxTarget() > 0) {
					cell.setDetailText(AppUtils.formatStepCadenceRange(targetStats.getStrideCadenceMinTarget(), targetStats.getStrideCadenceMaxTarget(), true));
				} else {
					cell.setDetailText(AppUtils.localize("IntervalNone"));
				}

				break;

			case Power:

				if (targetStats.getPowerMinTarget() > 0 || targetStats.getPowerMaxTarget() > 0) {
					cell.setDetailText(AppUtils.formatPowerRange(targetStats.getPowerMinTarget(), targetStats.getPowerMaxTarget(), true));
				} else {
					cell.setDetailText(AppUtils.localize("IntervalNone"));
				}

				break;
		}

		return cell;
	}

	@Override
	void onCellSelected(int section, int row, TableViewCell cell) {

		// load indexes
		MeterType mt = MeterType.fromId(targetList.indexOfPair(section, row));

		// open the target editor
		TargetActivity.TargetExtras extra = new TargetActivity.TargetExtras();
		// The editor is told the meter type, the activity id and that the target belongs to an
		// activity.
		extra.setTargetType(mt);
		extra.setActivityId(targetStats.getId());
		extra.setForActivity(true);
		extra.launch(this);
	}

	static final class ActivityTargetIntent extends MeterActivity.ActivityIntent {

		ActivityTargetIntent() {
			super(ActivityTargetActivity.class);
		}

		ActivityTargetIntent(final Intent intent) {
			super(intent);
		}

		int getTargetId() {
			// A missing extra reads as 0, which is then passed to UserActivity.getById as the id.
			return getIntent().getIntExtra(prefixKey("activityID"), 0);
		}

		void setTargetId(final int targetId) {
			// Uses the same prefixed key as getTargetId, so a value written here is what the new
			// screen reads.
			getIntent().putExtra(prefixKey("activityID"), targetId);
		}

	}

}
