/*
 * Builds a one-section table of eight tracking thresholds for the activity type named in the
 * launch intent. onContentReady copies the type's current values from ActivityTypeInfo into fields
 * and its defaults from ActivityTypeDefaults, then fills thresholdList with entry ids 0 to 7.
 * getCell shows each default inside the label and the current field value as detail text.
 * onCellSelected opens a number or duration picker for the tapped entry, updates the field, writes
 * the matching column, and redraws that cell. The entry id is the only link between the list, the
 * display switch and the edit switch.
 */
package com.lanteza.meter;

import android.content.Intent;

/**
 * Edits the tracking thresholds of one activity type. Each confirmed edit writes one column of the
 * activityType row right away and reloads ActivityTypeInfo.
 */
public final class ActivityTypeEditActivity extends BaseChartScreen {

	private ActivityKind activityType;

	/**
	 * Picks speed or pace display and editing for entry 0, and speed or pace wording for entries 1
	 * and 2.
	 */
	private boolean speedBased;
	/**
	 * Always held as a speed, even when shown and edited as a pace; the pace picker converts back
	 * before storing.
	 */
	private double maxSpeed;
	/**
	 * These fields copy the ActivityTypeInfo values and are overwritten in each confirm handler
	 * before the write, so getCell shows the new value without rereading.
	 */
	private double rateTimeThreshold;
	private double longRateTimeThreshold;
	private double rateDistanceThreshold;
	private double stoppedTimeThreshold;
	private double stoppedDistanceThreshold;
	private double maxABDistance;
	private double motionThreshold;

	/**
	 * Default values shown in each label next to the current value.
	 */
	private ActivityTypeDefaults activityTypeSettings;

	// state
	private MarkerTable thresholdList;

	@Override
	int getCellKind(int section, int row) {
		// Returning the entry id gives each threshold its own cell kind, matching the switch in
		// getCell.
		return thresholdList.indexOfPair(section, row);
	}

	@Override
	void onContentReady() {
		super.onContentReady();

		ActivityTypeIntent intent = new ActivityTypeIntent(getIntent());
		activityType = intent.getActivityType();

		// setup table grid
		TableView tv = getGridView();
		tv.setStyle(TableView.TableStyle.Grouped);

		// Values are read once here; later edits change the fields directly rather than reading
		// this object again.
		ActivityTypeInfo at = ActivityTypeInfo.forType(activityType);

		speedBased = at.isSpeedBased();
		maxSpeed = at.getMaxSpeed();
		rateTimeThreshold = at.getRateTimeThreshold();
		longRateTimeThreshold = at.getLongRateTimeThreshold();
		rateDistanceThreshold = at.getRateDistanceThreshold();
		stoppedTimeThreshold = at.getStoppedTimeThreshold();
		stoppedDistanceThreshold = at.getStoppedDistanceThreshold();
		maxABDistance = at.getMaxABDistance();
		motionThreshold = at.getMotionThreshold();

		activityTypeSettings = ActivityTypeDefaults.forType(activityType);

		setTitle(at.formatName("ActivityTypeNameFor%s"));

		// A new threshold needs an entry here plus a matching case in both getCell and
		// onCellSelected, or its row stays blank and does nothing.
		thresholdList = MarkerTable.create();
		thresholdList.addMarker();
		thresholdList.addValueNoData(0);
		thresholdList.addValueNoData(1);
		thresholdList.addValueNoData(2);
		thresholdList.addValueNoData(3);
		thresholdList.addValueNoData(4);
		thresholdList.addValueNoData(5);
		thresholdList.addValueNoData(6);
		thresholdList.addValueNoData(7);
	}

	@Override
	protected void onDestroy() {
		// Cleared before the base class runs its own teardown.
		thresholdList = null;
		super.onDestroy();
	}

	@Override
	void updateLaunchState() {
		super.updateLaunchState();

		TableView tv = getGridView();
		TableView.rebuildIfPresent(tv);
	}

	@Override
	int getRowCount() {
		return thresholdList.maxOrder();
	}

	@Override
	int getRowHeight(int section) {
		return thresholdList.countMatching(section);
	}

	@Override
	int getColumnCount() {
		return thresholdList.size();
	}

	@Override
	TableViewCell getCell(int section, int row, TableViewCell cell) {

		// load indexes
		int type = thresholdList.indexOfPair(section, row);

		// setup cell
		if (cell == null) {
			cell = new TableViewCell(getThisContext());
			cell.setStyle(TableViewCell.CellStyle.Value1);
			cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
			// Style and accessory are set only when a cell is created, since every entry uses the
			// same ones.
			cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
		}

		// populate with data
		switch (type) {
			case 0:
				// Speed-based types show maximum speed; others show the same stored speed turned
				// into a pace with speedToPace, for both the default and the current value.
				if (speedBased) {
					cell.setText(AppUtils.format(AppUtils.localize("ATVCMaxSpeedFmt"), AppUtils.formatSpeed(AppUtils.distanceUnit, activityTypeSettings.getMaxSpeed(), true)));
					cell.setDetailText(AppUtils.formatSpeed(AppUtils.distanceUnit, maxSpeed, false));
				} else {
					cell.setText(AppUtils.format(AppUtils.localize("ATVCMinPaceFmt"), AppUtils.formatPace(AppUtils.distanceUnit, AppUtils.speedToPace(activityTypeSettings.getMaxSpeed()), true)));
					cell.setDetailText(AppUtils.formatPace(AppUtils.distanceUnit, AppUtils.speedToPace(maxSpeed), false));
				}
				break;
			case 1:
				cell.setText(AppUtils.format(AppUtils.localize(speedBased ? "ATVCSpeedTimeThresholdFmt" : "ATVCPaceTimeThresholdFmt"), TimeFormat.formatDuration(activityTypeSettings.getRateTimeThreshold(), false)));
				cell.setDetailText(TimeFormat.formatDuration(rateTimeThreshold, false));
				break;
			case 2:
				cell.setText(AppUtils.format(AppUtils.localize(speedBased ? "ATVCLongSpeedTimeThresholdFmt" : "ATVCLongPaceTimeThresholdFmt"), TimeFormat.formatDuration(activityTypeSettings.getLongRateTimeThreshold(), false)));
				cell.setDetailText(TimeFormat.formatDuration(longRateTimeThreshold, false));
				break;
			case 3:
				// Distances are always formatted in kilometres, whatever AppUtils.distanceUnit is;
				// the label and detail differ only in the fourth argument.
				cell.setText(AppUtils.format(AppUtils.localize("ATVCGradeDistanceThresholdFmt"), AppUtils.formatDistance(DistanceUnit.Kilometers, activityTypeSettings.getRateDistanceThreshold(), true, true, false)));
				cell.setDetailText(AppUtils.formatDistance(DistanceUnit.Kilometers, rateDistanceThreshold, true, false, false));
				break;
			case 4:
				cell.setText(AppUtils.format(AppUtils.localize("ATVCStoppedTimeThresholdFmt"), TimeFormat.formatDuration(activityTypeSettings.getStoppedTimeThreshold(), false)));
				cell.setDetailText(TimeFormat.formatDuration(stoppedTimeThreshold, false));
				break;
			case 5:
				cell.setText(AppUtils.format(AppUtils.localize("ATVCStoppedDistanceThresholdFmt"), AppUtils.formatDistance(DistanceUnit.Kilometers, activityTypeSettings.getStoppedDistanceThreshold(), true, true, false)));
				cell.setDetailText(AppUtils.formatDistance(DistanceUnit.Kilometers, stoppedDistanceThreshold, true, false, false));
				break;
			case 6:
				cell.setText(AppUtils.format(AppUtils.localize("ATVCMaxABDistanceFmt"), AppUtils.formatDistance(DistanceUnit.Kilometers, activityTypeSettings.getMaxABDistance(), true, true, false)));
				cell.setDetailText(AppUtils.formatDistance(DistanceUnit.Kilometers, maxABDistance, true, false, false));
				break;
			case 7:
				cell.setText(AppUtils.format(AppUtils.localize("ATVCMotionThresholdFmt"), AppUtils.formatNumber(activityTypeSettings.getMotionThreshold())));
				cell.setDetailText(AppUtils.formatNumber(motionThreshold));
				break;
		}

		return cell;
	}

	@Override
	void onCellSelected(int section, int row, TableViewCell cell) {

		// load indexes
		int type = thresholdList.indexOfPair(section, row);

		// action depends on setting
		switch (type) {
			case 0:
				if (speedBased) {
					// Three digits before the point and two after, filled by onPrepare with the
					// stored speed converted to the user's distance unit.
					NumberPickerDialog mpd = new NumberPickerDialog(getThisContext());
					mpd.setTitle(AppUtils.localize("ATEVCMaxSpeed"));
					mpd.setPlacesLeft(3);
					mpd.setPlacesRight(2);
					mpd.setListener(new NumberPickerDialog.NumberPickerListener() {
						@Override
						void onPrepare(NumberPickerDialog dialog) {
							dialog.setDoubleValue(AppUtils.convertSpeed(AppUtils.distanceUnit, maxSpeed));
						}

						@Override
						void onValueSelected(NumberPickerDialog dialog, boolean confirm) {

							if (confirm) {
								double value = dialog.getDoubleValue();

								// Zero is stored as zero; any other value is scaled back to the
								// stored unit, e.g. if convertSpeed of 1.0 gives 2.0 then a picked
								// 10.0 is stored as 5.0.
								if (value != 0) {
									value = (1.0 / AppUtils.convertSpeed(AppUtils.distanceUnit, 1.0)) * value;
								}

								maxSpeed = value;

								// Placeholders are bound in order, value first and activity type
								// code second; modified=1 is set on every edit.
								SQLStatement stmt = new SQLStatement("UPDATE activityType SET maxSpeed=?, modified=1 WHERE activityTypeID=?");
								stmt.bindDouble(maxSpeed);
								stmt.bindInt(activityType.getCode());
								stmt.step();
								stmt.close();

								// The reload comes after the write so other readers of
								// ActivityTypeInfo see the new value. Only the edited cell is then
								// redrawn.
								ActivityTypeInfo.loadAll();
								TableView.refreshCellIn(getGridView(), section, row);
							}
						}
					});
					mpd.show();

				} else {
					// Pace mode edits the same maxSpeed column but through a duration picker.
					TimeDurationPickerDialog mpd = new TimeDurationPickerDialog(getThisContext());
					mpd.setTitle(AppUtils.localize("ATEVCMinPace"));

					mpd.setListener(new TimeDurationPickerDialog.Listener() {
						@Override
						void onCancel(TimeDurationPickerDialog dialog) {
							// Fills the dialog with the current speed shown as a pace in the
							// user's unit.
							dialog.setSeconds(AppUtils.convertPace(AppUtils.distanceUnit, AppUtils.speedToPace(maxSpeed)));
						}

						@Override
						void onConfirm(TimeDurationPickerDialog dialog, boolean confirm) {

							if (confirm) {
								double value = dialog.getSeconds();

								if (value != 0) {
									// Scales the picked seconds back by the inverse of convertPace
									// for 1.0, e.g. a factor of 0.5 turns 300 into 600, before
									// paceToSpeed turns the pace into the stored speed.
									value = (1.0 / AppUtils.convertPace(AppUtils.distanceUnit, 1.0)) * value;
								}

								maxSpeed = AppUtils.paceToSpeed(value);

								SQLStatement stmt = new SQLStatement("UPDATE activityType SET maxSpeed=?, modified=1 WHERE activityTypeID=?");
								stmt.bindDouble(maxSpeed);
								stmt.bindInt(activityType.getCode());
								stmt.step();
								stmt.close();

								ActivityTypeInfo.loadAll();
								TableView.refreshCellIn(getGridView(), section, row);
							}
						}
					});
					mpd.show();
				}

				break;
			case 1:
				// Time thresholds are edited and stored as seconds with no unit conversion.
				TimeDurationPickerDialog rateTimePicker = new TimeDurationPickerDialog(getThisContext());
				rateTimePicker.setTitle(AppUtils.localize(speedBased ? "ATEVCSpeedTimeThreshold" : "ATEVCPaceTimeThreshold"));
				rateTimePicker.setListener(new TimeDurationPickerDialog.Listener() {
					@Override
					void onCancel(TimeDurationPickerDialog dialog) {
						dialog.setSeconds(rateTimeThreshold);
					}

					@Override
					void onConfirm(TimeDurationPickerDialog dialog, boolean confirm) {

						if (confirm) {
							rateTimeThreshold = dialog.getSeconds();

							SQLStatement stmt = new SQLStatement("UPDATE activityType SET rateTimeThreshold=?, modified=1 WHERE activityTypeID=?");
							stmt.bindDouble(rateTimeThreshold);
							stmt.bindInt(activityType.getCode());
							stmt.step();
							stmt.close();

							ActivityTypeInfo.loadAll();
							TableView.refreshCellIn(getGridView(), section, row);
						}
					}
				});
				rateTimePicker.show();
				break;
			case 2:
				TimeDurationPickerDialog longRateTimePicker = new TimeDurationPickerDialog(getThisContext());
				longRateTimePicker.setTitle(AppUtils.localize(speedBased ? "ATEVCLongSpeedTimeThreshold" : "ATEVCLongPaceTimeThreshold"));
				longRateTimePicker.setListener(new TimeDurationPickerDialog.Listener() {
					@Override
					void onCancel(TimeDurationPickerDialog dialog) {
						dialog.setSeconds(longRateTimeThreshold);
					}

					@Override
					void onConfirm(TimeDurationPickerDialog dialog, boolean confirm) {

						if (confirm) {
							longRateTimeThreshold = dialog.getSeconds();

							SQLStatement stmt = new SQLStatement("UPDATE activityType SET longRateTimeThreshold=?, modified=1 WHERE activityTypeID=?");
							stmt.bindDouble(longRateTimeThreshold);
							stmt.bindInt(activityType.getCode());
							stmt.step();
							stmt.close();

							ActivityTypeInfo.loadAll();
							TableView.refreshCellIn(getGridView(), section, row);
						}
					}
				});
				longRateTimePicker.show();
				break;
			case 3:
				// Distance thresholds are stored exactly as picked, with no unit conversion; zero
				// places after the point keeps them whole numbers.
				NumberPickerDialog rateDistancePicker = new NumberPickerDialog(getThisContext());
				rateDistancePicker.setTitle(AppUtils.localize("ATEVCGradeDistanceThreshold"));
				rateDistancePicker.setPlacesLeft(3);
				rateDistancePicker.setPlacesRight(0);
				rateDistancePicker.setListener(new NumberPickerDialog.NumberPickerListener() {
					@Override
					void onPrepare(NumberPickerDialog dialog) {
						dialog.setDoubleValue(rateDistanceThreshold);
					}

					@Override
					void onValueSelected(NumberPickerDialog dialog, boolean confirm) {

						if (confirm) {
							rateDistanceThreshold = dialog.getDoubleValue();

							SQLStatement stmt = new SQLStatement("UPDATE activityType SET rateDistanceThreshold=?, modified=1 WHERE activityTypeID=?");
							stmt.bindDouble(rateDistanceThreshold);
							stmt.bindInt(activityType.getCode());
							stmt.step();
							stmt.close();

							ActivityTypeInfo.loadAll();
							TableView.refreshCellIn(getGridView(), section, row);
						}
					}
				});
				rateDistancePicker.show();
				break;
			case 4:
				TimeDurationPickerDialog stoppedTimePicker = new TimeDurationPickerDialog(getThisContext());
				stoppedTimePicker.setTitle(AppUtils.localize("ATEVCStoppedTimeThreshold"));
				stoppedTimePicker.setListener(new TimeDurationPickerDialog.Listener() {
					@Override
					void onCancel(TimeDurationPickerDialog dialog) {
						dialog.setSeconds(stoppedTimeThreshold);
					}

					@Override
					void onConfirm(TimeDurationPickerDialog dialog, boolean confirm) {

						if (confirm) {
							stoppedTimeThreshold = dialog.getSeconds();

							SQLStatement stmt = new SQLStatement("UPDATE activityType SET stoppedTimeThreshold=?, modified=1 WHERE activityTypeID=?");
							stmt.bindDouble(stoppedTimeThreshold);
							stmt.bindInt(activityType.getCode());
							stmt.step();
							stmt.close();

							ActivityTypeInfo.loadAll();
							TableView.refreshCellIn(getGridView(), section, row);
						}
					}
				});
				stoppedTimePicker.show();
				break;
			case 5:
				NumberPickerDialog stoppedDistancePicker = new NumberPickerDialog(getThisContext());
				stoppedDistancePicker.setTitle(AppUtils.localize("ATEVCStoppedDistanceThreshold"));
				// Only two digits before the point here, while the grade and A-to-B distance
				// pickers allow three.
				stoppedDistancePicker.setPlacesLeft(2);
				stoppedDistancePicker.setPlacesRight(0);
				stoppedDistancePicker.setListener(new NumberPickerDialog.NumberPickerListener() {
					@Override
					void onPrepare(NumberPickerDialog dialog) {
						dialog.setDoubleValue(stoppedDistanceThreshold);
					}

					@Override
					void onValueSelected(NumberPickerDialog dialog, boolean confirm) {

						if (confirm) {
							stoppedDistanceThreshold = dialog.getDoubleValue();

							SQLStatement stmt = new SQLStatement("UPDATE activityType SET stoppedDistanceThreshold=?, modified=1 WHERE activityTypeID=?");
							stmt.bindDouble(stoppedDistanceThreshold);
							stmt.bindInt(activityType.getCode());
							stmt.step();
							stmt.close();

							ActivityTypeInfo.loadAll();
							TableView.refreshCellIn(getGridView(), section, row);
						}
					}
				});
				stoppedDistancePicker.show();
				break;
			case 6:
				NumberPickerDialog maxABDistancePicker = new NumberPickerDialog(getThisContext());
				maxABDistancePicker.setTitle(AppUtils.localize("ATEVCMaxABDistance"));
				maxABDistancePicker.setPlacesLeft(3);
				maxABDistancePicker.setPlacesRight(0);
				maxABDistancePicker.setListener(new NumberPickerDialog.NumberPickerListener() {
					@Override
					void onPrepare(NumberPickerDialog dialog) {
						dialog.setDoubleValue(maxABDistance);
					}

					@Override
					void onValueSelected(NumberPickerDialog dialog, boolean confirm) {

						if (confirm) {
							maxABDistance = dialog.getDoubleValue();

							SQLStatement stmt = new SQLStatement("UPDATE activityType SET maxABDistance=?, modified=1 WHERE activityTypeID=?");
							stmt.bindDouble(maxABDistance);
							stmt.bindInt(activityType.getCode());
							stmt.step();
							stmt.close();

							ActivityTypeInfo.loadAll();
							TableView.refreshCellIn(getGridView(), section, row);
						}
					}
				});
				maxABDistancePicker.show();
				break;
			case 7:
				NumberPickerDialog motionPicker = new NumberPickerDialog(getThisContext());
				motionPicker.setTitle(AppUtils.localize("ATEVCMotionThreshold"));
				// Motion threshold is a plain number with two digits on each side of the point and
				// no unit conversion.
				motionPicker.setPlacesLeft(2);
				motionPicker.setPlacesRight(2);
				motionPicker.setListener(new NumberPickerDialog.NumberPickerListener() {
					@Override
					void onPrepare(NumberPickerDialog dialog) {
						dialog.setDoubleValue(motionThreshold);
					}

					@Override
					void onValueSelected(NumberPickerDialog dialog, boolean confirm) {

						if (confirm) {
							motionThreshold = dialog.getDoubleValue();

							// Same pattern as the other entries: update the field, write its
							// column with the type code, reload, then redraw only this cell.
							SQLStatement stmt = new SQLStatement("UPDATE activityType SET MotionThreshold=?, modified=1 WHERE activityTypeID=?");
							stmt.bindDouble(motionThreshold);
							stmt.bindInt(activityType.getCode());
							stmt.step();
							stmt.close();

							ActivityTypeInfo.loadAll();
							TableView.refreshCellIn(getGridView(), section, row);
						}
					}
				});
				motionPicker.show();
				break;
		}
	}

	static final class ActivityTypeIntent extends MeterActivity.ActivityIntent {

		ActivityTypeIntent() {
			super(ActivityTypeEditActivity.class);
		}

		ActivityTypeIntent(final Intent intent) {
			super(intent);
		}

		ActivityKind getActivityType() {
			// A missing extra reads as ActivityKind.None.
			return ActivityKind.fromCode(getIntent().getIntExtra(prefixKey("activityTypeID"), ActivityKind.None.getCode()));
		}

		void setActivityType(final ActivityKind type) {
			// Writes the type's code under the same prefixed key that getActivityType reads.
			getIntent().putExtra(prefixKey("activityTypeID"), type.getCode());
		}

	}

}
