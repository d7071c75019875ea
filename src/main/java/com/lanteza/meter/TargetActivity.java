/*
 * Lets the user set a target range for heart rate, crank or stride cadence, speed, pace or power,
 * either on an activity or on one of its warm-up, workout or cool-down intervals. onContentReady
 * reads the intent extras and decides where values live. buildTargetList lays out a section table
 * of editable bound cells, a Clear cell and one section per matching zone set. The grid callbacks
 * draw cells and react to taps through that table. Every edit goes through the paired getters and
 * setters, which write to the interval when one was chosen and to the activity otherwise;
 * saveIfChanged then persists, and the touched cells are refreshed.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Gravity;

import java.util.ArrayList;

/**
 * The target activity allows a user to select a target range for
 * an activity or one of its intervals.
 */
public final class TargetActivity extends BaseChartScreen {
	
	/**
	 * Kinds of cells; the ordinals are the keys stored in the section table.
	 */
	private enum CellKind {
		/**
		 * Zone is the only kind used by many rows; each other kind is added at most once, so its
		 * ordinal identifies a single cell.
		 */
		Clear,
		TargetHeartRateMin,
		TargetHeartRateMax,
		TargetCycleCadenceMin,
		TargetCycleCadenceMax,
		TargetStepCadenceMin,
		TargetStepCadenceMax,
		TargetSpeedSlowest,
		TargetSpeedFastest,
		TargetPaceFastest,
		TargetPaceSlowest,
		TargetPowerMin,
		TargetPowerMax,
		Zone
	}
	
	/**
	 * Turns a section-table key back into a kind; any value outside 0 to 13 yields null, which
	 * callers treat as a cell with nothing to do.
	 */
	private static CellKind cellKindOf(int value) {
		CellKind[] kinds = CellKind.values();
		return value >= 0 && value < kinds.length ? kinds[value] : null;
	}
	
	/**
	 * The activity whose targets are edited. It is looked up in onContentReady, and every getter
	 * and setter needs it whenever targetSource is null.
	 */
	private UserActivity session;
	private MeterType targetType;
	/**
	 * When non-null, the interval whose own bounds are edited instead of the activity's; the
	 * activity still supplies the unit system and type, and handles saving.
	 */
	private Interval targetSource;
	/**
	 * Rebuilt by buildTargetList; each (section, row) holds a CellKind ordinal key and a value,
	 * either label text or a zone, and zone sections carry their zone set as the marker value.
	 */
	private MarkerTable sectionTable;
	
	/**
	 * Each getter and setter below reads or writes one bound on the interval if one was chosen,
	 * else on the activity; 0 is the value Clear writes.
	 */
	private int getHeartRateMaximum() {
		if (targetSource != null) {
			return targetSource.getHeartRateMax();
		} else {
			return session.getHeartRateMaxTarget();
		}
	}
	
	private int getPowerMaximum() {
		if (targetSource != null) {
			return targetSource.getPowerMax();
		} else {
			return session.getPowerMaxTarget();
		}
	}
	
	private int getPowerMinimum() {
		if (targetSource != null) {
			return targetSource.getPowerMin();
		} else {
			return session.getPowerMinTarget();
		}
	}
	
	/**
	 * Pace is time per distance, so the fastest pace is the smaller number and is stored in the
	 * Min field, while the slowest is stored in Max.
	 */
	private double getPaceFastest() {
		if (targetSource != null) {
			return targetSource.getPaceMin();
		} else {
			return session.getPaceMinTarget();
		}
	}
	
	private double getPaceSlowest() {
		if (targetSource != null) {
			return targetSource.getPaceMax();
		} else {
			return session.getPaceMaxTarget();
		}
	}
	
	private int getHeartRateMinimum() {
		if (targetSource != null) {
			return targetSource.getHeartRateMin();
		} else {
			return session.getHeartRateMinTarget();
		}
	}
	
	private int getCycleCadenceMaximum() {
		if (targetSource != null) {
			return targetSource.getCrankCadenceMax();
		} else {
			return session.getCrankCadenceMaxTarget();
		}
	}
	
	private int getCycleCadenceMinimum() {
		if (targetSource != null) {
			return targetSource.getCrankCadenceMin();
		} else {
			return session.getCrankCadenceMinTarget();
		}
	}
	
	private int getStepCadenceMaximum() {
		if (targetSource != null) {
			return targetSource.getStrideCadenceMax();
		} else {
			return session.getStrideCadenceMaxTarget();
		}
	}
	
	private int getStepCadenceMinimum() {
		if (targetSource != null) {
			return targetSource.getStrideCadenceMin();
		} else {
			return session.getStrideCadenceMinTarget();
		}
	}
	
	private double getSpeedMaximum() {
		if (targetSource != null) {
			return targetSource.getSpeedMax();
		} else {
			return session.getSpeedMaxTarget();
		}		
	}
	
	private double getSpeedMinimum() {
		if (targetSource != null) {
			return targetSource.getSpeedMin();
		} else {
			return session.getSpeedMinTarget();
		}		
	}
	
	private void setHeartRateMaximum(int value) {
		if (targetSource != null) {
			targetSource.setHeartRateMax(value);
		} else {
			session.setHeartRateMaxTarget(value);
		}
	}
	
	private void setHeartRateMinimum(int value) {
		if (targetSource != null) {
			targetSource.setHeartRateMin(value);
		} else {
			session.setHeartRateMinTarget(value);
		}
	}
	
	private void setPowerMaximum(int value) {
		if (targetSource != null) {
			targetSource.setPowerMax(value);
		} else {
			session.setPowerMaxTarget(value);
		}
	}
	
	private void setPowerMinimum(int value) {
		if (targetSource != null) {
			targetSource.setPowerMin(value);
		} else {
			session.setPowerMinTarget(value);
		}
	}
	
	private void setPaceFastest(double value) {
		if (targetSource != null) {
			targetSource.setPaceMin(value);
		} else {
			session.setPaceMinTarget(value);
		}
	}
	
	private void setPaceSlowest(double value) {
		if (targetSource != null) {
			targetSource.setPaceMax(value);
		} else {
			session.setPaceMaxTarget(value);
		}
	}
	
	private void setCycleCadenceMaximum(int value) {
		if (targetSource != null) {
			targetSource.setCrankCadenceMax(value);
		} else {
			session.setCrankCadenceMaxTarget(value);
		}
	}
	
	private void setCycleCadenceMinimum(int value) {
		if (targetSource != null) {
			targetSource.setCrankCadenceMin(value);
		} else {
			session.setCrankCadenceMinTarget(value);
		}
	}
	
	private void setStepCadenceMaximum(int value) {
		if (targetSource != null) {
			targetSource.setStrideCadenceMax(value);
		} else {
			session.setStrideCadenceMaxTarget(value);
		}
	}
	
	private void setStepCadenceMinimum(int value) {
		if (targetSource != null) {
			targetSource.setStrideCadenceMin(value);
		} else {
			session.setStrideCadenceMinTarget(value);
		}
	}
	
	private void setSpeedMaximum(double value) {
		if (targetSource != null) {
			targetSource.setSpeedMax(value);
		} else {
			session.setSpeedMaxTarget(value);
		}		
	}
	
	private void setSpeedMinimum(double value) {
		if (targetSource != null) {
			targetSource.setSpeedMin(value);
		} else {
			session.setSpeedMinTarget(value);
		}		
	}
	
	/**
	 * Persists and broadcasts only when the activity already has a valid database id; otherwise
	 * edits stay only on the in-memory activity or interval. Old and new values are never
	 * compared.
	 */
	private void saveIfChanged() {
		if (UserActivity.isValidId(session.getId())) {
			session.saveToDatabase();
			session.notifyChanged();
		}
	}
	
	/**
	 * Speed and pace targets accept any zone set that ZoneSet classes as a speed or pace type; the
	 * other metrics need the exact matching type, and any other target type matches nothing.
	 */
	private boolean matchesTarget(ZoneSetType sensorType, MeterType targetType) {
		switch (targetType) {
		case Speed:
			if (ZoneSet.isSpeedType(sensorType)) {
				return true;
			} else {
				return false;
			}
		case Pace:
			if (ZoneSet.isPaceType(sensorType)) {
				return true;
			} else {
				return false;
			}
		case StepCadence:
			return sensorType == ZoneSetType.StepCadence;
		case CycleCadence:
			return sensorType == ZoneSetType.CycleCadence;
		case HeartRate:
			return sensorType == ZoneSetType.HeartRate;
		case Power:
			return sensorType == ZoneSetType.Power;
		default:
			return false;
		}
	}
	
	/**
	 * Section 0 holds the metric's two bound cells (slowest before fastest for pace and speed,
	 * minimum before maximum otherwise), then Clear; a target type outside the six gets only
	 * Clear. Each zone set that has zones, matches the metric and applies to the activity's type
	 * then gets its own section, with one Zone row per zone, in ZoneSet.all() order.
	 */
	private void buildTargetList() {
		sectionTable = MarkerTable.create();
		sectionTable.addMarkerAt(0);
		switch (targetType) {
		case HeartRate:
			sectionTable.addValue(CellKind.TargetHeartRateMin.ordinal(),
					AppUtils.getString("TargetMinimum"));
			sectionTable.addValue(CellKind.TargetHeartRateMax.ordinal(),
					AppUtils.getString("TargetMaximum"));
			break;
		case CycleCadence:
			sectionTable.addValue(CellKind.TargetCycleCadenceMin.ordinal(),
					AppUtils.getString("TargetMinimum"));
			sectionTable.addValue(CellKind.TargetCycleCadenceMax.ordinal(),
					AppUtils.getString("TargetMaximum"));
			break;
		case StepCadence:
			sectionTable.addValue(CellKind.TargetStepCadenceMin.ordinal(), 
					AppUtils.getString("TargetMinimum"));
			sectionTable.addValue(CellKind.TargetStepCadenceMax.ordinal(), 
					AppUtils.getString("TargetMaximum"));
			break;
		case Pace:
			sectionTable.addValue(CellKind.TargetPaceSlowest.ordinal(), 
					AppUtils.getString("TargetSlowest"));
			sectionTable.addValue(CellKind.TargetPaceFastest.ordinal(), 
					AppUtils.getString("TargetFastest"));
			break;
		case Speed:
			sectionTable.addValue(CellKind.TargetSpeedSlowest.ordinal(), 
					AppUtils.getString("TargetSlowest"));
			sectionTable.addValue(CellKind.TargetSpeedFastest.ordinal(),
					AppUtils.getString("TargetFastest"));
			break;
		case Power:
			sectionTable.addValue(CellKind.TargetPowerMin.ordinal(),
					AppUtils.getString("TargetMinimum"));
			sectionTable.addValue(CellKind.TargetPowerMax.ordinal(),
					AppUtils.getString("TargetMaximum"));
			break;
		default:
			break;
		}

		sectionTable.addValue(CellKind.Clear.ordinal(), 
				AppUtils.getString("TargetClear"));
		ArrayList<ZoneSet> zoneSets = ZoneSet.all();
		for (int indexSet = 0; indexSet < zoneSets.size(); indexSet++) {
			ZoneSet zoneSet = zoneSets.get(indexSet);
			if (zoneSet.getZoneCount() > 0 && matchesTarget(zoneSet.getType(), targetType) 
					&& zoneSet.appliesTo(session.getType())) {
				
				// didAdd opens the zone set's section just before its first zone row; since the
				// zone count was checked above, every accepted set gets exactly one section.
				boolean didAdd = false;
				for (int indexZone = 0; indexZone < zoneSet.getZoneCount(); indexZone++) {
					if (!didAdd) {
						sectionTable.addMarkerWith(zoneSet);
						didAdd = true;
					}
					HeartRateZoneTracker zone = zoneSet.getZone(indexZone);
					sectionTable.addValue(CellKind.Zone.ordinal(), zone);
				}
			}
		}
	}
	
	/**
	 * The table is rebuilt before the grid refreshes, so the grid never reads a stale or missing
	 * table.
	 */
	@Override
	void updateLaunchState() {
		super.updateLaunchState();
		buildTargetList();
		TableView.rebuildIfPresent(getGridView());
	}
	
	@Override
	void onCellSelected(int section, int row, TableViewCell cell) {
		// The key stored for the tapped cell decides the action; a null kind means the position
		// holds no known cell.
		CellKind kind = cellKindOf(sectionTable.indexOfPair(section, row));
		if (kind == null) {
			return;
		}
		switch (kind) {
		// Clear sets both bounds of the current metric to 0 and saves. It then refreshes only
		// those two cells, found by key through getKeyAt; a key with no position is skipped.
		case Clear: {
			ArrayList<Integer> updateCells = new ArrayList<Integer>();
			switch (targetType) {
			case HeartRate:
				updateCells.add(CellKind.TargetHeartRateMin.ordinal());
				updateCells.add(CellKind.TargetHeartRateMax.ordinal());
				setHeartRateMinimum(0);
				setHeartRateMaximum(0);
				break;
			case CycleCadence:
				updateCells.add(CellKind.TargetCycleCadenceMin.ordinal());
				updateCells.add(CellKind.TargetCycleCadenceMax.ordinal());
				setCycleCadenceMinimum(0);
				setCycleCadenceMaximum(0);
				break;
			case StepCadence:
				updateCells.add(CellKind.TargetStepCadenceMin.ordinal());
				updateCells.add(CellKind.TargetStepCadenceMax.ordinal());
				setStepCadenceMinimum(0);
				setStepCadenceMaximum(0);
				break;
			case Pace:
				updateCells.add(CellKind.TargetPaceSlowest.ordinal());
				updateCells.add(CellKind.TargetPaceFastest.ordinal());
				setPaceFastest(0);
				setPaceSlowest(0);
				break;
			case Speed:
				updateCells.add(CellKind.TargetSpeedSlowest.ordinal());
				updateCells.add(CellKind.TargetSpeedFastest.ordinal());
				setSpeedMinimum(0);
				setSpeedMaximum(0);
				break;
			case Power:
				updateCells.add(CellKind.TargetPowerMin.ordinal());
				updateCells.add(CellKind.TargetPowerMax.ordinal());
				setPowerMinimum(0);
				setPowerMaximum(0);
				break;
			}
			saveIfChanged();
			for (int key : updateCells) {
				RowPosition pos = sectionTable.getKeyAt(key);
				if (pos != null) {
					TableView.refreshCellIn(getGridView(), pos.getSection(), pos.getRow());
				}
			}
			break;
		}
		case Zone: {
			// The zone set comes from the section's marker and the zone from the row; tapping a
			// zone copies its bounds into both target bounds at once, replacing any values entered
			// by hand.
			ZoneSet zoneSet = (ZoneSet)sectionTable.getMarkerValue(section);
			if (zoneSet != null) {
				HeartRateZoneTracker zone = (HeartRateZoneTracker)sectionTable.getValueByPair(section, row);
				if (zone != null) {
					double min = zoneSet.minimumOf(zone);
					double max = zoneSet.maximumOf(zone);
					
					switch (targetType) {
					case HeartRate:
						// Integer metrics round the zone bound, e.g. 142.7 becomes 143.
						setHeartRateMinimum((int)Math.round(min));
						setHeartRateMaximum((int)Math.round(max));
						break;
					case CycleCadence:
						setCycleCadenceMinimum((int)Math.round(min));
						setCycleCadenceMaximum((int)Math.round(max));
						break;
					case StepCadence:
						setStepCadenceMinimum((int)Math.round(min));
						setStepCadenceMaximum((int)Math.round(max));
						break;
					case Pace:
						// The zone's maximum becomes the fastest pace and its minimum the slowest,
						// each passed through toPaceUnits; getCell converts the same way when it
						// checks for a match.
						setPaceFastest(AppUtils.toPaceUnits(max));
						setPaceSlowest(AppUtils.toPaceUnits(min));
						break;
					case Speed:
						// Speed keeps the zone bounds unrounded, so getCell can compare them
						// exactly when it draws the checkmark.
						setSpeedMinimum(min);
						setSpeedMaximum(max);
						break;
					case Power:
						setPowerMinimum((int)Math.round(min));
						setPowerMaximum((int)Math.round(max));
						break;
					}
					saveIfChanged();
				}
				
				// Runs whenever the zone set exists, even if no zone was found.
				finishIfDone();
			}
			break;
		}
		case TargetPaceFastest:
		case TargetPaceSlowest: {
			// Pace bounds are edited as a duration in seconds, in the activity's unit system.
			TimeDurationPickerDialog picker = 
					new TimeDurationPickerDialog(getThisContext());
			picker.setTitle(sectionTable.findText(section, row));
			picker.setListener(new TimeDurationPickerDialog.Listener() {

				@Override
				void onCancel(TimeDurationPickerDialog dialog) {
					// On cancel, the dialog is reset to the stored bound, converted to the
					// activity's units, which discards what was dialed in.
					switch (kind) {
					case TargetPaceFastest:
						dialog.setSeconds(AppUtils.convertPace(
							session.getUnitSystem(),
							getPaceFastest()));
						break;
					case TargetPaceSlowest:
						dialog.setSeconds(AppUtils.convertPace(
							session.getUnitSystem(), 
							getPaceSlowest()));
						break;
					}
				}

				@Override
				void onConfirm(TimeDurationPickerDialog dialog, boolean confirm) {
					if (!confirm) {
						return;
					}
					switch (kind) {
					case TargetPaceFastest: {
						double seconds = dialog.getSeconds();
						// The entry is brought back to stored units by dividing by convertPace of
						// 1.0, which treats the conversion as one scale factor; with a factor of
						// 2, an entry of 300 seconds stores 150.
						setPaceFastest(seconds / AppUtils.convertPace(
							session.getUnitSystem(), 
							1.0));
						// Keeps fastest no greater than slowest by moving the other bound: setting
						// fastest to 300 while slowest is 240 raises slowest to 300 as well.
						if (getPaceFastest() > getPaceSlowest()) {
							setPaceSlowest(getPaceFastest());
						}
						break;
					}
					case TargetPaceSlowest: {
						double seconds = dialog.getSeconds();
						setPaceSlowest(seconds / AppUtils.convertPace(
							session.getUnitSystem(), 
							1.0));
						// Setting slowest below fastest pulls fastest down to match; for example,
						// slowest 240 with fastest 300 leaves both at 240.
						if (getPaceFastest() > getPaceSlowest()) {
							setPaceFastest(getPaceSlowest());
						}
						break;
					}
					}
					saveIfChanged();
					TableView.refreshCellIn(getGridView(), section, row);
				}});
			picker.show();
			break;
		}
		case TargetStepCadenceMax:
		case TargetStepCadenceMin:
		case TargetCycleCadenceMax:
		case TargetCycleCadenceMin:
		case TargetHeartRateMax:
		case TargetHeartRateMin:
		case TargetPowerMax:
		case TargetPowerMin: {
			// Power gets four digits left of the point and the other metrics three; none get
			// digits to the right, so every entry is a whole number.
			int places = kind == CellKind.TargetPowerMax || kind == CellKind.TargetPowerMin ?
				4 : 
				3;
			NumberPickerDialog picker = new NumberPickerDialog(getThisContext());
			picker.setTitle(sectionTable.findText(section, row));
			picker.setPlacesLeft(places);
			picker.setPlacesRight(0);
			picker.setListener(new NumberPickerDialog.Listener() {
				
				@Override
				void onPrepare(NumberPickerDialog dialog) {
					switch (kind) {
					case TargetCycleCadenceMin:
						dialog.setIntValue(getCycleCadenceMinimum());
						break;
					case TargetCycleCadenceMax:
						dialog.setIntValue(getCycleCadenceMaximum());
						break;
					case TargetHeartRateMax:
						dialog.setIntValue(getHeartRateMaximum());
						break;
					case TargetHeartRateMin:
						dialog.setIntValue(getHeartRateMinimum());
						break;
					case TargetStepCadenceMax:
						dialog.setIntValue(getStepCadenceMaximum());
						break;
					case TargetStepCadenceMin:
						dialog.setIntValue(getStepCadenceMinimum());
						break;
					case TargetPowerMax:
						dialog.setIntValue(getPowerMaximum());
						break;
					case TargetPowerMin:
						dialog.setIntValue(getPowerMinimum());
						break;
					}					
				}

				@Override
				void onValueSelected(NumberPickerDialog dialog, boolean commit) {
					// Each branch writes the chosen bound, then moves the other bound if the pair
					// would invert. Setting a minimum of 180 against a maximum of 170 leaves both
					// at 180; setting a maximum below the minimum lowers the minimum to it.
					if (!commit) { return; }
					switch (kind) {
					case TargetCycleCadenceMin:
						setCycleCadenceMinimum(dialog.getIntValue());
						if (getCycleCadenceMinimum() > getCycleCadenceMaximum()) {
							setCycleCadenceMaximum(getCycleCadenceMinimum());
						}
						break;
					case TargetCycleCadenceMax:
						setCycleCadenceMaximum(dialog.getIntValue());
						if (getCycleCadenceMinimum() > getCycleCadenceMaximum()) {
							setCycleCadenceMinimum(getCycleCadenceMaximum());
						}
						break;
					case TargetHeartRateMax:
						setHeartRateMaximum(dialog.getIntValue());
						if (getHeartRateMinimum() > getHeartRateMaximum()) {
							setHeartRateMinimum(getHeartRateMaximum());
						}
						break;
					case TargetHeartRateMin:
						setHeartRateMinimum(dialog.getIntValue());
						if (getHeartRateMinimum() > getHeartRateMaximum()) {
							setHeartRateMaximum(getHeartRateMinimum());
						}
						break;
					case TargetStepCadenceMax:
						setStepCadenceMaximum(dialog.getIntValue());
						if (getStepCadenceMinimum() > getStepCadenceMaximum()) {
							setStepCadenceMinimum(getStepCadenceMaximum());
						}
						break;
					case TargetStepCadenceMin:
						setStepCadenceMinimum(dialog.getIntValue());
						if (getStepCadenceMinimum() > getStepCadenceMaximum()) {
							setStepCadenceMaximum(getStepCadenceMinimum());
						}
						break;
					case TargetPowerMax:
						setPowerMaximum(dialog.getIntValue());
						if (getPowerMinimum() > getPowerMaximum()) {
							setPowerMinimum(getPowerMaximum());
						}
						break;
					case TargetPowerMin:
						setPowerMinimum(dialog.getIntValue());
						if (getPowerMinimum() > getPowerMaximum()) {
							setPowerMaximum(getPowerMinimum());
						}
						break;
					}
					saveIfChanged();
					TableView.refreshCellIn(getGridView(), section, row);
				}
			});
			picker.show();
			break;
		}
		case TargetSpeedFastest: 
		case TargetSpeedSlowest: {
			// Speed is entered with three whole and two decimal digits, shown in the activity's
			// unit system through convertSpeed.
			NumberPickerDialog picker = new NumberPickerDialog(getThisContext());
			picker.setTitle(sectionTable.findText(section, row));
			picker.setPlacesLeft(3);
			picker.setPlacesRight(2);
			picker.setListener(new NumberPickerDialog.Listener() {
				
				@Override
				void onPrepare(NumberPickerDialog dialog) {
					switch (kind) {
					case TargetSpeedFastest:
						dialog.setDoubleValue(AppUtils.convertSpeed(
							session.getUnitSystem(),
							getSpeedMaximum()));
						break;
					case TargetSpeedSlowest:
						dialog.setDoubleValue(AppUtils.convertSpeed(
							session.getUnitSystem(),
							getSpeedMinimum()));
						break;
					}			
				}

				@Override
				void onValueSelected(NumberPickerDialog dialog, boolean commit) {
					if (!commit) { 
						return;
					}
					switch (kind) {
					case TargetSpeedFastest: {
						double value = dialog.getDoubleValue();
						// Dividing by convertSpeed of 1.0 maps the entry back to stored units, as
						// for pace. Fastest is the speed maximum, so lowering it below the minimum
						// drags the minimum down with it.
						setSpeedMaximum(value / AppUtils.convertSpeed(
							session.getUnitSystem(), 1.0));
						if (getSpeedMinimum() > getSpeedMaximum()) {
							setSpeedMinimum(getSpeedMaximum());
						}
						break;
					}
					case TargetSpeedSlowest: {
						double value = dialog.getDoubleValue();
						// Raising the slowest speed above the fastest lifts the fastest to the
						// same value.
						setSpeedMinimum(value / AppUtils.convertSpeed(
							session.getUnitSystem(), 1.0));
						if (getSpeedMinimum() > getSpeedMaximum()) {
							setSpeedMaximum(getSpeedMinimum());
						}
						break;
					}
					}
					saveIfChanged();
					TableView.refreshCellIn(getGridView(), section, row);
				}
			});
			picker.show();
			break;
		}
		}
	}
	
	/**
	 * Every grid-shape query reads the section table, so buildTargetList must have run, through
	 * updateLaunchState, before the grid asks.
	 */
	@Override
	int getColumnCount() {
		return sectionTable.size();
	}

	@Override
	int getRowCount() {
		return sectionTable.maxOrder();
	}

	@Override
	int getRowHeight(int section) {
		return sectionTable.countMatching(section);
	}
	
	@Override
	int getCellKind(int section, int row) {
		// This is the same key cellKindOf decodes, so it ranges over CellKind ordinals.
		return sectionTable.indexOfPair(section, row);
	}

	@Override
	TableViewCell getCell(int section, int row, TableViewCell view) {
		CellKind kind = cellKindOf(sectionTable.indexOfPair(section, row));
		
		// A new Clear cell keeps the default style and every other kind gets Value1; a view passed
		// back in keeps the style it already has.
		if (view == null) {
			if (kind == CellKind.Clear) {
				view = new TableViewCell(getThisContext());
			} else {
				view = new TableViewCell(getThisContext());
				view.setStyle(TableViewCell.CellStyle.Value1);
			}
		}
		// Accessory and gravity are reset on every call because a passed-in view may still carry a
		// checkmark or centering from the cell it showed before; Clear later removes its own
		// accessory.
		if (kind != CellKind.Zone) {
			view.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
		} else {
			view.setAccessoryType(TableViewCell.AccessoryType.None);
		}
		view.setTextGravity(Gravity.START);
		if (kind == null) {
			return view;
		}
		switch (kind) {
		case Zone: {
			ZoneSet zoneSet = (ZoneSet)sectionTable.getMarkerValue(section);
			HeartRateZoneTracker zone = (HeartRateZoneTracker)sectionTable.getValueByPair(section, row);
			if (zoneSet != null && zone != null) {
				// A zone with a non-blank name shows that name, otherwise the zone set's label for
				// this row.
				String alias = zone.getBuffer().getString();
				view.setText(AppUtils.isBlank(alias) ? zoneSet.zoneLabel(row) : alias);
				
				// A zone row gets a checkmark when the stored bounds equal this zone's bounds,
				// compared the way onCellSelected stored them: rounded for integer metrics, exact
				// for speed and converted for pace.
				double minimum = zoneSet.lowerBound(row);
				double maximum = zoneSet.upperBoundAt(row);
				String range = "";
				switch (targetType) {
				case Speed: {
					if (getSpeedMinimum() == minimum &&
							getSpeedMaximum() == maximum) {
						view.setAccessoryType(TableViewCell.AccessoryType.Checkmark);
					}
					range = AppUtils.formatSpeedRange(AppUtils.distanceUnit, minimum, maximum, true);
					break;
				}
				case StepCadence: {
					if (getStepCadenceMinimum() == Math.round(minimum) &&
							getStepCadenceMaximum() == Math.round(maximum)) {
						view.setAccessoryType(TableViewCell.AccessoryType.Checkmark);
					}
					range = AppUtils.formatStepCadenceRange((int)Math.round(minimum), 
							(int)Math.round(maximum), true);
					break;
				}
				case Pace: {
					// Converted before the comparison, so both sides are in the units that
					// setPaceFastest and setPaceSlowest received when the zone was tapped.
					minimum = AppUtils.toPaceUnits(minimum);
					maximum = AppUtils.toPaceUnits(maximum);
					if (getPaceFastest() == maximum &&
							getPaceSlowest() == minimum) {
						view.setAccessoryType(TableViewCell.AccessoryType.Checkmark);
					}
					range = AppUtils.formatPaceRange(AppUtils.distanceUnit, minimum, maximum, true);
					break;
				}
				case CycleCadence: {
					if (getCycleCadenceMinimum() == Math.round(minimum) &&
							getCycleCadenceMaximum() == Math.round(maximum)) {
						view.setAccessoryType(TableViewCell.AccessoryType.Checkmark);
					}
					range = AppUtils.formatCadenceRange((int)Math.round(minimum), 
							(int)Math.round(maximum), true);
					break;
				}
				case HeartRate: {
					if (getHeartRateMinimum() == Math.round(minimum) &&
							getHeartRateMaximum() == Math.round(maximum)) {
						view.setAccessoryType(TableViewCell.AccessoryType.Checkmark);
					}
					range = AppUtils.formatHeartRateRange((int)Math.round(minimum), 
							(int)Math.round(maximum), true);
					break;
				}
				case Power: {
					if (getPowerMinimum() == Math.round(minimum) &&
							getPowerMaximum() == Math.round(maximum)) {
						view.setAccessoryType(TableViewCell.AccessoryType.Checkmark);
					}
					range = AppUtils.formatPowerRange((int)Math.round(minimum), 
							(int)Math.round(maximum), true);
					break;
				}
				default:
					break;
				}
				view.setDetailText(range);
			}
			break;
		}
		case Clear:
			// Clear is drawn as a centered label with no accessory.
			view.setText(sectionTable.findText(section, row));
			view.setTextGravity(Gravity.CENTER_HORIZONTAL);
			view.setAccessoryType(TableViewCell.AccessoryType.None);
			break;
		// Each bound cell shows its label from the table and the stored value formatted for its
		// metric; speed and pace also use the activity's unit system.
		case TargetStepCadenceMax:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatStepCadence(getStepCadenceMaximum(), 
				true));
			break;
		case TargetStepCadenceMin:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatStepCadence(getStepCadenceMinimum(), 
				true));
			break;
		case TargetSpeedSlowest:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatSpeed(
				session.getUnitSystem(),
				getSpeedMinimum(),
				true));
			break;
		case TargetSpeedFastest:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatSpeed(
				session.getUnitSystem(), 
				getSpeedMaximum(), 
				true));
			break;
		case TargetPaceFastest:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatPace(session.getUnitSystem(), getPaceFastest(), true));
			break;
		case TargetPaceSlowest:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatPace(session.getUnitSystem(), getPaceSlowest(), true));
			break;
		case TargetPowerMax:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatPower(getPowerMaximum(), true));
			break;
		case TargetPowerMin:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatPower(getPowerMinimum(), true));
			break;
		case TargetCycleCadenceMin:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatCadence(getCycleCadenceMinimum(), 
				true));
			break;
		case TargetCycleCadenceMax:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatCadence(getCycleCadenceMaximum(), 
				true));
			break;
		case TargetHeartRateMin:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatHeartRate(getHeartRateMinimum(), 
				true));
			break;
		case TargetHeartRateMax:
			view.setText(sectionTable.findText(section, row));
			view.setDetailText(AppUtils.formatHeartRate(getHeartRateMaximum(), 
				true));
			break;
		}
		return view;
	}
	
	@Override
	String getSubtitle(int section) {
		// A section whose marker order is 0 gets no subtitle; other sections show the name of the
		// zone set their marker carries, or none if it carries none.
		int order = sectionTable.markerOrder(section);
		if (order == 0) {
			return null;
		}
		ZoneSet zoneSet = (ZoneSet)sectionTable.getMarkerValue(section);
		return zoneSet != null ? zoneSet.getName().getString() : null;
	}
	
	@Override
	void onContentReady() {
		super.onContentReady();
		
		getGridView().setStyle(TableView.TableStyle.Grouped);

		// Everything the screen edits is fixed here: the metric, the activity and, for a chosen
		// interval group, the interval at the given index in that group's list. Any other group
		// leaves targetSource null, so the activity's own targets are edited.
		TargetExtras extras = new TargetExtras(getIntent());
		targetType = extras.getTargetType();
		session = UserActivity.getById(extras.getActivityId());
		WorkoutPhase interval = extras.getIntervalGroup();
		if (interval != WorkoutPhase.None) {
			int intervalIndex = extras.getIntervalIndex();
			if (interval == WorkoutPhase.WarmUp) {
				targetSource = session.getWarmUpIntervals().get(intervalIndex);
			} else if (interval == WorkoutPhase.Workout) {
				targetSource = session.getWorkoutIntervals().get(intervalIndex);
			} else if (interval == WorkoutPhase.CoolDown) {
				targetSource = session.getCoolDownIntervals().get(intervalIndex);
			}
		} 

		setTitle(AppUtils.getString("TargetTarget"));
	}

	private void finishIfDone() {
		// Only a modal presentation is closed after a zone is picked.
		if (isModal()) {
			finish();
		}
	}

	/**
	 * Reads and writes this screen's launch parameters in an Intent under keys built by prefixKey.
	 * The no-argument constructor starts one for TargetActivity for a caller to fill, and the
	 * other wraps the Intent the screen received.
	 */
	final static class TargetExtras extends MeterActivity.ActivityIntent {
		
		TargetExtras() {
			super(TargetActivity.class);
		}
		
		TargetExtras(Intent source) {
			super(source);
		}
		
		/**
		 * Defaults for missing extras are activity id 0, group None, index -1 and target type
		 * None; onContentReady reads the index only when the group is not None.
		 */
		int getActivityId() {
			return getIntent().getIntExtra(prefixKey("activityID"), 0);
		}
		
		/**
		 * Setters store codes from getCode and getId, and getters turn them back with fromCode and
		 * fromId, so both sides must use the same mapping.
		 */
		WorkoutPhase getIntervalGroup() {
			int intervalGroupInt = getIntent().getIntExtra(prefixKey("intervalGroupID"),
				WorkoutPhase.None.getCode());
			return WorkoutPhase.fromCode(intervalGroupInt);
		}
		
		int getIntervalIndex() {
			return getIntent().getIntExtra(prefixKey("intervalIndex"), -1);
		}
		
		MeterType getTargetType() {
			int targetInt = getIntent().getIntExtra(prefixKey("targetTypeID"),
				MeterType.None.getId());
			return MeterType.fromId(targetInt);
		}
		
		void setActivityId(int activityId) {
			getIntent().putExtra(prefixKey("activityID"), activityId);
		}
		
		void setIntervalGroup(WorkoutPhase intervalGroup) {
			getIntent().putExtra(prefixKey("intervalGroupID"), intervalGroup.getCode());
		}
		
		void setIntervalIndex(int index) {
			getIntent().putExtra(prefixKey("intervalIndex"), index);
		}
		
		void setTargetType(MeterType type) {
			getIntent().putExtra(prefixKey("targetTypeID"), type.getId());
		}
	}
}
