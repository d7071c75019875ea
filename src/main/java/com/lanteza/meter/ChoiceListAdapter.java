/*
 * Shows a single-section checklist whose rows, styling and check state come from a
 * ChoiceDataSource. cellForRow() binds each row through bindRow(). willDisplayCell() passes the
 * row to the source's onSelect() and then re-marks every visible cell. onEnter() applies the list
 * style and scrolls to the first checked row. A data source must be set before the table asks for
 * rows, and release() clears it.
 */
package com.lanteza.meter;

import android.content.Context;

final class ChoiceListAdapter extends TableController {


    private ChoiceDataSource dataSource;

    /**
     * Plain unless setListStyle() is called, and applied to the table only in onEnter().
     */
    private TableView.TableStyle listStyle;


    ChoiceListAdapter(Context context) {

        super(context);

        this.listStyle = TableView.TableStyle.Plain;
    }


    /**
     * A null font or colour from the source leaves the cell's current value in place, also on a
     * reused cell. The accessory is set on every bind, so checkmarks follow isChecked().
     */
    private void bindRow(TableViewCell cell, int section, int row) {


        cell.setText(dataSource.getTitle(this, row));

        FontStyle font = dataSource.getFont(this, row);

        if (font != null) {

            cell.setTextFont(font);
        }

        Integer color = dataSource.getTextColor(this, row);

        if (color != null) {

            cell.setTextColor(color.intValue());
        }

        color = dataSource.getBackgroundColor(this, row);

        if (color != null) {

            cell.setBackgroundColor(color.intValue());
        }

        cell.setAccessoryType(dataSource.isChecked(this, row) ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);


    }

    @Override
    TableViewCell cellForRow(int section, int row, TableViewCell viewCell) {


        TableViewCell result;

        Context context = getContext();

        // Without a context no cell can be made, so null is returned for the row.
        if (context != null) {

            if (viewCell == null) {

                viewCell = new TableViewCell(context);
            }

            bindRow(viewCell, section, row);

            result = viewCell;

        } else {

            result = null;
        }

        return result;

    }

    @Override
    void willDisplayCell(int section, int row, TableViewCell viewCell) {


        // The source updates its own checked state here. The loop below then re-reads isChecked()
        // for each row, so a single-choice source that unchecks the old row has both marks updated
        // in one pass.
        dataSource.onSelect(this, row);

        int count = dataSource.getCount(this);

        // Update the checkmarks of all rows after the selection
        for (int checkedCandidate = 0; checkedCandidate < count; checkedCandidate++) {

            TableViewCell cell = TableView.findCellIn(getTable(), 0, checkedCandidate);

            // Rows scrolled out of view have no cell and are skipped; they get their mark from
            // bindRow() when shown again.
            if (cell != null) {

                cell.setAccessoryType(dataSource.isChecked(this, checkedCandidate) ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);
            }

        }

    }


    @Override
    int getSectionCount() {


        return 1;
    }


    @Override
    int getRowCount(int section) {


        return dataSource.getCount(this);
    }


    /**
     * After release() the data source is null, so methods that read it must not run until
     * setDataSource() is called again.
     */
    @Override
    void release() {


        dataSource = null;
        listStyle = null;

        super.release();

    }

    @Override
    int getTotalRowCount() {


        return 1;

    }

    @Override
    int getRowHeight(int section, int row) {


        return 0;
    }

    @Override
    void onEnter() {


        super.onEnter();

        TableView table = getTable();

        table.setStyle(listStyle);

        TableView.rebuildIfPresent(table);

        // Only the first checked row is scrolled to, without animation. With no checked row the
        // scroll position is left as is.
        int count = dataSource.getCount(this);

        // Scroll to the first checked row
        for (int checkedCandidate = 0; checkedCandidate < count; checkedCandidate++) {


            if (dataSource.isChecked(this, checkedCandidate)) {

                table.scrollToRow(0, checkedCandidate, false);

                break;
            }

        }

    }


    void setDataSource(ChoiceDataSource dataSource) {


        this.dataSource = dataSource;

    }


    void setListStyle(TableView.TableStyle style) {


        this.listStyle = style;

    }


    /**
     * Each call passes the adapter as sender, so one source can serve several adapters. A null
     * from the colour and font getters keeps the cell's own value.
     */
    abstract static class ChoiceDataSource {

        abstract Integer getBackgroundColor(ChoiceListAdapter sender, int row);


        abstract boolean isChecked(ChoiceListAdapter sender, int row);


        abstract CharSequence getTitle(ChoiceListAdapter sender, int row);


        abstract int getCount(ChoiceListAdapter sender);


        abstract void onSelect(ChoiceListAdapter sender, int row);


        abstract Integer getTextColor(ChoiceListAdapter sender, int row);


        abstract FontStyle getFont(ChoiceListAdapter sender, int row);

    }
}
