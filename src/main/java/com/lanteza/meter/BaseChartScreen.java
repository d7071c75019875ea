/*
 * Base activity for table-style screens. createContentView builds a TableView and gives it a
 * delegate whose every callback forwards to an overridable method of this class, so subclasses
 * describe content without touching TableView. Sections come from getColumnCount, view types from
 * getRowCount and rows per section from getRowHeight, and each of these defaults to the section,
 * view-type and row methods below. Only getCellKind and getCell must be written; the other hooks
 * default to no headers, footers or titles, no hidden sections, every cell selectable and no click
 * handling.
 */
package com.lanteza.meter;

import android.view.View;

abstract class BaseChartScreen extends MeterActivity
{
    private TableView gridView;

    /**
     * The value returned here reaches the table as rowViewType, while getRowCount is passed to it
     * as customViewTypeCount.
     */
    abstract int getCellKind(int colIndex, int rowIndex);

    /**
     * current is whatever cell the table passes to cellAt; the returned cell is what the table
     * shows at that position.
     */
    abstract TableViewCell getCell(int colIndex, int rowIndex, TableViewCell current);

    int getColumnCount()
    {
        return getSectionCount();
    }

    int getRowCount()
    {
        return getCellKindCount();
    }

    int getRowHeight(int index)
    {
        return getRowsInSection(index);
    }

    // Some screens give the counts under these names: sections, view types, rows of a section.
    int getSectionCount()
    {
        // Zero sections by default, so a subclass that overrides neither this method nor
        // getColumnCount shows an empty table.
        return 0;
    }

    int getCellKindCount()
    {
        return 1;
    }

    int getRowsInSection(int section)
    {
        return 0;
    }

    boolean isItemHidden(int index)
    {
        return false;
    }

    /**
     * Selection goes through canSelectCell, which allows every cell unless overridden; overriding
     * either method changes what canSelectRow reports.
     */
    boolean canSelect(int colIndex, int rowIndex)
    {
        return canSelectCell(colIndex, rowIndex);
    }

    boolean canSelectCell(int colIndex, int rowIndex)
    {
        return true;
    }

    void onCellSelected(int colIndex, int rowIndex, TableViewCell cell)
    {
    }

    boolean onCellLongClicked(int colIndex, int rowIndex, TableViewCell cell)
    {
        return false;
    }

    TableView getGridView()
    {
        return gridView;
    }

    String getTitle(int index)
    {
        return null;
    }

    String getSubtitle(int index)
    {
        return null;
    }

    View getHeaderView(int index)
    {
        return null;
    }

    View getFooterView(int index)
    {
        return null;
    }

    @Override
    View createContentView()
    {
        gridView = new TableView(getThisContext());

        TableView.TableDelegate delegate = new TableView.TableDelegate()
        {
            @Override
            boolean canSelectRow(int colIndex, int rowIndex)
            {
                return BaseChartScreen.this.canSelect(colIndex, rowIndex);
            }

            @Override
            TableViewCell cellAt(int colIndex, int rowIndex, TableViewCell current)
            {
                return BaseChartScreen.this.getCell(colIndex, rowIndex, current);
            }

            @Override
            void onRowClick(int colIndex, int rowIndex, TableViewCell cell)
            {
                BaseChartScreen.this.onCellSelected(colIndex, rowIndex, cell);
            }

            @Override
            boolean onRowLongClick(int colIndex, int rowIndex, TableViewCell cell)
            {
                return BaseChartScreen.this.onCellLongClicked(colIndex, rowIndex, cell);
            }

            @Override
            int customViewTypeCount()
            {
                return getRowCount();
            }

            @Override
            int numberOfRows(int sectionIndex)
            {
                return getRowHeight(sectionIndex);
            }

            @Override
            int numberOfSections()
            {
                return getColumnCount();
            }

            @Override
            boolean isSectionHidden(int sectionIndex)
            {
                return isItemHidden(sectionIndex);
            }

            @Override
            int rowViewType(int colIndex, int rowIndex)
            {
                return getCellKind(colIndex, rowIndex);
            }

            // The delegate's footer text comes from getTitle and its header text from getSubtitle.
            @Override
            String footerText(int sectionIndex)
            {
                return getTitle(sectionIndex);
            }

            @Override
            String headerText(int sectionIndex)
            {
                return getSubtitle(sectionIndex);
            }

            @Override
            View headerView(int sectionIndex)
            {
                return getHeaderView(sectionIndex);
            }

            @Override
            View footerView(int sectionIndex)
            {
                return getFooterView(sectionIndex);
            }
        };

        gridView.setDelegate(delegate);

        return gridView;
    }

    @Override
    protected void onDestroy()
    {
        // Empties the table and drops the reference before the activity tears down, so getGridView
        // returns null afterwards. The null check covers a destroy that comes before
        // createContentView has run.
        if (gridView != null)
        {
            gridView.clearData();
            gridView = null;
        }

        super.onDestroy();
    }
}
