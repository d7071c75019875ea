/*
 * Shows one bike's settings as a grouped table of four editable rows: name, initial distance, date
 * and wheel size. onContentReady loads the bike whose id arrives in the launch intent, then builds
 * the MarkerTable that every grid callback reads for its shape, labels and cell kind. getCell
 * fills each row's detail from the bike, and onCellSelected opens the matching editor dialog. Each
 * editor writes the new value into the bike, calls saveNew and refreshes only the touched cell.
 * The grid callbacks dereference model and bike, so onContentReady must have set both before they
 * run.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class BikeActivity extends BaseChartScreen {

    private Bike bike;
    /**
     * Built once in onContentReady; indexOfPair turns a grid position into the kind that getCell
     * and onCellSelected switch on.
     */
    private MarkerTable model;

    /**
     * Uses the same indexOfPair lookup as getCell and onCellSelected, so all three agree on a
     * position's kind.
     */
    @Override
    int getCellKind(int gridRow, int gridColumn) {
        return model.indexOfPair(gridRow, gridColumn);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);

        // A missing bike id extra reads as -2; the bike looked up for that id is kept for every
        // later callback.
        var extras = new BikeExtras(getIntent());
        final int id = extras.getBikeId();
        bike = Bike.getBikeById(id);

        // Consecutive section numbers 0 to 3. The case labels in getCell and onCellSelected use
        // the same literal values, so reordering these means changing those switches too.
        final int sectionName = 0;
        final int sectionDistance = sectionName + 1;
        final int sectionDate = sectionDistance + 1;
        final int sectionWheelSize = sectionDate + 1;

        model = MarkerTable.create();
        model.addMarker();
        model.addValue(sectionName, AppUtils.getString("PlanName"));
        model.addValue(sectionDistance, AppUtils.getString("SettingsInitialDistance"));
        model.addValue(sectionDate, AppUtils.getString("PlanDate"));
        // The wheel size row gets no label here, because getCell sets its title from the bike's
        // wheel spec each time it draws the row.
        model.addValueNoData(sectionWheelSize);

        String bikeTypeLabel = AppUtils.getString("BikeSng");
        setTitle(bikeTypeLabel);
    }

    @Override
    void onStopState() {
        super.onStopState();

        // The wheel size warning is not shown from this screen; the action is queued on
        // MeterActivity and receives the activity it runs against.
        MeterActivity.queueActivityAction(new MeterActivity.ActivityAction() {
            @Override
            void run(MeterActivity activity) {
                Bike.showWheelSizeWarning(activity);
            }
        });
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Rebuilds the whole grid, if one exists, after the base class has updated its launch
        // state, so rows show the bike's current values.
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(final int row, final int column, TableViewCell recycle) {
        int kind = model.indexOfPair(row, column);
        TableViewCell cell;
        // A recycled cell keeps the style, selection style and accessory it was given when first
        // created, so only its text and detail are set below.
        if (recycle != null) {
            cell = recycle;
        } else {
            cell = new TableViewCell(getThisContext());
            cell.setStyle(TableViewCell.CellStyle.Value1);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        }

        String sectionNameRightDetail = null;
        cell.setText(model.findText(row, column));
        // The label from the model is set first, and case 3 replaces it. A kind outside 0 to 3
        // leaves the detail text as the recycled cell had it.
        switch (kind) {
            case 0:
                cell.setDetailText(bike.getName());
                break;
            case 1: {
                var unit = AppUtils.distanceUnit;
                double distance = bike.getDistance();
                // The stored distance is converted to the current distance unit for display, then
                // formatted as the amount and the unit label joined by a space.
                distance = AppUtils.convertDistance(unit, distance);
                var amount = AppUtils.formatNumber(distance);
                sectionNameRightDetail = AppUtils.format("%s %s", amount, AppUtils.distanceUnitLabel(unit));
                cell.setDetailText(sectionNameRightDetail);
                break;
            }

            case 2:
                sectionNameRightDetail = bike.getFormattedDate();
                // A bike with no date shows the localized StatsItemNone string instead of an empty
                // detail.
                if (sectionNameRightDetail == null) {
                    sectionNameRightDetail = AppUtils.getString("StatsItemNone");
                }
                cell.setDetailText(sectionNameRightDetail);
                break;

            case 3: {
                // The row title depends on the wheel spec: a scaled spec is labelled as a
                // circumference, otherwise as a diameter. The detail is the spec's own formatted
                // value.
                String wheelSizeNameTitle = AppUtils.getString(bike.getWheelSpec().isScaled() ? "WheelCircumference" : "WheelDiameter");
                sectionNameRightDetail = bike.getWheelSpec().formatValue();
                cell.setText(wheelSizeNameTitle);
                cell.setDetailText(sectionNameRightDetail);
                break;
            }
        }
        return cell;
    }

    @Override
    void onCellSelected(final int row, final int column, TableViewCell cell) {
        // Each case opens the editor for the same section number that getCell uses. Row and column
        // are captured so the callback redraws just this cell.
        int sectionName = model.indexOfPair(row, column);
        switch (sectionName) {
            case 0: {
                var dialog = new TextInputDialog(getThisContext(), InputType.Title);
                dialog.setTitle(AppUtils.getString("PlanName"));
                dialog.setListener(new TextInputDialog.TextInputCallback() {

                    @Override
                    String getInitialText() {
                        return bike.getName();
                    }
                    @Override
                    boolean isAcceptable(String value) {
                        // Every string is accepted, including an empty one.
                        return true;
                    }
                    @Override
                    void onResult(String value, boolean ok) {
                        // A cancelled dialog changes nothing; otherwise the new name is saved and
                        // only this cell is redrawn.
                        if (!ok) return;

                        bike.setName(value);
                        bike.saveNew();

                        TableView.refreshCellIn(getGridView(), row, column);
                    }
                });

                dialog.show();
                break;
            }

            case 1: {
                var picker = new NumberPickerDialog(getThisContext());
                picker.setTitle(AppUtils.getString("SettingsInitialDistance"));
                picker.setPlacesLeft(5);
                picker.setPlacesRight(0);
                picker.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onValueSelected(NumberPickerDialog sender, boolean okay) {
                        if (!okay) return;

                        double value = sender.getDoubleValue();
                        var unit = AppUtils.distanceUnit;
                        // Converts back from display units by dividing by the size of one stored
                        // unit in the display unit, which inverts convertDistance when it is a
                        // plain scale. For example, if convertDistance(unit, 1.0) is 0.5, a picked
                        // 10 is stored as 20, which displays again as 10.
                        double metres = value / AppUtils.convertDistance(unit, 1.0);
                        bike.setDistance(metres);
                        bike.saveNew();

                        TableView.refreshCellIn(getGridView(), row, column);
                    }

                    @Override
                    void onPrepare(NumberPickerDialog sender) {
                        // Seeds the picker with the stored distance in the current display unit,
                        // using the same conversion as getCell.
                        var unit = AppUtils.distanceUnit;
                        double distance = bike.getDistance();
                        distance = AppUtils.convertDistance(unit, distance);
                        sender.setDoubleValue(distance);
                    }
                });

                picker.show();
                break;
            }

            case 2: {
                var picker = new DateTimePickerDialog(getThisContext());
                picker.setTitle(AppUtils.getString("PlanDate"));
                picker.setHideTime(true);

                picker.setListener(new DateTimePickerDialog.DialogCallback() {
                    @Override
                    void onShow(DateTimePickerDialog dialog) {
                        // Opens on the bike's date, or on the current time when the bike has none
                        // yet.
                        var value = bike.getDate();
                        if (value == null) {
                            value = Timestamp.now();
                        }
                        dialog.setDate(value);
                    }

                    @Override
                    void onConfirmed(DateTimePickerDialog sender, boolean okay) {
                        // When the bike already has a date, a cancel returns early. When it has
                        // none, even a cancel stores the dialog's date, which onShow set to the
                        // current time.
                        boolean unset = bike.getDate() == null;
                        if (!unset && !okay) return;

                        bike.setDate(sender.getDate());
                        bike.saveNew();

                        TableView.refreshCellIn(getGridView(), row, column);
                    }
                });

                picker.show();
                break;
            }

            case 3: {
                var dialog = new WheelSizeSettings(getThisContext());
                dialog.setModel(bike.getWheelSpec());
                dialog.setListener(new WheelSizeSettings.WheelSizeListener() {
                    @Override
                    void apply(MeasuredValue value) {
                        // The dialog edits the bike's wheel spec. Nothing is saved or announced
                        // unless the returned value reports a change.
                        if (!value.isChanged()) return;

                        bike.setWheelSpec(value);
                        bike.saveNew();

                        // Other listeners learn of the new wheel size through
                        // Bike.notifyWheelSizeChanged, which runs only after the bike is saved.
                        Bike.notifyWheelSizeChanged();
                        TableView.refreshCellIn(getGridView(), row, column);
                    }
                });
                dialog.show();
                break;
            }
        }
    }

    /**
     * getRowCount, getRowHeight and getColumnCount all come from the model, so they follow
     * whatever markers and values onContentReady added.
     */
    @Override
    int getRowCount() {
        return model.maxOrder();
    }

    @Override
    int getRowHeight(int row) {
        return model.countMatching(row);
    }

    @Override
    int getColumnCount() {
        return model.size();
    }

    /**
     * Launch extras for this screen. The no-argument form targets BikeActivity for starting it,
     * and the Intent form reads the extras it was started with.
     */
    static final class BikeExtras extends MeterActivity.ActivityIntent {

        BikeExtras() {
            super(BikeActivity.class);
        }

        BikeExtras(Intent intent) {
            super(intent);
        }

        /**
         * Returns -2 when the bike id extra is absent. Both accessors go through prefixKey with
         * the same name, so they read and write one key.
         */
        int getBikeId() { return getIntent().getIntExtra(prefixKey("bikeID"), -2); }
        void setBikeId(int value) { getIntent().putExtra(prefixKey("bikeID"), value); }
    }
}
