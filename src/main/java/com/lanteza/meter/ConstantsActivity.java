/*
 * Settings screen for the shared tuning constants. It lists activity types, then one row per
 * constant, then a reset row. onContentReady builds a MarkerTable whose slot kinds 0 to 14 drive
 * both getCell, which labels and formats each value, and onCellSelected, which opens a picker. On
 * confirm, onCellSelected sets the static field, writes it to row key 1 of the meter or settings
 * table, and refreshes that cell. resetConstants and refreshConstants keep those fields and stored
 * rows in step from outside the screen.
 */
package com.lanteza.meter;

import static com.lanteza.meter.AppUtils.*;

import android.view.Gravity;

import com.lanteza.meter.TableView.TableStyle;
import com.lanteza.meter.TableViewCell.AccessoryType;
import com.lanteza.meter.TableViewCell.CellStyle;
import com.lanteza.meter.TableViewCell.SelectionStyle;

public final class ConstantsActivity extends BaseChartScreen {

    /**
     * Restores defaults one constant at a time. Each field is assigned before its own UPDATE, so
     * the running value changes even before its row is written.
     */
    static void resetConstants() {
        // This is the same threshold that BarometricAltimeter compares both GPS scores against
        // before anchoring.
        minGPSStatusForStart = 3.0;
        SQLStatement minGPSStatusForStartUpdate = new SQLStatement("UPDATE meter SET minGPSStatusForStart=? WHERE key = 1");
        minGPSStatusForStartUpdate.bindDouble(minGPSStatusForStart);
        minGPSStatusForStartUpdate.step();
        minGPSStatusForStartUpdate.close();

        minCoordMove = 1.0;
        SQLStatement minCoordMoveUpdate = new SQLStatement("UPDATE meter SET minCoordMove=? WHERE key = 1");
        minCoordMoveUpdate.bindDouble(minCoordMove);
        minCoordMoveUpdate.step();
        minCoordMoveUpdate.close();

        minAltitudeMove = 10.0;
        SQLStatement minAltitudeMoveUpdate = new SQLStatement("UPDATE meter SET minAltitudeMove=? WHERE key = 1");
        minAltitudeMoveUpdate.bindDouble(minAltitudeMove);
        minAltitudeMoveUpdate.step();
        minAltitudeMoveUpdate.close();

        coordMaxBToACDistance = 1.5;
        SQLStatement coordMaxBToACDistanceUpdate = new SQLStatement("UPDATE meter SET coordMaxBToACDistance=? WHERE key = 1");
        coordMaxBToACDistanceUpdate.bindDouble(coordMaxBToACDistance);
        coordMaxBToACDistanceUpdate.step();
        coordMaxBToACDistanceUpdate.close();

        minHBarsForOutliers = 3.0;
        SQLStatement minHBarsForOutliersUpdate = new SQLStatement("UPDATE meter SET minHBarsForOutliers=? WHERE key = 1");
        minHBarsForOutliersUpdate.bindDouble(minHBarsForOutliers);
        minHBarsForOutliersUpdate.step();
        minHBarsForOutliersUpdate.close();

        minOutlierDistance = 40.0;
        SQLStatement minOutlierDistanceUpdate = new SQLStatement("UPDATE meter SET minOutlierDistance=? WHERE key = 1");
        minOutlierDistanceUpdate.bindDouble(minOutlierDistance);
        minOutlierDistanceUpdate.step();
        minOutlierDistanceUpdate.close();

        // bikeSpeedStoppedThreshold gets no literal default here;
        // RunSensorData.updateBikeSpeedThreshold is called in its place, among the meter writes.
        RunSensorData.updateBikeSpeedThreshold();

        targetNagTime = 60.0;
        SQLStatement targetNagTimeUpdate = new SQLStatement("UPDATE meter SET targetNagTime=? WHERE key = 1");
        targetNagTimeUpdate.bindDouble(targetNagTime);
        targetNagTimeUpdate.step();
        targetNagTimeUpdate.close();

        targetLocationOuterDistance = 50.0;
        SQLStatement targetLocationOuterDistanceUpdate = new SQLStatement("UPDATE meter SET targetLocationOuterDistance=? WHERE key = 1");
        targetLocationOuterDistanceUpdate.bindDouble(targetLocationOuterDistance);
        targetLocationOuterDistanceUpdate.step();
        targetLocationOuterDistanceUpdate.close();

        targetLocationInnerDistance = 10.0;
        SQLStatement targetLocationInnerDistanceUpdate = new SQLStatement("UPDATE meter SET targetLocationInnerDistance=? WHERE key = 1");
        targetLocationInnerDistanceUpdate.bindDouble(targetLocationInnerDistance);
        targetLocationInnerDistanceUpdate.step();
        targetLocationInnerDistanceUpdate.close();

        maxSensorAge = 5.0;
        SQLStatement maxSensorAgeUpdate = new SQLStatement("UPDATE meter SET maxSensorAge=? WHERE key = 1");
        maxSensorAgeUpdate.bindDouble(maxSensorAge);
        maxSensorAgeUpdate.step();
        maxSensorAgeUpdate.close();

        // The one integer constant, and the one kept in the settings table rather than meter,
        // which is why it is bound with bindInt.
        maxWheelRPM = 1000;
        SQLStatement maxWheelRPMUpdate = new SQLStatement("UPDATE settings SET maxWheelRPM=? WHERE key = 1");
        maxWheelRPMUpdate.bindInt(maxWheelRPM);
        maxWheelRPMUpdate.step();
        maxWheelRPMUpdate.close();

        sensorsInterval = 2.0;
        SQLStatement sensorsIntervalUpdate = new SQLStatement("UPDATE meter SET sensorsInterval=? WHERE key = 1");
        sensorsIntervalUpdate.bindDouble(sensorsInterval);
        sensorsIntervalUpdate.step();
        sensorsIntervalUpdate.close();
    }

    /**
     * Reads every constant on this screen back from its stored row, after the database changed
     * under them.
     */
    static void refreshConstants() {
        SQLStatement meter = new SQLStatement("SELECT minGPSStatusForStart, minCoordMove, minAltitudeMove, coordMaxBToACDistance, minHBarsForOutliers, minOutlierDistance, bikeSpeedStoppedThreshold, targetNagTime, targetLocationOuterDistance, targetLocationInnerDistance, maxSensorAge, sensorsInterval FROM meter WHERE key = 1");
        // columnDouble takes no index, so these assignments must stay in the same order as the
        // SELECT list. If no row matches, every field keeps its current value.
        if (meter.step()) {
            minGPSStatusForStart = meter.columnDouble();
            minCoordMove = meter.columnDouble();
            minAltitudeMove = meter.columnDouble();
            coordMaxBToACDistance = meter.columnDouble();
            minHBarsForOutliers = meter.columnDouble();
            minOutlierDistance = meter.columnDouble();
            bikeSpeedStoppedThreshold = meter.columnDouble();
            targetNagTime = meter.columnDouble();
            targetLocationOuterDistance = meter.columnDouble();
            targetLocationInnerDistance = meter.columnDouble();
            maxSensorAge = meter.columnDouble();
            sensorsInterval = meter.columnDouble();
        }
        meter.close();
        // A second query, because maxWheelRPM is stored in settings and read as an int.
        SQLStatement settings = new SQLStatement("SELECT maxWheelRPM FROM settings WHERE key = 1");
        if (settings.step()) {
            maxWheelRPM = settings.columnInt();
        }
        settings.close();
    }

    /**
     * Slot layout for the grid. It is null before onContentReady and after onDestroy, so the
     * table-backed overrides need it built first.
     */
    private MarkerTable table;

	@Override
	int getColumnCount() {
		return table.size();
	}

	@Override
	int getRowCount() {
		return table.maxOrder();
	}

	@Override
	int getRowHeight(int section) {
		return table.countMatching(section);
	}

	/**
	 * getCell and onCellSelected switch on this same indexOfPair result, using the kind numbers
	 * that onContentReady passed to addValueNoData.
	 */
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
        getGridView().setStyle(TableStyle.Grouped);

        // Section 0 holds one kind-0 slot per activity type, section 1 holds kinds 1 to 13 under
        // the constants title, and a marker with no title holds the kind-14 reset row. Adding a
        // constant means adding a slot here and a matching case in both getCell and
        // onCellSelected.
        table = MarkerTable.create();
        table.addMarkerWith(localized("ATVCTitle"));
        // The type count is taken once, when the table is built.
        for (int i = 0, count = ActivityTypeInfo.getAll().size(); i < count; i++)
        	table.addValueNoData(0);
        table.addMarkerWith(localized("ATVCConstants"));
        table.addValueNoData(1);
        table.addValueNoData(2);
        table.addValueNoData(3);
        table.addValueNoData(4);
        table.addValueNoData(5);
        table.addValueNoData(6);
        table.addValueNoData(7);
        table.addValueNoData(8);
        table.addValueNoData(9);
        table.addValueNoData(10);
        table.addValueNoData(11);
        table.addValueNoData(12);
        table.addValueNoData(13);
        table.addMarker();
        table.addValueNoData(14);

        setTitle(localized("ATVCConstants"));
	}
	
	@Override
	protected void onDestroy() {
		// Clears the layout before the base teardown.
		table = null;
		super.onDestroy();
	}
	
	@Override
	void updateLaunchState() {
		super.updateLaunchState();

        // Rebuilds the grid so that every row rereads the current static values.
        TableView.rebuildIfPresent(getGridView());
	}

	@Override
	TableViewCell getCell(int section, int row, TableViewCell reusing) {
		// Styling happens only when no cell is passed for reuse. A reused cell keeps the style it
		// was created with, and the second switch sets only its text.
		TableViewCell ret = reusing;
		int kind = table.indexOfPair(section, row);
		if (ret == null) {
			// Kind 0 navigates with a disclosure indicator, and kinds 1 to 13 use Value1 to show
			// the value on the right and open a picker. Any other kind, here the reset row, gets
			// no accessory.
			switch (kind) {
			case 0:
				ret = new TableViewCell(getHostContext());
				ret.setSelectionStyle(SelectionStyle.Blue);
                ret.setAccessoryType(AccessoryType.DisclosureIndicator);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:

			case 8:
			case 9:
			case 10:
                case 11:
			case 12:
            case 13:
				ret = new TableViewCell(getHostContext());
                ret.setStyle(CellStyle.Value1);
                ret.setSelectionStyle(SelectionStyle.Blue);
                ret.setAccessoryType(AccessoryType.DisclosureIndicator);
                break;
			default:
				ret = new TableViewCell(getHostContext());
                ret.setSelectionStyle(SelectionStyle.Blue);
                ret.setAccessoryType(AccessoryType.None);
                break;
			}
		}

		switch (kind) {
		case 0:
			// The row index doubles as the index into ActivityTypeInfo.getAll(). This relies on
			// section 0 listing the types in that same order.
			ret.setText(ActivityTypeInfo.getAll().get(row).localize("ActivityTypeNameFor%s"));
			break;
		case 1:
			ret.setText(localized("ATVCMinGPSStatusForStart"));
            // Fractional constants use formatDecimal; the target distances, wheel RPM and sensor
            // interval use formatNumber instead.
            ret.setDetailText(formatDecimal(minGPSStatusForStart));
			break;
		case 2:
			ret.setText(localized("ATVCMinCoordMove"));
            ret.setDetailText(formatDecimal(minCoordMove));
			break;
		case 3:
			ret.setText(localized("ATVCMinAltitudeMove"));
            ret.setDetailText(formatDecimal(minAltitudeMove));
			break;
		case 4:
			ret.setText(localized("ATVCCoordMaxBToACDistance"));
            ret.setDetailText(formatDecimal(coordMaxBToACDistance));
			break;
		case 5:
			ret.setText(localized("ATVCMinHBarsForOutliers"));
            ret.setDetailText(formatDecimal(minHBarsForOutliers));
			break;
		case 6:
			ret.setText(localized("ATVCMinOutlierDistance"));
            ret.setDetailText(formatDecimal(minOutlierDistance));
			break;
		case 7:
			// The label carries the unit, and the value is shown converted to distanceUnit.
			ret.setText(formatString(localized("ATVCBikeSpeedStoppedThresholdFmt"), speedUnitLabel(distanceUnit)));
            ret.setDetailText(formatSpeed(distanceUnit, bikeSpeedStoppedThreshold, false));
			break;
		case 8:
			ret.setText(localized("ATVCTargetNagTime"));
            // Nag time and sensor age are held in seconds and shown through TimeFormat.
            ret.setDetailText(TimeFormat.format(targetNagTime, false));
			break;
		case 9:
			ret.setText(localized("ATVCTargetLocationOuterDistance"));
            ret.setDetailText(formatNumber(targetLocationOuterDistance));
			break;
		case 10:
			ret.setText(localized("ATVCTargetLocationInnerDistance"));
            ret.setDetailText(formatNumber(targetLocationInnerDistance));
			break;
            case 11:
                ret.setText(localized("ATVCMaxSensorAge"));
                ret.setDetailText(TimeFormat.format(maxSensorAge, false));
                break;
		case 12:
			ret.setText(localized("ATVCMaxWheelRPM"));
            ret.setDetailText(formatNumber(maxWheelRPM));
			break;
		case 13:
			ret.setText(localized("ATVCSensorsInterval"));
            ret.setDetailText(formatNumber(sensorsInterval));
			break;
		case 14:
			ret.setText(localized("ResetButtonRunViewLabel"));
            // The reset row is a centred action label with no detail value.
            ret.setTextGravity(Gravity.CENTER_HORIZONTAL);
			break;
		}
		return ret;
	}

	/**
	 * Most numeric cases share one pattern: onPrepare seeds the picker with the current value, and
	 * on OK the field is set, its column is updated in row key 1, and only this cell is refreshed.
	 * A cancel changes nothing. section and row are final so the listeners can refresh the right
	 * cell.
	 */
	@Override
	void onCellSelected(final int section, final int row, TableViewCell reusing) {
        switch (table.indexOfPair(section, row)) {
            case 0: {
                // Opens the editor for the type at this row; nothing is stored from this screen.
                ActivityTypeEditActivity.ActivityTypeIntent intent = new ActivityTypeEditActivity.ActivityTypeIntent();
                intent.setActivityType(ActivityTypeInfo.getAll().get(row).getType());
                intent.start(getHostContext());
                break;//open activitytypeedit activity
            }
            case 1: {
                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATVCMinGPSStatusForStart"));
                dlg.setPlacesLeft(1);
                dlg.setPlacesRight(1);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        // Changing this value also changes which GPS fixes can anchor
                        // BarometricAltimeter, since its listener reads the same field on each
                        // reading.
                        dialog.setDoubleValue(minGPSStatusForStart);
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            minGPSStatusForStart = dialog.getDoubleValue();
                            SQLStatement stmt = new SQLStatement("UPDATE meter SET minGPSStatusForStart=? WHERE key = 1");
                            stmt.bindDouble(minGPSStatusForStart);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 2: {
                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATVCMinCoordMove"));
                dlg.setPlacesLeft(3);
                dlg.setPlacesRight(1);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        dialog.setDoubleValue(minCoordMove);
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            minCoordMove = dialog.getDoubleValue();
                            SQLStatement stmt = new SQLStatement("UPDATE meter SET minCoordMove=? WHERE key = 1");
                            stmt.bindDouble(minCoordMove);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 3: {
                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATVCMinAltitudeMove"));
                dlg.setPlacesLeft(3);
                dlg.setPlacesRight(1);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        dialog.setDoubleValue(minAltitudeMove);
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            // This constant is saved through
                            // SettingsAdvancedActivity.saveAscentTolerance rather than a local
                            // UPDATE. The refresh then redraws the cell from minAltitudeMove.
                            SettingsAdvancedActivity.saveAscentTolerance(dialog.getDoubleValue());
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 4: {
                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATVCCoordMaxBToACDistance"));
                dlg.setPlacesLeft(3);
                dlg.setPlacesRight(1);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        dialog.setDoubleValue(coordMaxBToACDistance);
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            coordMaxBToACDistance = dialog.getDoubleValue();
                            SQLStatement stmt = new SQLStatement("UPDATE meter SET coordMaxBToACDistance=? WHERE key = 1");
                            stmt.bindDouble(coordMaxBToACDistance);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 5: {
                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATVCMinHBarsForOutliers"));
                dlg.setPlacesLeft(1);
                dlg.setPlacesRight(1);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        dialog.setDoubleValue(minHBarsForOutliers);
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            minHBarsForOutliers = dialog.getDoubleValue();
                            SQLStatement stmt = new SQLStatement("UPDATE meter SET minHBarsForOutliers=? WHERE key = 1");
                            stmt.bindDouble(minHBarsForOutliers);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 6: {
                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATVCMinOutlierDistance"));
                dlg.setPlacesLeft(3);
                dlg.setPlacesRight(1);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        dialog.setDoubleValue(minOutlierDistance);
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            minOutlierDistance = dialog.getDoubleValue();
                            SQLStatement stmt = new SQLStatement("UPDATE meter SET minOutlierDistance=? WHERE key = 1");
                            stmt.bindDouble(minOutlierDistance);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 7: {
                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATEVCBikeSpeedStoppedThreshold"));
                dlg.setPlacesLeft(3);
                dlg.setPlacesRight(2);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        // The picker works in the display unit: the stored threshold is converted
                        // for display here and converted back on OK.
                        dialog.setDoubleValue(convertSpeed(distanceUnit, bikeSpeedStoppedThreshold));
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            // Dividing by the conversion of 1.0 returns to stored units. With a
                            // factor of 2.0, entering 5.00 stores 2.5.
                            bikeSpeedStoppedThreshold = dialog.getDoubleValue() / convertSpeed(distanceUnit, 1.0);
                            SQLStatement stmt = new SQLStatement("UPDATE meter SET bikeSpeedStoppedThreshold=? WHERE key = 1");
                            stmt.bindDouble(bikeSpeedStoppedThreshold);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 8: {
                TimeDurationPickerDialog dlg = new TimeDurationPickerDialog(getHostContext());
                dlg.setTitle(localized("ATVCTargetNagTime"));
                // This picker is seeded through onCancel, which puts the current nag time into the
                // dialog; onConfirm with ok stores the chosen seconds.
                dlg.setListener(new TimeDurationPickerDialog.Listener() {
                    @Override
                    void onCancel(TimeDurationPickerDialog dialog) {
                        dialog.setSeconds(targetNagTime);
                    }

                    @Override
                    void onConfirm(TimeDurationPickerDialog dialog, boolean ok) {
                        if (ok) {
                            targetNagTime = dialog.getSeconds();
                            SQLStatement stmt = new SQLStatement("UPDATE meter SET targetNagTime =? WHERE key = 1");
                            stmt.bindDouble(targetNagTime);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 9: {
                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATEVCTargetLocationOuterDistance"));
                dlg.setPlacesLeft(3);
                dlg.setPlacesRight(0);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        dialog.setDoubleValue(targetLocationOuterDistance);
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            // The outer and inner target distances are saved independently; no
                            // check here keeps inner below outer.
                            targetLocationOuterDistance = dialog.getDoubleValue();
                            SQLStatement stmt = new SQLStatement("UPDATE meter SET targetLocationOuterDistance=? WHERE key = 1");
                            stmt.bindDouble(targetLocationOuterDistance);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 10: {
                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATEVCTargetLocationInnerDistance"));
                dlg.setPlacesLeft(3);
                dlg.setPlacesRight(0);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        dialog.setDoubleValue(targetLocationInnerDistance);
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            targetLocationInnerDistance = dialog.getDoubleValue();
                            SQLStatement stmt = new SQLStatement("UPDATE meter SET targetLocationInnerDistance=? WHERE key = 1");
                            stmt.bindDouble(targetLocationInnerDistance);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 11: {
                TimeDurationPickerDialog dlg = new TimeDurationPickerDialog(getHostContext());
                dlg.setTitle(localized("ATVCMaxSensorAge"));
                // Same seeding through onCancel as the nag time, but for maxSensorAge in seconds.
                dlg.setListener(new TimeDurationPickerDialog.Listener() {
                    @Override
                    void onCancel(TimeDurationPickerDialog dialog) {
                        dialog.setSeconds(maxSensorAge);
                    }

                    @Override
                    void onConfirm(TimeDurationPickerDialog dialog, boolean ok) {
                        if (ok) {
                            maxSensorAge = dialog.getSeconds();
                            SQLStatement stmt = new SQLStatement("UPDATE meter SET maxSensorAge =? WHERE key = 1");
                            stmt.bindDouble(maxSensorAge);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 12: {

                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATVCMaxWheelRPM"));
                dlg.setPlacesLeft(4);
                dlg.setPlacesRight(0);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        // The only int picker. Its value goes to the settings table, matching
                        // resetConstants and refreshConstants.
                        dialog.setIntValue(maxWheelRPM);
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            maxWheelRPM = dialog.getIntValue();
                            SQLStatement stmt = new SQLStatement("UPDATE settings SET maxWheelRPM=? WHERE key = 1");
                            stmt.bindInt(maxWheelRPM);
                            stmt.step();
                            stmt.close();

                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 13: {

                NumberPickerDialog dlg = new NumberPickerDialog(getHostContext());
                dlg.setTitle(localized("ATVCSensorsInterval"));
                dlg.setPlacesLeft(1);
                dlg.setPlacesRight(0);

                dlg.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(NumberPickerDialog dialog) {
                        dialog.setDoubleValue(sensorsInterval);
                    }

                    @Override
                    void onValueSelected(NumberPickerDialog dialog, boolean ok) {
                        if (ok) {
                            double sensorsIntervalValue = dialog.getDoubleValue();

                            // Zero or a negative interval is dropped: the field, the stored row
                            // and the cell stay as they were.
                            if (sensorsIntervalValue > 0) {
                                sensorsInterval = sensorsIntervalValue;
                                SQLStatement stmt = new SQLStatement("UPDATE meter SET sensorsInterval=? WHERE key = 1");
                                stmt.bindDouble(sensorsInterval);
                                stmt.step();
                                stmt.close();

                                TableView.refreshCellIn(getGridView(), section, row);
                            }
                        }
                    }
                });

                dlg.show();
            }
            break;
            case 14: {
                // Reset asks first, and only Yes has an action.
                FadingAlertDialog dlg = new FadingAlertDialog(getHostContext());
                dlg.setTitle(localized("ResetButtonRunViewLabel"));
                dlg.setMessage(localized("AreYouSureTitle"));
                dlg.setNegativeButton(localized("No"));
                dlg.setPositiveButton(localized("Yes"));
                dlg.setListener(new FadingAlertDialog.DialogListener() {
                    @Override
                    void onPositive() {

                        // Activity types go through clearActivityTypes, clear and then loadAll
                        // before the constants return to defaults. The full rebuild follows
                        // because section 0 lists those types and every constant row may have
                        // changed.
                        ActivityTypeInfo.clearActivityTypes();
                        ActivityTypeInfo.clear();
                        ActivityTypeInfo.loadAll();

                        resetConstants();

                        TableView.rebuildIfPresent(getGridView());
                    }
                });
                dlg.show();
            }
            break;
        }
	}
	/**
	 * Launch intent that targets ConstantsActivity.
	 */
	static final class ConstantsIntent extends MeterActivity.ActivityIntent {
		ConstantsIntent() {
			super(ConstantsActivity.class);
		}
	}
}
