/*
 * Shows a grouped settings table for one map pane of a stopwatch page, found through the page and
 * pane indexes in the launching intent. onBeforeCreate takes the pane from the shared
 * StopwatchPageList and fills a three-entry row model: tracking mode, map type and pane size.
 * onContentReady builds the option lists, which serve both as detail text and as picker contents.
 * Selecting a row opens a picker. Its listener writes the choice into the pane, stores the page
 * list again through setInstance, posts change notifications and refreshes the table. getCell
 * reads the row model and both option lists, so both lifecycle methods must have run before the
 * table asks for cells.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class StopwatchSettingsPaneMapActivity extends BaseChartScreen {

    /**
     * The map pane being edited, taken by reference from the shared page list, so picker listeners
     * change that list's pane directly before the list is stored again.
     */
    private MapPane pane;
    /**
     * Maps each (section, row) to a kind from 0 to 2 through indexOfPair; it is built once in
     * onBeforeCreate and is never rebuilt on this screen.
     */
    private MarkerTable rowModel;

    /**
     * Tracking modes offered by the picker, also used to turn the pane's mode code into the row's
     * detail label.
     */
    private OptionList trackOptions;
    /**
     * Map types offered by the picker, also used to turn the pane's map type code into the row's
     * detail label.
     */
    private OptionList mapTypeOptions;

    // -----------------------------------------------------------------------

    static final class MapPaneArgs extends StopwatchSettingsPaneActivity.PaneActivityLink {

        MapPaneArgs() {
            super(StopwatchSettingsPaneMapActivity.class);
        }

        /**
         * Reads back the page and pane indexes that onBeforeCreate uses to locate the pane.
         */
        MapPaneArgs(Intent intent) {
            super(intent);
        }
    }

    // -----------------------------------------------------------------------

    @Override
    void onContentReady() {
        super.onContentReady();

        getGridView().setStyle(TableView.TableStyle.Grouped);

        {
            OptionList items = OptionList.create();

            items.addText(TrackingMode.TrackRoute.getCode(), AppUtils.localize("Route"));
            items.addText(TrackingMode.TrackLocation.getCode(), AppUtils.localize("Location"));

            // The heading mode is offered only when the feature tier check passes, so this list
            // holds two or three entries.
            if (FeatureGate.checkTier(Feature.MapHeading)) {
                items.addText(TrackingMode.TrackHeading.getCode(), AppUtils.localize("Heading"));
            }

            trackOptions = items;
        }

        {
            OptionList items = OptionList.create();

            items.addText(MapType.Standard.getCode(), AppUtils.localize("MapTypeStandard"));
            items.addText(MapType.Satellite.getCode(), AppUtils.localize("MapTypeSatellite"));
            items.addText(MapType.Hybrid.getCode(), AppUtils.localize("MapTypeHybrid"));

            // Terrain is added only when the map vendor is Google, so this list holds three or
            // four map types.
            if (MapViewBase.getMapVendor() == DeviceVendor.Google) {
                items.addText(MapType.Terrain.getCode(), AppUtils.localize("MapTypeTerrain"));
            }

            mapTypeOptions = items;
        }

        setTitle(AppUtils.localize("TabMap"));
    }

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();

        // Initialize parameters.

        StopwatchSettingsPaneActivity.PaneActivityLink args = new MapPaneArgs(getIntent());

        // The cast assumes the pane at this position is a map pane; any other pane type there
        // throws ClassCastException.
        pane = (MapPane)StopwatchPageList
                .getInstance()
                .getPages()
                .get(args.getPageIndex())
                .getPanes()
                .get(args.getPaneIndex());

        // Initialize the data source.

        rowModel = MarkerTable.create();

        // Keys 0, 1 and 2 are the kinds that indexOfPair returns in getCell and onCellSelected, so
        // they must stay in step with the switch cases there.
        rowModel.addValue(0, AppUtils.localize("SettingsTrack"));
        rowModel.addValue(1, AppUtils.localize("SAEType"));
        rowModel.addValue(2, AppUtils.localize("PaneSize"));
    }

    @Override
    int getRowCount() {
        // Fixed at 1, since the model built in onBeforeCreate adds no markers.
        return 1;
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
        return 0;
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();

        // After the base update, the table is rebuilt if present, so detail labels show the pane's
        // current values.
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        // The kind, not the row number, decides which pane value fills the detail text.
        int kind = rowModel.indexOfPair(section, row);

        // Style, selection and the disclosure accessory are set only on a new cell; a reused cell
        // keeps them and gets only its texts replaced below.
        if (cell == null) {
            cell = new TableViewCell(getThisContext());
            cell.setStyle(TableViewCell.CellStyle.Value1);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        }

        cell.setText(rowModel.findText(section, row));

        switch (kind) {
        case 0:
            // Looks up the label by the mode's code in trackOptions, the same list the picker
            // shows.
            cell.setDetailText(trackOptions.textById(pane.getMapMode().getCode()));
            break;

        case 1:
            cell.setDetailText(mapTypeOptions.textById(pane.getMapType().getCode()));
            break;

        case 2:
            // The pane size is shown as a plain decimal integer; a size of 3, for example, shows
            // as 3.
            cell.setDetailText(AppUtils.format("%d", pane.getPaneSize()));
            break;
        }

        return cell;
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        int kind = rowModel.indexOfPair(section, row);

        switch (kind) {
        case 0:
            ItemPickerDialog trackPicker = new ItemPickerDialog(this.getThisContext());

            trackPicker.setTitle(AppUtils.localize("SettingsTrack"));
            trackPicker.addItems(trackOptions);

            // On a choice the listener sets the mode, stores the page list again with
            // setInstance(..., true) and posts did-change. It then rebuilds the whole table so the
            // new label appears.
            trackPicker.setListener(new ItemPickerDialog.ItemListener() {
                @Override
                void onItemSelected(int value) {
                    pane.setMapMode(TrackingMode.fromCode(value));

                    StopwatchPageList.setInstance(StopwatchPageList.getInstance(), true);
                    StopwatchPageList.postDidChangeNotification();

                    TableView.rebuildIfPresent(getGridView());
                }

                @Override
                Integer getSelectedIndex() {
                    // Reports the mode code as the current selection, which matches the ids in
                    // trackOptions.
                    return pane.getMapMode().getCode();
                }
            });

            trackPicker.show();
            break;

        case 1:
            ItemPickerDialog mapTypePicker = new ItemPickerDialog(this.getThisContext());

            mapTypePicker.setTitle(AppUtils.localize("SAEType"));
            mapTypePicker.addItems(mapTypeOptions);

            mapTypePicker.setListener(new ItemPickerDialog.ItemListener() {
                @Override
                void onItemSelected(int value) {
                    // Will-change is posted before setMapType, and did-change only after the list
                    // is stored again, so the two notifications bracket the change.
                    StopwatchPageList.postWillChangeNotification();

                    pane.setMapType(MapType.fromCode(value));

                    StopwatchPageList.setInstance(StopwatchPageList.getInstance(), true);
                    StopwatchPageList.postDidChangeNotification();

                    TableView.rebuildIfPresent(getGridView());
                }

                @Override
                Integer getSelectedIndex() {
                    return pane.getMapType().getCode();
                }
            });

            mapTypePicker.show();
            break;

        case 2:
            NumberPickerDialog sizePicker = new NumberPickerDialog(this.getThisContext());

            sizePicker.setTitle(AppUtils.localize("PaneSize"));
            sizePicker.setPlacesLeft(2);
            sizePicker.setPlacesRight(0);

            sizePicker.setListener(new NumberPickerDialog.NumberPickerListener() {
                @Override
                void onPrepare(NumberPickerDialog dialog) {
                    // The dialog opens on the pane's current size.
                    dialog.setIntValue(pane.getPaneSize());
                }

                @Override
                void onValueSelected(NumberPickerDialog dialog, boolean confirmed) {
                    // Only a confirmed value that differs from the current size has any effect;
                    // picking 4 when the size is already 4 leaves the pane and the list untouched.
                    if (confirmed) {

                        int paneSize = dialog.getIntValue();

                        if (paneSize != pane.getPaneSize()) {
                            // A size of zero or less is never stored; an alert is shown and the
                            // pane keeps its old size.
                            if (paneSize > 0) {
                                StopwatchPageList.postWillChangeNotification();

                                pane.setPaneSize(paneSize);

                                StopwatchPageList.setInstance(StopwatchPageList.getInstance(), true);
                                StopwatchPageList.postDidChangeNotification();
                                // Only this cell is refreshed, because the pane size label is the
                                // only text that changed.
                                TableView.refreshCellIn(getGridView(), section, row);

                            } else {
                                FadingAlertDialog alert = new FadingAlertDialog(getThisContext());

                                alert.setTitle(AppUtils.localize("PaneSize"));
                                alert.setMessage(AppUtils.localize("StopwatchPaneSizeZeroMessage"));
                                alert.setPositiveButton(AppUtils.localize("OK"));

                                alert.show();
                            }
                        }
                    }
                }
            });

            sizePicker.show();
            break;
        }
    }
}
