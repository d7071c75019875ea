/*
 * Builds a grouped table of three map settings and stores each change the moment it is made.
 * onBeforeCreate builds the row model and onContentReady builds the option lists, so the table
 * callbacks below depend on both having run. getCell reads each row's current value from
 * MapViewBase every time it binds a cell. That is why a picker choice only has to refresh its own
 * cell. The traffic row changes through a switch in its cell, and the other two rows open an
 * ItemPickerDialog whose items are keyed by enum code.
 */
package com.lanteza.meter;

import android.content.Intent;

/**
 * The app's map settings, opened from Settings and from the Map tab: what the map follows, the map
 * type and the traffic layer. Each choice is saved at once through MapViewBase, which keeps the
 * values that every map opened afterwards starts with.
 */
public final class MapSettingsActivity extends BaseChartScreen {
    /**
     * Row kinds serve both as the order given to addValue and as the case labels in getCell and
     * onCellSelected.
     */
    private static final int ROW_TRACK = 0;
    private static final int ROW_TYPE = 1;
    private static final int ROW_TRAFFIC = 2;

    static final class MapSettingsRoute extends ActivityIntent {
        MapSettingsRoute() {
            super(MapSettingsActivity.class);
        }

        MapSettingsRoute(Intent intent) {
            super(intent);
        }
    }

    /**
     * Maps each section and row pair to a row kind through indexOfPair; built once in
     * onBeforeCreate.
     */
    private MarkerTable rowModel;
    /**
     * Both option lists are keyed by enum code, so a picked value turns back into its enum through
     * fromCode.
     */
    private OptionList trackOptions;
    private OptionList mapTypeOptions;

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();

        rowModel = MarkerTable.create();
        rowModel.addValue(ROW_TRACK, AppUtils.localize("SettingsTrack"));
        rowModel.addValue(ROW_TYPE, AppUtils.localize("SAEType"));
        rowModel.addValue(ROW_TRAFFIC, AppUtils.localize("MapTraffic"));
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        getGridView().setStyle(TableView.TableStyle.Grouped);

        trackOptions = OptionList.create();
        trackOptions.addText(TrackingMode.TrackRoute.getCode(), AppUtils.localize("Route"));
        trackOptions.addText(TrackingMode.TrackLocation.getCode(), AppUtils.localize("Location"));
        // Heading is offered only when the feature tier allows it, as for a map pane.
        if (FeatureGate.checkTier(Feature.MapHeading)) {
            trackOptions.addText(TrackingMode.TrackHeading.getCode(), AppUtils.localize("Heading"));
        }

        mapTypeOptions = OptionList.create();
        mapTypeOptions.addText(MapType.Standard.getCode(), AppUtils.localize("MapTypeStandard"));
        mapTypeOptions.addText(MapType.Satellite.getCode(), AppUtils.localize("MapTypeSatellite"));
        mapTypeOptions.addText(MapType.Hybrid.getCode(), AppUtils.localize("MapTypeHybrid"));
        // Terrain is a Google map type; resolveMapType turns it back into Standard without the tier.
        if (MapViewBase.getMapVendor() == DeviceVendor.Google) {
            mapTypeOptions.addText(MapType.Terrain.getCode(), AppUtils.localize("MapTypeTerrain"));
        }

        setTitle(AppUtils.localize("TabMap"));
    }

    @Override
    int getRowCount() {
        // The table's view type count: the row kinds run from 0 to ROW_TRAFFIC.
        return rowModel.maxOrder();
    }

    @Override
    int getRowHeight(int section) {
        return rowModel.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return rowModel.size();
    }

    @Override
    int getCellKind(int section, int row) {
        return rowModel.indexOfPair(section, row);
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // A rebuild binds every cell again, so each detail text and switch shows the values
        // MapViewBase holds at that moment.
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        // The kind is worked out before the cell is made, because it decides how a new cell is
        // styled.
        int kind = rowModel.indexOfPair(section, row);

        // Styling is applied only when a new cell is made. A cell that is passed in keeps whatever
        // styling it was given when it was first created.
        if (cell == null) {
            cell = new TableViewCell(getThisContext());
            if (kind == ROW_TRAFFIC) {
                // The switch is the whole control; the row itself cannot be selected.
                cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                cell.setAccessoryType(TableViewCell.AccessoryType.None);
            } else {
                cell.setStyle(TableViewCell.CellStyle.Value1);
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
            }
        }

        cell.setText(rowModel.findText(section, row));

        // Only the track and type rows get detail text, looked up by the saved code in the
        // matching option list.
        switch (kind) {
            case ROW_TRACK:
                cell.setDetailText(trackOptions.textById(MapViewBase.getMapMode().getCode()));
                break;

            case ROW_TYPE:
                cell.setDetailText(mapTypeOptions.textById(MapViewBase.getMapType().getCode()));
                break;

            case ROW_TRAFFIC:
                // The switch starts at the saved traffic value, and each toggle saves straight
                // away, so there is no separate save step.
                cell.createAccessoryControl(MapViewBase.isTrafficEnabled(), new SwitchCell.ToggleListener() {
                    public boolean onToggle(SwitchCell control, boolean isNowOn) {
                        MapViewBase.saveTrafficEnabled(isNowOn);
                        return true;
                    }
                });
                break;

            default:
                break;
        }

        return cell;
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        // Only the track and type rows respond here; the traffic row falls to default because its
        // switch takes the input.
        int kind = rowModel.indexOfPair(section, row);

        switch (kind) {
            case ROW_TRACK: {
                ItemPickerDialog picker = new ItemPickerDialog(getThisContext());
                picker.setTitle(AppUtils.localize("SettingsTrack"));
                picker.addItems(trackOptions);
                picker.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(int value) {
                        // Saves, then refreshes just this cell, which rereads the saved mode in
                        // getCell; section and row are final so the listener can capture them.
                        MapViewBase.saveMapMode(TrackingMode.fromCode(value));
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        // The picker items are keyed by code, so the code is the selection.
                        return MapViewBase.getMapMode().getCode();
                    }
                });
                picker.show();
                break;
            }

            case ROW_TYPE: {
                ItemPickerDialog picker = new ItemPickerDialog(getThisContext());
                picker.setTitle(AppUtils.localize("SAEType"));
                picker.addItems(mapTypeOptions);
                picker.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(int value) {
                        // fromCode receives a code taken from mapTypeOptions, so it only ever sees
                        // codes this screen listed.
                        MapViewBase.saveMapType(MapType.fromCode(value));
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return MapViewBase.getMapType().getCode();
                    }
                });
                picker.show();
                break;
            }

            default:
                break;
        }
    }
}
