/*
 * Shows a grouped settings table for one statistics pane, found through the page and pane indexes
 * in the launching intent. rebuildRows builds the row model from the pane's computed grid. When
 * the grid has cells, the model starts with a statistics section holding one row per cell,
 * followed by a layout section for text size and pane size. getCell and onCellSelected switch on
 * the kind that each (section, row) maps to. A stats row opens a detail screen for its cell, and
 * the layout rows open pickers that edit the pane, store the page list again and post change
 * notifications. rowModel is assigned only by rebuildRows, which updateLaunchState and the
 * text-size listener call, so the table callbacks depend on it having been built.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class StopwatchSettingsPaneStatsActivity extends BaseChartScreen {

    /**
     * Always replaced whole by rebuildRows. Each entry's key is its kind (0 stat, 1 text size, 2
     * pane size), and the marker at a section index supplies that section's subtitle.
     */
    private MarkerTable rowModel;

    private StatsPane statsPane;
    private OptionList textSizeOptions;

    /**
     * Kept so that a stats row can pass the page and pane position on to the stat detail screen.
     */
    private int stopwatchIndex;
    private int paneIndex;

    // -----------------------------------------------------------------------

    static final class StatsPaneArgs extends StopwatchSettingsPaneActivity.PaneActivityLink {

        StatsPaneArgs() {
            super(StopwatchSettingsPaneStatsActivity.class);
        }

        StatsPaneArgs(Intent intent) {
            super(intent);
        }
    }

    // -----------------------------------------------------------------------

    @Override
    final int getCellKind(int section, int row) {
        // The kind returned for a position is the key it was added with in rebuildRows.
        return rowModel.indexOfPair(section, row);
    }

    @Override
    final String getSubtitle(int section) {
        // The cast relies on every marker being added with a String, as rebuildRows does.
        return (String)rowModel.getMarkerValue(section);
    }

    @Override
    final void onContentReady() {
        super.onContentReady();

        getGridView().setStyle(TableView.TableStyle.Grouped);

        {
            OptionList items = OptionList.create();

            // Labels are keyed by ScaleSize code, so the pane's text size can be turned into its
            // label by code.
            items.addText(ScaleSize.Small.getCode(), AppUtils.localize("SettingsTextSmall"));
            items.addText(ScaleSize.Medium.getCode(), AppUtils.localize("SettingsTextMedium"));
            items.addText(ScaleSize.Large.getCode(), AppUtils.localize("SettingsTextLarge"));

            textSizeOptions = items;
        }

        setTitle(AppUtils.localize("SettingsStatistics"));
    }

    @Override
    final void onBeforeCreate() {
        super.onBeforeCreate();

        StopwatchSettingsPaneActivity.PaneActivityLink args = new StatsPaneArgs(getIntent());

        StopwatchPageList stopwatchPages = StopwatchPageList.getInstance();

        stopwatchIndex = args.getPageIndex();
        StopwatchPage stopwatch = stopwatchPages.getPages().get(stopwatchIndex);

        paneIndex = args.getPaneIndex();
        // The cast assumes a statistics pane at this position; any other pane type there throws
        // ClassCastException.
        statsPane = (StatsPane)stopwatch.getPanes().get(paneIndex);
    }

    @Override
    final void updateLaunchState() {
        super.updateLaunchState();

        // Rows are rebuilt before the table, so the table reads the new section and row counts
        // when it rebuilds.
        rebuildRows();

        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    final TableViewCell getCell(int section, int row, TableViewCell cell) {
        int kind = rowModel.indexOfPair(section, row);

        if (cell == null) {
            cell = new TableViewCell(getThisContext());
            cell.setStyle(TableViewCell.CellStyle.Value1);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        }

        // Clears any image left over on a reused cell, since only the stats case sets one.
        cell.setImage(null);
        cell.setText(rowModel.findText(section, row));

        switch (kind) {
            case 0:
                // Within the stats section, the row is the cell's position in the grid. When that
                // cell has no stat, statForRow yields null, the detail text is cleared and no image
                // is set.
                StatField stat = statForRow(row);

                if (stat != null) {
                    cell.setDetailText(AppUtils.formatValue(stat.getValue()));
                    cell.setImage(statsPane.drawGrid(row));
                } else {
                    cell.setDetailText(null);
                }
                break;

            case 1:
                // Looks up the label by the pane's text size code in the same list the picker
                // shows.
                cell.setDetailText(textSizeOptions.textById(statsPane.getTextSize().getCode()));
                break;

            case 2:
                cell.setDetailText(AppUtils.format("%d", statsPane.getPaneSize()));
                break;
        }

        return cell;
    }

    @Override
    final void onCellSelected(final int section, final int row, TableViewCell cell) {
        int kind = rowModel.indexOfPair(section, row);

        switch (kind) {
        case 0:
            StopwatchSettingsPaneStatsStatActivity.StatDetailLauncher statArgs =
                    new StopwatchSettingsPaneStatsStatActivity.StatDetailLauncher();

            statArgs.setPageIndex(stopwatchIndex);
            statArgs.setPaneIndex(paneIndex);
            // The stat index is the row itself, which within the stats section is the linear grid
            // cell index; row 4 of a 2×3 grid, for example, is the fifth of its six cells.
            statArgs.setStatIndex(row);

            statArgs.start(getThisContext());
            break;

        case 1:
            ItemPickerDialog sizePicker = new ItemPickerDialog(this.getThisContext());

            sizePicker.setTitle(AppUtils.localize("SettingsTextSize"));
            sizePicker.addItems(textSizeOptions);

            sizePicker.setListener(new ItemPickerDialog.ItemListener() {

                @Override
                void onItemSelected(int value) {
                    statsPane.setTextSize(ScaleSize.fromCode(value));

                    StopwatchPageList.setInstance(StopwatchPageList.getInstance(), true);
                    StopwatchPageList.postDidChangeNotification();

                    // rebuildRows reads computeGridSize from the pane again, so the stats section
                    // follows the pane as it stands after the change.
                    rebuildRows();

                    TableView.rebuildIfPresent(getGridView());
                }

                @Override
                Integer getSelectedIndex() {
                    // Reports the text size code as the current selection, which matches the ids
                    // in textSizeOptions.
                    return statsPane.getTextSize().getCode();
                }
            });

            sizePicker.show();
            break;

        case 2:
            NumberPickerDialog paneSizePicker = new NumberPickerDialog(this.getThisContext());

            paneSizePicker.setTitle(AppUtils.localize("PaneSize"));
            paneSizePicker.setPlacesLeft(2);
            paneSizePicker.setPlacesRight(0);

            paneSizePicker.setListener(new NumberPickerDialog.NumberPickerListener() {
                @Override
                void onPrepare(NumberPickerDialog dialog) {
                    dialog.setIntValue(statsPane.getPaneSize());
                }

                @Override
                void onValueSelected(NumberPickerDialog dialog, boolean confirmed) {
                    if (confirmed) {

                        int paneSize = dialog.getIntValue();

                        // The size is stored only when it is confirmed, differs from the current
                        // size and is above zero. For example, with a current size of 2, picking 0
                        // shows the alert and the pane keeps 2.
                        if (paneSize != statsPane.getPaneSize()) {
                            if (paneSize > 0) {
                                // Will-change comes before setPaneSize, and did-change after the
                                // list is stored again, so the two notifications bracket the
                                // change.
                                StopwatchPageList.postWillChangeNotification();

                                statsPane.setPaneSize(paneSize);

                                StopwatchPageList.setInstance(StopwatchPageList.getInstance(), true);
                                StopwatchPageList.postDidChangeNotification();
                                // Only this cell is refreshed; the rows are not rebuilt after a
                                // pane size change.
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

            paneSizePicker.show();
            break;
        }
    }

    @Override
    final int getRowCount() {
        // Taken from the rebuilt model rather than fixed, because the statistics section is
        // present only when the grid has cells.
        return rowModel.maxOrder();
    }

    @Override
    final int getRowHeight(int section) {
        return rowModel.countMatching(section);
    }

    @Override
    final int getColumnCount() {
        return rowModel.size();
    }

    // -----------------------------------------------------------------------

    private StatField statForRow(int row) {
        // cellFor turns the linear row index into a grid position, which statAtCell then reads.
        StatsPane.GridCell cell = statsPane.cellFor(row);
        return statsPane.statAtCell(cell.getRow(), cell.getColumn());
    }

    private void rebuildRows() {
        // These kinds are the keys that getCellKind, getCell and onCellSelected switch on, so they
        // must match those cases.
        final int STATS = 0;
        final int TEXT_SIZE = 1;
        final int PANE_SIZE = 2;

        MarkerTable model = MarkerTable.create();

        {
            StatsPane.GridSize gridSize = statsPane.computeGridSize();
            // One stat row per grid cell, so 2 rows × 3 columns gives 6 stat rows. A grid with no
            // rows or no columns gives 0, which leaves out the statistics section and makes the
            // layout section section 0.
            int cellCount = gridSize.getRows() * gridSize.getCols();

            if (cellCount > 0) {
                model.addMarkerWith(AppUtils.localize("SettingsStatistics"));

                for (int i = 0; i < cellCount; ++i) {
                    // Stat rows are added without text of their own; getCell fills their detail
                    // and image from the pane.
                    model.addValueNoData(STATS);
                }
            }
        }

        // The layout section is always added, so the model is never empty.
        model.addMarkerWith(AppUtils.localize("SAESummaryLayout"));
        model.addValue(TEXT_SIZE, AppUtils.localize("SettingsTextSize"));
        model.addValue(PANE_SIZE, AppUtils.localize("PaneSize"));

        // The finished model replaces the old one in a single assignment.
        this.rowModel = model;
    }
}
