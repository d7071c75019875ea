/*
 * Shows a grouped developer table in two sections, chosen by whether the section is 0. Section 0
 * has one row per TableViewCell.CellStyle, each cell set to that style and labeled with its name
 * plus a fixed detail text. Any other section has one row per AccessoryType, each showing that
 * accessory. The row counts and the cells both come from the enums' values() order, so they stay
 * in step.
 */
package com.lanteza.meter;

/**
 * The developer Test tab: a table with one row for each cell style and each accessory, to see
 * how TableView draws them.
 */
public final class TestTableViewActivity extends BaseChartScreen {

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle("Test");
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    int getColumnCount() {
        return 2;
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    int getRowHeight(int section) {
        // Gives the rows per section: one per CellStyle constant for section 0, one per
        // AccessoryType constant otherwise. getCell indexes values() by row, so these counts must
        // stay the bound on row.
        return section == 0 ? TableViewCell.CellStyle.values().length : TableViewCell.AccessoryType.values().length;
    }

    @Override
    int getCellKind(int section, int row) {
        return 0;
    }

    @Override
    String getSubtitle(int section) {
        return section == 0 ? "CellStyle" : "AccessoryType";
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        // A new cell is made on every call, so a style or accessory set for an earlier row never
        // carries over to this one.
        cell = new TableViewCell(getThisContext());
        if (section == 0) {
            TableViewCell.CellStyle style = TableViewCell.CellStyle.values()[row];
            cell.setStyle(style);
            cell.setText(style.name());
            cell.setDetailText("Detail");
        } else {
            TableViewCell.AccessoryType type = TableViewCell.AccessoryType.values()[row];
            cell.setText(type.name());
            cell.setAccessoryType(type);
        }
        return cell;
    }

    static final class TestTableViewIntent extends MeterActivity.ActivityIntent {
        TestTableViewIntent() {
            super(TestTableViewActivity.class);
        }
    }
}
