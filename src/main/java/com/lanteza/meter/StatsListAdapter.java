/*
 * Single-section table whose rows show label–value pairs from a RunListBase that subclasses load
 * on demand. getRowCount(), getTotalRowCount() and onEnter() each call loadDataSource() when the
 * source is null, so loadDataSource() must assign dataSource. onStop() drops it, so the next use
 * loads it again.
 */
package com.lanteza.meter;

import android.content.Context;

abstract class StatsListAdapter extends TableController {

    RunListBase dataSource;


    StatsListAdapter(Context context) {


        super(context);
    }


    @Override
    TableViewCell cellForRow(int section, int row, TableViewCell cell) {


        RowContainer container;

        // A null cell gets a new RowContainer wrapped in a new cell. A reused cell must come from
        // this method, since its content view is cast to RowContainer, and its old rows are
        // cleared first.
        if (cell == null) {

            Context context = getContext();

            if (context != null) {

                container = new RowContainer(context);

                cell = new TableViewCell(context);

                cell.setContentView(container);

            } else {

                container = null;
                cell = null;
            }

        } else {

            // Reuse the existing cell's container

            container = (RowContainer) cell.getContentView();

            container.clearRows();

        }

        // Without a context the cell is null. With no data source the new or cleared cell is
        // returned empty.
        if (cell != null && dataSource != null) {

            TextPairList rowContent = getRowContent(section, row);

            container.addRows(rowContent.getLabels(), rowContent.getValues());

        }

        return cell;

    }


    @Override
    int getSectionCount() {


        return 1;
    }


    @Override
    int getRowCount(int section) {


        if (dataSource == null) {

            loadDataSource();

        }

        // The row count is the source's end index for the section; the total count uses
        // getNextIndex() instead.
        return dataSource.getEndIndex(section);

    }

    @Override
    int getTotalRowCount() {


        if (dataSource == null) {

            loadDataSource();

        }

        return dataSource.getNextIndex();

    }

    @Override
    int getRowHeight(int section, int row) {


        return 0;
    }


    @Override
    void onStop() {


        super.onStop();
        this.dataSource = null;

    }


    @Override
    void onEnter() {


        super.onEnter();

        if (dataSource == null) {

            loadDataSource();

        }

        TableView.rebuildIfPresent(getTable());

    }


    RunListBase getDataSource() {


        return dataSource;
    }

    abstract TextPairList getRowContent(int section, int row);

    abstract void loadDataSource();
}
