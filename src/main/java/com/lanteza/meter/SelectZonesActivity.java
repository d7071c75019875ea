/*
 * Lists zone sets in sections built by ZoneSet.buildMap, one grid column per section, and lets the
 * user pick one. The checked id starts from the launch intent's "selectedZoneSetID" extra, which
 * defaults to 0. Tapping a row moves the checkmark, writes the id into a fresh ZoneSetBundle,
 * returns it with RESULT_OK and finishes. updateLaunchState rebuilds the section map, refreshes
 * the grid and scrolls to the checked row. The grid callbacks dereference markers, so it must be
 * assigned first.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class SelectZonesActivity extends BaseChartScreen {

    static final class ZoneSetBundle extends MeterActivity.IntentBase {

        ZoneSetBundle() {}

        ZoneSetBundle(Intent intent) {super(intent);}

        int getSelectedZoneSetId() {return this.getIntent().getIntExtra(this.prefixKey("selectedZoneSetID"), 0);}

        void setSelectedZoneSetId(int value) {this.getIntent().putExtra(this.prefixKey("selectedZoneSetID"), value);}
    }

    static final class ZoneSetArgs extends MeterActivity.ActivityIntent {

        ZoneSetArgs() {super(SelectZonesActivity.class);}

        ZoneSetArgs(Intent intent) {super(intent);}

        int getSelectedZoneSetId() {return this.getIntent().getIntExtra(this.prefixKey("selectedZoneSetID"), 0);}

        void setSelectedZoneSetId(int value) {this.getIntent().putExtra(this.prefixKey("selectedZoneSetID"), value);}
    }

    /**
     * Assigned only in updateLaunchState. Each section is one column, and its entries are that
     * column's rows.
     */
    private MarkerTable markers;
    /**
     * bindZoneSet compares each row's id against this value to decide where the checkmark goes.
     */
    private int selectedZoneSetId;
    private ZoneSetBundle bundle;

    /**
     * Appends a star to the name only when the set is flagged selected and its type index is above
     * 1. Example: a selected set with type index 2 shows "Name ✱", while index 1 shows the plain
     * name.
     */
    private void bindZoneSet(TableViewCell cell, ZoneSet zoneSet) {
        int index = ZoneSet.indexOfType(zoneSet.getType());
        boolean visible = zoneSet.isSelected();
        if (visible && index > 1)
            cell.setText(AppUtils.formatString("%s %s", zoneSet.getName().getString(), "\u2731"));
        else
            cell.setText(zoneSet.getName().getString());
        cell.setDetailText(zoneSet.formatSummary());
        cell.setAccessoryType(zoneSet.getId() == this.selectedZoneSetId ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);
    }

    /**
     * Scans every row of every section and keeps the last match. Returns null if no row has the
     * checked id, for example when the id is 0 and no set uses it.
     */
    private RowPosition findSelectedPosition() {
        RowPosition ret = null;
        for (int section = 0; section < this.markers.size(); ++section) {
            int count = this.markers.countMatching(section);
            for (int row = 0; row < count; ++row) {
                ZoneSet zoneSet = (ZoneSet)this.markers.getValueByPair(section, row);
                if (zoneSet != null && zoneSet.getId() == this.selectedZoneSetId) {
                    ret = new RowPosition(section, row);
                }
            }
        }
        return ret;
    }

    @Override
    int getColumnCount() {
        return this.markers.size();
    }

    @Override
    int getRowCount() {
        return 1;
    }

    /**
     * Each column's height is the number of zone sets in that section.
     */
    @Override
    int getRowHeight(int column) {
        return this.markers.countMatching(column);
    }

    @Override
    int getCellKind(int column, int row) {
        return 0;
    }

    @Override
    TableViewCell getCell(int column, int row, TableViewCell cell) {
        if (cell == null) {
            cell = new TableViewCell(this.getThisContext());
            cell.setStyle(TableViewCell.CellStyle.Subtitle);
        }

        ZoneSet zoneSet = (ZoneSet)this.markers.getValueByPair(column, row);
        if (zoneSet != null)
            this.bindZoneSet(cell, zoneSet);
        return cell;
    }

    @Override
    void onCellSelected(int column, int row, TableViewCell cell) {
        // The old position has to be found before selectedZoneSetId is overwritten; otherwise the
        // search would find the newly tapped row.
        RowPosition prevSelected = this.findSelectedPosition();
        ZoneSet zoneSet = (ZoneSet)this.markers.getValueByPair(column, row);
        if (zoneSet != null) {
            this.selectedZoneSetId = zoneSet.getId();
            if (prevSelected != null) {
                // The previous cell is redrawn only when the grid returns it, so a row with no
                // cell is left as it is.
                TableViewCell prevCell = TableView.findCellIn(this.getGridView(), prevSelected.getSection(), prevSelected.getRow());
                if (prevCell != null) {
                    ZoneSet prevZoneSet = (ZoneSet)this.markers.getValueByPair(prevSelected.getSection(), prevSelected.getRow());
                    if (prevZoneSet != null)
                        this.bindZoneSet(prevCell, prevZoneSet);
                }
            }
            this.bindZoneSet(cell, zoneSet);
            this.bundle.setSelectedZoneSetId(zoneSet.getId());
            // The result intent carries only the selected zone set id.
            this.setResult(RESULT_OK, this.bundle.getIntent());
            this.finish();
        }
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        ZoneSetArgs args = new ZoneSetArgs(this.getIntent());
        this.selectedZoneSetId = args.getSelectedZoneSetId();
        // onCellSelected fills this bundle later; until then it holds no selection.
        this.bundle = new ZoneSetBundle();
        this.setTitle(AppUtils.localize("SelectZonesTitle"));
    }

    @Override
    String getSubtitle(int column) {
        return (String)this.markers.getMarkerValue(column);
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // The map is rebuilt each time the launch state updates, so the rows reflect current zone
        // sets before the grid is rebuilt.
        this.markers = ZoneSet.buildMap();
        TableView.rebuildIfPresent(this.getGridView());
        RowPosition selectedPos = this.findSelectedPosition();
        if (selectedPos != null)
            this.getGridView().scrollToRow(selectedPos.getSection(), selectedPos.getRow(), true);
    }
}
